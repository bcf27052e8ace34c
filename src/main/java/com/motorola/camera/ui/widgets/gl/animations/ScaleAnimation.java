/*
 * Scales a set of textures uniformly through their post-scale, moving linearly from the start
 * factor to the end factor over a fixed duration in uptime milliseconds. startAnimation records
 * the start time, textures and counters, and animationUpdate is then called per frame until it
 * returns false. Each completed pass bumps a counter: REVERSE mode alternates forward and backward
 * passes, a repeat count of -1 never stops, and otherwise the run ends once the counter exceeds
 * the repeat count. Cancelling or finishing leaves the textures at a fixed final scale and reports
 * onAnimationEnd.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class ScaleAnimation extends Animation<Texture> {

    private static final String TAG = ScaleAnimation.class.getSimpleName();

    private final long mDuration;
    private final float mStart;
    private final float mEnd;
    /**
     * mDelta can be negative, so a shrink (start 2, end 1) runs through the same formula as a
     * grow.
     */
    private final float mDelta;
    private final RepeatMode mRepeatMode;
    private final int mRepeatCount;

    private int mCurrentCount;
    private long mStartTime;
    private boolean mReverseUpdate;

    public ScaleAnimation(AnimationCallback callback, long duration, float start, float end, RepeatMode repeatMode,
            int repeatCount) {
        super(callback);

        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;

        mDuration = duration;
        mStart = start;
        mEnd = end;

        mDelta = mEnd - mStart;

        setInterpolator(new LinearInterpolator());
    }

    @Override
    public boolean animationUpdate(float[] viewMatrix) {
        // Cancellation snaps every texture to the end scale, even when it happens in the middle of
        // a reverse pass.
        if (mCanceled) {

            for (Texture texture : getTextures()) {
                texture.setPostScale(mEnd, mEnd, 1);
            }
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        final long curr_time = SystemClock.uptimeMillis();
        // Elapsed time of the current pass as a share of mDuration; it is not clamped, so a late
        // frame can see a value above 1, which is caught below.
        float fraction = (float) (curr_time - mStartTime) / mDuration;
        if (Util.VERBOSE) Log.v(TAG, "fraction update: " + fraction);

        if (!mReverseUpdate) {
            if (fraction > 1.0f) {
                mCurrentCount++;
                // Example with repeatCount 1 in REVERSE mode: the forward pass ends with the count
                // at 1, which is not above 1, so a reverse pass follows; that pass ends with the
                // count at 2 and the run stops. With repeatCount 0 the first pass is the only one.
                if (mCurrentCount > mRepeatCount && mRepeatCount != -1) {
                    // reset post scale
                    for (Texture texture : getTextures()) {
                        texture.setPostScale(mEnd, mEnd, 1);
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                }
                // Restarting from the current frame time drops any overshoot past the end of the
                // pass, so each later pass starts up to one frame late.
                mStartTime = curr_time;
                switch (mRepeatMode) {
                    case RESTART:
                        for (Texture texture : getTextures()) {
                            texture.setPostScale(mEnd, mEnd, 1);
                        }
                        break;
                    case REVERSE:
                        mReverseUpdate = true;
                        break;
                }
                fraction = 0.0f;
            }
        } else {
            // Only REVERSE mode sets mReverseUpdate, so this branch runs only in REVERSE mode and
            // always flips back to forward.
            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != -1) {
                    // reset post scale
                    for (Texture texture : getTextures()) {
                        // A reverse pass finishes at the start scale rather than the end scale.
                        texture.setPostScale(mStart, mStart, 1);
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                }
                mStartTime = curr_time;
                switch (mRepeatMode) {
                    case REVERSE:
                        mReverseUpdate = false;
                        break;
                }
                fraction = 0.0f;
            }
        }

        float opacity = 0;
        if (mReverseUpdate) {
            // Example: start 1, end 2, duration 500 ms; 250 ms into a forward pass gives 1 + 1 *
            // 0.5 = 1.5, and 100 ms into a reverse pass gives 2 - 1 * 0.2 = 1.8. The value in
            // opacity is the scale factor for x and y, with z kept at 1.
            opacity = mEnd - mDelta * mInterpolator.getInterpolation(fraction);
        } else {
            opacity = mStart + mDelta * mInterpolator.getInterpolation(fraction);
        }

        if (Util.VERBOSE) Log.v(TAG, "opacity: " + opacity);

        for (Texture texture : getTextures()) {
            texture.setPostScale(opacity, opacity, 1);
        }

        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int surfaceHandler) {
        if (Util.VERBOSE) Log.v(TAG, "startAnimation");
        // Every per-run field is reset here, so the same instance can be started again after it
        // ends or is cancelled.
        mStartTime = SystemClock.uptimeMillis();
        setTextures(textures);
        mCurrentCount = 0;
        mReverseUpdate = false;
        mCanceled = false;

        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    @Override
    public void startAnimation(Texture texture, int surfaceHandler) {
        startAnimation(new Texture[] {
            texture
        }, surfaceHandler);
    }
}
