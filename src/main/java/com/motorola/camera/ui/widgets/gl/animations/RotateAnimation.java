/*
 * Rotates the attached textures in one of two modes, chosen by the constructor and stored in
 * mType. Duration mode sweeps the pre-rotation about (0, 0, 1) from start to end over a set time,
 * using the same repeat and reverse rules as the fade animation, and clears the rotation when it
 * finishes or is canceled. Velocity mode moves from the start angle toward a target with a speed
 * that drag slows down. It stops when the displacement stops growing or when the target is reached
 * or passed. animationUpdate dispatches on mType, and neither path reads the matrix argument.
 * startAnimation resets the clock, count, direction, cancel flag and peak, then fires
 * onAnimationStart.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * This animation is responsible of rotating a Texture by changing its rotation
 * property.
 * 
 */
public class RotateAnimation extends Animation<Texture> {

    private static final String TAG = RotateAnimation.class.getSimpleName();

    /**
     * In velocity mode mDuration and mDelta stay 0 and are not read, since that path works from
     * mStart and mEnd directly.
     */
    protected long mDuration;
    protected float mStart;
    protected float mEnd;
    protected float mDelta;

    // Velocity constructor
    protected final float mVelocity;
    protected final float mDrag;
    protected float mPeakValue;
    protected final Animation.Type mType;

    // Duration constructor
    protected final int mRepeatCount;
    protected final RepeatMode mRepeatMode;
    protected long mStartTime;
    protected int mCurrentCount;
    protected boolean mReverseUpdate;

    public RotateAnimation(AnimationCallback callback, long duration, float start, float end,
            RepeatMode repeatMode,
            int repeatCount) {
        super(callback);
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        mDuration = duration;
        mStart = start;
        mEnd = end;
        mDelta = mEnd - mStart;
        // The velocity fields are zeroed because duration mode never reads them.
        mVelocity = 0.0f;
        mDrag = 0.0f;
        mType = Animation.Type.DURATION;
        setInterpolator(new LinearInterpolator());
    }

    public RotateAnimation(AnimationCallback callback, float startRotation, float targetRotation,
            float velocity, float drag) {
        super(callback);
        // The repeat settings are fixed here, but the velocity path never reads them.
        mRepeatMode = RepeatMode.RESTART;
        mRepeatCount = 0;
        mStart = startRotation;
        mEnd = targetRotation;
        mDuration = 0;
        mDelta = 0.0f;
        mVelocity = velocity;
        mDrag = drag;
        mType = Animation.Type.VELOCITY;
        setInterpolator(new LinearInterpolator());

        if (Util.VERBOSE) {
            Log.v(TAG, "start: " + mStart + ", end: " + mEnd + ", velocity: " + mVelocity);
        }
    }

    @Override
    public boolean animationUpdate(float[] cameraMatrix) {
        if (Animation.Type.DURATION == mType) {
            return animationUpdateDuration(cameraMatrix);
        } else if (Animation.Type.VELOCITY == mType) {
            return animationUpdateVelocity(cameraMatrix);
        }
        return false;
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
        // The peak resets to 0 so the velocity path's first frame is compared with zero
        // displacement.
        mPeakValue = 0.0f;

        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        startAnimation(new Texture[] {
            texture
        }, orientation);
    }

