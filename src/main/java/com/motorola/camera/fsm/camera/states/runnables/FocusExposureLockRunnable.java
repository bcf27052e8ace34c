/*
 * Drives a focus and exposure lock or unlock on the current camera and reports the outcome as a
 * LOCK_COMPLETE trigger. run turns the lock type into three targets (focus lock, exposure lock,
 * pre-capture trigger), and setupMaster edits the request builders and records in a LockHolder
 * which parts still need camera confirmation. The base repeating request is then started and a
 * one-shot capture is sent. Results count only once that one-shot's own result has arrived; each
 * one is evaluated on mHandler, where AF/AE changes update the holder flags until every holder in
 * mLockMap is complete.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureRequestAdapter;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.Flags;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

public class FocusExposureLockRunnable extends SetRepeatingRequestRunnable {
    private static final String TAG = FocusExposureLockRunnable.class.getSimpleName();
    /**
     * Starting value for the last AF/AE state seen, so the first state reported in a result counts
     * as a change.
     */
    private static final int UNINITIALIZED = -1;
    protected final LockType mLockType;
    /**
     * <code>mLock</code> determines if we want focus and exposure locked or unlocked
     * depending on lock type sometimes only one is actually changed
     */
    protected final boolean mLock;
    /**
     * Per-camera progress, keyed by camera id; it is cleared at the start of every run and again
     * once LOCK_COMPLETE is sent, so it only holds cameras whose lock is still pending.
     */
    private LinkedHashMap<String, LockHolder> mLockMap = new LinkedHashMap<>(2);
    /**
     * The three targets below are recomputed by run from mLockType and mLock, and
     * checkLockComplete judges completion against them.
     */
    private boolean mPreTrigger;
    private boolean mFocusLock;
    private boolean mExposureLock;
    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, and result
     * evaluation is posted there.
     */
    protected Handler mHandler = new Handler();
    /**
     * Set once LOCK_COMPLETE has been sent, so later results and already-posted evaluations do
     * nothing.
     */
    private boolean mIsComplete;
    /**
     * Listener for the one-shot capture; only a failure has an effect, turning into an ERROR
     * trigger.
     */
    private final CameraListener mCameraListener = new CameraListener() {
        @Override
        public void onComplete(Void aResult) {
        }

        @Override
        public void onError(Exception aException) {
            sendError();
        }
    };

    /**
     * CAPTURE locks focus with the pre-capture trigger; MS_CAPTURE adds an exposure lock; ROI_DRAG
     * changes focus only; ROI_LOCK changes focus and exposure without a pre-capture trigger.
     */
    public enum LockType {
        CAPTURE,
        MS_CAPTURE,
        ROI_DRAG,
        ROI_LOCK
    }

    public FocusExposureLockRunnable(LockType aLockType, boolean aLock) {
        super();
        mLockType = aLockType;
        mLock = aLock;
    }

    @Override
    public void run(StateKey aStateKey, FsmContext aFsmContext, Object aMessage) {
        // The same instance can be run again, so completion state and holders from a previous run
        // are discarded first.
        mIsComplete = false;
        mLockMap.clear();
        if (Util.DEBUG) {
            Log.d(TAG, "run lockType:" + mLockType + " lock:" + mLock);
        }

        switch (mLockType) {
            case CAPTURE:
                // Do not lock exposure
                mFocusLock = mLock;
                mPreTrigger = mLock;
                mExposureLock = false;
                break;
            case MS_CAPTURE:
                mFocusLock = mLock;
                mPreTrigger = mLock;
                mExposureLock = mLock;
                break;
            case ROI_DRAG:
                mFocusLock = mLock;
                // Don't lock exposure for roi drag
                mExposureLock = false;
                // Don't trigger pre-capture for roi drag
                mPreTrigger = false;
                break;
            case ROI_LOCK:
                mFocusLock = mLock;
                mExposureLock = mLock;
                mPreTrigger = false;
                break;
            default:
                sendLockComplete(aFsmContext, null);
                break;
        }

        // Registers a holder for the current camera only if some focus, pre-trigger or exposure
        // work is actually needed.
        setupMaster(aFsmContext);

        // Nothing to wait for, so completion is reported at once with no focus data, and neither
        // the repeating request nor the one-shot capture is sent.
        if (mLockMap.isEmpty()) {
            sendLockComplete(aFsmContext, null);
            return;
        }

        // This runs after setupMaster has written the lock and trigger settings into the builders,
        // so the base request picks them up.
        super.run(aStateKey, aFsmContext, aMessage);

        // The one-shot result sets mOneShotReceived; until then processForChanges ignores results,
        // so frames sent before the trigger cannot complete the lock early.
        sendCapture(aFsmContext, true);
    }

    @Override
    protected void processForChanges(final String aCameraId, final TotalCaptureResult aCaptureResult) {
        super.processForChanges(aCameraId, aCaptureResult);

        final LockHolder lockHolder = mLockMap.get(aCameraId);
        // A camera with no holder either needed nothing or has already finished.
        if (mIsComplete || lockHolder == null || !lockHolder.mOneShotReceived) {
            return;
        }

        // Evaluation happens on mHandler. mIsComplete is checked again inside because another
        // posted evaluation may have finished the lock between the post and this run, and results
        // for a closed session are dropped.
        mHandler.post(() -> {
            CameraStatusStateMachine csm = (CameraStatusStateMachine) getFsmContext()
                    .getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);

            if (mIsComplete
                    || csm.getCameraSession(aCameraId) == CameraStatusStateMachine.Status.CLOSE) {
                return;
            }
            // A non-short-circuit | runs both checks, so AF and AE last-state fields are both
            // updated even when the focus check already reports a change.
            if (checkFocus(lockHolder, aCaptureResult) | checkExposure(lockHolder, aCaptureResult)) {
                checkLockComplete(aCameraId, lockHolder);
            }
        });
    }

    @Override
    protected void sendComplete(final FsmContext aFsmContext, final Object aMessage) {
        // Replaces the base completion: it never sends a trigger itself and only marks the holder
        // complete when all four listed flags are present.
        LockHolder cameraLockHolder = mLockMap.get(getCameraId(false));
        if (cameraLockHolder == null) {
            return;
        }

        if (cameraLockHolder.mFlags.contains(Flag.STREAM_MONO_CAPTURE)
                && cameraLockHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED)
                && cameraLockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED)
                && cameraLockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)) {
            if (Util.DEBUG) {
                Log.d(TAG, "sendComplete for STREAM_MONO_CAPTURE");
            }
            cameraLockHolder.mIsComplete = true;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Builds the holder for the current camera. Focus is set up only when the requested lock
     * differs from the current AF state; exposure and the pre-trigger are always set up. Each step
     * either records the work to confirm or a NOT_REQUIRED flag.
     */
    private void setupMaster(final FsmContext aFsmContext) {
        LockHolder lockHolder = new LockHolder();
        mLockMap.put(getCameraId(true), lockHolder);
        // Locked means AF is in FOCUSED_LOCKED or NOT_FOCUSED_LOCKED, as read from the AUTO_FOCUS
        // sub-machine.
        boolean isAfLocked = isAfLocked(aFsmContext, true);

        // If the desired AF state does not match the current AF state we need to setup the
        // AF trigger
        if (mFocusLock != isAfLocked) {
            setupFocusLock(aFsmContext, lockHolder, true);
        } else {
            // AF is already in the desired state
            lockHolder.mFlags.add(Flag.FOCUS_NOT_REQUIRED);
        }
        setupExposureLock(aFsmContext, lockHolder);
        // Setup pre-trigger for master
        setupPreTrigger(aFsmContext, lockHolder, true);

        if (Util.DEBUG) {
            Log.d(getTag(), String.format(Locale.US, "cid:%s run flags:%s", getCameraId(true),
                    lockHolder.mFlags));
        }

        // if focus, pre-trigger and exposure lock was not required for master, discard from map
        if (lockHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED) &&
                lockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED) &&
                lockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)) {
            // With all three parts not required, the map ends up empty and run reports completion
            // immediately.
            mLockMap.remove(getCameraId(true));
        }
    }

    /**
     * Returns true when focus must be confirmed from results. Focus counts as not required when
     * the chosen camera lacks AF or manual focus is on; in that case the expected final
     * FOCUS_LOCKED or FOCUS_UNLOCKED flag is recorded up front, so checkLockComplete passes.
     */
    private boolean setupFocusLock(final FsmContext aFsmContext, final LockHolder aLockHolder,
                                   final boolean aCurrentCamera) {
        final CaptureRequest.Builder requestBuilder = getBuilder(aFsmContext, aCurrentCamera,
                false);
        final CaptureRequest.Builder altRequestBuilder = getBuilder(aFsmContext, aCurrentCamera,
                true);

        final AutoFocusStateMachine afState = getAutoFocus(aFsmContext);

        // The current camera is checked when aCurrentCamera is true; otherwise the back mono
        // camera is checked.
        if ((aCurrentCamera ? !SettingsHelper.isAutoFocusSupported(
                SettingsManager.getCurrentCameraId()) : !SettingsHelper.isAutoFocusSupported(
                SettingsManager.getBackMonoCamera())) || SettingsHelper.isManualFocusEnabled()) {
            aLockHolder.mFlags.add(Flag.FOCUS_NOT_REQUIRED);
            aLockHolder.mFlags.add(mFocusLock ? Flag.FOCUS_LOCKED : Flag.FOCUS_UNLOCKED);
        } else if (mFocusLock) {
            afState.lockAutoFocus(requestBuilder, altRequestBuilder);
            aLockHolder.mFlags.add(Flag.FOCUS_LOCK);
            ((ARselfieApp) ARselfieApp.getInstance()).getCameraKpi().startKpiRecord(
                    CameraKpi.KPI.HAL_FOCUS_CALLBACK);
            // Holds the start timestamp for now; handleFocusState replaces it with the elapsed
            // duration.
            aLockHolder.mFocusLockTime = SystemClock.elapsedRealtime();
        } else {
            afState.unlockAutoFocus(requestBuilder, altRequestBuilder);
            aLockHolder.mFlags.add(Flag.FOCUS_UNLOCK);
        }

        return !aLockHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED);
    }

    /**
     * Records the requested exposure direction and marks it not required when
     * ExposureStateMachine.lockExposure returns false. checkSceneModeExposureLock calls it again
     * after switching mExposureLock to true.
     */
    private boolean setupExposureLock(final FsmContext aFsmContext,
            final LockHolder aLockHolder) {
        aLockHolder.mFlags.add(mExposureLock ? Flag.EXPOSURE_LOCK : Flag.EXPOSURE_UNLOCK);
        if (!ExposureStateMachine.lockExposure(aFsmContext, mExposureLock)) {
            aLockHolder.mFlags.add(Flag.EXPOSURE_LOCK_NOT_REQUIRED);
        }

        return !aLockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED);
    }

    /**
     * Returns true when AE convergence after a pre-capture trigger must be watched. With no
     * pre-trigger wanted, any pending trigger is cleared from both builders and the part is marked
     * not required.
     */
    private boolean setupPreTrigger(final FsmContext aFsmContext, final LockHolder aLockHolder,
            final boolean aCurrentCamera) {
        final CaptureRequest.Builder requestBuilder = getBuilder(aFsmContext, aCurrentCamera,
                false);
        final CaptureRequest.Builder altRequestBuilder = getBuilder(aFsmContext, aCurrentCamera,
                true);

        if (mPreTrigger) {
            if (!ExposureStateMachine.preCaptureTrigger(requestBuilder, altRequestBuilder)) {
                aLockHolder.mFlags.add(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED);
            } else {
                aLockHolder.mFlags.add(Flag.EXPOSURE_PRETRIG_CHECK);
            }
        } else {
            ExposureStateMachine.clearPreCaptureTrigger(requestBuilder, altRequestBuilder);
            aLockHolder.mFlags.add(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED);
        }

        return !aLockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED);
    }

    /**
     * Adds the SLV_FULL_YUV surface to builder 6 when locking and removes it when unlocking;
     * nothing is done if that surface does not exist.
     */
    @SuppressWarnings("unused")
    private void setupMonoFullFrame(FsmContext aFsmContext) {
        CaptureRequest.Builder monoBuilder = getBuilder(aFsmContext, false, false);
        Surface monoYuvSurface = aFsmContext.getSurfaceManager().getSurface(SurfaceManager
                .SurfaceType.SLV_FULL_YUV);

        if (monoYuvSurface != null) {
            if (mLock) {
                monoBuilder.addTarget(monoYuvSurface);
            } else {
                monoBuilder.removeTarget(monoYuvSurface);
            }
        }
    }

    /**
     * Maps the two flags to a mode builder index: captureType true gives 1, or 2 for the alt
     * builder; false gives 6, or 8 for the alt builder. For example (true, false) gives 1.
     */
    protected CaptureRequest.Builder getBuilder(FsmContext aFsmContext, boolean captureType,
                                                boolean altBuilder) {
        return aFsmContext.getModeSetup().getBuilder(captureType ?
                altBuilder ? 2 : 1 :
                altBuilder ? 8 : 6);
    }

    /**
     * The one-shot request is built from the alt builder index (2 for the current camera, 8
     * otherwise), so it carries the same trigger settings the setup methods wrote.
     */
    private void sendCapture(final FsmContext aFsmContext, final boolean aCurrentCamera) {
        final String cameraId = aCurrentCamera ?
                SettingsManager.getCurrentCameraId() :
                SettingsManager.getBackMonoCamera();
        final AbstractMode modeSetup = aFsmContext.getModeSetup();

        CameraService.capture(cameraId, modeSetup.getBuilder(aCurrentCamera ? 2 : 8).build(),
                mCameraListener, new CaptureRequestAdapter() {
                    @Override
                    public void onCaptureCompleted(CaptureRequest aCaptureRequest,
                                                   TotalCaptureResult aCaptureResult) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "processForChanges cid:" + cameraId + " oneShot received");
                        }
                        // The holder may already be gone if the lock finished or nothing was
                        // required.
                        if (mLockMap.get(cameraId) == null) {
                            return;
                        }
                        // The flag is set before processing so the gate in processForChanges lets
                        // this result and all later ones through.
                        mLockMap.get(cameraId).mOneShotReceived = true;
                        processForChanges(cameraId, aCaptureResult);
                    }
                });
    }

    private boolean isAfLocked(final FsmContext aFsmContext, final boolean aCurrentCamera) {
        final int afState = getAfState(aFsmContext, aCurrentCamera);
        return afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
    }

    /**
     * Reads the AF state that the AUTO_FOCUS sub-machine keeps for the camera id chosen by
     * aCurrentCamera.
     */
    private int getAfState(final FsmContext aFsmContext, final boolean aCurrentCamera) {
        return ((AutoFocusStateMachine) aFsmContext.getSubStateMachine(
                FsmContext.SubStateMachineType.AUTO_FOCUS)).getAfState(getCameraId(aCurrentCamera));
    }

    /**
     * Returns true only when the result carries an AF state that differs from the last one seen.
     * FOCUSED_LOCKED counts as locked and successful, NOT_FOCUSED_LOCKED as locked and failed,
     * PASSIVE_FOCUSED as unlocked and successful, and any other state as unlocked and failed.
     */
    private boolean checkFocus(final LockHolder lockHolder,
                                           final TotalCaptureResult aCaptureResult) {
        Integer afState = aCaptureResult.get(CaptureResult.CONTROL_AF_STATE);

        if (afState == null) {
            Log.w(getTag(), "onCaptureCompleted - missing android.control.afState !");
            return false;
        }
        // Don't process if afState hasn't change
        if (lockHolder.mLastAfState == afState) {
            return  false;
        }

        if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState.intValue()) {
            handleFocusState(lockHolder, true, true);
        } else if (CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState.intValue()) {
            handleFocusState(lockHolder, true, false);
        } else if (CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState.intValue()) {
            handleFocusState(lockHolder, false, true);
        } else {
            handleFocusState(lockHolder, false, false);
        }

        lockHolder.mLastAfState = afState;

        return true;
    }

    /**
     * Returns true only when the AE state or AE lock changed. A missing AE state is tolerated only
     * when the hardware level is LEGACY or unknown, and is then treated as CONVERGED. A missing AE
     * lock value always means no change.
     */
    private boolean checkExposure(final LockHolder lockHolder,
                                              final TotalCaptureResult aCaptureResult) {
        Integer aeState = aCaptureResult.get(CaptureResult.CONTROL_AE_STATE);
        // Hardware level comes from the current camera's characteristics whatever camera produced
        // the result.
        Integer hwLevel = SettingsManager.getCurrentCharacteristics().get(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

        if (aeState == null) {
            /*
             * Set ae state to known value for cameras which don't return
             * ae state
             */
            if (hwLevel != null
                    && hwLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                Log.w(getTag(), "onCaptureCompleted - missing android.control.aeState!");
                return false;
            }
            aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        }
        Boolean aeLockState = aCaptureResult.get(CaptureResult.CONTROL_AE_LOCK);
        int ae = aeState.intValue();
        // For a non-null lock value, this is simply its boolean value.
        boolean lock= aeLockState == null ? false : aeLockState.booleanValue();
        if (aeLockState == null) {
            Log.w(getTag(), "onCaptureCompleted - missing android.control.aeLock!");
            return false;
        }
        // Don't process if state hasn't changed
        if (lockHolder.mLastAeState == ae && lockHolder.mLastAeLock == lock) {
            return false;
        }

        handleExposureState(lockHolder, aeState, aeLockState);

        lockHolder.mLastAeState = ae;
        lockHolder.mLastAeLock = lock;

        return true;
    }

    /**
     * Keeps exactly one of SUCCESS/FAILED and one of LOCKED/UNLOCKED. When the observed state
     * matches the requested direction, the start time becomes a duration: a lock requested at 1000
     * ms and seen locked at 1250 ms leaves 250.
     */
    private void handleFocusState(final LockHolder lockHolder, final boolean aLocked,
                                  final boolean aSuccess) {
        lockHolder.mFlags.remove(Flag.FOCUS_LOCKED);
        lockHolder.mFlags.remove(Flag.FOCUS_UNLOCKED);
        lockHolder.mFlags.remove(Flag.FOCUS_FAILED);
        lockHolder.mFlags.remove(Flag.FOCUS_SUCCESS);
        lockHolder.mFlags.add(aSuccess ? Flag.FOCUS_SUCCESS : Flag.FOCUS_FAILED);
        lockHolder.mFlags.add(aLocked ? Flag.FOCUS_LOCKED : Flag.FOCUS_UNLOCKED);

        if (lockHolder.mFlags.containsAll(Arrays.asList(Flag.FOCUS_LOCK, Flag.FOCUS_LOCKED))) {
            ((ARselfieApp)ARselfieApp.getInstance()).getCameraKpi().endKpiRecord(
                    CameraKpi.KPI.HAL_FOCUS_CALLBACK);
            lockHolder.mFocusLockTime = SystemClock.elapsedRealtime() - lockHolder.mFocusLockTime;
        } else if (lockHolder.mFlags.containsAll(
                Arrays.asList(Flag.FOCUS_UNLOCK, Flag.FOCUS_UNLOCKED))) {
            lockHolder.mFocusLockTime = SystemClock.elapsedRealtime() - lockHolder.mFocusLockTime;
        }
    }

    /**
     * Does nothing when neither a pre-trigger nor an exposure lock is being tracked. Flags are
     * only added here, so a state once observed stays recorded.
     */
    private void handleExposureState(final LockHolder lockHolder, final Integer aAeState,
                                            final Boolean aAeLockState) {
        if (lockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_NOT_REQUIRED) &&
                lockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)) {
            // don't care
            return;
        }

        // During pre-capture, PRECAPTURE marks that metering ran, and CONVERGED or FLASH_REQUIRED
        // marks exposure as ready.
        if (lockHolder.mFlags.contains(Flag.EXPOSURE_PRETRIG_CHECK)) {
            if (aAeState.intValue() == CameraMetadata.CONTROL_AE_STATE_PRECAPTURE) {
                lockHolder.mFlags.add(Flag.EXPOSURE_PRECAPTURE);
            } else if (aAeState.intValue() == CameraMetadata.CONTROL_AE_STATE_CONVERGED ||
                    aAeState.intValue() == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED) {
                lockHolder.mFlags.add(Flag.EXPOSURE_READY);
            }
        }
        lockHolder.mFlags.add(aAeLockState ? Flag.EXPOSURE_LOCKED :
                Flag.EXPOSURE_UNLOCKED);
    }

    /**
     * A holder is complete when focus, exposure lock and pre-trigger each match their target or
     * are not required. When every holder is complete, LOCK_COMPLETE is sent with the current
     * camera's focus data, and the map and mIsComplete are reset so nothing fires twice. For
     * ROI_LOCK with lock true this needs FOCUS_LOCKED, EXPOSURE_LOCKED and
     * EXPOSURE_PRETRIG_NOT_REQUIRED.
     */
    private void checkLockComplete(final String aCameraId, final LockHolder aLockHolder) {
        if (Util.DEBUG) {
            Log.d(getTag(), "checkLockComplete cid:" + aCameraId + " flags: " +
                    aLockHolder.mFlags.toString());
        }

        boolean isComplete = mFocusLock ?
                (aLockHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED) ||
                        aLockHolder.mFlags.contains(Flag.FOCUS_LOCKED)) :
                (aLockHolder.mFlags.contains(Flag.FOCUS_NOT_REQUIRED) ||
                        aLockHolder.mFlags.contains(Flag.FOCUS_UNLOCKED));

        if (mExposureLock) {
            isComplete = isComplete && (aLockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)
                    || aLockHolder.mFlags.contains(Flag.EXPOSURE_LOCKED));
        } else {
            isComplete = isComplete && (aLockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)
                    || aLockHolder.mFlags.contains(Flag.EXPOSURE_UNLOCKED));
        }

        if (mPreTrigger) {
            isComplete = isComplete && (aLockHolder.mFlags.contains(
                    Flag.EXPOSURE_PRETRIG_NOT_REQUIRED)
                    ||  aLockHolder.mFlags.contains(Flag.EXPOSURE_READY)
                    || aLockHolder.mFlags.contains(Flag.EXPOSURE_LOCKED));

            // Always evaluated, it may request the exposure lock
            isComplete = checkSceneModeExposureLock(aCameraId, aLockHolder) & isComplete;
        } else {
            isComplete = isComplete && aLockHolder.mFlags.contains(
                    Flag.EXPOSURE_PRETRIG_NOT_REQUIRED);
        }
        aLockHolder.mIsComplete = isComplete;

        boolean isMapComplete = true;
        for (LockHolder lockHolder : mLockMap.values()) {
            isMapComplete &= lockHolder.mIsComplete;
        }

        if (isMapComplete) {
            // If the current camera has no holder, the trigger carries a null bundle.
            LockHolder currentHolder = mLockMap.get(SettingsManager.getCurrentCameraId());
            sendLockComplete(getFsmContext(), getFocusBundle(currentHolder));
            mLockMap.clear();
            mIsComplete = true;
        }
    }

    /**
     * Returns true when exposure needs no further work. When exposure is ready and a lock after
     * readiness is flagged, it switches the target to locked, writes the lock into the builders
     * and reissues the repeating request. It then returns false, so completion waits for
     * EXPOSURE_LOCKED.
     */
    private boolean checkSceneModeExposureLock(String cameraId, LockHolder aLockHolder) {
        // Already locked
        if (aLockHolder.mFlags.contains(Flag.EXPOSURE_LOCKED)) {
            return true;
        }

        // Not interested in exposure
        if (aLockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_NOT_REQUIRED)) {
            return true;
        }

        // Exposure lock requested but not yet locked
        if (aLockHolder.mFlags.contains(Flag.EXPOSURE_LOCK)) {
            return false;
        }

        // Lock exposure now that it is ready
        if (aLockHolder.mFlags.contains(Flag.EXPOSURE_READY) &&
                aLockHolder.mFlags.contains(Flag.EXPOSURE_LOCK_AFTER_EXPOSURE_READY)) {
            aLockHolder.mFlags.remove(Flag.EXPOSURE_LOCK_AFTER_EXPOSURE_READY);
            aLockHolder.mFlags.remove(Flag.EXPOSURE_UNLOCKED);

            // Changing the target here also makes checkLockComplete require EXPOSURE_LOCKED from
            // now on.
            mExposureLock = true;
            FsmContext fsmContext = getFsmContext();
            boolean currentCamera = Objects.equals(cameraId, SettingsManager.getCurrentCameraId());
            setupExposureLock(fsmContext, aLockHolder);
            setRepeating(fsmContext, currentCamera);
            return false;
        }

        return aLockHolder.mFlags.contains(Flag.EXPOSURE_READY);
    }

    /**
     * A null bundle means no focus outcome is available.
     */
    protected void sendLockComplete(FsmContext aFsmContext, Bundle data) {
        aFsmContext.sendTrigger(new Trigger(Trigger.Event.LOCK_COMPLETE, data));
    }

    /**
     * The runnable itself is passed as the ERROR payload.
     */
    private void sendError() {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, this));
    }

    /**
     * The bundle carries focus success, focus locked, and the lock duration in milliseconds (or
     * the raw start time if no matching state was seen).
     */
    private Bundle getFocusBundle(final LockHolder aLockHolder) {
        if (aLockHolder == null) return null;
        Bundle bundle = new Bundle(3);
        bundle.putBoolean("FOCUS_SUCCESS",
                aLockHolder.mFlags.contains(Flag.FOCUS_SUCCESS));
        bundle.putBoolean("FOCUS_LOCKED",
                aLockHolder.mFlags.contains(Flag.FOCUS_LOCKED));
        bundle.putLong("FOCUS_TIME", aLockHolder.mFocusLockTime);
        return bundle;
    }

    private AutoFocusStateMachine getAutoFocus(FsmContext aFsmContext) {
        return (AutoFocusStateMachine) aFsmContext.getSubStateMachine(FsmContext
                .SubStateMachineType.AUTO_FOCUS);
    }

    /**
     * Request flags are set during setup, observed flags are set from results, and NOT_REQUIRED
     * flags mark parts that count as already done.
     */
    private enum Flag {
        FOCUS_UNLOCK,
        FOCUS_LOCK,
        FOCUS_SUCCESS,
        FOCUS_FAILED,
        FOCUS_LOCKED,
        FOCUS_UNLOCKED,
        FOCUS_NOT_REQUIRED,
        EXPOSURE_PRETRIG_CHECK,
        EXPOSURE_PRECAPTURE,
        EXPOSURE_READY,
        EXPOSURE_PRETRIG_NOT_REQUIRED,
        EXPOSURE_UNLOCK,
        EXPOSURE_LOCK,
        EXPOSURE_LOCKED,
        EXPOSURE_UNLOCKED,
        EXPOSURE_LOCK_NOT_REQUIRED,
        STREAM_MONO_CAPTURE,
        EXPOSURE_LOCK_AFTER_EXPOSURE_READY
    }

    /**
     * Progress of one camera's lock, read and written by the result callbacks and the evaluations
     * posted to mHandler.
     */
    private static class LockHolder {
        private Flags<FocusExposureLockRunnable.Flag> mFlags =
                new Flags<>(FocusExposureLockRunnable.Flag.class);
        private int mLastAfState = UNINITIALIZED;
        private int mLastAeState = UNINITIALIZED;
        private boolean mOneShotReceived = false;
        /**
         * Starts as an elapsedRealtime timestamp and becomes a duration once the requested focus
         * state is observed.
         */
        private long mFocusLockTime;
        private boolean mLastAeLock = false;
        private boolean mIsComplete = false;
    }
}
