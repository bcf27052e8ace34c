/*
 * Shows capture feedback for single shots: an animated shutter, a bubble resource and a count
 * text, all drawn through the renderer passed in. loadTexturesDeferred reads the animation type
 * once, then loads either the bubble (type 2) or the shutter frames, and loads the text; all three
 * start hidden. State machine events then drive the work: entering single shot repositions the
 * bubble and text from the bundle's touch location, entering capture plays the shutter, and
 * entering app closing stops it. While type 1 is active, a SHUTTER notification hides the shutter
 * again on the handler thread. Most methods are synchronized on the instance.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedBitmapTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

/**
 * Draws the shutter animation, the capture bubble and the count text.
 */
public class ShutterComponent extends CaptureComponent {

    private static final String TAG = "ShutterComponent";

    private static final String DEFAULT_COUNT_VALUE = "0";
    private static final float TEXT_SIZE = 38f;
    private static final int TEXT_SHADOW_COLOR = 0xAF000000;
    private static final int BUBBLE_ANIM_DUR = 200;

    // animation frames
    private static int[] SHUTTER_DRAWABLES = {
        96, //
        97, //
        98, //
        99, //
        100
    };

    /**
     * Spreads a total of 230 over the frames by integer division, so five frames give 230 / 5 = 46
     * per frame.
     */
    private static final long SHUTTER_DURATION = 230 / SHUTTER_DRAWABLES.length;

    /**
     * Cached at load time: 2 takes the bubble path and turns the shutter animation off, 1 leaves
     * the shutter visible after a single shot until the SHUTTER notification hides it.
     */
    private int mAnimationType;

    private AnimatedBitmapTexture mShutterTexture;
    private ResourceTexture mBubble;
    private TextTexture mText;

    /**
     * Stays null until a single-shot state with bundle data sets it to SINGLE; only VIDEO selects
     * the forward-then-reverse branch regardless of animation type.
     */
    private iGlComponent.CaptureType mShotType;

