/*
 * Shows or hides the camera switch button as the camera state machine advances. Each resume places
 * the button with a bottom margin chosen from the navigation setting and the screen size, then
 * shows it. After camera characteristics are read, the button becomes visible only when more than
 * one camera exists. It is removed when loading ends during initial camera start-up, and rotation
 * reaches the button only while it is visible.
 */
package com.motorola.camera.ui.uicomponents;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.RotateImageView;

import java.util.Arrays;
import java.util.Collection;

public class CameraSwitch extends AbstractComponent {

    public CameraSwitch(View parentView,
                        EventListener eventHandler) {
        super(parentView, eventHandler);
    }

    @Override
    public void resume() {
        // mParentView is dereferenced directly, so this component must be built with a real view
        // rather than a ViewStub.
        RotateImageView cameraSwitch =
                mParentView.findViewById(R.id.btn_ff_switch);
        ViewGroup.LayoutParams params = cameraSwitch.getLayoutParams();

        // Position the switch button by its bottom margin.
        ViewGroup.MarginLayoutParams relLayParams;
        // Wrapping copies only width and height. The wrapped params are what setLayoutParams
        // receives, so the margin always takes effect.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            relLayParams = (ViewGroup.MarginLayoutParams) params;
        } else {
            // Wrap the LayoutParams so that a margin can be set.
            relLayParams = new ViewGroup.MarginLayoutParams(params);
        }
        // When hasSoftTSB is true, large screens use the 18_9 dimension and others the 16_9 one;
        // otherwise the no_nav dimension is used.
        if (ARselfieApp.getInstance().hasSoftTSB()) {
            if (ARselfieApp.getInstance().isLargeScreen()) {
                relLayParams.bottomMargin = ARselfieApp.getInstance().getResources().
                        getDimensionPixelSize(R.dimen.thumb_btn_margin_nav_18_9);
            } else {
                relLayParams.bottomMargin = ARselfieApp.getInstance().getResources().
                        getDimensionPixelSize(R.dimen.thumb_btn_margin_nav_16_9);
            }
        } else {
            relLayParams.bottomMargin = ARselfieApp.getInstance().getResources().
                    getDimensionPixelSize(R.dimen.thumb_btn_margin_no_nav);
        }
        cameraSwitch.setLayoutParams(relLayParams);
        show();
    }

    @Override
    public void rotate(int orientation) {
        super.rotate(orientation);

        // The parent view itself is cast to RotateImageView. While it is not visible, the new
        // degree is only stored in mOrientation and is not applied.
        if (mParentView.getVisibility() == View.VISIBLE) {
            ((RotateImageView) mParentView).setDegree(mOrientation);
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return Arrays.asList(
                CameraInit.INIT_GET_CHARACTERISTICS_KEY,
                CameraModeSwitch.MODE_WAIT_LOADING_KEY
        );
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The base handler is not called, so its ViewStub inflation check does not run here. The
        // start-up removal is tested first. After characteristics load, a device with 1 camera
        // gets invisible(), which keeps the layout space, while 2 or more cameras get show().
        if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            remove();
        } else if (event.isExiting(CameraInit.INIT_GET_CHARACTERISTICS_KEY)) {
            if (SettingsManager.getNumberOfCameras() > 1) {
                show();
            } else {
                invisible();
            }
        }
    }
}
