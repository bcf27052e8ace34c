/*
 * Uses the same timing, repeat and reverse rules as the fade animation. Instead of touching
 * textures, it passes each computed value to GeneralAnimationCallback.applyValue, and the update
 * never reads the stored textures. The constructor only takes a GeneralAnimationCallback, which is
 * what lets callApplyValue cast the stored callback. startAnimation resets the per-run state and
 * fires onAnimationStart. Each animationUpdate then emits one value per running frame and returns
 * false once the last cycle ends or a cancel is seen. All notifications go through helper methods
 * that skip a null callback.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * This animation computes a general value over time and hands it to the
 * applyValue() method of its callback.
 * 
 */
public class GeneralAnimation extends Animation<Texture> {

    /**
     * The default applyValue does nothing; subclasses override it to receive each value the
     * animation computes.
     */
    public static class GeneralAnimationCallback extends AnimationCallbackAdapter {
        public void applyValue(Animation animation, float change) {}
    }

    private static final String TAG = GeneralAnimation.class.getSimpleName();

    private final long mDuration;
    private final float mStart;
    private final float mEnd;
    private final float mDelta;
    /**
     * The animation ends once mCurrentCount exceeds this, so it runs repeatCount + 1 cycles, and
     * INFINITE (-1) never ends on its own.
     */
    private final int mRepeatCount;
    private final RepeatMode mRepeatMode;

    /**
     * Per-run state reset by startAnimation; mReverseUpdate marks a REVERSE leg running from end
     * back to start.
     */
    private long mStartTime;
    private int mCurrentCount;
    private boolean mReverseUpdate;

    public GeneralAnimation(GeneralAnimationCallback callback, long duration, float start, float end,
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
        // On cancel, the callback receives mEnd, then onAnimationCancel, then onAnimationEnd, in
        // that order.
        if (mCanceled) {
            callApplyValue(mEnd);
            callAnimationCancel();
            callAnimationEnd();
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // Example: 300 ms into a 600 ms duration gives fraction 0.5, so with start 10 and end 20
        // the forward value is 15.
        float fraction = (float) (now - mStartTime) / (float) mDuration;

        float change;

        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }

        if (!mReverseUpdate) {
            if (fraction > 1.0f) {
                mCurrentCount++;
                // For example, with repeatCount 1 the second forward completion raises the count
                // to 2, which is over 1, so the value settles at mEnd.
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {

                    callApplyValue(mEnd);
                    callAnimationEnd();

                    return false;
                } else {
                    mStartTime = now;
                    // Under RESTART the callback gets mEnd here, and then mStart later in this
                    // same update, because the fraction is reset to 0.
                    switch (mRepeatMode) {
                        case REVERSE:
                            mReverseUpdate = true;
                            break;
                        case RESTART:
                            callApplyValue(mEnd);
                            break;
                    }
                    fraction = 0.0f;
                    // onAnimationRepeat is fired only when a forward leg completes, not when a
                    // reverse leg does.
                    callAnimationRepeat();
                }
            }
        } else {
            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {

                    // A reverse leg finishes at the start value, so mStart is the final value
                    // applied.
                    callApplyValue(mStart);
                    callAnimationEnd();

                    return false;
                } else {
                    mStartTime = now;

                    switch (mRepeatMode) {
                        case REVERSE:
                            mReverseUpdate = false;
                            break;
                    }
                    fraction = 0.0f;
                }
            }
        }

        // Reverse legs mirror the forward formula; with start 0, end 100 and fraction 0.2, forward
        // gives 20 and reverse gives 80.
        if (mReverseUpdate) {
            float interpolatedFraction = mInterpolator.getInterpolation(fraction);
            change = mEnd - mDelta * interpolatedFraction;
        } else {
            float interpolatedFraction = mInterpolator.getInterpolation(fraction);
            change = mStart + mDelta * interpolatedFraction;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "mStart:" + mStart + " mEnd:" + mEnd + "value: " + change);
        }

        callApplyValue(change);

        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {

        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }
        mStartTime = SystemClock.uptimeMillis();
        setTextures(textures);
        mCurrentCount = 0;
        mReverseUpdate = false;
        mCanceled = false;

        // The start notification comes after the reset, so the callback sees a fresh run state.
        callAnimationStart();

    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        startAnimation(new Texture[] {
            texture
        }, orientation);
    }

    /**
     * Each notification helper skips a null callback, so the animation can run without a listener.
     */
    protected void callAnimationStart() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    protected void callAnimationEnd() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationEnd(this);
        }
    }

    protected void callAnimationCancel() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationCancel(this);
        }
    }

    protected void callAnimationRepeat() {
        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationRepeat(this);
        }
    }

    /**
     * The cast relies on the constructor having taken a GeneralAnimationCallback for
     * mAnimationCallback.
     */
    protected void callApplyValue(float value) {
        if (mAnimationCallback != null) {
            ((GeneralAnimationCallback) mAnimationCallback).applyValue(this, value);
        }
    }
}
