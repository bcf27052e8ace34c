package com.motorola.camera.ui.widgets.gl.animations;

import android.view.animation.Interpolator;

import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class which represents the animation itself. It could be in terms of
 * translation, rotation, scaling, etc.
 * 
 */
public abstract class Animation<T extends Texture> {

    /**
     * Sentinel repeat count that the subclasses treat as "repeat forever"; any other negative
     * value ends the animation after its first cycle.
     */
    public static final int INFINITE = -1;

    /**
     * The repeat mode of the animation.
     * <p>
     * RESTART: the animation will restart from the start value to final value.
     * REVERSE: the animation will start from the end value to the start value
     * and vice versa.
     */
    public enum RepeatMode {
        REVERSE, RESTART
    }

    /**
     * DURATION animations run for a fixed time, while VELOCITY animations run until a peak or
     * target value is reached.
     */
    protected enum Type {
        DURATION, VELOCITY
    }

    protected AnimationCallback mAnimationCallback;
    protected boolean mCanceled;

    /**
     * Each startAnimation call appends to this list without clearing it, so reusing an instance
     * keeps animating the earlier textures as well.
     */
    protected List<T> mTextures = new ArrayList<T>();
    protected Interpolator mInterpolator;

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    // The specific animation implementation should update the texture or
    // textures
    // during this method in order to move the texture in space. This method
    // should return 'false' if the animation is finished and 'true' otherwise;
    public abstract boolean animationUpdate(float[] sViewMatrix);

    // This method should be called in order to initialize an animation session
    public abstract void startAnimation(T texture, int orientation);

    public abstract void startAnimation(T[] textures, int orientation);

    public List<T> getTextures() {
        return mTextures;
    }

    public void cancelAnimation() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Appends rather than replaces, so duplicates are kept and the textures are updated once per
     * entry.
     */
    protected void setTextures(T[] textures) {
        Collections.addAll(mTextures, textures);
    }

    public Animation(AnimationCallback callback) {
        super();
        mAnimationCallback = callback;
    }

    /**
     * Some subclasses check for a null callback before invoking it and others do not, so the
     * callback's nullability depends on the subclass.
     */
    public interface AnimationCallback {
        /**
         * This callback is called at the ending of an animation. It could be in
         * a finished or cancelled state.
         * 
         * @param animation The animation which has been terminated.
         */
        void onAnimationEnd(Animation animation);

        /**
         * This callback is called in the beginning of an animation.
         * 
         * @param animation The animation which is to be started.
         */
        void onAnimationStart(Animation animation);

        /**
         * This callback is called once the animation has been canceled.
         * 
         * @param animation The animation which has been terminated.
         */
        void onAnimationCancel(Animation animation);

        /**
         * This callback is called once an animation has been repeated.
         * 
         * @param animation The animation which ended its current cycle.
         */
        void onAnimationRepeat(Animation animation);

        /**
         * This callback is called during animation steps. Useful for detecting
         * in what stage of the animation the process is in.
         * 
         * @param animation The animation which reached the step.
         * @param step The step reached.
         */
        void onAnimationStep(Animation animation, int step);
    }
}
