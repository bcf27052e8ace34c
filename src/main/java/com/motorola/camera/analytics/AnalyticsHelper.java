package com.motorola.camera.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.device.exception.CameraErrorTypes;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;

import java.util.Arrays;
import java.util.Collection;

/**
 * Monitors States within the finite state machine and generates analytics logs upon observing
 * key pathways or states.
 * </br></br>
 * In order to generate events, this helper must be an observer of the StateManager when running.
 * Generated metrics to be persisted are then sent to the AnalyticsService.
 * </br></br>
 * This class will hold one-off flag values and pass these values around to the appropriate logger
 * when necessary.
 */
public class AnalyticsHelper extends StateChangeListener {
    private static final String TAG = "AnalyticsHelper";

    public static final String CAPTURE_TRIGGER_TYPE_CAMERA_HW_KEY = "CAMKEY";
    public static final String CAPTURE_TRIGGER_TYPE_CAMERA_HW_KEY_ONLY = "RCKEY";
    public static final String CAPTURE_TRIGGER_TYPE_HEADSET = "HDSET";
    public static final String CAPTURE_TRIGGER_TYPE_KEYPAD = "KPAD";
    public static final String CAPTURE_TRIGGER_TYPE_SHUTTER_BTN = "SHTRBTN";
    public static final String CAPTURE_TRIGGER_TYPE_TOUCH = "TOUCH";
    public static final String CAPTURE_TRIGGER_TYPE_VOICE = "AOV";
    public static final String CAPTURE_TRIGGER_TYPE_VOLUME = "VOL";
    public static final String CAPTURE_TRIGGER_TYPE_WATCH = "WATCH";

    private static final String COUNT_SECURE_GALLERY_LAUNCHES = "COUNT_SECURE_GALLERY_LAUNCHES";
    private static final String COUNT_SETTINGS_OPENED = "COUNT_SETTINGS_OPENED";
    private static final String COUNT_HELP_OPENED = "COUNT_HELP_OPENED";

    //set if exiting due to timeout
    private static final String TIMED_OUT_EVENT = "TIMED_OUT_EVENT";

    private static final int FRONT_CAMERA_DETECTED = 1;
    private static final int BACK_CAMERA_DETECTED = 2;


    private final Bundle mSessionValues = new Bundle();

    private final CameraReadyEvent mCameraReadyEvent = new CameraReadyEvent();
    private final CameraSwitchEvent mCameraSwitchEvent = new CameraSwitchEvent();

    private final UserExitAppEvent mUserExitAppEvent = new UserExitAppEvent();
    private final PostCaptureImageEvent mPostCaptureImageEvent = new PostCaptureImageEvent();
    private final PostCaptureVideoEvent mPostCaptureVideoEvent = new PostCaptureVideoEvent();
    private final ShotToShotEvent mShotToShotEvent = new ShotToShotEvent();

    private final AnalyticsService mAnalyticsService = new AnalyticsService();

    //Allow on/off switches
    static final String FOLIO_STATUS = "FOLIO_STATUS";
    static final String FOLIO_CLOSE = "CLOSE";
    static final String FOLIO_OPEN = "OPEN";

    /**
     * Converts the activity into the appropriate event action name.
     * @param caller name of the app that started the event
     */
    public void setCallingActivity(ComponentName caller) {
        // A null caller records "INITIALIZED", the same default the camera ready event uses.
        mSessionValues.putString(CameraReadyEvent.LAUNCHEDBY, (caller != null) ? caller.getPackageName() : "INITIALIZED");
    }

    /**
     * Sets the error type to be reported with the user exit event
     * @param error the error that was thrown upon Close
     */
    public void setErrorType(CameraErrorTypes error) {
        mSessionValues.putString(UserExitAppEvent.ERROR_TYPE.name(), (error != null) ? error
                .getName() : null);
    }

    /**
     * Records the camera binary in use
     * @param name name of the camera binary
     * @param version version of the binary
     */
    public void setCameraInUse(String name, String version) {
        // The literal "NOT_FOUND" is rewritten to "NOTFOUND"; any other value, null included,
        // passes through.
        String processName = ("NOT_FOUND".equals(name) ? "NOTFOUND" : name);
        String processVersion = ("NOT_FOUND".equals(version) ? "NOTFOUND" : version);
        mSessionValues.putString(UserExitAppEvent.CAMERA_PROCESS_NAME.name(), processName);
        mSessionValues.putString(UserExitAppEvent.CAMERA_PROCESS_VERSION.name(), processVersion);
    }

