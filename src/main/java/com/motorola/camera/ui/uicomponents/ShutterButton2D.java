/*
 * Sets up the shutter button on each resume. It positions the button's root by a bottom margin
 * that depends on navigation and screen size, picks photo or video images by the current mode, and
 * shows it. Rotation reaches the button once the button view has been found. The component is
 * removed when loading ends during initial camera start-up.
 */
package com.motorola.camera.ui.uicomponents;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.RotateImageView;

import java.util.Collection;
import java.util.Collections;

public class ShutterButton2D extends AbstractComponent {

    private RotateImageView mShutterView;

    public ShutterButton2D(View parentView, EventListener eventHandler) {
        super(parentView, eventHandler);
    }

    @Override
    public void resume() {
        RelativeLayout shutter = mParentView.findViewById(R.id.btn_shutter_root);
        // The cast requires the root's layout params to be RelativeLayout params.
        RelativeLayout.LayoutParams shutterLayParams =
                (RelativeLayout.LayoutParams) shutter.getLayoutParams();
        // When hasSoftTSB is true on a screen that is not large, neither branch runs, so the
        // margin from the layout is kept.
        if (ARselfieApp.getInstance().hasSoftTSB()) {
            if (ARselfieApp.getInstance().isLargeScreen()) {
                shutterLayParams.bottomMargin = ARselfieApp.getInstance().getResources().
                        getDimensionPixelSize(R.dimen.shutter_btn_margin_nav_18_9);
            }
        } else {
            shutterLayParams.bottomMargin = ARselfieApp.getInstance().getResources().
                    getDimensionPixelSize(R.dimen.shutter_btn_margin_no_nav);
        }
        shutter.setLayoutParams(shutterLayParams);
        mShutterView = mParentView.findViewById(R.id.btn_shutter);
        // Passing zero to setBackgroundResource removes any background, so photo mode shows the
        // shutter image with no backdrop. Mode 1 swaps both the image and the background.
        int backgroundId = 0;
        int buttonId = R.drawable.btn_shutter;
        // Mode 1 uses the video button and record background
        if (1 == SettingsHelper.getCurrentMode()) {
            buttonId = R.drawable.btn_video;
            backgroundId = R.drawable.btn_hold_record_bg;
        }
        mShutterView.setBackgroundResource(backgroundId);
        mShutterView.setImageResource(buttonId);
        show();
    }

    @Override
    public void rotate(int orientation) {
        super.rotate(orientation);

        // mShutterView stays null until the first resume, so earlier rotations are only stored in
        // mOrientation.
        if (mShutterView != null) {
            mShutterView.setDegree(mOrientation);
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return Collections.singletonList(CameraModeSwitch.MODE_WAIT_LOADING_KEY);
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // remove() sets GONE rather than INVISIBLE, so the button gives up its layout space.
        if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            remove();
        }
    }
}
