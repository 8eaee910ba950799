/*
 * Stand-in for the platform, not the platform: runs a piece of work once on a thread of its own.
 */
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
