/*
 * Animates the camera view matrix rather than textures. Each update takes the view matrix origin
 * from CameraPreview, translates it to the current point on a path from a start point to an end
 * point, and copies the result into the caller's viewMatrix array. Like the translate animation it
 * has a duration form, with passes, repeats and reverse passes, and a velocity form that moves at
 * a fixed rate per millisecond and ends on reaching the end point. startAnimation records the
 * start time and clears the cancel flag, and stores no textures.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.CameraPreview;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class ViewMatrixAnimation extends Animation<Texture> {

    private static final String TAG = ViewMatrixAnimation.class.getSimpleName();

    private final Vector3F mStart;
    private final Vector3F mEnd;
    /**
     * Distance per millisecond; zero in the duration form.
     */
    private final float mVelocity;
    private final float mDistance;
    private final Vector3F mDirection;
    private Type mType;
    private final long mDuration;
    private final RepeatMode mRepeatMode;
    /**
     * -1 repeats without end; otherwise the run ends once the completed passes exceed this count.
     */
    private final int mRepeatCount;

    private int mCurrentCount;
    private long mStartTime;
    /**
     * Set during reverse passes, which move the position from the end back toward the start.
     */
    private boolean mReverseUpdate;

    /**
     * Duration form: each pass moves the point between start and end over duration milliseconds.
     */
    public ViewMatrixAnimation(AnimationCallback callback, long duration, Vector3F start,
            Vector3F end, RepeatMode repeatMode, int repeatCount) {
        super(callback);
        mDuration = duration;
        mStart = start;
        mEnd = end;
        mDistance = mStart.distance(mEnd);
        mVelocity = 0.0f;
        mDirection = new Vector3F(mEnd);
        mDirection.subtract(mStart);
        mDirection.normalize();
        mType = Type.DURATION;
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;

        setInterpolator(new LinearInterpolator());
    }

    /**
     * Velocity form: the repeat settings are fixed to a single pass, and the run ends when the
     * point reaches end.
     */
    public ViewMatrixAnimation(AnimationCallback callback, float velocity, Vector3F start,
            Vector3F end) {
        super(callback);
        mVelocity = velocity;
        mStart = start;
        mEnd = end;
        mDistance = mStart.distance(mEnd);
        mDirection = new Vector3F(mEnd);
        mDirection.subtract(mStart);
        mDirection.normalize();
        mType = Type.VELOCITY;
        mDuration = 0;
        mRepeatMode = RepeatMode.RESTART;
        mRepeatCount = 0;

        if (Util.VERBOSE) {
            Log.v(TAG, "mStart: " + mStart + ", mEnd: " + mEnd + ", mDirection: " + mDirection);
            Log.v(TAG, "Distance: " + mDistance + ", mVelocity: " + mVelocity);
        }

        setInterpolator(new LinearInterpolator());
    }

    @Override
    public boolean animationUpdate(float[] viewMatrix) {
        if (Type.DURATION == mType) {
            return animationUpdateDuration(viewMatrix);
        } else if (Type.VELOCITY == mType) {
            return animationUpdateVelocity(viewMatrix);
        }

        return false;
    }

    private boolean animationUpdateDuration(float[] viewMatrix) {
        // Cancel leaves viewMatrix as the last update wrote it and reports only onAnimationEnd.
        if (mCanceled) {
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        final long curr_time = SystemClock.uptimeMillis();
        // Share of the current pass that has elapsed; a value above 1 means the pass is over.
        float fraction = (float) (curr_time - mStartTime) / mDuration;
        if (Util.VERBOSE) Log.v(TAG, "fraction update: " + fraction);

        if (!mReverseUpdate) {
            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != -1) {
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                }
                mStartTime = curr_time;
                switch (mRepeatMode) {
                    case REVERSE:
                        mReverseUpdate = true;
                        break;
                }
                fraction = 0.0f;
            }
        } else {
            if (fraction > 1.0f) {
                mCurrentCount++;
                if (mCurrentCount > mRepeatCount && mRepeatCount != -1) {
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                    return false;
                }
                // Only REVERSE mode sets mReverseUpdate, so here it always flips back to forward.
                mStartTime = curr_time;
                switch (mRepeatMode) {
                    case REVERSE:
                        mReverseUpdate = false;
                        break;
                }
                fraction = 0.0f;
            }
        }

        // Reverse passes feed 1 - fraction to the interpolator and still add to mStart, so the
        // point walks from mEnd back to mStart. Example: mDistance 10, 100 ms into a 400 ms
        // reverse pass gives 1 - 0.25 = 0.75, which is a distance of 7.5 from the start.
        float distance = mDistance
                * mInterpolator.getInterpolation(mReverseUpdate ? 1.0f - fraction : fraction);

        Vector3F appendDir = new Vector3F(mDirection);
        appendDir.multiply(distance);
        Vector3F curr = new Vector3F(mStart);
        curr.add(appendDir);

        // The translation is applied to the matrix returned by getViewMatrixOrigin, not to
        // viewMatrix, and the result then overwrites viewMatrix.
        float[] viewMatrixOrigin = CameraPreview.getViewMatrixOrigin();

        // translate the view matrix to the current position
        Texture.translate(viewMatrixOrigin, curr.x, curr.y, curr.z);

        // Copies the whole origin matrix into the caller's array, so viewMatrix must be at least
        // as long as it.
        System.arraycopy(viewMatrixOrigin, 0, viewMatrix, 0, viewMatrixOrigin.length);

        return true;
    }

    private boolean animationUpdateVelocity(float[] viewMatrix) {

        if (mCanceled) {
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        // Elapsed time since startAnimation; the velocity form never resets it.
        long timeDiff = SystemClock.uptimeMillis() - mStartTime;

        boolean updateAnimation = true;
        // Example: start (0,0,0), end (0,0,-4), velocity 0.01; after 200 ms the point is (0,0,-2),
        // and after 400 ms the covered distance reaches 4, so the point snaps to end.
        Vector3F next = new Vector3F(mStart);
        Vector3F appendDir = new Vector3F(mDirection);
        appendDir.multiply(mVelocity);
        appendDir.multiply(timeDiff);
        next.add(appendDir);

        float distance = mStart.distance(next);

        // On the frame that reaches the end, the end position is still written to viewMatrix
        // before onAnimationEnd is reported and false is returned.
        if (distance >= mDistance) {
            updateAnimation = false;
            next.set(mEnd);
        }

        float[] viewMatrixOrigin = CameraPreview.getViewMatrixOrigin();

        // translate the view matrix to the current position
        Texture.translate(viewMatrixOrigin, next.x, next.y, next.z);

        System.arraycopy(viewMatrixOrigin, 0, viewMatrix, 0, viewMatrixOrigin.length);

        if (Util.VERBOSE) {
            Log.v(TAG, "animationUpdate: " + next + ", distance: " + distance + " timeDiff: "
                    + timeDiff);
        }

        if (!updateAnimation) {
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
        }

        return updateAnimation;
    }

    @Override
    public void startAnimation(Texture[] textures, int surfaceHandler) {
        if (Util.VERBOSE) Log.v(TAG, "startAnimation");
        // Only the clock and the cancel flag are reset; the pass count and direction keep their
        // values from any earlier run.
        mStartTime = SystemClock.uptimeMillis();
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
