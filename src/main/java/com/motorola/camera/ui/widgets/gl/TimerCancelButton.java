/*
 * Shows a cancel button only while the single-shot capture timer state is active and hides it when
 * that state is left. Its resources are set during deferred texture loading, and each time its
 * position is asked for it is placed at the shutter button's height. Pressing it yields a
 * capture-cancel trigger.
 */
package com.motorola.camera.ui.widgets.gl;

import android.support.annotation.NonNull;

import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.SingleShotStates;

import java.util.Collection;

public class TimerCancelButton extends Button {
    private static final String TAG = TimerCancelButton.class.getSimpleName();

    public TimerCancelButton(iTextureManager texHandler, iRenderer renderer) {
        super(texHandler, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTexturesDeferred() {
        super.loadTexturesDeferred();

        setButtonResources(
            2,
            3,
            6,
            -1
        );

        //place the button at the shutter button's height
        mButtonTexture.setPostTranslation(getPosition());

        return true;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
            .add(SingleShotStates.SS_CAPTURE_TIMER_KEY)
            .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> stateChange) {
        if (stateChange.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            show();
        } else if (stateChange.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            hide();
            // Drops any touch still in progress on the button once the timer state ends.
            mButtonTexture.cancelTouch();
        }
    }

    @Override
    public Vector3F getPosition() {
        Vector3F vector3f = new Vector3F();
        // The cast holds because TextureManager fills the SHUTTER_BUTTON slot with a ShutterButton
        // in its constructor.
        ShutterButton shutterButton = (ShutterButton)mTextureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON);
        Vector3F shutterPosition = shutterButton.getPosition();

        // Only the shutter's y is kept; a shutter at (0.3, -1.2, 0.1) gives (0, -1.2, 0),
        // centering the button horizontally.
        vector3f.set(0f, shutterPosition.y, 0f);
        return vector3f;
    }

    @Override
    protected Trigger getButtonEvent(long timestamp, long component) {
        // Timestamp and component are ignored, so every press yields a fresh CAPTURE_CANCEL
        // trigger.
        return new Trigger(Trigger.Event.CAPTURE_CANCEL);
    }
}
