/*
 * Shows a flashing icon on the GL surface when video capture is being configured, and hides it
 * when the app closes. State events reach stateChanged, which positions the icon and starts a fade
 * tracked by mAnimationTracker. On the renderer thread, onPreDraw advances that animation and
 * reports whether the icon is visible, and onDraw renders it. Most members synchronize on the
 * component, so state changes from other threads don't interleave with drawing.
 */
package com.motorola.camera.ui.widgets.gl;

import android.support.annotation.NonNull;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

import java.util.Collection;

/**
 * Renderer thread object. Displays flashing light icon.
 *
 */
public class  RecordingIndicator
    extends  iGlComponent
{
    /** Debugging tag */
    private static final String TAG = RecordingIndicator.class.getSimpleName();
    /** Duration of the fading animation */
    private static final int FADE_DURATION = 400;

    /** Flashing light icon texture */
    private ResourceTexture mIcon;
    /** Tracks state of this components animations */
    private AnimationTracker mAnimationTracker;

    /**
     * Constructor invoked from iGlComponent on ui thread.
     *
     * @param texMgr
     */
    protected RecordingIndicator(iTextureManager texMgr, iRenderer renderer)
    {
        super(texMgr, renderer);
        mAnimationTracker = new AnimationTracker();
        mIcon = new ResourceTexture(mRenderer, 94);
    }

    protected String getTag()
    {
        return TAG;
    }

    @Override
    public synchronized boolean loadTexturesDeferred()
    {
        mIcon.loadTexture();
        mIcon.setVisibility(false);
        // Reuses onRotate to apply the current orientation and position to the freshly loaded
        // texture.
        onRotate(mOrientation);

        return true;
    }

    @Override
    protected synchronized void unloadTextures()
    {
        // Nothing to release if the textures were never initialized.
        if (!isTexInitialized())
        {
            return;
        }
        mIcon.unloadTexture();
    }

    @Override
    public synchronized boolean onPreDraw(float mvMatrix[], float pMatrix[], float mvpMatrix[])
    {
        mAnimationTracker.animationUpdate(mvMatrix);
        // Tells the renderer whether there is anything to draw; this is false while the icon is
        // hidden.
        return mIcon.mVisible;
    }

    @Override
    public synchronized void onDraw(float mvMatrix[], float pMatrix[], float mvpMatrix[])
    {
        mIcon.draw(mvMatrix, mvpMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize size, PreviewSize postSize){}

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor()
    {
        // Only the app-closing keys and the configure-capture-request key are registered, which
        // are exactly the cases stateChanged handles.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event)
    {
        if (StateHelper.isEnteringAppClosing(event))
        {
            //make sure components are invisible for app close
            mIcon.cancelTouch();
            // Hiding the icon and requesting a render happen under the component lock so they
            // can't interleave with onPreDraw or onDraw; the render request makes the hidden state
            // reach the screen.
            synchronized (RecordingIndicator.this)
            {
                if (mIcon != null)
                {
                    mIcon.setVisibility(false);
                }
                mRenderer.requestRenderSurface();
            }
        }
        else if (event.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY))
        {
            //When configuring video capture, show the indicator
            synchronized (RecordingIndicator.this)
            {
                // The location is recomputed before each show, so the icon uses the renderer's
                // current offset.
                setLocation();
                showRecIndicator();
            }
        }
    }

    @Override
    public synchronized void onRotate(int orientation)
    {
        // The superclass runs first, then the location and texture rotation are refreshed.
        super.onRotate(orientation);
        setLocation();
        if (mIcon != null)
        {
            mIcon.setDisplayOrientation(orientation);
            mIcon.setPreRotation(orientation, 0, 0, 1);
        }
    }

    /**
     * Handles animations to show the Recording Indicator
     *
     */
    private synchronized void showRecIndicator()
    {
        // Close any ongoing animation
        mAnimationTracker.cancelAnimation(1);

        // Start the blink animation
        FadeAnimation inAnim = new FadeAnimation(
            new AnimationCallbackAdapter()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // Renders continuously while the fade is running, and makes the icon visible
                    // as the animation begins.
                    mRenderer.requestRenderContinuesly(RecordingIndicator.this);
                    mIcon.setVisibility(true);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Once the blink ends, rendering goes back to dirty-only requests and the icon
                    // is hidden again.
                    mRenderer.requestRenderWhenDirty(RecordingIndicator.this);
                    mIcon.setVisibility(false);
                }
            },
            FADE_DURATION,
            0.0f,
            1.0f,
            Animation.RepeatMode.REVERSE,
            1
        );
        // Eases both the start and the end of each fade pass.
        inAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        inAnim.startAnimation(mIcon, mOrientation);
        // Tracked under id 1, so the next showRecIndicator call cancels it before starting a new
        // blink.
        mAnimationTracker.addAnimation(inAnim, 1);
    }

    /**
     * Set the recording indicator location
     */
    private void setLocation()
    {
        // Positioning is skipped until the textures are initialized; loadTexturesDeferred calls
        // this again through onRotate.
        if (!isTexInitialized()) return;

        // Centers the icon horizontally at x 0 and shifts it vertically by the renderer's top-bar
        // offset.
        mIcon.setPostTranslation(0, mRenderer.getTsbOffsetIfNotWideScreen(), 0);
    }
}