    public ShutterComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mBubble = new ResourceTexture(mRenderer);
        mShutterTexture = new AnimatedBitmapTexture(mRenderer, SHUTTER_DRAWABLES,
                SHUTTER_DURATION, AnimatedBitmapTexture.RepeatMode.RESTART, 0);
        mText = new TextTexture(mRenderer, DEFAULT_COUNT_VALUE, TEXT_SIZE, Color.WHITE, 0);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    Notifier.Listener mNotifierListener = new Notifier.Listener() {

        @Override
        public void onUpdate(Notifier.TYPE type, Object data) {
            // Only type 1 reacts, because its end callback is the only one that leaves the shutter
            // visible; the work is posted so it runs on the handler's thread.
            if (Notifier.TYPE.SHUTTER == type && isTexInitialized()
                    && 1 == mAnimationType) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        animateSingleShot(false);
                    }
                });
            }
        }
    };

    @Override
    public synchronized boolean loadTexturesDeferred() {
        mAnimationType = getAnimationType();
        if (2 == mAnimationType) {
            mBubble.loadTexture();
            mBubble.setResource(38);
            mBubble.setRotation(mOrientation, 0, 0, 1);
            // Offsets by half the view height minus half the bubble height, for example a height
            // of 1920 and a bubble of 200 give 960 - 100 = 860.
            mBubble.setPostTranslation(0, (mViewSize.height / 2f)
                    - (mBubble.getLayoutSize().y / 2f), 0);
        } else {
            mShutterTexture.loadTexture();
        }

        // Both are hidden whichever one was loaded; only animateSingleShot makes the shutter
        // visible.
        mBubble.setVisibility(false);
        mShutterTexture.setVisibility(false);

        mText.loadTexture();
        mText.setVisibility(false);
        mText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mText.setShadowLayer(2f, 2f, 2f, TEXT_SHADOW_COLOR);
        mText.setDisplayOrientation(mOrientation);
        mText.setPreRotation(mOrientation, 0, 0, 1);
        // Reads the bubble's layout size even when the bubble texture was not loaded on this pass.
        mText.setPostTranslation(0, (mViewSize.height / 2f) - (mBubble.getLayoutSize().y / 2f), 0);
        // Registered on each load and removed only in unloadTextures, so loads and unloads must
        // stay paired or the listener stays registered.
        Notifier.getInstance().addListener(Notifier.TYPE.SHUTTER, mNotifierListener);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Skipped when textures were never initialized, so the listener is only removed after a
        // load.
        if (isTexInitialized()) {
            if (mShutterTexture != null) {
                mShutterTexture.unloadTexture();
            }

            if (mBubble != null) {
                mBubble.unloadTexture();
            }

            mText.unloadTexture();
            Notifier.getInstance().removeListener(Notifier.TYPE.SHUTTER, mNotifierListener);
        }
    }

    @Override
    protected synchronized void setTouchLocation(PointF touchload, Texture[] excludedTextures) {
        if (!isTexInitialized()) {
            return;
        }

        PreviewSize viewSize = mViewSize;

        // Uses the same centering as at load time, moved up by the top of the preview rectangle;
        // the touch point and excluded textures are not used.
        float translateY = (viewSize.height / 2f) - (mBubble.getLayoutSize().y / 2f)
                - ARselfieApp.getInstance().getPreviewRect().top;
        mText.setPostTranslation(0, translateY, 0);
        mBubble.setPostTranslation(0, translateY, 0);

    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(SingleShotStates.SINGLE_SHOT_KEY, SingleShotStates.SS_CAPTURE_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent) {
        // The checks run as one chain, so an event only ever triggers the first matching branch.
        if (changeEvent.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            Bundle data = changeEvent.getContext().getBundle(
                    FsmContext.BundleType.SINGLE_SHOT);
            setSingleTouchFromStateData(data);
        } else if (changeEvent.isEntering(SingleShotStates.SS_CAPTURE_KEY)) {
            animateSingleShot(true);
        } else if (StateHelper.isEnteringAppClosing(changeEvent)) {
            stopAnimations();
        }
    }

    @Override
    public synchronized boolean onPreDraw(float[] proj, float[] view, float[] model) {

        // Lets the base class prepare before the shutter frame is advanced.
        super.onPreDraw(proj, view, model);

        if (mShutterTexture != null
                && mShutterTexture.mVisible) {
            mShutterTexture.onPreDraw(proj, model);
        }

        // Reports whether any of the three textures is visible.
        return (mShutterTexture != null && mShutterTexture.mVisible)
                || (mBubble != null && mBubble.mVisible)
                || mText.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] proj, float[] view, float[] model) {
        if (mShutterTexture != null) {
            mShutterTexture.draw(proj, model);
        }

        if (mBubble != null) {
            mBubble.draw(proj, model);
        }

        mText.draw(proj, model);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize prevViewSize, PreviewSize newViewSize) {
    }

    @Override
    public synchronized void onRotate(int degree) {
        // The base class is told about the new degree even when textures are not yet loaded.
        super.onRotate(degree);
        if (!isTexInitialized()) {
            return;
        }

        mText.setDisplayOrientation(degree);

        mText.setPreRotation(degree, 0, 0, 1);

        if (mBubble != null) {
            mBubble.setRotation(degree, 0, 0, 1);
        }
    }

    private synchronized void setSingleTouchFromStateData(Bundle data) {
        // Type 2 skips this, so neither the positions nor the shot type change for the bubble
        // path.
        if (data != null && 2 != mAnimationType) {
            setTouchLocation((PointF) data.getParcelable("LOCATION"),
                    new Texture[]{ mShutterTexture });
            mShotType = iGlComponent.CaptureType.SINGLE;
        }
    }

    private synchronized void animateSingleShot(boolean startAction) {
        // Type 2 never loaded the shutter frames, so there is nothing to animate.
        if (2 == mAnimationType) {
            return;
        }

        if (startAction) {
            if (iGlComponent.CaptureType.VIDEO == mShotType) {
                mShutterTexture.setAnimationCallback(new ShutterAnimationCallback(mShutterTexture, false));
                mShutterTexture.setRepeatCount(1);
                mShutterTexture.setRepeatMode(AnimatedBitmapTexture.RepeatMode.REVERSE);
                mShutterTexture.setVisibility(true);
                mShutterTexture.startAnimation();
            } else {
                // Type 1 plays forward once and leaves the last frame visible; any other type
                // plays forward, repeats once in reverse, then hides.
                if (1 == mAnimationType) {
                    mShutterTexture.setRepeatCount(0);
                    mShutterTexture.setAnimationCallback(new ShutterAnimationCallback(mShutterTexture, true));
                    mShutterTexture.setVisibility(true);
                    mShutterTexture.startAnimation();
                } else {
                    mShutterTexture.setAnimationCallback(new ShutterAnimationCallback(mShutterTexture, false));
                    mShutterTexture.setRepeatCount(1);
                    mShutterTexture.setRepeatMode(AnimatedBitmapTexture.RepeatMode.REVERSE);
                    mShutterTexture.setVisibility(true);
                    mShutterTexture.startAnimation();
                }
            }

            // Keeps drawing every frame while the animation runs; the end callback and the hide
            // branch switch back to drawing when dirty.
            mRenderer.requestRenderContinuesly(this);
        } else {
            // Reached from the SHUTTER notification, which hides the frame left visible by type 1.
            mShutterTexture.setVisibility(false);
            mRenderer.requestRenderSurface();
            mRenderer.requestRenderWhenDirty(this);
        }
    }

    private synchronized void stopAnimations() {
        mAnimationTracker.cancelAnimation(2);
        if (mShutterTexture != null) {
            mShutterTexture.setVisibility(false);
        }
        // Redraws once and returns to dirty-only rendering, so a continuous request made by an
        // earlier animation does not carry on.
        mRenderer.requestRenderSurface();
        mRenderer.requestRenderWhenDirty(this);
    }

    /**
     * called when finished shutter animation
     */
    private class ShutterAnimationCallback implements AnimatedBitmapTexture.AnimationCallback {

        /**
         * Visibility applied to the texture when the animation ends: true keeps the final frame on
         * screen, false clears it.
         */
        private final boolean mEndVisibility;
        private final Texture mTexture;

        /**
         * constructor
         *
         * @param endVisible visibility of texture after shutter is finished
         */
        public ShutterAnimationCallback(Texture texture, boolean endVisible) {
            mEndVisibility = endVisible;
            mTexture = texture;
        }

        @Override
        public void onAnimationEnd() {
            // Sets the final visibility before the render mode changes, so the redraw shows the
            // end state.
            mTexture.setVisibility(mEndVisibility);

            mRenderer.requestRenderWhenDirty(ShutterComponent.this);
            mRenderer.requestRenderSurface();

        }

        @Override
        public void onAnimationRepeat() {
        }

    }

}
