package com.motorola.camera.ui.interpolator;

import android.view.animation.Interpolator;

/**
 * Interpolate for two fades, blended to look like a heartbeat.
 * Note that the animation should come back to transparent at completion.
 */
public class HeartbeatInterpolator implements Interpolator {
    private float mCycles;

    /**
     * Constructor.
     * @param cycles Number of times to flash during the animation. Only the fractional part is
     *               used, added to 2.0. A typical value will be 2.1, which will give 2 and 1/10
     *               cycles, creating a slight break between heartbeats.
     */
    public HeartbeatInterpolator(float cycles) {
        super();
        // Only the fraction is kept, so 3.1 and 2.1 both give 2.1; a negative input gives a
        // fraction below zero and fewer than two cycles.
        mCycles = (cycles % 1.0f) + 2.0f;
    }
    @Override
    public float getInterpolation(float input) {
        // With mCycles 2.1 the shift is about 0.238, so the sine starts at its trough and the
        // curve begins at 0.
        float xShift = (1.0f / (2.0f * mCycles));
        // Past 2/mCycles (about 0.952 for 2.1) the output stays at 0, leaving a transparent tail
        // before the animation ends.
        if (input > (2.0f / mCycles)) {
            return 0;
        }

        return (float) Math.sin(Math.PI * mCycles * (input - xShift)) * 0.5f + 0.5f;
    }
}
