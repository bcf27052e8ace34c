/*
 * Shows short messages pushed through the Notifier as a rotatable toast that hides itself after a
 * fixed delay. It subscribes to SHOW_TOAST notices when the capture session is created during
 * initial start-up. It unsubscribes and removes itself when the app starts closing. Each notice
 * sets the text, shows the view and schedules message 0 on a handler, and when that message
 * arrives the view fades out and is removed. Rotation turns the frame and re-anchors it to a
 * parent edge chosen by the orientation.
 */
package com.motorola.camera.ui.uicomponents;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.ui.widgets.RotateLayout;

import java.util.Collection;

/**
 * UIComponent for listening to and displaying a toast message
 */
public class ToastUIComponent
        extends AbstractComponent
        implements Notifier.Listener {

    private static final String TAG = "ToastUIComponent";
    /**
     * Milliseconds between showing a toast and its hide message.
     */
    private static final int TOAST_DURATION = 2500;

    private final RotateLayout mFrame;
    /**
     * Captured once in the constructor and mutated in place by each rotation rather than replaced.
     */
    private final RelativeLayout.LayoutParams mLayoutParams;
    private final TextView mText;

    /**
     * Bound to the looper of the constructing thread. It treats every message as the hide message,
     * whatever its code.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Both calls act on the parent view. Returning true marks the message as handled, so
            // no further handling runs.
            Util.fadeOut(mParentView);
            remove();

            return true;
        }
    });

    protected ToastUIComponent(View parentView,
                               EventListener eventHandler) {
        super(parentView, eventHandler);

        mFrame = parentView.findViewById(R.id.toast_frame);
        mLayoutParams = (RelativeLayout.LayoutParams) mFrame.getLayoutParams();
        mText = parentView.findViewById(R.id.toast_message);
    }

    @Override
    public void disableClick() {
        // Intentionally blank as the toast has no clickable parts.
    }

    @Override
    public void enableClick() {
        // Intentionally blank as the toast has no clickable parts.
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Subscription starts only for the CAMERA_INIT use case. Entering any app-closing state
        // unsubscribes and hides the toast at once.
        if (event.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            Notifier.getInstance().addListener(Notifier.TYPE.SHOW_TOAST, this);
        } else if (StateHelper.isEnteringAppClosing(event)) {
            Notifier.getInstance().removeListener(Notifier.TYPE.SHOW_TOAST, this);
            remove();
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object data) {
        if (Notifier.TYPE.SHOW_TOAST == type) {
            // A String is shown as it is, and an Integer is treated as a string resource id; any
            // other payload is ignored.
            if (data instanceof String) {
                showToast((String) data);
            }
            if (data instanceof Integer) {
                showToast((Integer) data);
            }
        }
    }

    @Override
    public void rotate(int orientation) {
        super.rotate(orientation);
        // The frame is turned first. The shared params are then re-anchored and set again so the
        // layout picks up the change.
        mFrame.setOrientation(mOrientation);
        mFrame.setLayoutParams(updateLayoutParams(mLayoutParams));
    }

    private RelativeLayout.LayoutParams updateLayoutParams(
            RelativeLayout.LayoutParams layoutParams) {
        int margin = ARselfieApp.getInstance().getResources().
                getDimensionPixelSize(R.dimen.toast_margin);
        int marginNorm = ARselfieApp.getInstance().getResources().
                getDimensionPixelSize(R.dimen.toast_margin_normal);

        // Every case clears all six rules with 0 and sets two of them with 1, so nothing from the
        // previous orientation remains. Example: going from 90 to 0 clears ALIGN_PARENT_RIGHT and
        // CENTER_VERTICAL, sets ALIGN_PARENT_BOTTOM and CENTER_HORIZONTAL, and switches
        // bottomMargin from toast_margin_normal to toast_margin. Only bottomMargin changes; other
        // margins keep their layout values.
        switch (mOrientation) {
            case 0:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);

                layoutParams.bottomMargin = margin;

                break;
            // 90 pins the toast to the right edge, centred vertically.
            case 90:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);

                layoutParams.bottomMargin = marginNorm;

                break;
            // 180 pins the toast to the top edge, centred horizontally.
            case 180:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);

                layoutParams.bottomMargin = marginNorm;

                break;
            // 270 pins the toast to the left edge, centred vertically.
            case 270:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);

                layoutParams.bottomMargin = marginNorm;

                break;
            default:
                // Any other orientation is laid out like zero.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);

                layoutParams.bottomMargin = margin;

                break;
        }

        return layoutParams;
    }

    /**
     * The int overload passes a resource id to TextView.setText.
     */
    private void showToast(int id) {
        mText.setText(id);
        display();
    }

    private void showToast(String text) {
        mText.setText(text);
        display();
    }

    private void display() {
        // Cancelling the pending hide first restarts the timer for every new toast. Example: a
        // toast shown at 0 ms and another at 1000 ms stays up until 3500 ms, not 2500 ms.
        mHandler.removeMessages(0);

        if (Util.DEBUG) {
            Log.d(TAG, "showing: " + mText.getText());
        }
        show();
        mHandler.sendEmptyMessageDelayed(0, TOAST_DURATION);
    }
}
