/*
 * Logs a running frames-per-second figure for a named source each time onInvoked is called,
 * measured over a window that restarts after 31 calls.
 */
package com.dranoto.facemask;

import android.util.Log;

public class FPSCalculator {
    private String name;
    private long windowStartTime = -1;
    private int frameCount;
    private static final String TAG = FPSCalculator.class.getCanonicalName();

    public FPSCalculator(String name) {
        this.name = name;
    }

    public void onInvoked() {
        long timeNow = System.currentTimeMillis();
        // Each window counts 1 to 31 calls; for example, 31 calls spread over 1000 ms log 31.0.
        if (windowStartTime < 0 || frameCount > 30) {
            windowStartTime = timeNow;
            frameCount = 0;
        }
        frameCount++;
        long timePassed = timeNow - windowStartTime;
        // Skips the log while no millisecond has passed, which avoids dividing by zero.
        if (timePassed > 0) {
            Log.d(TAG, "onInvoked: " + name + " FPS " + 1000f * (float) frameCount / timePassed);
        }
    }
}
