/*
 * Ends a video recording. run stops the face mask recording, unmutes notifications, plays the
 * shutter tone if enabled, clears VIDEO_PAUSED in the video bundle, releases audio focus and sends
 * RECORDING_STOPPED. As a CallableListener, onComplete stores the recording's end time and either
 * updates the MediaStore entry and sends RECORDING_STOPPED or, for status 3, goes to onError.
 * onError shows a toast, removes the stored file, closes the record's file descriptor and sends
 * RECORDING_ERROR for runtime exceptions or ERROR otherwise.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.content.ContentValues;

import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsManager;

public class RecorderStopRunnable extends CameraRunnable implements CallableListener<Long> {

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object payload) {
        super.run(stateKey, fsmContext, payload);
        // Face mask recording is stopped first, before tone, bundle and audio focus changes.
        MotFaceMask.stopRecord();
        VideoHelper.muteNotifications(false);

        // The tone is played with no listeners, so run does not wait for it to finish.
        if ((Boolean) SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue()) {
            CameraService.playTone(null, null);
        }

        // Clearing VIDEO_PAUSED keeps a recording stopped while paused from leaving the bundle
        // showing it paused.
        cleanupBundle();
        VideoHelper.requestAudioFocus(false);
        // Sent at the end of run, after audio focus is released.
        getFsmContext().sendTrigger(new Trigger(Event.RECORDING_STOPPED));
    }

    private void stopRecorder() {
        final CapturedVideoData capturedVideoData = getFsmContext()
                .getCapturedVideoData();

        CameraService.stopRecorder(this);
        VideoHelper.muteNotifications(false);

        if (capturedVideoData.mStatus == 2) {
            getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                    R.string.dialog_video_max_duration);
        } else if (capturedVideoData.mStatus == 1) {
            getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                    R.string.dialog_video_max_file_size);
        }

        final boolean playTone = (Boolean) SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue();

        if (playTone) {
            CameraService.playTone(null, null);
        }

        cleanupBundle();
    }

    private void cleanupBundle() {
        getFsmContext().getBundle(BundleType.VIDEO).putBoolean("VIDEO_PAUSED", false);
    }

    CameraListener mStopRepeatingRequestListener = new CameraListener() {

        @Override
        public void onComplete(Void param) {
        }

        @Override
        public void onError(Exception e) {
            getFsmContext().sendTrigger(new Trigger(Event.ERROR, getState()));
        }
    };

    @Override
    public void onComplete(Long videoDurationMS) {
        // Audio focus is released again here before the result is handled.
        VideoHelper.requestAudioFocus(false);

        final CapturedVideoData capturedVideoData = getFsmContext()
                .getCapturedVideoData();
        final CaptureRecord captureRecord = capturedVideoData.getCaptureRecord();

        // The duration is stored as the end time even when status 3 sends this to onError.
        capturedVideoData.getRecordingTime().setEndTime(videoDurationMS);

        if (capturedVideoData.mStatus == 3) {
            // IllegalStateException is a RuntimeException, so this path ends in RECORDING_ERROR
            // rather than ERROR.
            onError(new IllegalStateException());
        } else {
            // Set up the entries that we want to add to the content provider.
            final ContentValues values = VideoHelper
                    .createContentValues(capturedVideoData);

            // Update the MediaStore entry associated with this video.
            SaveImageService.updateMediaStoreAsync(captureRecord, values);

            getFsmContext().sendTrigger(new Trigger(Event.RECORDING_STOPPED));
        }
    }

    @Override
    public void onError(Exception e) {
        final CapturedVideoData capturedVideoData = getFsmContext()
                .getCapturedVideoData();
        final CaptureRecord captureRecord = capturedVideoData.getCaptureRecord();

        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                R.string.dialog_cant_capture_generic);

        // The stored file is removed so a failed recording leaves no file behind.
        Storage.removeFile(capturedVideoData.getStoredUri());
        Util.closeSilently(captureRecord.mFileDescriptor);
        // Set to null after closing so the record no longer holds the closed descriptor.
        captureRecord.mFileDescriptor = null;

        // Runtime exceptions send RECORDING_ERROR; checked exceptions send ERROR carrying the
        // current state.
        if (e instanceof RuntimeException) {
            getFsmContext().sendTrigger(new Trigger(Event.RECORDING_ERROR));
        } else {
            getFsmContext().sendTrigger(new Trigger(Event.ERROR, getState()));
        }
    }

}
