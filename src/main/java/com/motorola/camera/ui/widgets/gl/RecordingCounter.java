package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.ui.interpolator.HeartbeatInterpolator;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

/**
 * Renderer thread object.  Displays video time
 * and red time indicator.
 * 
 */
public class  RecordingCounter
    extends  iGlComponent
{
    /** Debugging tag */
    private static final String TAG = RecordingCounter.class.getSimpleName();

    /**
     * Length in milliseconds of both the show fade and the hide fade.
     */
    private static final long FADE_DURATION = 300L;
    /** Padding in dips between top bar and counter */
    private static final float PADDING_EDGE = 8;
    /** Padding in dips between counter and red dot indicator */
    private static final float PADDING_SPACING = 8;

    /** Size of the text in dps */
    private static final float TEXT_SIZE = 16.0F;
    /** Color of the text shadow */
    private static final int TEXT_SHADOW_COLOR = 0xAF000000;
    /** Total pulse time interval for red dot */
    private static final int PULSE_DURATION = 1400;
    /** The fraction of the pulse effect for red dot */
    private static final float PULSE_FRACTION = 0.4F;

    /** Tracks state of this components animations */
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /** Used for recording time display format */
    private StringBuilder mCounterString = new StringBuilder();
    /** Text texture that renders recording time */
    private TextTexture mCounter =
        new TextTexture(mRenderer, " ", TEXT_SIZE, Color.WHITE, 0);

    /** Red dot indicator texture */
    private ResourceTexture mRecInd = new ResourceTexture(mRenderer, 95);

    /** Padding between top bar and RecordingCounter */
    private float mPaddingEdge;
    /** Padding between counter and red dot indicator */
    private float mPaddingSpacing;

    /**
     * Constructor called on ui thread
     *
     * @param texMgr
     */
    protected RecordingCounter(iTextureManager texMgr, iRenderer renderer)
    {
        super(texMgr, renderer);
    }

    protected String getTag()
    {
        return TAG;
    }

    /**
     * Paddings are turned from dips into pixels here. The counter's position is derived from them,
     * so they must be set before any position is computed.
     */
    @Override
    public synchronized boolean loadTexturesDeferred()
    {
        mPaddingEdge = PADDING_EDGE * mRenderer.getSurfaceDensity();
        mPaddingSpacing = PADDING_SPACING * mRenderer.getSurfaceDensity();

        // The counter starts hidden and shows "00:00" until a capture begins. It becomes visible
        // only through the show animation's start callback.
        mCounter.loadTexture();
        mCounter.setVisibility(false);
        mCounter.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mCounter.setShadowLayer(2, 2, 2, TEXT_SHADOW_COLOR);
        mCounter.setDisplayOrientation(this.mOrientation);
        mCounter.setPreRotation(this.mOrientation, 0, 0, 1);
        resetCounter();

        mRecInd.loadTexture();
        mRecInd.setVisibility(false);
        mRecInd.setDisplayOrientation(this.mOrientation);
        mRecInd.setPreRotation(this.mOrientation, 0, 0, 1);
        mRecInd.setPostTranslation(getRedDotPosition());

        return true;
    }

    @Override
    protected synchronized void unloadTextures()
    {
        if (!isTexInitialized())
        {
            return;
        }
        mCounter.unloadTexture();
        mRecInd.unloadTexture();
    }

    @Override
    public boolean onPreDraw(float[] mvMatrix, float[] pMatrix, float[] mvpMatrix)
    {
        mAnimationTracker.animationUpdate(mvMatrix);
        // Returning false when both textures are hidden lets the renderer skip onDraw for this
        // component.
        return mCounter.mVisible || mRecInd.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] mvMatrix, float[] pMatrix, float[] mvpMatrix)
    {
        mCounter.draw(mvMatrix, mvpMatrix);
        mRecInd.draw(mvMatrix, mvpMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize size, PreviewSize postSize)
    {
        mCounter.setPostTranslation(getCounterPosition());
        mRecInd.setPostTranslation(getRedDotPosition());
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor()
    {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(
                        CameraInit.INIT_KEY,
                        VideoStates.VIDEO_CAPTURING_KEY,
                        VideoStates.VIDEO_START_CAPTURE_KEY,
                        VideoStates.VIDEO_STOP_CAPTURE_KEY
                )
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event)
    {
        // The checks are ordered and only the first match runs. Closing the app takes priority
        // over any video state change that arrives in the same event.
        if (event.isExiting(CameraInit.INIT_KEY))
        {
            //set counter to default string on initialization
            resetCounter();
        }
        else if (StateHelper.isEnteringAppClosing(event))
        {
            // Scheduled updates are dropped before hiding, so a pending tick cannot change the
            // text after the counter is gone.
            stopCounter();
            //make sure components are invisible for app close
            synchronized (RecordingCounter.this)
            {
                if(mCounter != null)
                {
                    mCounter.setVisibility(false);
                }
                if (mRecInd != null)
                {
                    mRecInd.setVisibility(false);
                }
                mRenderer.requestRenderSurface();
            }
        }
        else if (event.isEntering(VideoStates.VIDEO_START_CAPTURE_KEY))
        {
            //When entering video
            mRecInd.setResource(95, true);
            // The counter is repositioned before its text is reset. From then on its layout width
            // comes from whatever text it held at that point.
            mCounter.setPostTranslation(getCounterPosition());
            //set counter to default string and animate show
            resetCounter();

            //animate in ui
            animateShow();
        }
        else if (event.isEntering(VideoStates.VIDEO_CAPTURING_KEY))
        {
            //When capturing video starts
            startCounter(event.getContext().getCapturedVideoData().getRecordingTime());
            // Slot 2 holds the endless red dot pulse. Entering capture again while the pulse is
            // running must not stack a second pulse.
            if (!mAnimationTracker.hasAnimation(2))
            {
                animateRecordingPause();
            }
        }
        else if (event.isEntering(VideoStates.VIDEO_STOP_CAPTURE_KEY))
        {
            //When capturing video stops
            stopCounter();
        }
        else if (event.isExiting(VideoStates.VIDEO_STOP_CAPTURE_KEY))
        {
            //leaving video stop state
            //animate out ui
            animateHide();
        }
    }

    /**
     * Returns an PointF object containing the current layoutSize of the
     * counter and indicator
     */
    private PointF getCounterSize()
    {
        // Before the textures load, the size is zero, so the dot position collapses to the edge
        // paddings only.
        if (!isTexInitialized()) return new PointF();

        Point size = mCounter.getTextSize(mCounter.getText());
        // The width covers text, spacing and dot, and the height is the text height. With an 80 px
        // text, 21 px spacing and a 24 px dot, the width is 125.
        return new PointF(size.x + mPaddingSpacing + mRecInd.getLayoutSize().x, size.y);
    }

    /**
     * Removes scheduled counter updates
     */
    private synchronized void stopCounter()
    {
        // A null token removes every pending callback and message on mHandler, not only the
        // counter runnable.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Begins updating the counter
     */
    private void startCounter(RecordingTime time)
    {
        // The runnable reschedules itself, so stopCounter must run before a new start. Otherwise
        // two tick chains would update the same text.
        stopCounter();
        mHandler.post(new UpdateCounterRunnable(time));
    }

    /**
     * Stops the counter and resets to 00:00
     */
    private synchronized void resetCounter()
    {
        stopCounter();
        if(mCounter != null)
        {
            // A value of 0 seconds gives the default elapsed time string, so the counter reads
            // "00:00".
            mCounter.setText(DateUtils.formatElapsedTime(mCounterString, 0));
        }
    }

    /**
     * Returns the position where the counter should be located
     */
    private Vector3F getCounterPosition()
    {
        // Initialize variables
        Vector3F counterPosition = getRedDotPosition();
        // This is the distance from the dot's center to the counter's center, so the two sit side
        // by side with mPaddingSpacing between them. A 24 px dot, a 60 px counter and 21 px
        // spacing give 12 + 30 + 21 = 63.
        float trans = (mRecInd.getLayoutSize().x / 2.0F)
                        + (mCounter.getLayoutSize().x / 2.0F)
                        + mPaddingSpacing;

        // The offset direction follows the display rotation, so the counter stays beside the dot
        // on screen. Any other orientation value leaves the counter on top of the dot.
        switch(mOrientation)
        {
            case 0:
                counterPosition.add(trans, 0, 0);
                break;

            case 90:
                counterPosition.add(0, trans, 0);
                break;

            case 180:
                counterPosition.add(-trans, 0, 0);
                break;

            case 270:
                counterPosition.add(0, -trans, 0);
                break;
        }
        return counterPosition;
    }

    /**
     * Returns the location of the red dot indicator
     */
    private Vector3F getRedDotPosition()
    {
        // Initialize variables
        Vector3F redDotPosition = new Vector3F();
        // The coordinates are centered on the view, so the left edge is at minus half the width
        // and the top is at plus half the height.
        float left = -mViewSize.width / 2.0F;
        float bottom = mViewSize.height / 2.0F;

        SettingTopBar stb = (SettingTopBar)
            mTextureManager.getComponent(TextureManager.DrawOrder.SETTING_CONTROLS);
        // When the settings bar is visible, the pair is pushed below it by the bar's height.
        float topSetting = stb.isVisible() ? stb.getLayoutSize().y : 0;

        float rDiv2 = mRecInd.getLayoutSize().x / 2.0F;
        // The dot position depends on the whole counter size. Under 90 and 180 degrees the dot
        // sits at the far end of the text, so it moves whenever the text width changes.
        PointF stateRecordingCounter = getCounterSize();
        switch(mOrientation)
        {
            // Note that this is dependent on the y value of the red dot
            case 0:
                redDotPosition.set((left + (mPaddingEdge) + rDiv2),
                                    (bottom - topSetting - mPaddingEdge - (stateRecordingCounter.y / 2.0F)), 0);
                break;

            case 90:
                redDotPosition.set(left + (mPaddingEdge) + (stateRecordingCounter.y / 2.0F),
                                    (bottom - topSetting - mPaddingEdge - stateRecordingCounter.x + (rDiv2 / 2.0F)), 0);
                break;

            case 180:
                redDotPosition.set((left + (mPaddingEdge) + stateRecordingCounter.x - (rDiv2 / 2.0F)),
                                    (bottom - topSetting - mPaddingEdge - (stateRecordingCounter.y / 2.0F)), 0);
                break;

            case 270:
                redDotPosition.set(left + (mPaddingEdge) + (stateRecordingCounter.y / 2.0F),
                                    (bottom - topSetting - mPaddingEdge - rDiv2), 0);
                break;
        }
        return redDotPosition;
    }

    // Handles animations to show the counter
    private synchronized void animateShow()
    {
        // Close any ongoing animations
        mAnimationTracker.cancelAnimation(1);
        // Cancelling the pulse in slot 2 as well keeps it from fighting the fade over the dot's
        // alpha.
        mAnimationTracker.cancelAnimation(2);

        // Set position and orientation
        mCounter.setDisplayOrientation(mOrientation);
        mCounter.setPreRotation(mOrientation, 0, 0, 1);
        mCounter.setPostTranslation(getCounterPosition());
        mRecInd.setDisplayOrientation(mOrientation);
        mRecInd.setPreRotation(mOrientation, 0, 0, 1);
        mRecInd.setPostTranslation(getRedDotPosition());

        // Set up and play animation
        FadeAnimation inAnim = new FadeAnimation(
            new AnimationCallbackAdapter()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // Continuous rendering is needed only while the fade runs. The end callback
                    // returns to render on dirty.
                    mRenderer.requestRenderContinuesly(RecordingCounter.this);
                    mCounter.setVisibility(true);
                    mRecInd.setVisibility(true);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mRenderer.requestRenderWhenDirty(RecordingCounter.this);
                }
            },
            FADE_DURATION,
            0f,
            1f,
            Animation.RepeatMode.RESTART,
            0);
        // Both textures fade together as one animation tracked in slot 1, so a later show or hide
        // cancels it as a unit.
        inAnim.startAnimation(new Texture[]{ mCounter, mRecInd }, mOrientation);
        // Track the animation
        mAnimationTracker.addAnimation(inAnim, 1);
    }

    /**
     * Stops and hides the Recording Counter objects.
     */
    private synchronized void animateHide()
    {
        // Close any ongoing animations
        mAnimationTracker.cancelAnimation(1);
        mAnimationTracker.cancelAnimation(2);

        // Set up and play animation
        FadeAnimation outAnim = new FadeAnimation(
            new AnimationCallbackAdapter()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mRenderer.requestRenderContinuesly(RecordingCounter.this);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mRenderer.requestRenderWhenDirty(RecordingCounter.this);
                    // Visibility is cleared only after the fade out finishes, so the fade stays
                    // visible. If the fade is cancelled before it ends, the textures may stay
                    // visible.
                    mCounter.setVisibility(false);
                    mRecInd.setVisibility(false);
                }
            },
            FADE_DURATION,
            1.0f,
            0.0f,
            Animation.RepeatMode.RESTART,
            0);
        outAnim.startAnimation(new Texture[]{ mCounter, mRecInd }, mOrientation);
        mAnimationTracker.addAnimation(outAnim, 1);
    }

    /**
     * Runnable that sets the counter before rescheduling itself 1
     * second later
     */
    private class UpdateCounterRunnable
        implements Runnable
    {
        /** The start time of the counter */
        private final RecordingTime mTime;

        /**
         *
         *Sets the start time in the Runnable
         */
        public UpdateCounterRunnable(RecordingTime time)
        {
            // The start and pause times are copied here, so later changes to the captured data do
            // not affect this tick chain.
            mTime = new RecordingTime(time);
        }

        @Override
        public void run()
        {
            //Gets the elapsed time in milliseconds without counting the paused time
            long duration = SystemClock.elapsedRealtime()
                            - mTime.getStartTime() - mTime.getPauseDuration();
            //Set the text if the counter still exists
            if (mCounter != null)
            {
                //Format text and set counter
                mCounter.setText(DateUtils.formatElapsedTime(mCounterString, duration / 1000));
            }
            //Post the delay from the next second increase
            mHandler.postDelayed(this, 1000 - ((duration % 1000)) + 10);
        }
    }

    /**
     * Sets the animation to pulse the red dot indicator
     */
    private synchronized void animateRecordingPause()
    {
        // Close any ongoing animation
        mAnimationTracker.cancelAnimation(1);

        // Start the pulse animation
        FadeAnimation pauseAnim = new FadeAnimation(
            new AnimationCallbackAdapter()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // If the pulse is cancelled, the dot is left fully opaque instead of at some
                    // partial alpha.
                    mRecInd.setAlpha(1.0f);
                }
            },
            PULSE_DURATION,
            1.0f,
            0.3f,
            Animation.RepeatMode.RESTART,
            -1
        );
        // The heartbeat shape uses PULSE_FRACTION of each 1400 ms cycle.
        pauseAnim.setInterpolator(new HeartbeatInterpolator(PULSE_FRACTION));
        pauseAnim.startAnimation(mRecInd, mOrientation);
        mAnimationTracker.addAnimation(pauseAnim, 2);
    }

    @Override
    public boolean onUiEvent(MotionEvent event)
    {
        //doesn't do anything
        return false;
    }
}
