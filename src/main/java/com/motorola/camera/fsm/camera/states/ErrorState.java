/*
 * Builds the single ERROR state, which closes the app on ERROR_CLOSED, BACK_KEY or CLOSE_APP. Its
 * always code reads the last error stored in the FsmContext and normalises it to a
 * CameraExceptionWrapper. From that it picks a popup title, a message and an analytics error type.
 * Open failures get their own texts, including a message naming the app that holds the camera
 * lock, and server-died HAL errors get their own type. A "Quota exceeded" message passed in the
 * util Bundle skips the popup. Instead it sets a cancelled activity result, shows a low-storage
 * toast and sends ERROR_CLOSED at once.
 */
package com.motorola.camera.fsm.camera.states;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.exception.CameraDisabledException;
import com.motorola.camera.device.exception.CameraErrorTypes;
import com.motorola.camera.device.exception.CameraExceptionWrapper;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.settings.ReturnResult;
import com.motorola.camera.ui.widgets.AlertPopup;

public class ErrorState implements iCameraState {

    /**
     * Marks a wrapper whose error did not come from a HAL error code. It is used when the stored
     * error is a StateKey or of an unknown type.
     */
    public static final int NON_HAL_CAMERA_ERROR = -1;

    /**
     * Marks the message id as unset. createAlertPopup then skips it, so only messageText fills the
     * popup.
     */
    private static final int INVALID_POPUP_TEXT = -1;

    public static final StateKey ERROR_KEY = new StateKey(StateKey.Key.ERROR);

    @Override
    public void configure(CameraFsm.Builder builder) {
        CameraState stateConfig = CameraState.builder()
                .state(ERROR_KEY)
                .alwaysCode(new ErrorAlwaysCodeRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR_CLOSED)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .build();
        builder.addState(stateConfig);
    }

    private static class ErrorAlwaysCodeRunnable extends CameraRunnable {
        private static final String TAG = "ErrorState$ErrorAlwaysCodeRunnable";

        @Override
        public void run(StateKey fromState, FsmContext ctx, Object util) {
            super.run(fromState, ctx, util);

            // Defaults that hold unless a case below overrides them: unknown type and the generic
            // error title and message.
            CameraErrorTypes cameraErrorType = CameraErrorTypes.CAMERA_ERROR_UNKNOWN;

            // last error obj can either be a StateKey (which owns incoming error Trigger)
            // or an integer if it's a HAL error or a wrapper object with all the needed details
            CameraExceptionWrapper lastError = getExceptionWrapper(ctx.getLastError());

            StateKey errorState = lastError.getState();

            int popUpTitle = R.string.dialog_camera_error_title;
            int popUpMessage = R.string.dialog_camera_error;
            String messageText = null;

            // A state is set only when the error came from a StateKey or a wrapper. Only failures
            // in MODE_OPEN_CAMERA get special texts. Errors from any other state keep the generic
            // defaults and the unknown type.
            if(errorState != null) {
                if(CameraModeSwitch.MODE_OPEN_CAMERA_KEY.equals(errorState)) {
                    if(!(lastError.getException() instanceof CameraDisabledException)) {
                        popUpTitle = R.string.dialog_camera_error_open_title;
                        popUpMessage = R.string.dialog_camera_error_open;
                        cameraErrorType = CameraErrorTypes.CAMERA_OPEN_ERROR;

                        String failedAppName = lastError.getAppWithCameraLock();

                        // Returns null when the lock holder is null or "NOT_FOUND", in which case
                        // the generic open-error message id is kept.
                        messageText = getOpenCameraLockedbyAnotherAppErrorMessage(failedAppName);

                        if (messageText != null) {
                            // The formatted text replaces the resource message, so the id is
                            // cleared to stop createAlertPopup from setting both.
                            popUpMessage = INVALID_POPUP_TEXT;
                        }
                    }
                    else {
                        popUpTitle = R.string.dialog_camera_error_disabled_title;
                        popUpMessage = R.string.dialog_camera_error_disabled;
                        cameraErrorType = CameraErrorTypes.CAMERA_DISABLED_ERROR;
                    }
                }
            }
            else {
                // Only MEDIA_ERROR_SERVER_DIED gets its own error type;
                // all other HAL errors are reported as unknown.
                cameraErrorType = lastError.getHalErrorCode() == MediaRecorder.MEDIA_ERROR_SERVER_DIED
                        ? CameraErrorTypes.CAMERA_ERROR_SERVER_DIED
                        : CameraErrorTypes.CAMERA_ERROR_UNKNOWN;
            }

            if (util != null && util instanceof Bundle) {
                Bundle args = (Bundle) util;
                String errorMessage = args.getString("error_message");

                // The quota text replaces any lock-holder text chosen above. notifyError checks
                // this exact string to skip the popup.
                if (TextUtils.equals("Quota exceeded", errorMessage)) {
                    messageText = errorMessage;
                    ReturnResult result = new ReturnResult();
                    Intent intent = new Intent();
                    intent.putExtra("error_message", "Quota exceeded");
                    result.setResultData(intent);
                    result.setResult(Activity.RESULT_CANCELED);

                    // Stores a RESULT_CANCELED result carrying the error_message extra in the
                    // ACTIVITY bundle under ACTIVITY_RESULT, for whoever finishes the activity.
                    ctx.getBundle(FsmContext.BundleType.ACTIVITY).putParcelable("ACTIVITY_RESULT", result);
                    // The toast is posted as a runnable rather than shown directly from this state
                    // code.
                    ARselfieApp.getInstance().postRunnable(() -> ARselfieApp.getInstance().showToast(WaitForMemoryRunnable.getLowStorageText()));
                }
            }
            AlertPopup.AlertPopupData alertPopup = createAlertPopup(popUpTitle, popUpMessage, messageText);
            notifyError(alertPopup);
            ARselfieApp.getInstance().getAnalytics().setErrorType(cameraErrorType);
        }

