/*
 * Builds the video-recording part of the camera state machine and the small runnables and guards
 * that its states run. A start event in the video idle state leads through a chain of states: wait
 * for memory, play the shutter tone, configure the capture request, set the repeating request,
 * start the recorder, record, stop, and restart the preview through a mode change. Each step waits
 * for a trigger that the previous step's runnable sends through the shared FsmContext. The states
 * share flags in the VIDEO bundle (VIDEO_AUTO_START, CLOSE_ON_STOP, VIDEO_RECORDING,
 * recordingError) and the context's captured video data, which is cleared only after a recording
 * stops.
 */
package com.motorola.camera.fsm.camera.states.modes;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.MediaStatusListener;
import com.motorola.camera.device.callables.RecorderStartListener;
import com.motorola.camera.device.exception.DriveStateUnknownException;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MasksListStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.RecorderStopRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetActiveRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.VideoOrientationGuardRunnable;
import com.motorola.camera.settings.SettingsManager;

/**
 * Video mode states. Every state built here is a child of one parent state, so that parent's
 * error, close and exit transitions also apply during recording.
 */
public class VideoStates extends AbstractModeStates {
    private static final String TAG = VideoStates.class.getSimpleName();

    @Override
    public void configure(CameraFsm.Builder builder) {
        // The parent is built once and added before its children, and that same instance is passed
        // to every child so they all share one parent.
        CameraState parent = getParentState();
        builder.addState(parent);
        builder.addState(getIdleState(parent));
        configureCaptureStates(builder, parent);
    }

    @Override
    protected StateKey getParentStateKey() {
        return VIDEO_KEY;
    }

    @Override
    protected StateKey getIdleStateKey() {
        return VIDEO_IDLE_KEY;
    }

