/*
 * Shows the capture-timer countdown. Entering the timer state posts a handler message delayed by
 * the sub-second remainder of the timer. A fade animation then pulses the digit and its background
 * once per remaining second, with optional beeps. When the animation ends it posts a completion
 * message, which fires a TIMER_COMPLETE trigger unless the timer was canceled. Leaving the timer
 * state or closing the app sets the cancel flag and cancels the tracked animation. The object lock
 * guards the textures, which are shared by the GL draw calls, the handler and the state callbacks.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.SettingSoundPlayer;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

public class TimerCountdown extends iGlComponent {
    private static final String TAG = "TimerCountdown";
    /**
     * MSG_START_ANIMATION is also the key under which the pulse animation is stored in and
     * cancelled from mAnimationTracker.
     */
    private static final int MSG_START_ANIMATION = 1;
    private static final int MSG_TIMER_COMPLETE = 2;

    private static final int TEXT_SHADOW_COLOR = 0x7f000000;

    /**
     * Double beeps need a countdown of at least DOUBLE_BEEP_TOTAL ms, and only pulses with at most
     * DOUBLE_BEEP_REMAINING ms left use them. For a 5000 ms timer the beeps are single, single,
     * single, double, double; a 3000 ms timer never double-beeps.
     */
    private static final int DOUBLE_BEEP_TOTAL = 5000;

    private static final int DOUBLE_BEEP_REMAINING = 2000;

    private ResourceTexture mBackground = new ResourceTexture(mRenderer);
    private TextTexture mCounterText = new TextTexture(mRenderer, "", TEXT_SIZE, Color.WHITE, Typeface.NORMAL);
    /**
     * Set by stopCounter and cleared on entering the timer state; a completion message that
     * arrives while it is set is dropped.
     */
    private boolean mTimerCanceled;
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    private static final int PULSE_DURATION = 1000;
    private static final float PULSE_FRACTION = .4f;

    private static final float TEXT_SIZE = 50f;

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (MSG_START_ANIMATION == msg.what) {
                animateCountdown((Integer) msg.obj);
            } else if (MSG_TIMER_COMPLETE == msg.what) {
                // The completion message can still arrive after a cancel, from the delayed start
                // or from the animation end, so the flag is checked here rather than removing
                // messages.
                if (!mTimerCanceled) {
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.TIMER_COMPLETE));
                }
            }
            return true;
        }
    });

    protected TimerCountdown(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        mBackground.loadTexture();
        mBackground.setResource(38);
        mBackground.setVisibility(false);
        mBackground.setDisplayOrientation(mOrientation);

        mCounterText.loadTexture();
        mCounterText.setVisibility(false);
        mCounterText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mCounterText.setShadowLayer(2, 0, 4, TEXT_SHADOW_COLOR);
        mCounterText.setDisplayOrientation(mOrientation);

        // Applies rotation to both textures, which stay hidden until the first pulse makes them
        // visible.
        onRotate(mOrientation);

        // Returning true lets doLoadTexturesDeferred mark the component INITIALIZED, which
        // setLocation and unloadTextures require.
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        mBackground.unloadTexture();
        mCounterText.unloadTexture();
    }

    @Override
    public synchronized boolean onPreDraw(float[] vpMatrix, float[] fboMatrix,
                                          float[] lastPassMatrix) {
        mAnimationTracker.animationUpdate(vpMatrix);
        // Reports whether the counter text is currently visible, after advancing any running
        // animation.
        return mCounterText.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] vpMatrix, float[] fboMatrix, float[] lastPassMatrix) {
        mBackground.draw(vpMatrix, lastPassMatrix);
        mCounterText.draw(vpMatrix, lastPassMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> stateChangeEvent) {
        // Kept apart from the enter chain below, so one event can both stop the counter and start
        // or close in the same call.
        if (stateChangeEvent.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            stopCounter();
        }
        if (StateHelper.isEnteringAppClosing(stateChangeEvent)) {
            synchronized (this) {
                stopCounter();
                if (mCounterText != null) {
                    mCounterText.setVisibility(false);
                }
                if (mBackground != null) {
                    mBackground.setVisibility(false);
                }
                // Asks for one more frame so the now-hidden textures disappear from the screen.
                mRenderer.requestRenderSurface();
            }
        } else if (stateChangeEvent.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // Must be cleared before starting; otherwise an earlier cancel would suppress this
            // countdown's completion trigger.
            mTimerCanceled = false;
            FsmContext context = stateChangeEvent.getContext();
            Bundle singleShotBundle = context.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            // A missing TIMER value gives 0, which completes the timer right away with no pulses.
            int timer = singleShotBundle.getInt("TIMER", 0);
            setLocation();
            startCounter(timer);
        }
    }

    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);

        if (mBackground != null) {
            mBackground.setDisplayOrientation(orientation);
            mBackground.setRotation(orientation, 0, 0, 1f);
        }

        if (mCounterText != null) {
            mCounterText.setDisplayOrientation(orientation);
            mCounterText.setPreRotation(orientation, 0, 0, 1f);
        }
    }

    // Move to center of screen.
    private synchronized void setLocation() {
        if (!isTexInitialized()) {
            return;
        }

        // Vertical center, shifted by the top of the preview rect.
        float tsbCenterDisplacement = mViewSize.height / 2f - mBackground.getLayoutSize().y / 2f;
        // Worked example: view height 1920, background layout height 200 and preview top 100 give
        // 960 - 100 - 100 = 760, applied as the Y translation of both textures.
        float topXposition = tsbCenterDisplacement
                - ARselfieApp.getInstance().getPreviewRect().top;

        mCounterText.setPostTranslation(0, topXposition, 0);
        mBackground.setPostTranslation(0, topXposition, 0);
    }

    //////////////
    // Timer logic

    private void startCounter(int timer) {
        if (Util.VERBOSE) {
            Log.v(TAG, "timer started (ms): " + timer);
        }

        // Initial delay
        int delay = timer % 1000;
        // Worked example: 3500 ms gives delay 500 and 3000 ms of whole seconds, so the animation
        // starts 500 ms later. A value of 800 gives 0 whole seconds, so completion is posted after
        // 800 ms with no pulses.
        int intTimerSeconds = timer - delay;
        Message m;
        if (intTimerSeconds >= 1000) {
            m = mHandler.obtainMessage(MSG_START_ANIMATION, intTimerSeconds);
        } else {
            m = mHandler.obtainMessage(MSG_TIMER_COMPLETE, intTimerSeconds);
        }
        mHandler.sendMessageDelayed(m, delay);
    }

    private synchronized void stopCounter() {
        mTimerCanceled = true;
        // Cancel the animation after setting the flag, so any completion it would post is ignored.
        mAnimationTracker.cancelAnimation(MSG_START_ANIMATION);
    }

    /**
     * Fading "pulse" animation, one pulse per remaining second.
     *
     * @param timer in milliseconds
     */
    private synchronized void animateCountdown(int timer) {
        // Replaces any pulse animation still running, so two countdowns never overlap.
        mAnimationTracker.cancelAnimation(MSG_START_ANIMATION);

        FadeAnimation anim = new FadeAnimation(new AnimationCallbackAdapter() {
            private int mRemaining = timer;
            private int mTotal = timer; // Don't go from double to single beep while counting
            private final boolean playTone =
                    (Boolean) SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue();
            @Override
            public void onAnimationStart(Animation a) {
                // Keeps frames rendering for the whole countdown; onAnimationEnd hands this
                // component back to render-when-dirty.
                mRenderer.requestRenderContinuesly(TimerCountdown.this);

                synchronized (TimerCountdown.this) {
                    int displaySeconds = mRemaining / 1000;
                    mCounterText.setText(Integer.toString(displaySeconds));
                    mCounterText.setVisibility(true);
                    mBackground.setVisibility(true);
                }
                playBeep();
            }

            @Override
            public void onAnimationEnd(Animation a) {
                synchronized (TimerCountdown.this) {
                    mCounterText.setVisibility(false);
                    mBackground.setVisibility(false);
                    // Completion goes through the handler so the mTimerCanceled check applies to
                    // it as well.
                    mHandler.sendEmptyMessage(MSG_TIMER_COMPLETE);
                }

                mRenderer.requestRenderWhenDirty(TimerCountdown.this);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                synchronized (TimerCountdown.this) {
                    int displaySeconds = mRemaining / 1000;
                    mCounterText.setText(Integer.toString(displaySeconds));
                }
                playBeep();
            }

            private void playBeep() {
                if (playTone) {
                    // mTotal stays at the starting value, so this test uses the full countdown
                    // length while mRemaining shrinks each second.
                    boolean playTwice = mRemaining <= DOUBLE_BEEP_REMAINING
                            && mTotal >= DOUBLE_BEEP_TOTAL;
                    SettingSoundPlayer.play(playTwice
                            ? SettingSoundPlayer.Sound.BEEP_TWICE
                            : SettingSoundPlayer.Sound.BEEP_ONCE);
                }
                // Decremented after the beep, so both the displayed digit and the beep choice use
                // the second now being shown.
                mRemaining -= 1000;
            }
        }, PULSE_DURATION, 1f, .3f, Animation.RepeatMode.RESTART,
                timer / 1000 - 1);
        anim.setInterpolator(new DecelerateInterpolator(PULSE_FRACTION));
        // Both textures run the same fade, so the digit and its background pulse together.
        anim.startAnimation(new Texture[]{mCounterText, mBackground}, mOrientation);
        mAnimationTracker.addAnimation(anim, MSG_START_ANIMATION);
    }
}
