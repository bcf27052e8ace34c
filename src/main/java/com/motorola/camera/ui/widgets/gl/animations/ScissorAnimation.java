/*
 * Animates a GL scissor rectangle from a begin rect to an end rect over a duration, so that
 * drawing done between onPreCut and onPostCut is clipped to the current rect. startAnimation marks
 * the state as running. Each animationUpdate recomputes the rect by blending each edge linearly,
 * and returns the state to uninitialized once the duration has passed. onPreCut and onPostCut do
 * nothing in that state, and cancelAnimation or finish forces it at once.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;
import android.view.animation.AnimationUtils;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class ScissorAnimation extends Animation<Texture> {

    private static final String TAG = ScissorAnimation.class.getSimpleName();
    public static final int STATE_UNINITIALIZED = 0;
    public static final int STATE_RUNNING = 1;

    private final Rect mBeginRect;
    private final Rect mEndRect;
    private final float mDuration;

    private float mStartTime;
    private long mStartTimeMillis;
    private int mState = STATE_UNINITIALIZED;
    private Rect mCutRect;

    public ScissorAnimation(AnimationCallback callback, float duration, Rect start,
            Rect end) {
        super(callback);

        // Initialize
        mDuration = duration;

        // Initialize rect
        mBeginRect = start;
        mEndRect = end;
    }

    @Override
    public void startAnimation(Texture[] textures, int surfaceHandler) {
        mStartTime = mStartTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        mState = STATE_RUNNING;

        if (Util.VERBOSE) Log.v(TAG, "startAnimation from " + mBeginRect + " to " + mEndRect);
    }

    @Override
    public void startAnimation(Texture texture, int surfaceHandler) {
        mStartTime = mStartTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        mState = STATE_RUNNING;

        if (Util.VERBOSE) Log.v(TAG, "startAnimation from " + mBeginRect + " to " + mEndRect);
    }

    @Override
    public void cancelAnimation() {
        super.cancelAnimation();

        finish();
    }

    @Override
    public boolean animationUpdate(
            float[] viewMatrix) {

        if (isFinished()) {
            return false;
        }

        final long currentTime = AnimationUtils.currentAnimationTimeMillis();
        // Uses the animation clock with no interpolator, so the blend is strictly linear;
        // mDuration is a float, which makes this a float division.
        final float fraction = (currentTime - mStartTimeMillis) / mDuration;

        // At the end the rect is not set to mEndRect; the run just stops and the scissor calls
        // become no-ops.
        if (fraction >= 1.0f) {
            mState = STATE_UNINITIALIZED;
            return false;
        }

        // Each edge moves by its own share, truncated toward zero by the int cast. Example: begin
        // (0,0,100,100), end (0,0,200,50), 400 ms; at 100 ms the fraction is 0.25, so right
        // becomes 100 + 25 = 125 and bottom becomes 100 + (int) -12.5 = 88.
        final int left = (int) ((mEndRect.left - mBeginRect.left) * fraction);
        final int top = (int) ((mEndRect.top - mBeginRect.top) * fraction);
        final int right = (int) ((mEndRect.right - mBeginRect.right) * fraction);
        final int bottom = (int) ((mEndRect.bottom - mBeginRect.bottom) * fraction);

        mCutRect = new Rect(mBeginRect.left + left, mBeginRect.top + top, mBeginRect.right
                + right, mBeginRect.bottom + bottom);

        if (Util.VERBOSE) {
            Log.v(TAG, "animationUpdate mCurRect: " + mCutRect);
        }

        return true;
    }

    public boolean isFinished() {
        return (mState == STATE_UNINITIALIZED);
    }

    public void finish() {
        mState = STATE_UNINITIALIZED;
    }

    /**
     * mCutRect is set only by animationUpdate, so an update must run after start before this is
     * called.
     */
    public void onPreCut() {

        if (isFinished()) {
            return;
        }

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // glScissor takes a corner plus a width and height, so the rect's left and top serve as
        // the corner.
        GLES20.glScissor(mCutRect.left, mCutRect.top, mCutRect.width(), mCutRect.height());
    }

    public void onPostCut() {

        if (isFinished()) {
            return;
        }

        // Must be paired with onPreCut in the same frame, or the scissor test stays enabled for
        // later drawing.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }
}
