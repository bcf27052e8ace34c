/*
 * Fades the button in and out and turns it toward the display orientation, all through animations
 * created on the GL thread. The public show and hide calls and orientation changes only post
 * runnables to the renderer's GL thread; each runnable copies the shared fields under the object
 * lock, builds a GeneralAnimation or RotateAnimation and registers it with the tracker. onPreDraw
 * then advances the tracked animations each frame. The renderer switches the component to
 * continuous rendering while an animation runs and back to rendering when dirty once it ends.
 * Nothing is animated until the texture is loaded.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Button texture with animated show, hide and rotation to the display
 * orientation.
 */
public abstract class AnimatedButtonTexture extends ButtonTexture {
    /***********************************************************************
     *                              Macros
     ***********************************************************************/
    protected static final int ANIM_FADE = 1;

    /***********************************************************************
     *                              Members
     ***********************************************************************/
    protected static final float EPSILON_1 = Math.ulp(1.0f);

    protected static final long FADE_DURATION = 300l;
    protected static final long ROTATE_ANIM_DURATION = 300l;

    /**
     * Component passed to the renderer when switching between continuous and on-demand rendering.
     */
    protected iGlComponent mComponent;

    /**
     * Holds running animations under integer keys: ANIM_FADE for show and hide, 0 for rotation.
     */
    protected AnimationTracker mAnimationTracker = new AnimationTracker();

    private Runnable mShowRunnable = new Runnable() {

        @Override
        public void run() {
            final boolean loaded;
            final float maxAlpha;
            final iGlComponent component;
            final int displayOrientation;

            // Copy the shared fields under the lock so the animation setup below works on one
            // consistent snapshot.
            synchronized(AnimatedButtonTexture.this) {
                loaded = mLoaded;
                maxAlpha = mMaxAlpha;
                component = mComponent;
                displayOrientation = mDisplayOrientation;
            }

            // Nothing to fade when not loaded, or when already visible at full alpha with no fade
            // running; the button is still made clickable in both cases.
            if(!loaded || (isVisible()
                    && (Math.abs(getAlpha() - maxAlpha) < EPSILON_1)
                    && !mAnimationTracker.hasAnimation(ANIM_FADE))) {
                setClickable(true);
                return;
            }

            // Fades from the current alpha, not from zero, so a show that interrupts a running
            // hide continues smoothly from where it stopped.
            GeneralAnimation fadeInAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(true);
                    setClickable(true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(component);
                }

                @Override
                public void applyValue(Animation animation, float alpha) {
                    setAlpha(alpha);
                }
            }, FADE_DURATION, getAlpha(), maxAlpha, Animation.RepeatMode.RESTART, 0);

            fadeInAnim.startAnimation(AnimatedButtonTexture.this, displayOrientation);

            // Continuous rendering is requested only when no fade is tracked yet; a fade already
            // in progress has requested it.
            if(!mAnimationTracker.hasAnimation(ANIM_FADE)) {
                mRenderer.requestRenderContinuesly(component);
            }

