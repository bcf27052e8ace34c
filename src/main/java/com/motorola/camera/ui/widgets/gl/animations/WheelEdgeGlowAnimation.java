/*
 * Drives a glow's alpha on one or more textures through a small state machine. onPull and onAbsorb
 * start the glow, and onRelease fades a pull early. Each animationUpdate call advances the state,
 * applies the alpha to every stored texture and reports whether the glow is still running. Every
 * stage interpolates mGlowAlpha from mGlowAlphaStart to mGlowAlphaFinish over mDuration on the
 * animation clock, using a decelerate curve. startAnimation only records the textures, so a
 * trigger must be called for the glow to appear.
 */
package com.motorola.camera.ui.widgets.gl.animations;

import android.util.Log;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Implementation of Android's EdgeEffect using Animations.
 */
public class WheelEdgeGlowAnimation extends Animation<Texture> {
    private static final String TAG = WheelEdgeGlowAnimation.class.getSimpleName();

    private static final float EPSILON = 0.001f;

    // How much dragging should affect the alpha of the edge glow.
    private static final float PULL_DISTANCE_ALPHA_GLOW_FACTOR = 1.1f;
    /**
     * Scales absorb velocity into a finish alpha of 16 × velocity × 1e-5, so a velocity of 6250 or
     * more reaches the 1.0 cap.
     */
    private static final int VELOCITY_GLOW_FACTOR = 16;

    /**
     * Durations are in milliseconds, the same unit as mStartTime and AnimationUtils' animation
     * clock.
     */
    private static final int RECEDE_TIME = 1000;
    private static final int PULL_TIME = 167;
    private static final int PULL_DECAY_TIME = 1000;

    private static final float MAX_ALPHA = 1.0f;

    /**
     * Absorb velocities below this magnitude are raised to it, so an absorb stage lasts at least
     * 0.1 + 100 × 0.03 = 3.1 ms.
     */
    private static final int MIN_VELOCITY = 100;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_ABSORB = 2;
    private static final int STATE_RECEDE = 3;
    private static final int STATE_PULL_DECAY = 4;

    private long mStartTime;
    /**
     * A float, so update's elapsed/duration division yields a fraction rather than an integer
     * quotient.
     */
    private float mDuration;

    private final Interpolator mInterpolator;

    /**
     * Alpha applied to the textures on each update. onPull adds to it, so repeated pulls build up.
     */
    private float mGlowAlpha;

    private float mGlowAlphaStart;
    private float mGlowAlphaFinish;

    private int mState = STATE_IDLE;

    /**
     * Constructor.
     *
     * @param listener Listener to be informed when the animation has
     * updated so other rendering can be requested.
     */
    public WheelEdgeGlowAnimation(AnimationCallback listener) {
        super(listener);

        mInterpolator = new DecelerateInterpolator();
    }

    /**
     * Determines whether the animation has completed.
     *
     * @return Whether the animation has completed and indicators can be hidden.
     */
    public boolean isFinished() {
        return mState == STATE_IDLE;
    }

    /**
     * Forces the internal animation to be finished.
     */
    public void finish() {
        mState = STATE_IDLE;
    }

    /**
     * Triggered by a down press.
     *
     * @param globalDeltaThis Pull distance delta.
     */
    public void onPull(float globalDeltaThis) {
        final long now = AnimationUtils.currentAnimationTimeMillis();
        mState = STATE_PULL;
        mStartTime = now;
        mDuration = PULL_TIME;

        // Each pull adds 1.1 × |delta| to the present alpha, capped at 1; for example, alpha 0.2
        // with delta -0.3 gives 0.53. Start and finish are both set to this value, so the PULL
        // stage holds that level for 167 ms before update moves to PULL_DECAY.
        mGlowAlpha =
                mGlowAlphaStart =
                        Math.min(MAX_ALPHA, mGlowAlpha + Math.abs(globalDeltaThis) *
                                PULL_DISTANCE_ALPHA_GLOW_FACTOR);

        mGlowAlphaFinish = mGlowAlpha;
    }

