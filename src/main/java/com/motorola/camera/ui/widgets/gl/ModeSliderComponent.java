package com.motorola.camera.ui.widgets.gl;

import android.os.Bundle;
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
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.modes.ButtonCell;

import java.util.Collection;

/**
 * The strip of mode buttons (ModesSliderTexture) above the shutter: photo and video switch this
 * app's mode, the modes button leaves the app for the camera's list of modes.
 */
public class ModeSliderComponent extends iGlComponent {
    private static final String TAG = ModeSliderComponent.class.getSimpleName();

    /**
     * The mode id of the camera's list of modes, which lies outside this app.
     */
    private static final int MODE_LIST = 1000;

    /**
     * The distance between the slider's stops for two modes next to each other, in dp: one
     * button's width.
     */
    private static final float MODE_STOP_DISTANCE = 48;

    private final ModesSliderTexture mModesSlider;

    /**
     * Where the slider stood when the mode drag began.
     */
    private Vector3F mDragStart;

    /**
     * The slider's cells report taps here; a tap on a button picks its mode.
     */
    private final ListTexture.OnItemClickListener mClickListener =
            new ListTexture.OnItemClickListener() {
        @Override
        public void onItemClick(ListTexture listTexture, Texture texture, int position) {
            if (texture instanceof ButtonCell) {
                mModesSlider.onItemClick((ButtonCell) texture);
            }
        }

        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture texture, int position) {
            if (texture instanceof ButtonCell) {
                ((ButtonCell) texture).setPressed(true);
            }
        }

        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture texture, int position) {
            if (texture instanceof ButtonCell) {
                ((ButtonCell) texture).setPressed(false);
            }
        }

        @Override
        public void onEmptySpaceTouched(ListTexture listTexture) {
        }
    };

    public ModeSliderComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mModesSlider = new ModesSliderTexture(textureManager, renderer, this);
        mModesSlider.getSlider().setOnItemClickListener(mClickListener);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Moves the slider to the mode; the camera's list of modes is reached by leaving the app,
     * once the slider has settled.
     */
    public void switchToCameraMode(int mode) {
        // For MODE_LIST only the slider moves; no trigger is dispatched from here.
        if (mode == MODE_LIST) {
            mModesSlider.animateMoveSlider(mode, true);
            return;
        }
        mModesSlider.animateMoveSlider(mode, false);
        Bundle bundle = new Bundle();
        // The switch state reads these two keys from the bundle.
        bundle.putInt("MODE", mode);
        bundle.putSerializable("SWITCH_MODE_TYPE", Trigger.SwitchModeType.MODE_LIST);
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.SWITCH_MODE, bundle));
    }

    @Override
    protected synchronized boolean loadTexturesDeferred() {
        mModesSlider.loadTexture();
        // Loaded hidden; show() reveals it on idle or after the camera's init load. Orientation
        // comes from mOrientation, because rotations that arrive before the load do not reach the
        // slider.
        mModesSlider.setVisibility(false);
        mModesSlider.setDisplayOrientation(mOrientation);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        mModesSlider.unloadTexture();
    }

    @Override
    public synchronized boolean onPreDraw(float[] vMatrix, float[] cameraMatrix, float[] hudMatrix) {
        mModesSlider.onPreDraw(vMatrix, hudMatrix);
        return mModesSlider.isVisible();
    }

    @Override
    public synchronized void onDrawFbo(float[] vMatrix, float[] cameraMatrix, float[] hudMatrix) {
        mModesSlider.drawFbo(vMatrix, hudMatrix);
    }

    @Override
    public synchronized void onDraw(float[] vMatrix, float[] cameraMatrix, float[] hudMatrix) {
        mModesSlider.draw(vMatrix, hudMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        mModesSlider.setSize(viewSize);
        // The mode text is placed again for the current mode after a size change.
        mModesSlider.updateSliderPosText(SettingsHelper.getCurrentMode());
    }

    @Override
    public synchronized void onRotate(int orientation) {
        // super runs first, so mOrientation is kept even while textures are not loaded.
        super.onRotate(orientation);
        if (isTexInitialized()) {
            mModesSlider.setDisplayOrientation(orientation);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // A hidden slider takes no touches.
        return mModesSlider.isVisible() && mModesSlider.onUiEvent(event);
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Holds every state that stateChanged checks; keep the two lists in step.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_TIMER_KEY,
                        VideoStates.VIDEO_CAPTURING_KEY,
                        ErrorState.ERROR_KEY,
                        CameraModeSwitch.MODE_DRAG_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Leaving the mode load shows the slider only for camera init; entering any idle state
        // always shows it.
        if ((event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT))
                || StateHelper.isEnteringIdle(event)) {
            show();
        } else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                || event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                || event.isEntering(VideoStates.VIDEO_CAPTURING_KEY)
                || event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)) {
            hide();
        } else if (event.isEntering(CameraModeSwitch.MODE_DRAG_KEY)
                || event.isReentering(CameraModeSwitch.MODE_DRAG_KEY)) {
            // A re-entry keeps the drag going from the same start; only an entry takes a new one.
            followModeDrag(event.isEntering(CameraModeSwitch.MODE_DRAG_KEY),
                    event.getContext().getBundle(FsmContext.BundleType.MODE));
        }
    }

    /**
     * The slider follows the finger along the screen's width (VALUE, the drag's travel). When the
     * finger lifts, a drag far enough towards a neighbouring mode picks it, as a tap on its
     * button does; a drag that reaches no other mode of this app goes back to where it began.
     */
    private synchronized void followModeDrag(boolean start, Bundle drag) {
        if (!isTexInitialized()) {
            return;
        }
        // Also taken when a re-entry comes with no start, as after a lift has reset it.
        if (start || mDragStart == null) {
            mDragStart = new Vector3F(mModesSlider.getSlider().getPostTranslation());
        }
        float value = drag.getFloat("VALUE");
        if (drag.getBoolean("ENABLE")) {
            Vector3F position = new Vector3F(mDragStart);
            // The slider moves along x only, by the drag's travel.
            position.add(value, 0, 0);
            mModesSlider.getSlider().setPostTranslation(position);
            mRenderer.requestRenderSurface();
            return;
        }
        // The next mode's stop lies one button's width towards negative x, as the slider's own
        // move to it goes: a drag past half that way reaches the neighbouring mode.
        int mode = SettingsHelper.getCurrentMode();
        int reached = mode;
        // Half a button's width in pixels: at density 3 that is 48 * 3 / 2 = 72. A drag of -80
        // reaches mode + 1, a drag of 50 reaches nothing.
        if (Math.abs(value) >= MODE_STOP_DISTANCE * mRenderer.getSurfaceDensity() / 2) {
            reached = value < 0 ? mode + 1 : mode - 1;
        }
        // The slider snaps back to its start; switchToCameraMode then animates it to the picked
        // mode.
        mModesSlider.getSlider().setPostTranslation(mDragStart);
        // Cleared, so the next drag takes a fresh start.
        mDragStart = null;
        final int picked = reached;
        // The neighbour must be one of MODE_VALUES; a step past either end falls to BACK_KEY.
        if (picked != mode && SettingsManager.MODE_VALUES.contains(picked)) {
            // Posted, so the switch runs after this state change has returned, not inside it.
            mHandler.post(() -> switchToCameraMode(picked));
        } else {
            mHandler.post(() -> mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY)));
        }
        mRenderer.requestRenderSurface();
    }

    private synchronized void show() {
        // Already visible means no restart of the text animation.
        if (!isTexInitialized() || mModesSlider.isVisible()) {
            return;
        }
        mModesSlider.updateSliderPosText(SettingsHelper.getCurrentMode());
        mModesSlider.setVisibility(true);
        mModesSlider.setClickable(true);
        mModesSlider.animateShowModeText(SettingsHelper.getCurrentMode(), 0);
        mRenderer.requestRenderSurface();
    }

    private synchronized void hide() {
        if (!isTexInitialized()) {
            return;
        }
        // Clicks go off with the visibility, so a hidden slider cannot be tapped.
        mModesSlider.setClickable(false);
        mModesSlider.hideModeText();
        mModesSlider.setVisibility(false);
        mRenderer.requestRenderSurface();
    }
}
