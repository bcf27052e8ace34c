/*
 * Links or unlinks the current main camera with the back mono camera by setting the link keys on
 * the mode setup's request builders 1 and 6, sending one capture to each camera and recording the
 * new state in the camera status sub state machine. The work is skipped when those builders are
 * absent, when the current camera is mono, or when the link state already matches the request; in
 * these cases the listener, if any, is told at once. With a listener, a wrapper shared by both
 * captures counts them down and calls onComplete once both have completed or failed.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import static com.motorola.camera.settings.CustomKeyHelper.BAYER_MONO_LINK_ENABLE_KEY;
import static com.motorola.camera.settings.CustomKeyHelper.BAYER_MONO_LINK_MAIN_KEY;
import static com.motorola.camera.settings.CustomKeyHelper.BAYER_MONO_LINK_SESSION_KEY;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CaptureRequestListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.SubStateMachineType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.NoSuchElementException;

/**
 * Link or Unlinks cameras for rear dual feature
 */
public class LinkCamerasRunnable extends CameraRunnable {
    private static final String TAG = LinkCamerasRunnable.class.getSimpleName();

    /**
     * True asks for linking, false for unlinking.
     */
    private final boolean mLink;
    private final LinkCamerasListener mLinkCamerasListener;

    /**
     * Without a listener, captures are sent with a null callback and completion is not reported.
     */
    public LinkCamerasRunnable(boolean link) {
        this(link, null);
    }

    public LinkCamerasRunnable(boolean link, LinkCamerasListener listener) {
        mLink = link;
        mLinkCamerasListener = listener;
    }

    @Override
    public void run(StateKey key, FsmContext context, Object payload) {
        super.run(key, context, payload);

        CaptureRequest.Builder mainRequest = null, secondaryRequest = null;

        try {
            // getBuilder throws NoSuchElementException when either builder is missing, which the
            // catch treats as a non-dual setup.
            mainRequest = context.getModeSetup().getBuilder(1);
            secondaryRequest = context.getModeSetup().getBuilder(6);
        } catch(NoSuchElementException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Currently not configured as dual, skipping...");
            }
            if (mLinkCamerasListener != null) {
                mLinkCamerasListener.onComplete();
            }
            return;
        }

        boolean isMonoCamera = SettingsHelper.isMonoCamera(SettingsManager.getCurrentCameraId());

        // On a mono current camera nothing is sent; the listener is still notified.
        if (isMonoCamera) {
            if (mLinkCamerasListener != null) {
                mLinkCamerasListener.onComplete();
            }
            return;
        }

        CameraStatusStateMachine cameraStatusStateMachine =
                (CameraStatusStateMachine) context.getSubStateMachine(
                        SubStateMachineType.CAMERA_STATUS);

        String mainCameraId = SettingsManager.getCurrentCameraId();
        String secondaryCameraId = SettingsManager.getBackMonoCamera();
        // Only the main camera's link flag is read; run always sets both cameras' flags together,
        // so the main flag stands for the pair.
        boolean isLinked = cameraStatusStateMachine.isLinked(mainCameraId);

        CaptureRequestListenerWrapper listener = null;

        if (mLinkCamerasListener != null) {
            // Starts at 2, one per capture sent below; e.g. main completes (2 to 1, nothing),
            // secondary fails (1 to 0, onComplete).
            listener = new CaptureRequestListenerWrapper(2);
        }

        // Already linked with mLink true, or already unlinked with mLink false, sends nothing and
        // calls onComplete directly.
        if (mLink && !isLinked) {
            if (Util.DEBUG) Log.d(TAG, "linking cameras");

            // Each request points at the other camera: with main id "0" and mono id "2", main gets
            // session 2 and main flag 1, mono gets session 0 and main flag 0. Integer.valueOf
            // throws NumberFormatException for a non-numeric id.
            mainRequest.set(BAYER_MONO_LINK_ENABLE_KEY, (byte) 1);
            mainRequest.set(BAYER_MONO_LINK_MAIN_KEY, (byte) 1);
            mainRequest.set(BAYER_MONO_LINK_SESSION_KEY, Integer.valueOf(secondaryCameraId));

            secondaryRequest.set(BAYER_MONO_LINK_ENABLE_KEY, (byte) 1);
            secondaryRequest.set(BAYER_MONO_LINK_MAIN_KEY, (byte) 0);
            secondaryRequest.set(BAYER_MONO_LINK_SESSION_KEY, Integer.valueOf(mainCameraId));

            CameraService.capture(mainCameraId, mainRequest.build(), null, listener);
            CameraService.capture(secondaryCameraId, secondaryRequest.build(), null, listener);

            // Link state is written as soon as both captures are submitted, without waiting for
            // their results; a failed capture does not change it back.
            cameraStatusStateMachine.setLinked(mainCameraId, true);
            cameraStatusStateMachine.setLinked(secondaryCameraId, true);
        } else if (!mLink && isLinked){
            if (Util.DEBUG) Log.d(TAG, "Un-linking cameras");

            // Unlinking clears only the enable key; the main and session keys keep whatever values
            // the builders already hold.
            mainRequest.set(BAYER_MONO_LINK_ENABLE_KEY, (byte) 0);
            secondaryRequest.set(BAYER_MONO_LINK_ENABLE_KEY, (byte) 0);

            CameraService.capture(mainCameraId, mainRequest.build(), null, listener);
            CameraService.capture(secondaryCameraId, secondaryRequest.build(), null, listener);

            cameraStatusStateMachine.setLinked(mainCameraId, false);
            cameraStatusStateMachine.setLinked(secondaryCameraId, false);
        } else if (mLinkCamerasListener != null) {
            mLinkCamerasListener.onComplete();
        }
    }

    private class CaptureRequestListenerWrapper extends CaptureRequestListener {
        /**
         * Captures still outstanding; shared by both cameras' callbacks.
         */
        private int mRefCnt;

        private CaptureRequestListenerWrapper(int refCnt) {
            mRefCnt = refCnt;
        }

        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp) {
        }

        @Override
        public void onCaptureProgressed(CaptureRequest request, CaptureResult result) {
        }

        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result) {
            if (Util.DEBUG) Log.d(TAG, (mLink ? "link" : "unlink") + " capture completed");
            // Failures count down the same way, so a failed link or unlink still ends with
            // onComplete.
            mRefCnt--;
            checkRefCount();
        }

        @Override
        public void onCaptureFailed(CaptureRequest request, CaptureFailure failure) {
            if (Util.DEBUG) Log.d(TAG, (mLink ? "link" : "unlink") + " capture failed");
            mRefCnt--;
            checkRefCount();
        }

        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {
        }

        @Override
        public void onCaptureSequenceAborted(int sequenceId) {
        }

        private void checkRefCount() {
            // Fires when the count reaches zero, i.e. after the second of the two callbacks.
            if (mRefCnt <= 0 && mLinkCamerasListener != null) {
                mLinkCamerasListener.onComplete();
            }
        }
    }

    /**
     * Called once the link change is done or was found unnecessary; callers use it to continue
     * after run.
     */
    public interface LinkCamerasListener {
        void onComplete();
    }

}
