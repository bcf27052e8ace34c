/*
 * Answers a "timemsec" or "timeticks" request, read from the second array slot, with the
 * wall-clock time in milliseconds or in ticks of 10000 per millisecond.
 */
package com.dranoto.dsg.mmaputils;

public class Timer {

    private static final String TAG = "Mv Android Timer";
    final private static long TICKS_PER_MILLISECOND = 10000L;

    public static Object invoke(Object[] args) {
        // Any other request, the first slot included, returns null.
        if (args[1].equals("timemsec"))
            return GetCurrentTime_msec();
        else if (args[1].equals("timeticks"))
            return GetCurrentTicks();

        return null;
    }

    public static long GetCurrentTime_msec() {
        return System.currentTimeMillis();
    }

    public static long GetCurrentTicks() {
        return (System.currentTimeMillis())* TICKS_PER_MILLISECOND;
    }
}
