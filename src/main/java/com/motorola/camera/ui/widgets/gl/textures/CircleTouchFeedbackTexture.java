/*
 * Draws a touch-feedback circle that grows from nothing to full size over ANIM_GROW_TIME
 * milliseconds while a press lasts, and hides it on release. onUiEvent sends ACTION_DOWN to onDown
 * and ACTION_UP to onUp. onDown starts a linear scale animation from 0 to 1 on the inner resource
 * texture. onPreDraw must run every frame, since it drives that animation through
 * mAnimationTracker. mPressed is shared between the touch callbacks and the animation's end
 * callback, so a release that comes before the growth finishes still ends with the circle hidden.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class CircleTouchFeedbackTexture extends Texture {
    public static final long ANIM_GROW_TIME = 300;
    private static final int ANIM_SCALE = 0; //Animation key
    private static final float INITIAL_ALPHA = 0.5f;

    private boolean mPressed;
    private Handler mHandler;
    private iRenderer mRenderer;
    private ResourceTexture mTouchTexture;
    protected AnimationTracker mAnimationTracker;
    private float mInitialAlpha = INITIAL_ALPHA;
    private ListAdapter.DataSetObserver mObserver;

    public CircleTouchFeedbackTexture(iRenderer renderer, int res) {
        super(renderer);
        mPressed = false;
        // The no-argument Handler binds to the constructing thread's Looper, so the observer's
        // onDirty calls are posted to that thread.
        mHandler = new Handler();
        mRenderer = renderer;
        mTouchTexture = new ResourceTexture(mRenderer, res);
        // Starts hidden; only the animation's start callback makes the circle visible.
        mTouchTexture.setVisibility(false);
        mAnimationTracker = new AnimationTracker();
    }

    /**
     * Sets the alpha value that the circle will have when displayed.
     * @param initialAlpha
     */
    public void setInitialAlpha(float initialAlpha) {
        mInitialAlpha = initialAlpha;
    }

    @Override
    public void loadTexture() {
        mTouchTexture.loadTexture();
        resetTextures();
    }

    @Override
    public void unloadTexture() {
        mTouchTexture.unloadTexture();
    }

    @Override
    public PointF getLayoutSize() {
        float width = mTouchTexture.getLayoutSize().x;
        float height = mTouchTexture.getLayoutSize().y;
        return new PointF(width, height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        // Centred on the origin: a 100x60 layout gives the rect (-50, 30, 50, -30).
        final float halfWidth = getLayoutSize().x / 2f;
        final float halfHeight = getLayoutSize().y / 2f;
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        boolean handled = false;
        // Any action other than down or up, such as ACTION_MOVE, is left unhandled and returns
        // false.
        event = undoMotionEventTransforms(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                onDown();
                handled = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                onUp();
                handled = true;
                break;
            }
        }
        return handled;
    }

    /**
     * Method to be called to perform the expand the circle transform on the
     * object.
     */
    public synchronized void onDown() {
        mPressed = true;

        // While growing, the observer is asked to render continuously; at the end it drops back to
        // rendering only when dirty.
        GeneralAnimation ga = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                mTouchTexture.setAlpha(mInitialAlpha);
                mTouchTexture.setVisibility(true);
                if (mObserver != null) mObserver.requestRenderContinuously(mTouchTexture);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                // The animated value is used as both x and y scale with z fixed at 1, so the
                // circle grows uniformly from a point to its full size.
                mTouchTexture.setPostScale(value, value, 1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mAnimationTracker.cancelAnimation(ANIM_SCALE);
                // Check to see if the finger was lifted before the size
                // animation completed.  If so, go ahead and assume they were 
                // not playing with the animation, and perform a touch.  
                if (!mPressed) {
                    onUp();
                } else if (mObserver != null) {
                    mObserver.requestRenderWhenDirty(mTouchTexture);
                }
            }
        }, ANIM_GROW_TIME, 0f, 1f, Animation.RepeatMode.RESTART, 0);

        ga.setInterpolator(new LinearInterpolator());
        ga.startAnimation(mTouchTexture, mDisplayOrientation);
        // The animation is tracked under ANIM_SCALE so that onUp and the end callback can cancel
        // it by key.
        mAnimationTracker.addAnimation(ga, ANIM_SCALE);
        // Posting onDirty through the handler moves the notification onto the handler's thread
        // instead of whichever thread delivered the touch.
        if (mObserver != null) mHandler.post(() -> mObserver.onDirty());
    }

    /**
     * Performs the touch up action.  The circle is hidden and reset.
     */
    public synchronized void onUp() {
        mPressed = false;
        mTouchTexture.setVisibility(false);
        mTouchTexture.setAlpha(mInitialAlpha);
        // Cancels only when an animation is still tracked, since the end callback may already have
        // cancelled it.
        if (mAnimationTracker.hasAnimation(ANIM_SCALE)) {
            mAnimationTracker.cancelAnimation(ANIM_SCALE);
        }
        resetTextures();
        if (mObserver != null) mHandler.post(() -> mObserver.onDirty());
    }

    /**
     * Resets the circle texture back to its default state.
     */
    private void resetTextures() {
        Vector3F translation = new Vector3F();
        float starting_width = getLayoutSize().x;
        float starting_height = getLayoutSize().y;
        mTouchTexture.setPostTranslation(translation);
        // Restores translation to zero and scale to the layout size from getLayoutSize, with z
        // scale 0. loadTexture and onUp both call this.
        mTouchTexture.setPostScale(starting_width, starting_height, 0);
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // The model matrix is combined with the view matrix only, and projection is passed
        // separately to the inner texture's draw.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mTouchTexture.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        super.onPreDraw(viewMatrix, projectionMatrix);
        // Without this per-frame update, the scale animation never advances and its callbacks
        // never fire.
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        // A null observer turns off all render requests and dirty notifications.
        mObserver = observer;

    }

}
