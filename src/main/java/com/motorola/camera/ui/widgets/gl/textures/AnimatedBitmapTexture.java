package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.BatchDraw;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This texture class allows the user to simulate an animation. It does that
 * by loading several BitmapTexture and setting their visibility according to
 * the current animation frame. Therefore invisible frames will not be drawn.
 */
public class AnimatedBitmapTexture extends Texture {

    /***********************************************************************
     *                           Constants
     ***********************************************************************/
    /**
     * Use this to repeat the animation for the duration of the time the texture
     * is visible.
     */
    public static final int INFINITE = -1;

    /**
     * Animation repeat modes.
     */
    public static enum RepeatMode {
        /**
         * Repeat the animation by playing backwards.
         */
        REVERSE,
        /**
         * Repeat the animation by starting from the beginning.
         */
        RESTART
    };

    /***********************************************************************
     *                            Members
     ***********************************************************************/
    private ResourceTexture[] mResources;
    /**
     * Parallel to mResources; at most one of the two frame arrays is non-null after a setup, and
     * updateCurrentFrame prefers mResources.
     */
    private BitmapTexture[] mBitmaps;
    /**
     * Frames replaced by a setup wait here until the next onPreDraw, where they are unloaded and
     * deleted.
     */
    private ResourceTexture[] mResourceUnloads;
    private BitmapTexture[] mBitmapUnloads;
    /**
     * Set by each setup and cleared in onPreDraw once the new frames are loaded; onDraw draws
     * nothing while it is set.
     */
    private boolean mLoadRequired;
    private BatchDraw mBatchDraw = new BatchDraw();
    private boolean mAnimating;
    private AnimationCallback mCallback;
    private long[] mDurationPerFrame;
    /**
     * Start of the current cycle in uptime milliseconds; reset at every repeat so elapsed time is
     * measured per cycle.
     */
    private long mStartTime;
    private int mRepeatCount;
    private RepeatMode mRepeatMode;
    /**
     * True while a REVERSE cycle walks the frames from last to first.
     */
    private boolean mReverseUpdate;
    /**
     * Completed cycles; the animation ends once this exceeds mRepeatCount, unless mRepeatCount is
     * INFINITE.
     */
    private int mCurrentCount;
    private int mCurrentTextureIdx;

    private static final String TAG = AnimatedBitmapTexture.class.getSimpleName();

    /**
     * Allow the user to be notified of animation events.
     */
    public static interface AnimationCallback {
        /**
         * A single cycle of the animation has ended and is being repeated.
         */
        public void onAnimationRepeat();

        /**
         * The animation has ended.
         */
        public void onAnimationEnd();
    }

    /***********************************************************************
     *                           Constructors
     ***********************************************************************/
    /**
     * Renderer only constructor.
     */
    public AnimatedBitmapTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * Setup the animation frames that will be played for this object.
     * <p>
     * Each frame duration is the same.
     *
     * @param renderer
     * @param resources Array of resources composing the animation.
     * @param duration Amount of time in ms that each frame lasts. The total
     *  duration is always this value multiplied by the number of items in the
     *  resources array.
     * @param repeatMode Animation repeat mode.
     * @param repeatCount How many times to repeat the animation. Use INFINITE
     *  to repeat indefinitely, when it is equal to zero no repeats are done.
     */
    public AnimatedBitmapTexture(
            iRenderer renderer,
            int[] resources,
            long duration,
            RepeatMode repeatMode,
            int repeatCount) {
        super(renderer);

        // Every frame gets the same duration, e.g. 4 resources at 50 ms give a cycle of 200 ms.
        long[] durationsPerFrame = new long[resources.length];
        for(int i = 0; i < resources.length; i++) {
            durationsPerFrame[i] = duration;
        }

        setup(resources, durationsPerFrame, repeatMode, repeatCount);
    }

    /**
     * Setup the animation frames that will be played for this object.
     * <p>
     * Each frame duration can be defined with a long value.
     *
     * @param renderer
     * @param resources Array of resources composing the animation.
     * @param durationsPerFrame Amount of time in ms that each frame lasts.
     *  The total duration is always the sum of all these values.
     * @param repeatMode Animation repeat mode.
     * @param repeatCount How many times to repeat the animation. Use INFINITE
     *  to repeat indefinitely, when it is equal to zero no repeats are done.
     */
    public AnimatedBitmapTexture(
    		iRenderer renderer,
            int[] resources,
            long[] durationsPerFrame,
            RepeatMode repeatMode,
            int repeatCount) {
        super(renderer);

        setup(resources, durationsPerFrame, repeatMode, repeatCount);
    }

