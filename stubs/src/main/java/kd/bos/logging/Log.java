/*
 * Stand-in for the platform, not the platform: a log.
 */
package kd.bos.logging;

public interface Log {

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    /** Logs the message with its "{}" replaced by the argument. */
    default void error(String message, Object arg) {
        error(message.replace("{}", String.valueOf(arg)));
    }
}
