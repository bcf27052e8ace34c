package com.dranoto.facemask;

import com.dranoto.facemask.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the milliseconds passed since start(tag), to time the steps from engine init to recording.
 */
public class TimeLogger {
    private static final String TAG = TimeLogger.class.getSimpleName();
    private static final Map<String, Long> startTimes = new HashMap<>();
    /**
     * How often each key has been logged, so logOnce and logFirst can stay quiet after that.
     */
    private static final Map<String, Integer> counts = new HashMap<>();

    public static synchronized void start(String tag) {
        startTimes.put(tag, System.currentTimeMillis());
        // Clears counts for every key, so logOnce and logFirst messages fire again after any
        // start.
        counts.clear();
        Log.i(TAG, tag + " start");
    }

    /**
     * A tag that was never started counts from 0.
     */
    public static synchronized void log(String tag, String msg) {
        Long start = startTimes.get(tag);
        long elapsed = System.currentTimeMillis() - (start == null ? 0 : start);
        Log.i(TAG, tag + " " + msg + " +" + elapsed + "ms");
    }

    public static void logOnce(String tag, String key, String msg) {
        // Not synchronized itself; logFirst takes the lock.
        logFirst(1, tag, key, msg);
    }

    /**
     * Counted by key alone, not tag. With n = 3, the first three calls log and later ones are
     * skipped.
     */
    public static synchronized void logFirst(int n, String tag, String key, String msg) {
        Integer count = counts.get(key);
        count = count == null ? 0 : count;
        if (count < n) {
            counts.put(key, count + 1);
            // log re-enters the same class lock, which Java allows.
            log(tag, msg);
        }
    }
}