    @Override
    protected CameraState getParentState() {
        // Parent-level exits. An error stores the error and then drops the VIDEO bundle. Closing
        // the app only drops the bundle. An exit leaves the bundle as it is.
        return CameraState.builder()
                .state(getParentStateKey())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreErrorRunnable())
                                .add(new ClearBundleRunnable(FsmContext.BundleType.VIDEO))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .doBefore(new ClearBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.EXIT)
                        .to(Main.EXIT_KEY)
                        .build())
                .build();
    }

    @Override
    public CameraState getIdleState(CameraState parent) {
        // The idle state's entry code checks VIDEO_AUTO_START, so a capture that was deferred
        // through a mode change starts by itself once idle is entered again. Each start event
        // (VIDEO_CAPTURE, shutter click) appears twice, with VideoOrientationGuardRunnable(true)
        // and VideoOrientationGuardRunnable(false). The true-guarded copy goes straight to the
        // memory check. The false-guarded copy sets VIDEO_AUTO_START, stores the VIDEO_RESTART use
        // case and goes through a mode change, after which the entry check fires VIDEO_CAPTURE.
        return CameraState.builder()
                .state(getIdleStateKey())
                .parent(parent)
                .entryCode(new VideoAutoStartCheckRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.FRONT_BACK_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                                .add(new ClearBundleRunnable(FsmContext.BundleType.VIDEO))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.VIDEO_CAPTURE)
                        .to(VIDEO_WAIT_FOR_MEMORY_KEY)
                        .guard(new VideoOrientationGuardRunnable(true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.VIDEO_CAPTURE)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new VideoOrientationGuardRunnable(false))
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                                                    "VIDEO_AUTO_START", true))
                                .add(new StoreModeUseCaseRunnable(Constants.UseCase.VIDEO_RESTART))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .to(VIDEO_WAIT_FOR_MEMORY_KEY)
                        .guard(new VideoOrientationGuardRunnable(true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new VideoOrientationGuardRunnable(false))
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                                                    "VIDEO_AUTO_START", true))
                                .add(new StoreModeUseCaseRunnable(Constants.UseCase.VIDEO_RESTART))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.KEY)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP))
                                .add(new VideoOrientationGuardRunnable(false))
                                .build())
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                                                    "VIDEO_AUTO_START", true))
                                .add(new StoreModeUseCaseRunnable(Constants.UseCase.VIDEO_RESTART))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .to(VIDEO_WAIT_FOR_MEMORY_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new VideoOrientationGuardRunnable(true))
                                .add(new TapAnywhereGuardRunnable())
                                .build())
                        .build())
                .transition(CameraModeSwitch.getPortraitEntryTransitions(VIDEO_IDLE_KEY,
                                                                         Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getLandscapeEntryTransitions(VIDEO_IDLE_KEY,
                                                                          Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOUNCE_GALLERY_TAB)
                        .to(PhotoRollStates.PHOTO_ROLL_BOUNCE_TAB_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .transition(CameraModeSwitch.getSwitchEntryTransitions())
                .transition(TopBarStates.getEntryTransitions(VIDEO_IDLE_KEY))
                .transition(ViewfinderStates.getEntryTransitions(VIDEO_IDLE_KEY))
                .transition(MasksListStates.getEntryTransitions(VIDEO_IDLE_KEY))
                .transitions(GalleryStates.getEntryTransitions(VIDEO_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .to(Main.EXIT_KEY)
                        .doBefore(new StoreBackKeyRunnable())
                        .build())
                .build();
    }

    /**
     * Adds the capture chain states in the order a recording passes through them. Every state gets
     * the given parent, so it must be the same instance that configure added.
     */
    protected void configureCaptureStates(CameraFsm.Builder builder, CameraState parent) {
        // Declares no transitions of its own. Leaving it always discards the PERMISSIONS bundle,
        // so permission request data does not outlive the state.
        builder.addState(CameraState.builder()
                .state(VIDEO_REQ_PERMISSIONS)
                .parent(parent)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.PERMISSIONS))
                .build());
        // Entry point of a recording from idle. WaitForMemoryRunnable is expected to answer with
        // MEMORY_AVAILABLE or MEMORY_NOT_AVAILABLE.
        builder.addState(CameraState.builder()
                .state(VIDEO_WAIT_FOR_MEMORY_KEY)
                .parent(parent)
                .alwaysCode(new WaitForMemoryRunnable(ShotType.VIDEO))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MEMORY_AVAILABLE)
                        .to(VIDEO_WAIT_FOR_TONE_KEY)
                        .build())
                // A refused video goes back to the idle state of the current mode.
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.MEMORY_NOT_AVAILABLE,
                        SettingsManager.MODE_VALUES))
                .build());
        // PlayToneRunnable always ends in TONE_FINISHED: at once when the tone is off, or from the
        // tone's status or error callback. The chain therefore cannot stall here.
        builder.addState(CameraState.builder()
                .state(VIDEO_WAIT_FOR_TONE_KEY)
                .parent(parent)
                .alwaysCode(new PlayToneRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TONE_FINISHED)
                        .to(VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                        .build())
                .build());
        // The entry code selects the video request set before the always code builds the request,
        // so the request is built against the video requests.
        builder.addState(CameraState.builder()
                .state(VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                .parent(parent)
                .entryCode(new SetActiveRequestRunnable(RequestBuilders.ALL_CAPTURE_VIDEO_REQUESTS))
                .alwaysCode(new ConfigureVideoCaptureRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                        .to(VIDEO_CALL_CAPTURE_KEY)
                        .build())
                .build());
        // Pushes the configured request as the repeating request. Recording is started only after
        // SET_REPEATING_COMPLETE.
        builder.addState(CameraState.builder()
                .state(VIDEO_CALL_CAPTURE_KEY)
                .parent(parent)
                .alwaysCode(new SetRepeatingRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(VIDEO_START_CAPTURE_KEY)
                        .build())
                .build());
        // A start failure still goes through the stopping state, so the normal stop and cleanup
        // path runs and the preview restarts.
        builder.addState(CameraState.builder()
                .state(VIDEO_START_CAPTURE_KEY)
                .parent(parent)
                .alwaysCode(new StartRecorderRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.RECORDING_STARTED)
                        .to(VIDEO_CAPTURING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.RECORDING_ERROR)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .build());
        // Sets VIDEO_RECORDING to true while recording. Any stop event goes to the stopping state:
        // a second VIDEO_CAPTURE, back, a key-down, a tap-anywhere tap, the recorder reporting
        // that it stopped, or the app closing.
        builder.addState(CameraState.builder()
                .state(VIDEO_CAPTURING_KEY)
                .parent(parent)
                .alwaysCode(new RecordingRunnable(true))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.VIDEO_CAPTURE)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.KEY)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_DOWN))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.RECORDER_STOPPED)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                                                 "CLOSE_ON_STOP", true))
                        .event(Trigger.Event.CLOSE_APP)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new TapAnywhereGuardRunnable())
                        .build())
                // Releasing the shutter that a long press started recording with stops it.
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard((GuardedTransitionRunnable<FsmContext>) (context, data) ->
                                !((Bundle) data).getBoolean("LONG_PRESS"))
                        .build())
                .transition(TopBarStates.getEntryTransitions(VIDEO_CAPTURING_KEY))
                .transition(ViewfinderStates.getEntryTransitions(VIDEO_CAPTURING_KEY))
                .build());
        // Each outcome has two transitions whose guards differ only in the expected CLOSE_ON_STOP
        // value. For example, RECORDING_STOPPED with CLOSE_ON_STOP unset goes to the preview
        // restart and sets recordingError to false, while RECORDING_ERROR with it set clears the
        // VIDEO bundle and goes to Main.EXIT_KEY. The exit code sets VIDEO_RECORDING back to
        // false, however the state is left.
        builder.addState(CameraState.builder()
                .state(VIDEO_STOP_CAPTURE_KEY)
                .parent(parent)
                .alwaysCode(new RecorderStopRunnable())
                .exitCode(new RecordingRunnable(false))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.RECORDING_STOPPED)
                        .to(VIDEO_RESTART_PREVIEW_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                                              "CLOSE_ON_STOP", false, false))
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                                                 "recordingError", false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.RECORDING_STOPPED)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                                              "CLOSE_ON_STOP", true, false))
                        .doBefore(new ClearBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.RECORDING_ERROR)
                        .to(VIDEO_RESTART_PREVIEW_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                                              "CLOSE_ON_STOP", false, false))
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                                                 "recordingError", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.RECORDING_ERROR)
                        .to(Main.EXIT_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                                              "CLOSE_ON_STOP", true, false))
                        .doBefore(new ClearBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                                                 "OPEN_AFTER_CLOSE", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.STATE_LISTENER,
                                "STATE_LISTENER_REGISTERED", true))
                        .build())
                .build());
        // Passes through without waiting for outside input. It drops the finished recording's
        // captured data and stores VIDEO_RESTART before the mode change rebuilds the preview.
        builder.addState(CameraState.builder()
                .state(VIDEO_RESTART_PREVIEW_KEY)
                .parent(parent)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new ClearCapturedVideoDataRunnable())
                                .add(new StoreModeUseCaseRunnable(Constants.UseCase.VIDEO_RESTART))
                                .build())
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .build())
                .build());
    }
    /**
     * Video version of the capture request configuration. It passes ShotType.VIDEO and leaves the
     * capture record hook empty.
     */
    private class ConfigureVideoCaptureRequestRunnable extends ConfigureCaptureRequestRunnable {
        public ConfigureVideoCaptureRequestRunnable() {
            super(ShotType.VIDEO);
        }
        @Override
        protected void onCreateCaptureRecord(FsmContext context) {
            // nothing to do
        }
    }
    /**
     * Tone step of the capture chain. It answers both the media status callback and the camera
     * callback.
     */
    private class PlayToneRunnable extends CameraRunnable
            implements MediaStatusListener, CameraListener {

        @Override
        public void run(StateKey state, FsmContext context, Object parameter) {
            super.run(state, context, parameter);
            // Reads the shutter tone setting and unboxes it as a Boolean. When it is off, no tone
            // is requested and the chain moves on at once.
            if ((Boolean)SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue()) {
                // The same object is passed as both listeners. Completion is signalled through
                // onStatusCallback or onError, not onComplete.
                CameraService.playTone(this, this);
            } else {
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
            }
        }

        /**
         * Sends no trigger. The move on from the tone relies on the status or error callback
         * instead.
         */
        @Override
        public void onComplete(Void data) {
            // nothing to do
        }

        /**
         * A tone failure does not stop the capture. It is reported as TONE_FINISHED so recording
         * still starts.
         */
        @Override
        public void onError(Exception e) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
        }

        @Override
        public void onStatusCallback(Status status) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
        }
    }
    /**
     * Starts the recorder and then watches it. Its status callback turns recorder info and errors
     * into a stop code and a RECORDER_STOPPED trigger.
     */
    private class StartRecorderRunnable extends CameraRunnable
            implements RecorderStartListener, MediaStatusListener {

        @Override
        public void run(StateKey state, FsmContext context, Object parameter) {
            super.run(state, context, parameter);
            // Audio focus is requested and notifications are muted before recording starts. The
            // calls with true here pair with stop-time calls made outside this class.
            VideoHelper.requestAudioFocus(true);
            VideoHelper.muteNotifications(true);
            // The face mask recorder gets the context's captured video data, the same object whose
            // recording time is set next.
            MotFaceMask.startRecord(context.getCapturedVideoData());
            // The start time uses SystemClock.elapsedRealtime, a clock that keeps counting through
            // deep sleep and is not affected by wall-clock changes.
            long time = SystemClock.elapsedRealtime();
            getFsmContext().getCapturedVideoData().getRecordingTime().setStartTime(time);
            // RECORDING_STARTED is sent directly from run, so the state moves to capturing without
            // waiting for onComplete.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_STARTED));
        }

        /**
         * Replaces the start time set in run with the value the callback delivers, then sends
         * RECORDING_STARTED.
         */
        @Override
        public void onComplete(Long data) {
            getFsmContext().getCapturedVideoData().getRecordingTime().setStartTime(data);
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_STARTED));
        }

        /**
         * Picks a toast by exception type, closes the capture record's file descriptor and sends
         * RECORDING_ERROR. In the start state that trigger leads to the stopping state.
         */
        @Override
        public void onError(Exception e) {
            if (Util.DEBUG) {
                Log.d(TAG, "recorder start error", e);
            }
            // DriveStateUnknownException is checked first, so it gets its own message even if it
            // is also a RuntimeException. Any other RuntimeException gets the start-failure
            // message, and checked exceptions get the prepare-failure message.
            if (e instanceof DriveStateUnknownException) {
                getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_access_sd_fail);
            } else if (e instanceof RuntimeException) {
                getFsmContext().sendNotify(
                        Notifier.TYPE.SHOW_TOAST, R.string.dialog_video_start_failure);
            } else {
                getFsmContext().sendNotify(
                        Notifier.TYPE.SHOW_TOAST, R.string.dialog_video_prepare_failure);
            }
            CaptureRecord captureRecord = getFsmContext().getCapturedVideoData().getCaptureRecord();

            // if this fails we cant do anything
            Util.closeSilently(captureRecord.mFileDescriptor);
            // Cleared after closing, so the capture record no longer refers to the closed
            // descriptor.
            captureRecord.mFileDescriptor = null;
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_ERROR));
        }

        /**
         * Records why the recorder stopped in the captured video data's mStatus and always sends
         * RECORDER_STOPPED, including for INFO codes other than the two limits.
         */
        @Override
        public void onStatusCallback(Status status) {
            FsmContext fsmContext = getFsmContext();
            CapturedVideoData capturedVideoData = fsmContext.getCapturedVideoData();
            if(Util.DEBUG) {
                Log.d(TAG, "recorder status: " + status);
            }
            // status codes: 0 default, 1 max file size, 2 max duration, 3 error
            if (Status.TYPE.INFO.equals(status.mTYPE)
                    && (capturedVideoData.mStatus == 0)) {
                if(status.mWhat == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    capturedVideoData.mStatus = 2;
                } else if(status.mWhat == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    capturedVideoData.mStatus = 1;
                }
            } else if (Status.TYPE.ERROR.equals(status.mTYPE)) {
                capturedVideoData.mStatus = 3;
            }
            fsmContext.sendTrigger(new Trigger(Trigger.Event.RECORDER_STOPPED));
        }
    }

    /**
     * Entry code of the video idle state. It starts a capture that was requested before a mode
     * change.
     */
    private class VideoAutoStartCheckRunnable extends CameraRunnable {
        @Override
        public void run(StateKey state, FsmContext context, Object parameter) {
            super.run(state, context, parameter);
            Bundle b = context.getBundle(FsmContext.BundleType.VIDEO);
            // Bundle.getBoolean returns false for a missing key, so with no stored request nothing
            // happens.
            if (b.getBoolean("VIDEO_AUTO_START")) {
                // The flag is cleared before the trigger is sent, so entering idle again does not
                // start a second recording.
                b.putBoolean("VIDEO_AUTO_START", false);
                context.sendTrigger(new Trigger(Trigger.Event.VIDEO_CAPTURE));
            }
        }
    }

    /**
     * Writes its fixed value to VIDEO_RECORDING. It is used with true as the capturing state's
     * always code and with false as the stopping state's exit code.
     */
    private class RecordingRunnable extends CameraRunnable {
        private boolean mRecording;
        public RecordingRunnable(boolean recording) {
            mRecording = recording;
        }
        @Override
        public void run(StateKey state, FsmContext context, Object parameter) {
            super.run(state, context, parameter);
            context.getBundle(FsmContext.BundleType.VIDEO)
                    .putBoolean("VIDEO_RECORDING", mRecording);
        }
    }

    /**
     * Sets the context's captured video data to null. It runs only while restarting the preview,
     * after the stopping state is done with the recording.
     */
    private class ClearCapturedVideoDataRunnable extends CameraRunnable {
        @Override
        public void run(StateKey state, FsmContext context, Object parameter) {
            super.run(state, context, parameter);
            context.setCapturedVideoData(null);
        }
    }

    /**
     * Guard for the tap-to-record and tap-to-stop transitions. It passes only when the
     * CAPTURE_ACTION setting, unboxed as an Integer, equals 0.
     */
    public class TapAnywhereGuardRunnable
            implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext context, Object parameter) {
            return ((Integer) SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue()) == 0;
        }
    }

    /**
     * Video capture keys
     */
    public static final StateKey VIDEO_KEY = new StateKey(StateKey.Key.VIDEO);
    /**
     * Each key pairs VIDEO with a sub-key that names the step. The sub-key names do not always
     * match the constant names: the start state uses SETUP, the call-capture state uses CAPTURE,
     * and the preview restart uses SET_REPEATING_REQUEST.
     */
    public static final StateKey VIDEO_IDLE_KEY = new StateKey(StateKey.Key.VIDEO, StateKey.Key.IDLE);
    public static final StateKey VIDEO_REQ_PERMISSIONS = new StateKey(StateKey.Key.VIDEO, StateKey.Key.PERMISSIONS);
    public static final StateKey VIDEO_WAIT_FOR_MEMORY_KEY = new StateKey(StateKey.Key.VIDEO, StateKey.Key.WAIT_FOR_MEMORY);
    public static final StateKey VIDEO_WAIT_FOR_TONE_KEY = new StateKey(StateKey.Key.VIDEO, StateKey.Key.WAIT_FOR_TONE);
    public static final StateKey VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY = new StateKey(StateKey.Key.VIDEO, StateKey.Key.CONFIGURE_CAPTURE_REQUEST);
    public static final StateKey VIDEO_CALL_CAPTURE_KEY = new StateKey(StateKey.Key.VIDEO, StateKey.Key.CAPTURE);
    public static final StateKey VIDEO_START_CAPTURE_KEY = new StateKey(StateKey.Key.VIDEO, StateKey.Key.SETUP);
    public static final StateKey VIDEO_CAPTURING_KEY = new StateKey(StateKey.Key.VIDEO, StateKey.Key.CAPTURING);
    public static final StateKey VIDEO_STOP_CAPTURE_KEY = new StateKey(StateKey.Key.VIDEO, StateKey.Key.STOPPING);
    public static final StateKey VIDEO_RESTART_PREVIEW_KEY = new StateKey(StateKey.Key.VIDEO, StateKey.Key.SET_REPEATING_REQUEST);

    /**
     * Reads the recordingError flag that the stopping state sets on its way to the preview
     * restart: true after a RECORDING_ERROR and false after a normal stop. It is also false when
     * the flag was never stored, because Bundle.getBoolean defaults to false.
     */
    public static boolean isRecordingError(@NonNull FsmContext context) {
        return context.getBundle(FsmContext.BundleType.VIDEO).getBoolean("recordingError");
    }
}
