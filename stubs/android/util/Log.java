/*
 * Stand-in for Android's android.util.Log, which this plain JVM build does not have. Only the
 * member the project calls: e(tag, message, throwable), written to standard error.
 */
package android.util;

public final class Log {
    private Log() {
    }

    /**
     * Android's Log.e returns an int and writes to the system log; this stub returns nothing and
     * prints to standard error.
     */
    public static void e(String tag, String msg, Throwable tr) {
        System.err.println("E/" + tag + ": " + msg);
        tr.printStackTrace();
    }
}
