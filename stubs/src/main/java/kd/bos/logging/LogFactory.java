/*
 * Stand-in for the platform, not the platform: logs that write to stderr.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    /**
     * Writes only to stderr, unlike the platform's LogFactory, whose logs go to its logging
     * system.
     */
    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            private void write(String level, String message, Throwable e) {
                System.err.println(level + " " + name + ": " + message);
                if (e != null) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String message) {
                write("ERROR", message, null);
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), e);
            }

            @Override
            public void error(String message, Throwable e) {
                write("ERROR", message, e);
            }
        };
    }
}
