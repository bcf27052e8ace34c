package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collection;

/**
 * This class implements a button to allow user switch between front and back
 * camera.
 */
public class CameraSwitch extends Button {

	/**
	 * UI Elements states
	 */
	private enum ButtonState { CAMERA_SWITCH }

	/**
	 * This holds the current button state (Active elements)
	 */
	private ButtonState mViewState;




	/** Used for debug */
	private static final String TAG = "CameraSwitch";
	/** The expanded touch slop */
	private static final float TOUCH_SLOP = 4f;
	/** Padding between edge of screen and the button in dp. */
	private static final float PADDING = 16f;
	/** This is the vertical padding for the soft TSB without navigation bar */
	private static final float PADDING_WITHOUT_NAVBAR = 40;
	/** This is the vertical padding for the soft TSB for 18:9 devices with navigation bar */
	private static final float PADDING_WITH_NAVBAR_18_9 = 32f;

    /** Used to store the TSB offset for the button */
    private float mTsbOffset;
	/** Specifies whether switch is allowed or not */
	private boolean mSwitchAllowed;

	/**
	 * Constructor.
	 *
	 * @param textureManager The textures manager to load this button texture with.
	 * @param renderer The renderer.
	 */
	public CameraSwitch(iTextureManager textureManager, iRenderer renderer) {
		// Touch slop is given in dp, so scaling by surface density keeps the hit area the same
		// physical size on any screen.
		super(textureManager, renderer);

        // Setting up a bigger touch slop.
        mButtonTexture.setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity());

	}

	/** {@inheritDoc} */
	@Override
	protected String getTag() {
		return TAG;
	}

	/** {@inheritDoc} */
	@Override
	public boolean loadTexturesDeferred() {
		super.loadTexturesDeferred();

		// Update the camera switch constraints
		updateSwitchAllowed();

        // The TSB offset must be read before setButtonState, because that call computes the
        // position and getPosition adds mTsbOffset.
        mTsbOffset = getTsbOffset();

		// Does nothing until mViewSize is known; later idle entries and surface changes set the
		// resources and position then.
		setButtonState(ButtonState.CAMERA_SWITCH);

        // Enable or disable click
        enableClick(mSwitchAllowed);

		return true;
	}

	/** {@inheritDoc} */
	@Override
	@NonNull
	public Collection<StateKey> getStatesToListenFor() {
			return new StateKeyCollectionBuilder().add(StateHelper.getModeInitKeys())
					.add(StateHelper.getIdleKeys()).add(CameraModeSwitch.MODE_CHANGE_KEY,
						CameraModeSwitch.MODE_WAIT_LOADING_KEY,
						ErrorState.ERROR_KEY, GalleryStates.GALLERY_OPENING_KEY, Main.CLOSE_KEY,
						PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
						SingleShotStates.SINGLE_SHOT_KEY,
						SingleShotStates.SS_CAPTURE_TIMER_KEY, SingleShotStates.SS_CAPTURE_KEY,
						VideoStates.VIDEO_CAPTURING_KEY)
					.build();
	}

	/** {@inheritDoc} */
	@Override
	public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
		// Camera availability is only checked once the camera-init loading wait ends, so the
		// button shows only on a device with both a front and a back camera.
		if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY) &&
				CameraModeSwitch.isUseCase(event.getContext(),
						Constants.UseCase.CAMERA_INIT)) {
            // Only do startup if there are two cameras available.
			updateSwitchAllowed();
			if (mSwitchAllowed) {
                show();
            }
		} else if (StateHelper.isEnteringIdle(event)) {
            // Clears the dimmed alpha that was applied when single shot or video capture started.
            mButtonTexture.applyAlpha(false);
            // Entering idle, so update camera switch status.
			updateSwitchAllowed();
			// Re-run on every idle entry so the position picks up any change in view size or TSB
			// offset since the last layout.
			setButtonState(ButtonState.CAMERA_SWITCH);

			if (mSwitchAllowed) {
                // Click is enabled only in this branch, which undoes the disable from capture and
                // mode change; if the switch is not allowed, click stays off.
                animateShow();

                // Make sure it is enabled
                enableClick(true);
            }
		} else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY) ||
				event.isEntering(VideoStates.VIDEO_CAPTURING_KEY)) {
			// Disable the button while single-shot or video capture runs.
			enableClick(false);
            enableLongClick(false);
            // The button stays visible but dimmed during capture; alpha is restored on idle or
            // when the capture state exits.
            mButtonTexture.applyAlpha(true);
		} else if (event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
			// Hidden only while the self-timer counts down, and shown again when the timer state
			// exits.
			mButtonTexture.animateHide();
		} else if (event.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
			mButtonTexture.animateShow();
		} else if (event.isExiting(SingleShotStates.SS_CAPTURE_KEY)) {
			mButtonTexture.applyAlpha(false);
		} else if (event.isEntering(ErrorState.ERROR_KEY) ||
					event.isEntering(GalleryStates.GALLERY_OPENING_KEY) ||
					event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)) {

            //State transitions, which hide the button
            animateHide();
		} else if (event.isEntering(Main.CLOSE_KEY)) {
            // Re-enable camera switch
            if(mSwitchAllowed) {
                // Only resets the state and position; click and visibility are left as they are.
                setButtonState(ButtonState.CAMERA_SWITCH);
            }
		} else if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            // Cancel any pending touch upon entering mode-change.
            mButtonTexture.cancelTouch();

            // Don't allow the user to touch this during a mode-change.
            enableClick(false);
        }
	}

	/**
	 * Method to return the Button position.
	 * @return the button position
	 */
	@Override
	public Vector3F getPosition() {
		Vector3F position = new Vector3F();
        PointF buttonSize = getLayoutSize();

        // Horizontal padding is always PADDING; only the vertical padding depends on the
        // navigation bar and screen aspect.
        float padding = mRenderer.getSurfaceDensity() * PADDING;
        // If not in soft key mode, use PADDING_WITHOUT_NAVBAR as vertical padding
        // If in soft key mode & large screen, use PADDING_WITH_NAVBAR_18_9 as vertical padding
        // If in soft key mode & normal screen, use PADDING as vertical padding
        float verticalPadding = !ARselfieApp.getInstance().hasSoftTSB() ? mRenderer.getSurfaceDensity() * PADDING_WITHOUT_NAVBAR :
                ARselfieApp.getInstance().isLargeScreen() ? mRenderer.getSurfaceDensity()
                        * PADDING_WITH_NAVBAR_18_9 :  mRenderer.getSurfaceDensity() * PADDING;
		// Coordinates are centred on the surface, so the button sits at the bottom-left corner.
		// For example, with a 1080 px width, a 150 px button and density 3, x = -540 + 75 + 48 =
		// -417.
		position.set(-mViewSize.width / 2f + buttonSize.x / 2f + padding,
				-mViewSize.height / 2f + buttonSize.y / 2f + verticalPadding + mTsbOffset, 0);

        if (Util.VERBOSE) {
            Log.v(TAG, "getPosition:" + position + " buttonSize:" + buttonSize);
        }

		return position;
	}

	/**
	 * Translates incoming touches to a Trigger event. This is based on the ViewState.
	 * @param downTime - most recent time of press
	 * @param eventTime - when the trigger event happened
	 */
	@Override
	protected Trigger getButtonEvent(long downTime, long eventTime) {

		// getButtonEvent returns null for any state other than CAMERA_SWITCH, so no trigger is
		// sent.
		switch (mViewState) {
			case CAMERA_SWITCH:
				Bundle extras = new Bundle();
				// The ordinal marks the switch as coming from a touch, not from another source.
				extras.putInt("SWITCH_TYPE",
                        Trigger.SwitchType.TOUCH.ordinal());
				return new Trigger(Trigger.Event.FRONT_BACK_SWITCH, extras);
			default:
				if (Util.DEBUG) {
					Log.d(TAG, "button state is not valid");
				}
				return null;
		}
	}

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        // Update the TSB offset since the surface may have changed.
        mTsbOffset = getTsbOffset();

        // The offset is refreshed before the super call so that any layout done there already uses
        // the new value.
        super.onSurfaceChanged(oldSize,newSize);
    }

	/**
	 * Sets the button state.
	 * @param newState The new state
	 */
	private void setButtonState(ButtonState newState) {
		// There is no surface available to
		// resize the camera switch button to, so just return.
		if (mViewSize == null) {
			return;
		}

		// Same state: textures are already set, so only the translation is refreshed, since size
		// or offset may have changed.
		if (mViewState == newState) {
            mButtonTexture.setPostTranslation(getPosition());
			return;
		}
		// Set the resources for the button textures
		switch (newState) {
			case CAMERA_SWITCH:
				// setButtonResources is called with these four indices only on a real state
				// change.
				setButtonResources(2, 3, 22, 23);
				break;
		}
		mViewState = newState;

		mButtonTexture.setPostTranslation(getPosition());
	}

	/**
	 * Update Camera switch status as to whether it should be shown or not.
	 */
	private void updateSwitchAllowed() {
		// A switch needs both cameras; if either getter returns null, the button stays hidden and
		// unclickable.
		boolean isFrontCamAvailable = SettingsManager.getFrontCamera() != null;
		boolean isBackCamAvailable = SettingsManager.getBackCamera() != null;
		mSwitchAllowed = isFrontCamAvailable && isBackCamAvailable;
	}
}
