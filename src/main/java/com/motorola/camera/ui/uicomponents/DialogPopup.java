/*
 * Displays system alert popups pushed through the Notifier while the camera runs. It subscribes to
 * SYSTEM_POPUP notices when initialisation starts, then builds and shows a new popup for each
 * notice at the stored orientation. It keeps the latest popup so later rotations can turn it.
 * Closing the app or leaving the error state unsubscribes and cancels the popup. A BACK_KEY flag
 * in the FIRST_USE bundle unsubscribes, dismisses the popup and clears that bundle.
 */
package com.motorola.camera.ui.uicomponents;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.ui.widgets.AlertPopup;

import java.util.Arrays;
import java.util.Collection;

/**
 * UIComponent for listening to and displaying an alert dialog
 */
public class DialogPopup
        extends AbstractComponent
        implements Notifier.Listener {

    /**
     * Latest popup built by onUpdate; null until the first notice arrives.
     */
    private AlertPopup mAlertPopup;

    /**
     * Construct a new DialogPopup
     *
     * @param parentView the view that contains the UIComponent
     * @param eventHandler an event handler to be notified when the state changes
     */
    public DialogPopup(View parentView,
                       EventListener eventHandler) {
        super(parentView, eventHandler);
    }

    @Override
    public void disableClick() {
        // Intentionally blank as the dialog itself handles click events
    }

    @Override
    public void enableClick() {
        // Intentionally blank as the dialog itself handles click events
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The first two branches are tested before the bundle, so the BACK_KEY check runs only for
        // events that match neither of them.
        if (event.isEntering(CameraInit.INIT_KEY)) {
            Notifier.getInstance().addListener(Notifier.TYPE.SYSTEM_POPUP, this);
        } else if (event.isEntering(Main.CLOSE_KEY) || event.isExiting(ErrorState.ERROR_KEY)) {
            Notifier.getInstance().removeListener(Notifier.TYPE.SYSTEM_POPUP, this);
            if (mAlertPopup != null) {
                mAlertPopup.cancel();
            }
        } else if (event.getContext().getBundle(FsmContext.BundleType.FIRST_USE)
                .getBoolean("BACK_KEY")) {
            Notifier.getInstance().removeListener(Notifier.TYPE.SYSTEM_POPUP, this);
            if (mAlertPopup != null) {
                mAlertPopup.dismiss();
            }
            // Clearing the bundle drops the flag, so the dismissal is not repeated on the next
            // event.
            event.getContext().clearBundle(FsmContext.BundleType.FIRST_USE);
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return Arrays.asList(CameraInit.INIT_KEY, ErrorState.ERROR_KEY, Main.CLOSE_KEY);
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object data) {
        if (Notifier.TYPE.SYSTEM_POPUP == type) {
            // Each notice builds a fresh popup and replaces mAlertPopup, dropping the earlier
            // reference. The data must be an AlertPopupData or the cast throws.
            final AlertPopup.Builder builder = new AlertPopup.Builder(mParentView.getContext(),
                    (ViewGroup) mParentView);

            builder.setAlertPopupData((AlertPopup.AlertPopupData) data);
            mAlertPopup = builder.create();
            mAlertPopup.showPopup(mOrientation);
        }
    }

    @Override
    public void rotate(int orientation) {
        super.rotate(orientation);
        // The base call always records the orientation, but it is pushed only to an existing popup
        // and only while the parent view is visible.
        if (mAlertPopup != null) {
            if (mParentView.getVisibility() == View.VISIBLE) {
                mAlertPopup.setOrientation(mOrientation);
            }
        }
    }
}