    /**
     * Use this animation update if the constructor with duration was used.
     */
    @SuppressWarnings("unchecked")
    private boolean animationUpdateDuration(float[] cameraMatrix) {
        // A cancel in duration mode clears every texture's rotation and reports onAnimationEnd;
        // the velocity path does not check mCanceled.
        if (mCanceled) {
            for (Texture texture : getTextures()) {
                texture.clearRotation();
            }
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // Example: 100 ms into a 400 ms duration gives fraction 0.25.
        float fraction = (float) (now - mStartTime) / (float) mDuration;

        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }

        if (!mReverseUpdate) {
            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {
                    for (Texture texture : getTextures()) {
                        texture.clearRotation();
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                } else {
                    mStartTime = now;
                    // REVERSE flips the direction. RESTART clears the rotation, but this frame
                    // then sets the fraction-0 pre-rotation, which is mStart.
                    switch (mRepeatMode) {
                        case REVERSE:
                            mReverseUpdate = true;
                            break;
                        case RESTART:
                            for (Texture texture : getTextures()) {
                                texture.clearRotation();
                            }
                            break;
                    }
                    // Unlike the fade and general animations, this one fires onAnimationRepeat at
                    // the end of legs in both directions.
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationRepeat(this);
                    }
                    fraction = 0.0f;
                }
            }
        } else {
            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {
                    for (Texture texture : getTextures()) {
                        texture.clearRotation();
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                } else {
                    mStartTime = now;

                    switch (mRepeatMode) {
                        case REVERSE:
                            mReverseUpdate = false;
                            break;
                    }
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationRepeat(this);
                    }
                    fraction = 0.0f;
                }
            }
        }

        float rotation;

        // Example with start 0, end 90 and fraction 0.25: forward gives 22.5, while reverse gives
        // 90 - 90 * 0.25 = 67.5.
        if (mReverseUpdate) {
            float interpolatedFraction = mInterpolator.getInterpolation(fraction);
            rotation = mEnd - mDelta * interpolatedFraction;
        } else {
            float interpolatedFraction = mInterpolator.getInterpolation(fraction);
            rotation = mStart + mDelta * interpolatedFraction;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "rotation: " + rotation);
        }

        for (Texture texture : getTextures()) {
            // Duration mode rotates about (0, 0, 1).
            texture.setPreRotation(rotation, 0, 0, 1);
        }

        return true;
    }

    /**
     * Use this animation update if the constructor with velocity was used.
     */
    @SuppressWarnings("unchecked")
    private boolean animationUpdateVelocity(float[] cameraMatrix) {
        long timeElapsed = SystemClock.uptimeMillis() - mStartTime;
        // The displacement is a parabola that peaks at t = |velocity| / (2 * drag). For example,
        // with velocity 0.5 and drag 0.001, t = 250 gives 125 - 62.5 = 62.5, and t = 300 gives 150
        // - 90 = 60.
        float rotation = Math.abs(mVelocity) * timeElapsed - timeElapsed * timeElapsed * mDrag;
        // Once the displacement drops below the last peak, for example 60 < 62.5, the animation
        // ends and leaves the textures at the last rotation set. With drag 0 the displacement only
        // grows, so only the target check can end it.
        if (mPeakValue > rotation) {
            if (Util.VERBOSE) {
                Log.v(TAG, "peak reached: " + rotation);
            }
            // Peak reached finalize animation
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        } else {
            mPeakValue = rotation;
        }

        // This puts back the sign of the velocity. If that sign points away from the target, the
        // target check below never fires and only the peak ends the animation.
        rotation = rotation * (Math.abs(mVelocity) / mVelocity);

        if (Util.VERBOSE) {
            Log.v(TAG, "rotation: " + rotation);
        }
        // This checks for overshoot in either direction, and equal start and end values end on the
        // first frame. Example with start 0 and end 90: a displacement of 95 gives 95 > 90, so the
        // rotation snaps to exactly 90.
        if ((mStart < mEnd && mStart + rotation > mEnd) ||
                (mStart > mEnd && mStart + rotation < mEnd) ||
                mStart == mEnd) {
            if (Util.VERBOSE) {
                Log.v(TAG, "End reached, setting rotation: " + mEnd);
            }
            // We reached end of rotation, setting absolute value
            for (Texture texture : getTextures()) {
                // Velocity mode sets its pre-rotation about (0, 0, -1), the opposite axis to the
                // one duration mode uses.
                texture.setPreRotation(mEnd, 0, 0, -1);
            }

            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }
        else {
            // Not end of rotation yet, applying cumulative rotation
            for (Texture texture : getTextures()) {
                // Each frame sets the absolute angle mStart plus the total displacement, not an
                // increment over the last frame.
                texture.setPreRotation(mStart + rotation, 0, 0, -1);
            }
            return true;
        }
    }
}