    /**
     * Triggered by a up or cancel.
     */
    public void onRelease() {
        // Only a pull can be released; an absorb or recede already in progress runs on unchanged.
        if (mState != STATE_PULL && mState != STATE_PULL_DECAY) {
            return;
        }

        // Restarts the clock and fades from the present alpha to zero over RECEDE_TIME.
        mState = STATE_RECEDE;
        mGlowAlphaStart = mGlowAlpha;
        mGlowAlphaFinish = 0.0f;

        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mDuration = RECEDE_TIME;
    }

    /**
     * Triggered by scroll down.
     *
     * @param scrollVelocity Velocity making wheel change item.
     */
    public void onAbsorb(int scrollVelocity) {
        mState = STATE_ABSORB;

        // The sign is dropped, so motion in either direction glows the same.
        scrollVelocity = Math.max(MIN_VELOCITY, Math.abs(scrollVelocity));

        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        // Gives milliseconds; for example, velocity 1000 gives 30.1 ms.
        mDuration = 0.1f + (scrollVelocity * 0.03f);

        mGlowAlphaStart = 0.5f;

        // The finish alpha is never below the 0.5 start and ignores the current alpha. Velocity
        // 1000 gives 0.16, so the glow stays flat at 0.5, while velocity 10000 gives 1.6, which is
        // capped to 1.0.
        mGlowAlphaFinish = Math.max(mGlowAlphaStart, Math.min(VELOCITY_GLOW_FACTOR * scrollVelocity * 1.0e-5f
                , MAX_ALPHA));
    }

    @Override
    public boolean animationUpdate(float[] vertices) {
        // State must advance before the alpha is read, so the textures get this frame's value.
        update();

        if (Util.VERBOSE) Log.v(TAG, "Setting glow state: " + mState + ", alpha: "
                + mGlowAlpha);

        for (Texture texture : this.getTextures()) {
            texture.setAlpha(mGlowAlpha);
        }

        // True while any stage is running, so the caller keeps requesting frames. The call that
        // reaches IDLE still applies the final alpha, then returns false.
        return mState != STATE_IDLE;
    }

    @Override
    public void startAnimation(Texture[] textures, int delay) {
        // The delay is not used; these calls only store the textures that animationUpdate will
        // fade.
        this.setTextures(textures);
    }

    @Override
    public void startAnimation(Texture texture, int delay) {
        this.setTextures(new Texture[]{texture});
    }

    @Override
    public void cancelAnimation() {
        super.cancelAnimation();
        // Resetting to IDLE makes the next animationUpdate return false.
        finish();
    }

    private void update() {
        final long now = AnimationUtils.currentAnimationTimeMillis();
        // Progress from 0 to 1, clamped so that a late frame lands exactly on the finish alpha.
        final float t = Math.min((now - mStartTime) / mDuration, 1.f);

        final float interp = mInterpolator.getInterpolation(t);

        mGlowAlpha = mGlowAlphaStart + (mGlowAlphaFinish - mGlowAlphaStart) * interp;

        // The epsilon lets a stage end when t is within 0.001 of 1, despite float rounding.
        if (t >= 1.f - EPSILON) {
            switch (mState) {
                // An absorb is followed by a one-second fade from its peak down to zero.
                case STATE_ABSORB:
                    mState = STATE_RECEDE;
                    mStartTime = AnimationUtils.currentAnimationTimeMillis();
                    mDuration = RECEDE_TIME;

                    mGlowAlphaStart = mGlowAlpha;
                    mGlowAlphaFinish = 0.f;
                    break;
                // A pull then decays from its held level to zero over PULL_DECAY_TIME.
                case STATE_PULL:
                    mState = STATE_PULL_DECAY;
                    mStartTime = AnimationUtils.currentAnimationTimeMillis();
                    mDuration = PULL_DECAY_TIME;

                    mGlowAlphaStart = mGlowAlpha;
                    mGlowAlphaFinish = 0.f;
                    break;
                // The decay has already reached zero, so it moves to RECEDE without a new clock.
                // Since t stays at 1, the next update sets IDLE.
                case STATE_PULL_DECAY:
                    mState = STATE_RECEDE;
                    break;
                case STATE_RECEDE:
                    mState = STATE_IDLE;
                    break;
                default:
                    break;
            }
        }
    }
}
