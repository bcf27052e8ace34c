/*
 * Animates the alpha of every attached texture from a start value to an end value over a fixed
 * duration. It can repeat a set number of times or forever, either restarting each cycle or
 * running back and forth. startAnimation resets the clock, the cycle count, the direction and the
 * cancel flag, then fires onAnimationStart. Each animationUpdate turns elapsed time into a
 * fraction, handles a finished cycle, and writes the interpolated alpha to all textures. It
 * returns false after the last cycle or a cancel, and true otherwise. The callback is optional,
 * since every notification checks it for null.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * This animation is responsible of fading a Texture by changing its alpha
 * property.
 * 
 */
public class FadeAnimation extends Animation<Texture> {

    private static final String TAG = FadeAnimation.class.getSimpleName();

    /**
     * These values are fixed at construction, and mDelta = mEnd - mStart drives both directions.
     */
    private final long mDuration;
    private final float mStart;
    private final float mEnd;
    private final float mDelta;
    /**
     * The animation ends once mCurrentCount exceeds this value, so it runs repeatCount + 1 cycles.
     * For example, 0 gives a single pass and 2 gives three, while INFINITE (-1) never ends on its
     * own.
     */
    private final int mRepeatCount;
    private final RepeatMode mRepeatMode;

    /**
     * Per-run state reset by startAnimation; mReverseUpdate is true only while a REVERSE cycle
     * runs from end back to start.
     */
    private long mStartTime;
    private int mCurrentCount;
    private boolean mReverseUpdate;

    public FadeAnimation(AnimationCallback callback, long duration, float start, float end,
            RepeatMode repeatMode,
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
    public boolean animationUpdate(float[] notUsed) {
        // A cancel always snaps the alpha to mEnd, whichever direction was running, and reports
        // onAnimationEnd.
        if (mCanceled) {
            for (Texture texture : getTextures()) {
                texture.setAlpha(mEnd);
            }
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // Example: 250 ms into a 500 ms duration gives fraction 0.5.
        float fraction = (float) (now - mStartTime) / (float) mDuration;

        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }

        if (!mReverseUpdate) {
            // A cycle completes only once the fraction passes 1. The overshoot is dropped and the
            // next cycle restarts at 0 from now.
            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {
                    for (Texture texture : getTextures()) {
                        texture.setAlpha(mEnd);
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                } else {
                    mStartTime = now;
                    // REVERSE flips the direction. RESTART sets mEnd first, but this same frame
                    // then goes on to write the fraction-0 value, which is mStart.
                    switch (mRepeatMode) {
                        case REVERSE:
                            mReverseUpdate = true;
                            break;
                        case RESTART:
                            for (Texture texture : getTextures()) {
                                texture.setAlpha(mEnd);
                            }
                            break;
                    }
                    // Resetting to 0 makes this frame draw the first value of the new cycle.
                    fraction = 0.0f;
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationRepeat(this);
                    }
                }
            }
        } else {
            // Finishing a reverse leg counts as a cycle but fires no onAnimationRepeat; only
            // forward completions do.
            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {
                    for (Texture texture : getTextures()) {
                        // The final value is mStart here because a reverse leg finishes at the
                        // start value.
                        texture.setAlpha(mStart);
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                } else {
                    mStartTime = now;

                    // Only REVERSE needs handling, since mReverseUpdate is only ever set under
                    // REVERSE.
                    switch (mRepeatMode) {
                        case REVERSE:
                            mReverseUpdate = false;
                            break;
                    }
                    fraction = 0.0f;
                }
            }
        }

        float opacity;

        // Example with start 0, end 1 and fraction 0.25: forward gives 0 + 1 * 0.25 = 0.25, while
        // reverse gives 1 - 1 * 0.25 = 0.75.
        if (mReverseUpdate) {
            float interpolatedFraction = mInterpolator.getInterpolation(fraction);
            opacity = mEnd - mDelta * interpolatedFraction;
        } else {
            float interpolatedFraction = mInterpolator.getInterpolation(fraction);
            opacity = mStart + mDelta * interpolatedFraction;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "opacity: " + opacity);
        }

        for (Texture texture : getTextures()) {
            texture.setAlpha(opacity);
        }

        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }
        // setTextures adds to the list, so textures from an earlier start stay attached.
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
    public void startAnimation(Texture texture, int orientation) {
        // Wraps the single texture so both overloads share one setup path.
        startAnimation(new Texture[] {
            texture
        }, orientation);
    }
}
