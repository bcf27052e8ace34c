/*
 * Pauses or resumes video recording, ordering the shutter tone around the recorder call. When
 * resuming with the tone on, run plays the tone first and resumes the recorder only once the tone
 * ends or fails; when pausing, the recorder is paused first and the tone follows in onComplete.
 * Tone status and tone errors both send TONE_FINISHED when pausing or resume the recorder when
 * resuming. Recorder completion stores the pause or resume time, changes notification muting and
 * writes VIDEO_PAUSED to the video bundle.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.VideoHelper;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.MediaStatusListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.settings.SettingsManager;

/**
 * Used to pause and resume the video recording process.
 */
public class RecorderPauseRunnable extends CameraRunnable implements
        CallableListener<Long>, MediaStatusListener {
    /**
     * True for pause, false for resume; fixed per instance and read by every callback.
     */
    private final boolean mPausing;

    /**
     * Overwritten from the shutter tone setting on each run before any callback uses it.
     */
    private boolean mPlayTone = true;

    public RecorderPauseRunnable(boolean pausing) {
        mPausing = pausing;
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object payload) {
        super.run(stateKey, fsmContext, payload);
        mPlayTone = (Boolean) SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue();

        if (!mPausing && mPlayTone) {
            // Play tone for resume only, pause will be played in onComplete.
            CameraService.playTone(this, mToneListener);
        } else {
            // Pausing, or resuming with the tone off, goes straight to the recorder.
            CameraService.pauseRecorder(mPausing, this);
        }
    }

    /**
     * Completion is ignored here; tone end comes through onStatusCallback instead. A tone error is
     * handled like tone end so the pause or resume still finishes.
     */
    private final CameraListener mToneListener = new CameraListener() {

        @Override
        public void onComplete(Void param) {
        }

        @Override
        public void onError(Exception e) {
            if (mPausing) {
                getFsmContext().sendTrigger(new Trigger(Event.TONE_FINISHED));
            } else {
                CameraService.pauseRecorder(false, RecorderPauseRunnable.this);
            }
        }
    };

    /**
     * Any recorder pause or resume failure is reported as ERROR.
     */
    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(new Trigger(Event.ERROR));
    }

    @Override
    public void onComplete(Long pauseTime) {
        // Pausing passes false and resuming passes true, so notifications are unmuted while paused
        // and muted again once recording resumes.
        VideoHelper.muteNotifications(!mPausing);
        if (mPausing) {
            // The recorder's returned time is stored as the pause time here and as the resume time
            // in the other branch.
            getFsmContext().getCapturedVideoData().getRecordingTime().setPauseTime(pauseTime);
            if (mPlayTone) {
                CameraService.playTone(this, mToneListener);
            } else {
                // With the tone off nothing else will send TONE_FINISHED, so it is sent right
                // away.
                getFsmContext().sendTrigger(new Trigger(Event.TONE_FINISHED));
            }
            getFsmContext().getBundle(BundleType.VIDEO).putBoolean("VIDEO_PAUSED", true);
        } else {
            getFsmContext().getCapturedVideoData().getRecordingTime().setResumeTime(pauseTime);
            getFsmContext().sendTrigger(new Trigger(Event.TONE_FINISHED));
            getFsmContext().getBundle(BundleType.VIDEO).putBoolean("VIDEO_PAUSED", false);
        }
    }

    @Override
    public void onStatusCallback(Status status) {
        // Tone playback status: finish pausing, or resume the recorder.
        if (mPausing) {
            getFsmContext().sendTrigger(new Trigger(Event.TONE_FINISHED));
        } else {
            CameraService.pauseRecorder(false, RecorderPauseRunnable.this);
        }
    }
}