            mAnimationTracker.addAnimation(fadeInAnim, ANIM_FADE);
        }
    };

    /**
     * Mirrors the show path, fading the current alpha down to zero.
     */
    private Runnable mHideRunnable = new Runnable() {

        @Override
        public void run() {
            final boolean loaded;
            final iGlComponent component;
            final int displayOrientation;

            synchronized(AnimatedButtonTexture.this) {
                loaded = mLoaded;
                component = mComponent;
                displayOrientation = mDisplayOrientation;
            }

            // A hide is still needed while invisible if a fade is in progress, because that fade
            // may be a show about to make the button visible.
            if(!loaded || (!isVisible() && !mAnimationTracker.hasAnimation(ANIM_FADE))) {
                return;
            }

            GeneralAnimation fadeOutAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Clicks are disabled as soon as the fade starts, while visibility is only
                    // dropped when it ends.
                    setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(false);
                    mRenderer.requestRenderWhenDirty(component);
                }

                @Override
                public void applyValue(Animation animation, float alpha) {
                    setAlpha(alpha);
                }
            }, FADE_DURATION, getAlpha(), 0.0f, Animation.RepeatMode.RESTART, 0);

            fadeOutAnim.startAnimation(AnimatedButtonTexture.this, displayOrientation);

            if(!mAnimationTracker.hasAnimation(ANIM_FADE)) {
                mRenderer.requestRenderContinuesly(component);
            }

            mAnimationTracker.addAnimation(fadeOutAnim, ANIM_FADE);
        }
    };

    /**
     * Animates the button rotation towards the current display orientation.
     */
    private Runnable mRotateRunnable = new Runnable() {

        @Override
        public void run() {
            final iGlComponent component;
            final int displayOrientation;
            /**
             * Used to initialize the rotate animation.
             */
            final float startRadians, endRadians;

            // The current pre-rotation is read under the same lock as the orientation so both
            // belong to the same moment.
            synchronized(AnimatedButtonTexture.this) {
                component = mComponent;
                displayOrientation = mDisplayOrientation;
                startRadians = getPreRotation().mRot;
            }

            // The offset is taken in the same units as the orientation. Example: orientation 0 and
            // start 270 give -270, raised to 90, so the end is 360; orientation 270 and start 0
            // give 270, lowered to -90, so the end is -90.
            float rotateOffset = displayOrientation - startRadians;

            // Need a normalized range from -180 to 180
            if(!(rotateOffset >= 0)) {
                rotateOffset += 360;
            }
            // Keeps the turn at most half a circle so the button rotates the short way round.
            if(rotateOffset > 180) {
                rotateOffset -= 360;
            }

            // The end angle may lie outside 0 to 360; the end callback then snaps the pre-rotation
            // to the plain orientation value.
            endRadians = startRadians + rotateOffset;

            RotateAnimation uiRotationAnim = new RotateAnimation(
                    new AnimationCallbackAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mRenderer.requestRenderContinuesly(component);
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mRenderer.requestRenderWhenDirty(component);

                            // Snap to the exact target orientation
                            setPreRotation(displayOrientation, 0.0f, 0.0f, 1.0f);
                        }},
                    ROTATE_ANIM_DURATION,
                    startRadians,
                    endRadians,
                    Animation.RepeatMode.RESTART,
                    0);

            uiRotationAnim.startAnimation(AnimatedButtonTexture.this, displayOrientation);

            // Rotation uses key 0, separate from the fade key, so a rotation and a fade can be
            // tracked together.
            mAnimationTracker.addAnimation(uiRotationAnim, 0);
        }
    };

    /**
     * {@inheritDoc}
     */
    public AnimatedButtonTexture(
            iRenderer renderer,
            iGlComponent component) {
        // Defaults to no anisotropic filtering.
        super(renderer, false);
        mComponent = component;
    }

    /**
     * Constructor that allows subclass to define anistropicFilter.
     */
    public AnimatedButtonTexture(
            iRenderer renderer,
            iGlComponent component,
            boolean anisotropicFilter) {
        super(renderer, anisotropicFilter);
        mComponent = component;
    }

    /***********************************************************************
     *                          Overrides - Texture
     ***********************************************************************/
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPreDraw(float[] viewProjectionMatrix, float[] position) {
        super.onPreDraw(viewProjectionMatrix, position);
        // Advances every tracked animation once per frame, which is what actually changes the
        // alpha and rotation.
        mAnimationTracker.animationUpdate(viewProjectionMatrix);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        // The new orientation is stored first so the rotate runnable reads the target value.
        super.setDisplayOrientation(orientation);
        // Before loading there is nothing drawn to rotate; the stored orientation is applied by
        // the superclass.
        if(!mLoaded) {
            return;
        }
        mRenderer.runOnGlThread(mRotateRunnable);
    }

    /**
     * Make the button appear by fading in to the maximum alpha.
     */
    public final synchronized void animateShow() {
        // Runs on the GL thread, so the animation starts on a later frame rather than during this
        // call.
        mRenderer.runOnGlThread(mShowRunnable);
    }

    /**
     * Make the button disappear.
     */
    public final synchronized void animateHide() {
        mRenderer.runOnGlThread(mHideRunnable);
    }
}
