/*
 * Drives a two-phase flip of the attached textures around an axis picked from the screen
 * orientation. The closing phase rotates from 0 to 90 degrees while pushing the view back along z,
 * and the opening phase rotates from 270 to 360 while bringing it forward again. startAnimation
 * must run before animationUpdate, because it sets mCurrentStep, mInterpolator and the start time
 * that each frame reads. Each update checks elapsed time against the current phase, sets the
 * texture rotation and rebuilds the view matrix. It reports each phase change through
 * onAnimationStep with the phase ordinal, and it calls the callback directly, so a non-null
 * callback is required.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * This animation is responsible for the camera switch effect. In order for it
 * to properly work it should receive one and only one texture representing the
 * preview frame.
 * 
 */
public class CameraSwitchAnimation extends Animation<Texture> {

    private static final String TAG = CameraSwitchAnimation.class.getSimpleName();

    public static final long SWITCH_DURATION = 150L;

    public enum ANIM_STEP {
        /**
         * Each phase spans 90 degrees over SWITCH_DURATION ms, so rotation values between 90 and
         * 270 are never produced.
         */
        CLOSING(0.0f, 90.0f, SWITCH_DURATION), OPENING(270.0f, 360.0f, SWITCH_DURATION);

        private float mStart;
        private float mEnd;
        private float mDelta;
        long mDuration;

        private ANIM_STEP(float start, float end, long duration) {
            mStart = start;
            mEnd = end;
            // The span is precomputed so each frame only needs start + delta * fraction; for
            // OPENING the delta is 360 - 270 = 90.
            mDelta = mEnd - mStart;
            mDuration = duration;
        }
    }

    private ANIM_STEP mCurrentStep;
    private long mStartTime;
    private int mOrientation;

    public CameraSwitchAnimation(AnimationCallback callback) {
        super(callback);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean animationUpdate(float[] viewMatrix) {
        // A cancel ends at once with onAnimationEnd, not onAnimationCancel, and leaves the
        // rotation and view matrix as the last frame set them.
        if (mCanceled) {
            mAnimationCallback.onAnimationEnd(this);
            return false;
        }
        long now = SystemClock.uptimeMillis();

        long timeElapsed = now - mStartTime;
        // The test is strictly greater, so a frame landing exactly on the duration still draws
        // with fraction 1.0.
        if (timeElapsed > mCurrentStep.mDuration) {
            if (ANIM_STEP.OPENING == mCurrentStep) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "OPENING completed");
                }
                // Finishing the opening phase gives every texture a null rotation, then reports
                // the OPENING step before the end.
                for (Texture texture : getTextures()) {
                    texture.setRotation(null);
                }
                mAnimationCallback.onAnimationStep(this, ANIM_STEP.OPENING.ordinal());
                mAnimationCallback.onAnimationEnd(this);
                return false;
            } else if (ANIM_STEP.CLOSING == mCurrentStep) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "CLOSING completed");
                }
                mAnimationCallback.onAnimationStep(this, ANIM_STEP.CLOSING.ordinal());
                // The opening phase gets a fresh start time so its fraction starts near 0. This
                // frame draws nothing new, and returning true keeps the frame loop running.
                mStartTime = SystemClock.uptimeMillis();
                mCurrentStep = ANIM_STEP.OPENING;
                return true;
            }
        } else {
            // Example: 75 ms into a 150 ms phase gives fraction 0.5, which yields 0 + 90 * 0.5 =
            // 45 in CLOSING and 270 + 90 * 0.5 = 315 in OPENING.
            float fraction = (float) timeElapsed / mCurrentStep.mDuration;

            if (Util.VERBOSE) {
                Log.v(TAG, "fraction update: " + fraction);
            }

            float interpolatedFraction = mInterpolator.getInterpolation(fraction);

            float rotation = mCurrentStep.mStart + mCurrentStep.mDelta * interpolatedFraction;

            for (Texture texture : getTextures()) {
                // Orientation 0 or 180 passes the axis (0, 1, 0); every other value passes (1, 0,
                // 0).
                texture.setRotation(rotation, (mOrientation == 0 || mOrientation == 180) ? 0 : 1,
                        (mOrientation == 0 || mOrientation == 180) ? 1 : 0, 0);
            }

            // The matrix is reset to the fixed look-at each frame so the z translation below does
            // not add up across frames.
            setViewMatrixOrigin(viewMatrix);

            if (ANIM_STEP.CLOSING == mCurrentStep) {
                // x, y, z
                Texture.translate(viewMatrix, 0f, 0f, -2f * fraction);
            } else {
                Texture.translate(viewMatrix, 0f, 0f, -2f + 2f * fraction);
            }
        }

        return true;
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }
        // setTextures adds to the existing list rather than replacing it.
        mStartTime = SystemClock.uptimeMillis();
        setTextures(textures);
        mOrientation = orientation;
        setInterpolator(new LinearInterpolator());
        mCurrentStep = ANIM_STEP.CLOSING;
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        // Wraps the single texture in a one-element array so both overloads share one setup path.
        startAnimation(new Texture[] {
            texture
        }, orientation);
    }

    private void setViewMatrixOrigin(float[] viewMatrix) {
        // Puts the eye at (0, 0, 20), looking at the origin with +y as up.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 20, 0f, 0f, 0f, 0f, 1f, 0f);
    }
}