    /**
     * Send POST_CAPTURE call into Analytics Service
     * This is not scoped to the state machine
     * @param data The captured image/video data
     */
    public void logPostCapture(CapturedMediaData data) {
        // Marking the data as logged before sending makes a second call with the same object a
        // no-op.
        if (data.isCaptureLogged()) {
            return;
        }

        data.setCaptureLogged(true);
        // Data that is neither image nor video is marked logged but sends nothing.
        if (data instanceof CapturedImageMediaData) {
            mPostCaptureImageEvent.logEvent(mAnalyticsService, mSessionValues, data);
        } else if (data instanceof CapturedVideoData) {
            mPostCaptureVideoEvent.logEvent(mAnalyticsService, mSessionValues, data);
        }
    }

    /**
     * Trigger for SHOT_TO_SHOT log
     * This is not scoped to the state machine
     * @param triggerType The triggering event for this shot
     * @param sequenceId the internal sequence number for this shot stream
     */
    public void startShotToShotLogging(ShotType triggerType, long sequenceId) {
        // The sequence id is kept so the next photo idle entry can close this shot-to-shot
        // session.
        mSessionValues.putLong("SHOTSEQID", sequenceId);
        mShotToShotEvent.startShotToShotSession(triggerType, sequenceId);
    }

    /**
     * This is not scoped to the state machine
     * @param sequenceId the internal sequence number for this shot stream to stop capturing
     */
    public void stopShotToShotLogging(long sequenceId) {
        // Only a stop the event accepts for this sequence id produces a log.
        if (mShotToShotEvent.stopShotToShotSession(sequenceId)) {
            mShotToShotEvent.logEvent(mAnalyticsService, mSessionValues, sequenceId);
        }
    }

    /**
     * This is not scoped to the state machine
     * @param sequenceId the internal sequence id associated with this mode
     * @param modeName the name of the new mode
     */
    public void setShotToShotMode(long sequenceId, String modeName) {
        if (mShotToShotEvent.setShotToShotMode(sequenceId, modeName)) {
            mShotToShotEvent.logEvent(mAnalyticsService, mSessionValues, sequenceId);
        }
    }

    @Override
    public @NonNull Collection<StateKey> getStatesToListenFor() {
        return Arrays.asList((StateKey) ErrorState.ERROR_KEY,
                Main.CLOSE_KEY,
                Main.INACTIVITY_KEY,
                PhotoRollStates.PHOTO_ROLL_OPEN_PHOTO_KEY,
                PhotoRollStates.PHOTO_ROLL_SECURE_KEY,
                PhotoStates.PHOTO_IDLE_KEY,
                SingleShotStates.SINGLE_SHOT_KEY,
                SingleShotStates.SS_CONFIGURE_CAPTURE_REQUEST_KEY);
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Exit handlers run before entry handlers so a transition that leaves a capture state and
        // enters idle or close is counted first.
        if (event.isExiting(SingleShotStates.SS_CONFIGURE_CAPTURE_REQUEST_KEY)) {
            handleCreateCaptureRequest(event);
        } else if (event.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            handleSingleShot(event);
        }

        if (event.isEntering(PhotoStates.PHOTO_IDLE_KEY)) {
            handleIdle(event);
        } else if (event.isEntering(Main.CLOSE_KEY)) {
            handleClose(event);
        } else if (event.isEntering(Main.INACTIVITY_KEY)) {
            handleInactivity(event);
        } else if(event.isEntering(PhotoRollStates.PHOTO_ROLL_OPEN_PHOTO_KEY)) {
            handlePhotoRollOpen(event);
        } else if(event.isEntering(PhotoRollStates.PHOTO_ROLL_SECURE_KEY)) {
            handleSecurePhotoRoll(event);
        }
    }

    /**
     * Entering photo idle logs whichever pending event the session marks, then re-arms the
     * once-per-visit counters.
     */
    private void handleIdle(ChangeEvent<StateKey, FsmContext> event) {
        // The branches are exclusive, so a camera-ready or camera-switch log on this entry leaves
        // any open shot-to-shot sequence running until a later idle entry.
        if(mSessionValues.containsKey(CameraReadyEvent.STARTUP)) {
            // First time transitioning to Photo Idle. Log event as camera ready.
            mCameraReadyEvent.logEvent(mAnalyticsService, mSessionValues, null);
        } else if (mSessionValues.containsKey(CameraSwitchEvent.SWITCHTIME)) {
            mCameraSwitchEvent.logEvent(mAnalyticsService, mSessionValues, null);
        } else if (mSessionValues.containsKey("SHOTSEQID")) {
            stopShotToShotLogging(mSessionValues.getLong("SHOTSEQID"));
            mSessionValues.remove("SHOTSEQID");
        }
        // Re-arming here lets secure gallery, settings and help counts rise again only after the
        // user has come back to the viewfinder.
        mSessionValues.putBoolean(COUNT_SETTINGS_OPENED, true);
        mSessionValues.putBoolean(COUNT_SECURE_GALLERY_LAUNCHES, true);
        mSessionValues.putBoolean(COUNT_HELP_OPENED, true);
    }

