/*
 * Draws the shutter texture and keeps its position, orientation, mode and state in step with the
 * camera state machine. The texture is loaded deferred and kept hidden until the camera-init
 * loading state exits. After that, stateChanged shows, hides, enables, fades or animates it
 * according to the state entered or left, and requests a redraw each time. The cached mode lets
 * updateMode skip setMode when the mode is unchanged. Methods that touch the texture are
 * synchronized, except onUiEvent.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.textures.ShutterButtonTexture;

import java.util.Collection;

/**
 * The GL shutter: a capture and a video button (ShutterButtonTexture) centred above the bottom
 * edge, which takes over from the 2D start-up shutter once loading ends.
 */
public class ShutterButton extends iGlComponent {
    private static final String TAG = ShutterButton.class.getSimpleName();

    private final ShutterButtonTexture mShutterTexture;
    /**
     * The mode the buttons show; -1 until the first one is set.
     */
    private int mMode = -1;

    public ShutterButton(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mShutterTexture = new ShutterButtonTexture(mRenderer, this);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected synchronized boolean loadTexturesDeferred() {
        mShutterTexture.loadTexture();
        // Resetting the cached mode makes updateMode call setMode on the freshly loaded texture,
        // even when the mode has not changed since the last load.
        mMode = -1;
        updateMode();
        // Hidden until the start-up shutter goes away.
        mShutterTexture.hide();
        // onRotate forwards orientation only once textures are initialized, so a rotation that
        // came before loading is applied here from the stored orientation.
        mShutterTexture.setDisplayOrientation(mOrientation);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        mShutterTexture.unloadTexture();
    }

    @Override
    public synchronized boolean onPreDraw(float[] vMatrix, float[] cameraMatrix, float[] hudMatrix) {
        // The texture's pre-draw step runs every frame, even while hidden; its visibility is what
        // this component reports.
        mShutterTexture.onPreDraw(vMatrix, hudMatrix);
        return mShutterTexture.isVisible();
    }

    @Override
    public synchronized void onDraw(float[] vMatrix, float[] cameraMatrix, float[] hudMatrix) {
        mShutterTexture.draw(vMatrix, hudMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        // The position depends on the view size and the soft-bar offset, so it is recomputed
        // whenever the surface changes.
        mShutterTexture.setPostTranslation(getPosition());
    }

    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        if (isTexInitialized()) {
            mShutterTexture.setDisplayOrientation(orientation);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Not synchronized: touches go straight to the texture.
        return mShutterTexture.onUiEvent(event);
    }

    /**
     * Centred horizontally, BOTTOM_PADDING dp above the bottom edge and any soft bar.
     */
    @Override
    public Vector3F getPosition() {
        // Before the first surface change there is no view size, so the button sits at the origin.
        if (mViewSize == null) {
            return new Vector3F();
        }
        // The origin is the surface's centre, so -height/2 is the bottom edge. For example, with
        // view height 1920, padding times density 48, layout height 200 and no soft bar: -960 + 48
        // + 100 = -812, the button's centre, which leaves its lower edge 48 above the bottom.
        return new Vector3F(0f, -mViewSize.height / 2f + BOTTOM_PADDING * mRenderer.getSurfaceDensity()
                + getLayoutSize().y / 2f + getTsbOffset(), 0f);
    }

    @Override
    public PointF getLayoutSize() {
        return mShutterTexture.getLayoutSize();
    }

    /**
     * Lets both buttons take taps again, once a capture's preview animation is over.
     */
    public void enableShutter() {
        mShutterTexture.enableClick(true, true);
        mRenderer.requestRenderSurface();
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_TIMER_KEY,
                        SingleShotStates.SS_CAPTURE_KEY,
                        VideoStates.VIDEO_CAPTURING_KEY,
                        VideoStates.VIDEO_STOP_CAPTURE_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The branches are exclusive and checked in this order, so an event that both exits
        // loading and enters idle only takes the first branch.
        if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            // The 2D start-up shutter goes away now; this one takes its place.
            mShutterTexture.show();
            enableShutter();
        } else if (StateHelper.isEnteringIdle(event)) {
            // A mode switch ends in the new mode's idle state.
            updateMode();
            mShutterTexture.applyAlpha(false, false);
            mShutterTexture.animateShow();
            enableShutter();
        } else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            // No second capture until this one is done.
            mShutterTexture.enableClick(false, false);
            mShutterTexture.applyAlpha(true, true);
        } else if (event.isExiting(SingleShotStates.SS_CAPTURE_KEY)) {
            mShutterTexture.applyAlpha(false, true);
        } else if (event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // The timer's cancel button takes the shutter's place.
            mShutterTexture.animateHide();
        } else if (event.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            mShutterTexture.animateShow();
        } else if (event.isEntering(VideoStates.VIDEO_CAPTURING_KEY)) {
            // The recording's start time comes from the captured video data in the state machine's
            // context.
            mShutterTexture.startRecording(event.getContext().getCapturedVideoData().getRecordingTime());
        } else if (event.isEntering(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            mShutterTexture.stopRecording();
        } else if (StateHelper.isEnteringAppClosing(event)) {
            // Any touch in progress and any running recording are ended before the button is
            // hidden.
            mShutterTexture.cancelTouch();
            mShutterTexture.stopRecording();
            mShutterTexture.hide();
        }
        // Every listened event requests a redraw, including one that matches no branch.
        mRenderer.requestRenderSurface();
    }

    private synchronized void updateMode() {
        int mode = SettingsHelper.getCurrentMode();
        // setMode is called only when the mode really changes, using the QUICK switch type.
        if (mode != mMode) {
            mMode = mode;
            mShutterTexture.setMode(mode, Trigger.SwitchModeType.QUICK);
        }
    }
}