    /**
     * Setup the animation frames that will be played for this object.
     * <p>
     * Each frame duration is the same.
     *
     * @param renderer
     * @param bitmaps Array of bitmaps composing the animation.
     * @param duration Amount of time in ms that each frame lasts. The total
     *  duration is always this value multiplied by the number of items in the
     *  bitmaps array.
     * @param repeatMode Animation repeat mode.
     * @param repeatCount How many times to repeat the animation. Use INFINITE
     *  to repeat indefinitely, when it is equal to zero no repeats are done.
     */
    public AnimatedBitmapTexture(
    		iRenderer renderer,
            Bitmap[] bitmaps,
            long duration,
            RepeatMode repeatMode,
            int repeatCount) {
        super(renderer);

        long[] durationsPerFrame = new long[bitmaps.length];
        for(int i = 0; i < bitmaps.length; i++) {
            durationsPerFrame[i] = duration;
        }

        setup(bitmaps, durationsPerFrame, repeatMode, repeatCount);
    }

    /**
     * Setup the animation frames that will be played for this object.
     * <p>
     * Each frame duration can be defined with a long value.
     *
     * @param renderer
     * @param bitmaps Array of bitmaps composing the animation.
     * @param durationsPerFrame Amount of time in ms that each frame lasts.
     *  The total duration is always the sum of all these values.
     * @param repeatMode Animation repeat mode.
     * @param repeatCount How many times to repeat the animation. Use INFINITE
     *  to repeat indefinitely, when it is equal to zero no repeats are done.
     */
    public AnimatedBitmapTexture(
    		iRenderer renderer,
            Bitmap[] bitmaps,
            long[] durationsPerFrame,
            RepeatMode repeatMode,
            int repeatCount) {
        super(renderer);

        setup(bitmaps, durationsPerFrame, repeatMode, repeatCount);
    }

