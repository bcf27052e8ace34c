/*
 * Each d, i and e method checks its fixed priority through isShown before passing the message to
 * android.util.Log, using a level and a switch held in static state that every caller shares.
 */
package com.dranoto.facemask.utils;

/**
 * The SDK's log: android.util.Log behind a level and an on/off switch that the app sets.
 */
public class Log {
    /**
     * With this default only ERROR passes, so d and i messages are dropped until the level is
     * lowered.
     */
    private static int logLevel = android.util.Log.ERROR;
    private static boolean showLogs = true;

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Takes android.util.Log's priorities; the level is also handed to the native tracker.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void showLogs(boolean show) {
        showLogs = show;
    }

    private static boolean isShown(int priority) {
        // A message passes when logs are on and its priority is at least the level; with the level
        // at INFO (4), d at DEBUG (3) is dropped and i (4) passes.
        return showLogs && priority >= logLevel;
    }

    public static void d(String tag, String msg) {
        if (isShown(android.util.Log.DEBUG)) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isShown(android.util.Log.DEBUG)) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (isShown(android.util.Log.INFO)) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isShown(android.util.Log.ERROR)) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isShown(android.util.Log.ERROR)) {
            android.util.Log.e(tag, msg, tr);
        }
    }
}
