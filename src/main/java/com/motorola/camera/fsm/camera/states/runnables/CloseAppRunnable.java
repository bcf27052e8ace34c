/*
 * Shuts the camera down when the app closes. It records the outstanding capture count in the
 * SESSION bundle, closes every open capture session and blocks the running thread for up to
 * CLOSE_TIMEOUT milliseconds waiting for them; sessions still open after the timeout are marked
 * closed directly. It then sends CLOSE_APP_COMPLETE, starts closing all cameras with itself as
 * listener, calls the VideoHelper audio focus and notification mute toggles with false, resets
 * denied permissions and dumps the capture queue. Camera close outcomes arrive in onComplete and
 * onError, which cancel background captures.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.util.Log;

import com.motorola.camera.PermissionsManager;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CloseSessionListener;
import com.motorola.camera.device.exception.CameraNotOpenException;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;
import com.motorola.camera.saving.ImageCaptureManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Closes open capture sessions and cameras when the app closes
 */
public class CloseAppRunnable extends CameraRunnable implements CameraListener {

    private static final String TAG = CloseAppRunnable.class.getSimpleName();
    /**
     * Maximum wait, in milliseconds, for all capture sessions to report closed: 5000 ms, or five
     * seconds.
     */
    private static final long CLOSE_TIMEOUT = 5000;

    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        ImageCaptureManager.markExitBeforeDone();
        // Stored before anything is closed, so the count reflects the captures still queued at
        // exit.
        fsmContext.getBundle(FsmContext.BundleType.SESSION).putInt("OUTSTANDING_QUEUE_SIZE", ImageCaptureManager.captureRecordSize());
        super.run(state, fsmContext, data);
        CameraStatusStateMachine cameraStatusStateMachine
                = (CameraStatusStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
        if (!cameraStatusStateMachine.allCameraSessionsClosed()) {
            List<String> cameraSessionsOpen = cameraStatusStateMachine.getOpenSessionCameraIds();
            // One count per open session; for example, with two sessions open the latch opens
            // after the second onSessionClose.
            final CountDownLatch latch = new CountDownLatch(cameraSessionsOpen.size());
            CloseCaptureSessionRunnable.closeAllSessions(fsmContext, new CloseSessionListener() {
                @Override
                public void onSessionClose() {
                    latch.countDown();
                }
            }, this);
            // An interrupt while waiting skips both the log and the forced marking of sessions as
            // closed, and shutdown continues.
            try {
                if (Util.DEBUG) {
                    Log.d(TAG, "Waiting to close session");
                }
                if (latch.await(CLOSE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "CameraAR session closed");
                    }
                } else {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Timeout waiting for camera close");
                    }
                    for (String cameraId : cameraSessionsOpen) {
                        // Every session listed at the start is marked closed, including any that
                        // did close in time.
                        CreateCaptureSessionRunnable.onSessionClosed(cameraId, fsmContext);
                    }
                }
            } catch (InterruptedException e) {
                //Ignore
            }
        }
        // CLOSE_APP_COMPLETE goes out before the cameras are asked to close.
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.CLOSE_APP_COMPLETE));
        CloseCameraRunnable.closeAllCameras(fsmContext, this);
        VideoHelper.requestAudioFocus(false);
        VideoHelper.muteNotifications(false);
        PermissionsManager.getInstance().resetDeniedPermissions();
        ImageCaptureManager.dumpCaptureQueue();
    }

    @Override
    public void onComplete(Void e) {
        CaptureRecord.cancelCapturesInBgQueue();
    }

    @Override
    public void onError(Exception e) {
        // A camera that was not open sends CLOSE_APP_COMPLETE again; other errors only cancel
        // background captures.
        if (e instanceof CameraNotOpenException) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.CLOSE_APP_COMPLETE));
        }
        CaptureRecord.cancelCapturesInBgQueue();
    }
}
