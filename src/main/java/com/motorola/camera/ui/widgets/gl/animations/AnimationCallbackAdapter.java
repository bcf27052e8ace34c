package com.motorola.camera.ui.widgets.gl.animations;

/**
 * An {@link Animation.AnimationCallback} whose callbacks do nothing, so users override only those
 * they need.
 */
public class AnimationCallbackAdapter implements Animation.AnimationCallback {

    public AnimationCallbackAdapter() {
    }

    /**
     * Every callback is empty, so an override that skips the super call loses nothing.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationCancel(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStep(Animation animation, int step) {
    }
}