    private void handleCreateCaptureRequest(ChangeEvent<StateKey, FsmContext> event) {
        Integer flashValue = SettingsManager.get(SettingsManager.FLASH).getValue();
        // The flag is true only when the flash setting holds 2; the flash is read at request time,
        // not after capture.
        mSessionValues.putBoolean("FLASHFIRED", (flashValue == 2));
    }

    private void handleReview(ChangeEvent<StateKey, FsmContext> event) {
        if (mSessionValues.containsKey("SHOTSEQID")) {
            stopShotToShotLogging(mSessionValues.getLong("SHOTSEQID"));
            mSessionValues.remove("SHOTSEQID");
        }
    }

    private void handleSingleShot(ChangeEvent<StateKey, FsmContext> event) {
        // A missing count reads as 0, so the first single shot stores 1.
        int numPictures = mSessionValues.getInt(UserExitAppEvent.CAPTURED_PICS.name(),0);
        mSessionValues.putInt(UserExitAppEvent.CAPTURED_PICS.name(), numPictures + 1);
    }

    private void handleClose(ChangeEvent<StateKey, FsmContext> event){
        // The key holds a start timestamp until close, where it is replaced by the elapsed time;
        // for example a start at 5000 ms and close at 8200 ms stores 3200.
        if(mSessionValues.containsKey(UserExitAppEvent.GALLERY_SWIPE_TO_CLOSE.name())) {
            mSessionValues.putLong(UserExitAppEvent.GALLERY_SWIPE_TO_CLOSE.name(),
                    SystemClock.elapsedRealtime() - mSessionValues.getLong(
                            UserExitAppEvent.GALLERY_SWIPE_TO_CLOSE.name()));
        }

        // Once a timed-out flag is in the session, closing logs no user exit event.
        if(!mSessionValues.containsKey(TIMED_OUT_EVENT)) {

            // An exit type set earlier, such as gallery or timed out, wins; power is only inferred
            // when nothing else was recorded and the screen is not interactive.
            if (!(mSessionValues.containsKey(UserExitAppEvent.EXITTYPE.name()))) {
                PowerManager pm = (PowerManager) ARselfieApp.getInstance()
                        .getSystemService(Context.POWER_SERVICE);
                if (!pm.isInteractive()) {
                    mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE
                            .name(), UserExitAppEvent.ExitType.POWER);
                }
            }

            //update available cameras
            int probe = 0;
            boolean hasBack = (SettingsManager.getBackCamera() != null);
            probe |= hasBack ? BACK_CAMERA_DETECTED : 0;

            boolean hasFront = (SettingsManager.getFrontCamera() != null);
            probe |= hasFront ? FRONT_CAMERA_DETECTED : 0;

            // The probe value is only recorded when a camera is missing; a full set of 3 is never
            // written.
            if (probe != (BACK_CAMERA_DETECTED | FRONT_CAMERA_DETECTED)) {
                mSessionValues.putInt(UserExitAppEvent.PROBE.name(), probe);
            }

            mUserExitAppEvent.logEvent(mAnalyticsService, mSessionValues, null);
        }
    }

    private void handleInactivity(ChangeEvent<StateKey, FsmContext> event) {
        mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                UserExitAppEvent.ExitType.TIMEDOUT);
    }

    private void handleSecurePhotoRoll(ChangeEvent<StateKey, FsmContext> event){
        // An absent flag reads as false, so no launch is counted before the first photo idle
        // entry.
        if(!mSessionValues.getBoolean(COUNT_SECURE_GALLERY_LAUNCHES)){
            return;
        }
        int value = mSessionValues.getInt(UserExitAppEvent.SECURE_PHOTO_ROLL.name(),0);
        mSessionValues.putInt(UserExitAppEvent.SECURE_PHOTO_ROLL.name(), value + 1);

        // Do not allow user to increment secure gallery launch count until they
        // enter the camera again
        mSessionValues.putBoolean(COUNT_SECURE_GALLERY_LAUNCHES, false);
    }

    private void handlePhotoRollOpen(ChangeEvent<StateKey, FsmContext> event){
        mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                UserExitAppEvent.ExitType.GALLERY);
    }
}
