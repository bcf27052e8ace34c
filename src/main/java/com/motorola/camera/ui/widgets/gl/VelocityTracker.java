package com.motorola.camera.ui.widgets.gl;

import java.util.LinkedList;

/**
 * Averages up to the last 10 velocity samples,
 * including empty velocities.
 */
public class VelocityTracker {
    private LinkedList<Float> mVelocityQueue = new LinkedList<>();

    /**
     * Computes the velocity from a distance and a time delta before storing it.
     */
    public void addVelocity(float delta, long timeDelta) {
        // A zero time delta gives an infinite or NaN sample, which then enters the average.
        addVelocity(delta / timeDelta);
    }

    /**
     * @param velocity the pre-computed velocity value, add 0 when
     * there is no change to the velocity.
     */
    public void addVelocity(float velocity) {
        mVelocityQueue.add(velocity);
        // Drops the oldest sample so at most 10 are kept.
        if (mVelocityQueue.size() > 10) {
            mVelocityQueue.poll();
        }
    }

    public void clearVelocityQueue() {
        mVelocityQueue.clear();
    }

    public float getAveragedVelocity() {
        int size = mVelocityQueue.size();
        float aveV = 0;

        for (float value : mVelocityQueue) {
            aveV += value;
        }

        // An empty queue divides 0 by 0, giving NaN, which the next check turns into 0.
        aveV = aveV / size;

        // Only NaN is caught; an infinite average is returned as is.
        if (Float.isNaN(aveV)) {
            aveV = 0;
        }

        return aveV;
    }
}
