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

    private final ModesSliderTexture mModesSlider;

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
        if (mode == MODE_LIST) {
            mModesSlider.animateMoveSlider(mode, true);
            return;
        }
        mModesSlider.animateMoveSlider(mode, false);
        Bundle bundle = new Bundle();
        bundle.putInt("MODE", mode);
        bundle.putSerializable("SWITCH_MODE_TYPE", Trigger.SwitchModeType.MODE_LIST);
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.SWITCH_MODE, bundle));
    }

    @Override
    protected synchronized boolean loadTexturesDeferred() {
        mModesSlider.loadTexture();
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
        mModesSlider.updateSliderPosText(SettingsHelper.getCurrentMode());
    }

    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        if (isTexInitialized()) {
            mModesSlider.setDisplayOrientation(orientation);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        return mModesSlider.isVisible() && mModesSlider.onUiEvent(event);
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_TIMER_KEY,
                        VideoStates.VIDEO_CAPTURING_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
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
        }
    }

    private synchronized void show() {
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
        mModesSlider.setClickable(false);
        mModesSlider.hideModeText();
        mModesSlider.setVisibility(false);
        mRenderer.requestRenderSurface();
    }
}