    /***********************************************************************
     *                         Overrides - Texture
     ***********************************************************************/
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void loadTexture() {
        // The frames are loaded in onPreDraw once a setup has been done.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void unloadTexture() {
        // Both the current and the staged frames are released, so a stopped animation holds no
        // textures; the next setup must load them again.
        if(mBitmaps != null) {
            for(BitmapTexture bitmap : mBitmaps) {
                bitmap.unloadTexture();
            }
            mBitmaps = null;
        }
        if(mResources != null) {
            for(ResourceTexture resource : mResources) {
                resource.unloadTexture();
            }
            mResources = null;
        }
        if(mResourceUnloads != null) {
            for(ResourceTexture resource : mResourceUnloads) {
                resource.unloadTexture();
            }
            mResourceUnloads = null;
        }
        if(mBitmapUnloads != null) {
            for(BitmapTexture bitmap : mBitmapUnloads) {
                bitmap.unloadTexture();
            }
            mBitmapUnloads = null;
        }
        // Clears the batch list so no released frame stays queued for drawing.
        mBatchDraw.clearDrawList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onPreDraw(float[] viewProjectionMatrix, float[] drawParams) {
        // Release the staged textures before loading the new ones
        if(mResourceUnloads != null) {
            // Staged frames are released here rather than in setup, so the GL work runs in the
            // render pass.
            for(ResourceTexture resource : mResourceUnloads) {
                resource.unloadTexture();
                resource.deleteTexture();
            }
            mResourceUnloads = null;
        }

        if(mBitmapUnloads != null) {
            for(BitmapTexture bitmap : mBitmapUnloads) {
                bitmap.unloadTexture();
                bitmap.deleteTexture();
            }
            mBitmapUnloads = null;
        }

        // Loading happens only once per setup, after the old frames were freed.
        if(mLoadRequired) {
            if(mResources != null) {
                for(ResourceTexture resource : mResources) {
                    resource.loadTexture();
                }
            }
            if(mBitmaps != null) {
                for(BitmapTexture bitmap : mBitmaps) {
                    bitmap.loadTexture();
                }
            }
            mLoadRequired = false;
        }

        // Frames advance only while animating; without a setup there is nothing to update.
        if(mAnimating && (mResources != null || mBitmaps != null)) {
            updateCurrentFrame();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void onDraw(float[] viewProjectionMatrix, float[] position) {
        // Skips the draw until onPreDraw has loaded the frames of the latest setup.
        if(mLoadRequired) {
            return;
        }

        Matrix.setIdentityM(mMvpMatrix, 0);

        // Model matrix times view projection; every frame in the batch shares this one matrix.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewProjectionMatrix);

        mBatchDraw.batchDraw(mMvpMatrix, position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF getLayoutSize() {
        // Needs at least one frame: an animation without frames reports a size of zero.
        if(mResources != null && mResources.length > 0) {
            return mResources[0].getLayoutSize();
        }
        if(mBitmaps != null && mBitmaps.length > 0) {
            return mBitmaps[0].getLayoutSize();
        }
        return new PointF(0.0f, 0.0f);
    }

    /***********************************************************************
     *                             Public
     ***********************************************************************/
    /**
     * Setup the animation frames that will be played for this object.
     *
     * @param bitmaps Array of bitmaps to use during the animation.
     * @param durationsPerFrame Amount of time in ms that each frame lasts.
     * @param repeatMode Animation repeat mode.
     * @param repeatCount How many times to repeat the animation. Use INFINITE
     *  to repeat indefinitely, when it is equal to zero no repeats are done.
     */
    public synchronized void setup(
            Bitmap[] bitmaps,
            long[] durationsPerFrame,
            RepeatMode repeatMode,
            int repeatCount) {
        // Moves the current frames aside before the new array replaces them, so they can still be
        // freed.
        stageUnloadTextures();

        List drawList = new ArrayList<>();

        mBitmaps = new BitmapTexture[bitmaps.length];

        for(int i = 0; i < mBitmaps.length; i++) {
            // One texture per bitmap; frame order follows the array order and must match
            // durationsPerFrame.
            mBitmaps[i] = new BitmapTexture(mRenderer);
            mBitmaps[i].setBitmap(bitmaps[i]);
            mBitmaps[i].setDisplayOrientation(mDisplayOrientation);
        }
        drawList.addAll(Arrays.asList(mBitmaps));
        // Every frame is in the draw list; updateCurrentFrame hides all but the current one.
        mBatchDraw.setDrawList(drawList);

        // The array is kept as passed and must have at least as many entries as there are frames.
        mDurationPerFrame = durationsPerFrame;
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;

        // Loading is deferred to onPreDraw.
        mLoadRequired = true;

        if(Util.VERBOSE) {
            Log.v(TAG, "setup -> " + toString());
        }
    }
    /**
     * Setup the animation frames that will be played for this object.
     *
     * @param resources Array of ids to use during the animation.
     * @param durationsPerFrame Amount of time in ms that each frame lasts.
     * @param repeatMode Animation repeat mode.
     * @param repeatCount How many times to repeat the animation. Use INFINITE
     *  to repeat indefinitely, when it is equal to zero no repeats are done.
     */
    public synchronized void setup(
            int[] resources,
            long[] durationsPerFrame,
            RepeatMode repeatMode,
            int repeatCount) {
        stageUnloadTextures();

        List drawList = new ArrayList<>();

        mResources = new ResourceTexture[resources.length];

        for(int i = 0; i < mResources.length; i++) {
            // One texture per resource id, in the order of the array.
            mResources[i] = new ResourceTexture(mRenderer, resources[i]);
            mResources[i].setDisplayOrientation(mDisplayOrientation);
        }
        drawList.addAll(Arrays.asList(mResources));
        mBatchDraw.clearDrawList();
        mBatchDraw.setDrawList(drawList);

        mDurationPerFrame = durationsPerFrame;
        mRepeatMode = repeatMode;
        mRepeatCount = repeatCount;

        mLoadRequired = true;

        if(Util.VERBOSE) {
            Log.v(TAG, "setup -> " + toString());
        }
    }

    /**
     * Starts playing the animation.
     * <p>
     * The calls of this method should be mirrored with calls to
     * stopAnimation, which unloads the textures.
     */
    public synchronized void startAnimation() {
        // Restarts from the first frame in forward direction, whatever state a previous run left.
        mCurrentCount = 0;
        mReverseUpdate = false;
        mAnimating = true;
        mCurrentTextureIdx = 0;
        // An invisible texture starts with time 0, so the first update sees a large elapsed time
        // and steps ahead at once.
        mStartTime = mVisible ? SystemClock.uptimeMillis() : 0;
    }

    /**
     * Stops playing the animation.
     * <p>
     * The textures will be unloaded if the animation is stopped.
     */
    public synchronized void stopAnimation() {
        // Calling stop twice does nothing; only a running animation unloads its textures.
        if(!mAnimating) {
            return;
        }
        mCurrentCount = 0;
        mReverseUpdate = false;
        mAnimating = false;
        mCurrentTextureIdx = 0;
        mStartTime = 0;
        // Unloading drops the frame arrays, so startAnimation alone cannot replay; a new setup is
        // required.
        unloadTexture();
    }

    /**
     * Sets the callback that will be used to notify about animation events.
     * <p>
     * To remove this callback just set it to null.
     * @param callback The object to be notified about animation events.
     */
    public synchronized void setAnimationCallback(AnimationCallback callback) {
        mCallback = callback;
    }

    /**
     * Modify how the animation is repeated.
     * @param repeatMode One of the RepeatMode enum values.
     */
    public synchronized void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    /**
     * Modify how many repetitions the animation will cycle.
     * @param count Number of repetitions.
     */
    public synchronized void setRepeatCount(int count) {
        mRepeatCount = count;
    }

    /***********************************************************************
     *                             Private
     ***********************************************************************/
    /**
     * Stages the current textures to be unloaded next render frame.
     */
    private void stageUnloadTextures() {
        // A second setup before the next draw overwrites the staged arrays, so only the latest
        // replaced set is freed.
        if(mResources != null) {
            mResourceUnloads = mResources;
            mResources = null;
        }
        if(mBitmaps != null) {
            mBitmapUnloads = mBitmaps;
            mBitmaps = null;
        }
    }

    /**
     * Update the current visible texture.
     * <p>
     * The time elapsed since the start of the cycle is checked against the
     * summed frame durations up to the current frame, advancing the index
     * once that time has passed. Only the current frame is left visible.
     */
    private void updateCurrentFrame() {
        long currentTime = SystemClock.uptimeMillis();
        // Time since the start of the current cycle, not since startAnimation when repeats have
        // occurred.
        long totalElapsed = currentTime  - mStartTime;

        Texture[] resources = mResources != null ? mResources : mBitmaps;
        if(!mReverseUpdate) {
            long checkTime = 0;
            // Sum of durations up to and including the current frame, e.g. 100, 50, 80 ms with
            // index 1 gives 150 ms.
            for(int i = 0; i <= mCurrentTextureIdx; i++) {
                checkTime += mDurationPerFrame[i];
            }
            // At most one frame advances per render pass, so a slow renderer lags behind the clock
            // instead of skipping frames.
            if(totalElapsed > checkTime) {
                mCurrentTextureIdx++;
            }

            if(mCurrentTextureIdx >= resources.length) {
                mCurrentCount++;
                // A repeatCount of 0 ends after the first cycle; 2 plays three cycles.
                if(mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {
                    mAnimating = false;
                    // Holds the last frame on screen after the end.
                    mCurrentTextureIdx = resources.length - 1;
                    if(mCallback != null) {
                        mCallback.onAnimationEnd();
                    }
                } else {
                    if(mCallback != null) {
                        mCallback.onAnimationRepeat();
                    }
                    // Each repeat restarts timing at this render, not at the moment the last
                    // frame's time ran out.
                    mStartTime = currentTime;
                    switch(mRepeatMode) {
                        case RESTART: {
                            mCurrentTextureIdx = 0;
                            break;
                        }
                        case REVERSE: {
                            mReverseUpdate = true;
                            // Reverse starts at the last frame, so that frame is shown again for
                            // its full duration.
                            mCurrentTextureIdx = resources.length - 1;
                            break;
                        }
                    }
                }
            }
        } else {
            long checkTime = 0;
            // Sum from the last frame down to the current one, the reverse of the forward check.
            for(int i = mDurationPerFrame.length - 1; i >= mCurrentTextureIdx && i >= 0; i--) {
                checkTime += mDurationPerFrame[i];
            }
            if(totalElapsed > checkTime) {
                mCurrentTextureIdx--;
            }

            // Falling below the first frame completes a reverse cycle.
            if(mCurrentTextureIdx < 0) {
                mCurrentCount++;
                if(mCurrentCount > mRepeatCount && mRepeatCount != INFINITE) {
                    mAnimating = false;
                    // Holds the first frame on screen after the end.
                    mCurrentTextureIdx = 0;
                    if(mCallback != null) {
                        mCallback.onAnimationEnd();
                    }
                } else {
                    if(mCallback != null) {
                        mCallback.onAnimationRepeat();
                    }
                    mStartTime = currentTime;
                    // Only REVERSE turns back to forward; a mode changed to RESTART meanwhile
                    // leaves the index at -1, so no frame is visible.
                    switch(mRepeatMode) {
                        case REVERSE: {
                            mReverseUpdate = false;
                            mCurrentTextureIdx = 0;
                            break;
                        }
                    }
                }
            }
        }

        // Exactly one frame visible, or none when the index is out of range.
        for(int i = 0; i < resources.length; i++) {
            resources[i].setVisibility(i == mCurrentTextureIdx);
        }
        if(Util.VERBOSE) {
            Log.v(TAG, "updateCurrentFrame -> " + toString());
        }
    }

    /**
     * Checks whether the animation is being played or not.
     *
     * @return true if animation is being played false otherwise.
     */
    public boolean isAnimating() {
        return mAnimating;
    }

    @Override
    public String toString() {
        return "resources:" + (mResources != null ? mResources.length : "0")
                + " bitmaps:" + (mBitmaps != null ? mBitmaps.length : "0")
                + " durations:" + (mDurationPerFrame != null ? mDurationPerFrame.length : "0")
                + " unloadRes:" + (mResourceUnloads != null ? mResourceUnloads.length : "0")
                + " unloadBmps:" + (mBitmapUnloads != null ? mBitmapUnloads.length : "0")
                + " repeateMode:" + mRepeatMode
                + " repeatCount:" + mRepeatCount
                + " animating:" + mAnimating
                + " currentIdx:" + mCurrentTextureIdx;
    }
}