        /**
         * Fills the app name into the locked-by-another-process format string. Returns null if no
         * usable name was recorded.
         */
        private String getOpenCameraLockedbyAnotherAppErrorMessage(String failedAppName) {
            String messageString = null;

            if (failedAppName != null && !"NOT_FOUND".equals(failedAppName)) {
                ARselfieApp context = ARselfieApp.getInstance();
                messageString = String.format(context.getResources().getString(R.string.dialog_camera_error_locked_by_another_process), failedAppName);
            }

            return messageString;
        }

        /*
          We need to check if error contains only a StateKey object, or a wrapper object with more info
          about the error (including the incoming StateKey).
         */
        private CameraExceptionWrapper getExceptionWrapper(Object errorObj) {
            // Error objects come in three forms, each mapped to a wrapper: a wrapper is returned
            // as is, a StateKey becomes a wrapper with that state and a -1 code, and an Integer
            // becomes a wrapper with no state and that code. Anything else, including null,
            // becomes a wrapper with no state and -1.
            if(errorObj instanceof CameraExceptionWrapper) {
                return (CameraExceptionWrapper)errorObj;
            }
            else if(errorObj instanceof StateKey) {
                return new CameraExceptionWrapper((StateKey)errorObj, null, null, NON_HAL_CAMERA_ERROR);
            }
            else if (errorObj instanceof Integer) {
                int errorCode = (Integer)errorObj;
                return new CameraExceptionWrapper(null, null, null, errorCode);
            }

            return new CameraExceptionWrapper(null, null, null, NON_HAL_CAMERA_ERROR);
        }

        private AlertPopup.AlertPopupData createAlertPopup(int title, int message, String messageText) {
            AlertPopup.AlertPopupData popupData = new AlertPopup.AlertPopupData();

            // Fields whose value is INVALID_POPUP_TEXT or null are left at the AlertPopupData
            // defaults.
            if (title != INVALID_POPUP_TEXT) {
                popupData.title = title;
            }

            if (message != INVALID_POPUP_TEXT) {
                popupData.message = message;
            }

            if (messageText != null) {
                popupData.messageText = messageText;
            }

            return popupData;
        }

        private void notifyError(AlertPopup.AlertPopupData data) {

            // Quota errors close straight away by sending ERROR_CLOSED. No popup is shown, because
            // the toast already told the user.
            if (TextUtils.equals(data.messageText, "Quota exceeded")) {
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR_CLOSED));
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "notify SYSTEM_POPUP");
                }

                // The state is left only when the user presses OK, which sends ERROR_CLOSED and so
                // moves to CLOSE_APP.
                data.setPositiveButton(R.string.dialog_ok,
                        (e) -> getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR_CLOSED))
                );

                Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, data);
            }
        }
    }
}
