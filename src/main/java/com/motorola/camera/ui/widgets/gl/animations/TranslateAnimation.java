/*
 * Moves textures by setting their post-translation, in one of two ways chosen by the constructor.
 * The velocity form advances at a fixed rate per elapsed millisecond from a start point toward an
 * end point, and stops when the distance covered reaches the total. The duration forms spread the
 * path over a fixed time with the same pass, repeat and reverse rules as the scale animation, and
 * report each new pass through onAnimationRepeat. The offset form moves each texture relative to
 * the post-translation it had when started, instead of to an absolute point. startAnimation must
 * run first to set the start time, the textures and, for offsets, their origins.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.List;

public class TranslateAnimation extends Animation<Texture> {

    private static final String TAG = TranslateAnimation.class.getSimpleName();

    private final Vector3F mStart;
    private final Vector3F mEnd;
    /**
     * Distance per millisecond along mDirection; only the velocity constructor sets it to a value
     * other than zero.
     */
    private final float mVelocity;
    private final float mDistance;
    /**
     * Unit vector from start to end, or along the offset vector, so every position is a base point
     * plus this direction times a distance.
     */
    private final Vector3F mDirection;
    private Type mType;
    private final long mDuration;
    private final RepeatMode mRepeatMode;
    private final int mRepeatCount;
    /**
     * True only for the constructor that takes an offset vector; it makes the duration update add
     * to each texture's captured origin.
     */
    private final boolean mUpdateAsOffset;

    private int mCurrentCount;
    private long mStartTime;
    private boolean mReverseUpdate;
    /**
     * One origin per texture, in the same order as mTextures; filled only in offset mode, by
     * startAnimation.
     */
    private List<Vector3F> mStartOrigins = new ArrayList<Vector3F>();

    public TranslateAnimation(AnimationCallback callback, float velocity, Vector3F start,
            Vector3F end) {
        super(callback);
        mVelocity = velocity;
        mStart = start;
        mEnd = end;
        // Example: start (0,0,0) and end (0,10,0) give a distance of 10 and a direction of
        // (0,1,0).
        mDistance = mStart.distance(mEnd);
        mDirection = new Vector3F(mEnd);
        mDirection.subtract(mStart);
        mDirection.normalize();
        mType = Type.VELOCITY;
        mDuration = 0;
        mRepeatMode = RepeatMode.RESTART;
        mRepeatCount = 0;
        mUpdateAsOffset = false;

        if (Util.VERBOSE) {
            Log.v(TAG, "mStart: " + mStart + ", mEnd: " + mEnd + ", mDirection: " + mDirection);
            Log.v(TAG, "Distance: " + mDistance);
        }

        setInterpolator(new LinearInterpolator());
    }

    public TranslateAnimation(AnimationCallback callback, long duration, Vector3F start,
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
        mUpdateAsOffset = false;

        setInterpolator(new LinearInterpolator());
    }

    public TranslateAnimation(AnimationCallback callback, long duration, Vector3F end,
            RepeatMode repeatMode, int repeatCount) {
        super(callback);
        mDuration = duration;
        mStart = new Vector3F();
        // mEnd stays null here; the absolute current position built from mEnd is not used in
        // this form.
        mEnd = null;
        // The offset's length becomes the path distance and its unit vector the direction, so
        // distance times direction gives back the whole offset at the end of a pass.
        mDistance = end.length();
        mVelocity = 0.0f;
        mDirection = new Vector3F(end);
        mDirection.normalize();
        mType = Type.DURATION;
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;
        mUpdateAsOffset = true;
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
        // Unlike the velocity form, cancel here leaves the textures where the last frame put them,
        // and reports cancel before end.
        if (mCanceled) {
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationCancel(this);

                // If an animation is cancelled, also call the end callback
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }
        final long curr_time = SystemClock.uptimeMillis();
        float fraction = (float) (curr_time - mStartTime) / mDuration;
        if (Util.VERBOSE) Log.v(TAG, "fraction update: " + fraction);

        if (!mReverseUpdate) {
            if (fraction > 1.0f) {
                mCurrentCount++;
                // A repeatCount of -1 repeats without end; otherwise the run ends once the
                // completed passes exceed repeatCount, so 0 gives a single pass.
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

                // Called on every new pass, forward or reverse, after the start time and direction
                // have been updated.
                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationRepeat(this);
                }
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
                mStartTime = curr_time;
                switch (mRepeatMode) {
                    case REVERSE:
                        mReverseUpdate = false;
                        break;
                }
                fraction = 0.0f;
                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationRepeat(this);
                }
            }
        }

        // Example: mDistance 10 and duration 400 ms; 100 ms into a pass gives fraction 0.25 and
        // distance 2.5.
        float distance = mDistance * mInterpolator.getInterpolation(fraction);

        Vector3F appendDir = new Vector3F(mDirection);
        if (mReverseUpdate) {
            appendDir.multiply(-1.0f);
        }
        appendDir.multiply(distance);
        // In absolute mode a reverse pass starts at mEnd and moves along the negated direction,
        // reaching mStart when the fraction is 1; in offset mode the base stays the captured
        // origin and only the sign of appendDir changes.
        Vector3F curr = new Vector3F(mReverseUpdate && !mUpdateAsOffset ? mEnd : mStart);
        curr.add(appendDir);

        // Indexed so that each texture pairs with its own origin in mStartOrigins.
        for (int i = 0; i < mTextures.size(); ++i) {
            if (mUpdateAsOffset) {
                Vector3F newOrigin = new Vector3F(mStartOrigins.get(i));
                newOrigin.add(appendDir);
                mTextures.get(i).setPostTranslation(newOrigin);
            } else {
                mTextures.get(i).setPostTranslation(curr);
            }
        }

        return true;
    }

    private boolean animationUpdateVelocity(float[] viewMatrix) {

        if (mCanceled) {
            // reset post translation
            for (Texture texture : getTextures()) {
                texture.setPostTranslation(mEnd);
            }
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }

        // Notify that the opening step is playing
        if (mAnimationCallback != null) {
            // Reported on every frame of the velocity form with the OPENING step ordinal, before
            // the position is computed.
            mAnimationCallback.onAnimationStep(this, CameraSwitchAnimation.ANIM_STEP.OPENING.ordinal());
        }

        // Measured from startAnimation and never reset, since the velocity form has no repeats.
        long timeDiff = SystemClock.uptimeMillis() - mStartTime;

        boolean updateAnimation = true;
        for (Texture mTexture : mTextures) {
            // Example: start (0,0,0), end (0,10,0), velocity 0.02; after 250 ms next is (0,5,0),
            // and after 500 ms the distance reaches 10, so next snaps to the end and the method
            // returns false after onAnimationEnd. Every texture gets the same position.
            Vector3F next = new Vector3F(mStart);
            Vector3F appendDir = new Vector3F(mDirection);
            appendDir.multiply(mVelocity);
            appendDir.multiply(timeDiff);
            next.add(appendDir);

            float distance = mStart.distance(next);

            if (distance >= mDistance) {
                updateAnimation = false;
                // Snapping to mEnd keeps a late frame from placing the texture beyond the end
                // point.
                next.set(mEnd);
            }

            mTexture.setPostTranslation(next);

            if (Util.VERBOSE) {
                Log.v(TAG, "animationUpdate: " + next + ", distance: " + distance + " timeDiff: "
                        + timeDiff);
            }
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
        mStartTime = SystemClock.uptimeMillis();
        setTextures(textures);
        // Clearing the cancel flag lets a cancelled instance be started again.
        mCanceled = false;

        // Origins are read after setTextures so that they line up with the new texture list.
        if (mUpdateAsOffset) {
            mStartOrigins.clear();
            for (Texture texture : mTextures) {
                // Origins are captured afresh on each start, in texture order.
                mStartOrigins.add(texture.getPostTranslation());
            }
        }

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
