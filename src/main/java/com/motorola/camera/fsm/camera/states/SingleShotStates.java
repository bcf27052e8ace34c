/*
 * Builds the single-shot photo capture part of the camera state machine and the transitions that
 * lead into it from other states. configure registers a parent state whose exit code clears the
 * SINGLE_SHOT bundle and whose error, close and key transitions cover every child state. A shot
 * moves through optional timer, memory wait, auto-exposure wait, focus lock or reprocess request
 * setup, request configuration, capture, and then focus unlock or an idle step, ending at the
 * history state. The runnables and guards share values through FsmContext bundles: CAPTURE_TYPE
 * and REVIEW_REQUIRED in the SINGLE_SHOT bundle, TIMER_CANCEL in the SESSION bundle, and
 * HISTORY_STATE in the HISTORY bundle.
 */
package com.motorola.camera.fsm.camera.states;

import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;

import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureImageCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureReprocCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.FocusExposureLockRunnable;
import com.motorola.camera.fsm.camera.states.runnables.FocusExposureLockRunnable.LockType;
import com.motorola.camera.fsm.camera.states.runnables.StoreCameraKeyStatusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreFocusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForAeRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.CameraKeyStatusGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable.KeyCondition;
import com.motorola.camera.fsm.camera.states.runnables.guards.ShutterButtonGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.ShutterButtonGuardRunnable.ShutterButtonCondition;
import com.motorola.camera.fsm.camera.states.runnables.guards.SingleTapGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SingleTapGuardRunnable.SingleTapCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SingleShotStates implements iCameraState {

    /**
     * Stored under CAPTURE_TYPE in the SINGLE_SHOT bundle when AE_READY fires;
     * SingleCaptureRequestRunnable reads it to pick its request builders.
     */
    private enum CaptureType {
        NORMAL,
        REPROC,
        MCF
    };

    /**
     * Target names matched by CaptureGuardRunnable against the outcome it derives from the
     * REVIEW_REQUIRED flag.
     */
    private enum CaptureTransition {
        REVIEW,
        UNLOCK_FOCUS,
        IDLE
    };

    /**
     * Key of the parent state; each SS_ key below pairs SINGLE with a step, so a child state
     * inherits the parent's transitions.
     */
    public static final StateKey SINGLE_SHOT_KEY = new StateKey(StateKey.Key.SINGLE);
    public static final StateKey SS_WAIT_FOR_MEMORY_KEY =
            new StateKey(StateKey.Key.SINGLE, StateKey.Key.WAIT_FOR_MEMORY);
    public static final StateKey SS_WAIT_FOR_AE_KEY =
            new StateKey(StateKey.Key.SINGLE, StateKey.Key.WAIT_FOR_AE);
    public static final StateKey SS_CAPTURE_TIMER_KEY =
            new StateKey(StateKey.Key.SINGLE, StateKey.Key.CAPTURE_TIMER);
    public static final StateKey SS_LOCK_FOCUS_KEY =
            new StateKey(StateKey.Key.SINGLE, StateKey.Key.LOCK_FOCUS);
    public static final StateKey SS_CONFIGURE_CAPTURE_REQUEST_KEY =
            new StateKey(StateKey.Key.SINGLE, StateKey.Key.CONFIGURE_CAPTURE_REQUEST);
    public static final StateKey SS_CAPTURE_KEY =
            new StateKey(StateKey.Key.SINGLE, StateKey.Key.CAPTURE);
    public static final StateKey SS_CREATE_REPROC_REQUEST_KEY =
            new StateKey(StateKey.Key.SINGLE, StateKey.Key.CREATE_REPROC_REQUEST);
    public static final StateKey SS_UNLOCK_FOCUS_KEY =
            new StateKey(StateKey.Key.SINGLE, StateKey.Key.UNLOCK_FOCUS);
    public static final StateKey SS_GOTO_IDLE_KEY =
            new StateKey(StateKey.Key.SINGLE, StateKey.Key.GOTO_IDLE);

    /**
     * Fixed-size list holding the single mode 0; it is passed to StateHelper.getIdleTransitions
     * each time a shot is abandoned.
     */
    public static final List<Integer> PHOTO_MODES = Arrays.asList(0);


    @Override
    public void configure(CameraFsm.Builder builder) {
        // Event.ERROR, CLOSE_APP and KEY are declared here once instead of on each child, and the
        // exit code empties the SINGLE_SHOT bundle when the shot leaves this parent, so a new shot
        // starts without the previous CAPTURE_TYPE or key status.
        CameraState singles = CameraState.builder()
                .state(SINGLE_SHOT_KEY)
                .exitCode(new ClearBundleRunnable(BundleType.SINGLE_SHOT))
                .transition(
                        CameraTransition.builder()
                                .event(Event.ERROR)
                                .to(ErrorState.ERROR_KEY)
                                .doBefore(new StoreErrorRunnable())
                                .build())
                .transition(CameraTransition.builder()
                        .event(Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.KEY)
                        .doBefore(new StoreCameraKeyStatusRunnable(BundleType.SINGLE_SHOT))
                        .build())
                .build();
        // The parent must be added before the children below, because each child passes this same
        // object to parent().
        builder.addState(singles);

        // Timer countdown step. On TIMER_COMPLETE it writes TIMER_CANCEL false and continues to
        // the memory wait; a back key or capture cancel writes TIMER_CANCEL true and leaves
        // through the idle transitions for PHOTO_MODES.
        builder.addState(CameraState.builder()
                .state(SS_CAPTURE_TIMER_KEY)
                .parent(singles)
                .alwaysCode(new WaitForMemoryRunnable(ShotType.SINGLE))
                .transition(CameraTransition.builder()
                        .event(Event.TIMER_COMPLETE)
                        .to(SS_WAIT_FOR_MEMORY_KEY)
                        .doBefore(new StoreTimerCancelRunnable(false))
                        .build())
                .transitions(StateHelper.getIdleTransitions(
                        Event.BACK_KEY,
                        PHOTO_MODES,
                        new StoreTimerCancelRunnable(true),
                        null))
                .transitions(StateHelper.getIdleTransitions(
                        Event.CAPTURE_CANCEL,
                        PHOTO_MODES,
                        new StoreTimerCancelRunnable(true),
                        null))
                .build());

        // Entry point for untimed shots and for a repeated capture. MEMORY_AVAILABLE moves on to
        // the auto-exposure wait; MEMORY_NOT_AVAILABLE abandons the shot through the idle
        // transitions.
        builder.addState(CameraState.builder()
                .state(SS_WAIT_FOR_MEMORY_KEY)
                .parent(singles)
                .alwaysCode(new WaitForMemoryRunnable(ShotType.SINGLE))
                .transition(CameraTransition.builder()
                        .event(Event.MEMORY_AVAILABLE)
                        .to(SS_WAIT_FOR_AE_KEY)
                        .build())
                .transitions(StateHelper.getIdleTransitions(
                        Event.MEMORY_NOT_AVAILABLE,
                        PHOTO_MODES))
                .build());

        // Both AE_READY transitions share one event, so their guards choose the branch.
        // CaptureTypeGuardRunnable decides from its constructor argument alone, and the doBefore
        // of whichever transition is taken stores the matching CAPTURE_TYPE for the capture step.
        builder.addState(CameraState.builder()
                .state(SS_WAIT_FOR_AE_KEY)
                .parent(singles)
                .alwaysCode(new WaitForAeRunnable())
                .transition(CameraTransition.builder()
                        .guard(new CaptureTypeGuardRunnable(CaptureType.NORMAL))
                        .doBefore(new StoreCaptureTypeRunnable(CaptureType.NORMAL))
                        .event(Event.AE_READY)
                        .to(SS_LOCK_FOCUS_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new CaptureTypeGuardRunnable(CaptureType.REPROC))
                        .doBefore(new StoreCaptureTypeRunnable(CaptureType.REPROC))
                        .event(Event.AE_READY)
                        .to(SS_CREATE_REPROC_REQUEST_KEY)
                        .build())
                .transitions(StateHelper.getIdleTransitions(
                        Event.MEMORY_NOT_AVAILABLE,
                        PHOTO_MODES))
                .build());

        // Locks focus and exposure for capture. LOCK_COMPLETE continues only while the camera key
        // status guard passes, and the focus result is stored in the SINGLE_SHOT bundle before the
        // request is configured.
        builder.addState(CameraState.builder()
                .state(SS_LOCK_FOCUS_KEY)
                .parent(singles)
                .alwaysCode(new FocusExposureLockRunnable(LockType.CAPTURE, true))
                .transition(CameraTransition.builder()
                        .event(Event.LOCK_COMPLETE)
                        .to(SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new CameraKeyStatusGuardRunnable(
                                        false,
                                        false,
                                        BundleType.SINGLE_SHOT))
                                .build())
                        .doBefore(new StoreFocusRunnable(BundleType.SINGLE_SHOT))
                        .build())
                .build());

        // Normal path. It builds the image capture request, and CREATE_REQUEST_COMPLETE moves to
        // the shared capture step.
        builder.addState(CameraState.builder()
                .state(SS_CONFIGURE_CAPTURE_REQUEST_KEY)
                .parent(singles)
                .alwaysCode(new ConfigureImageCaptureRequestRunnable(ShotType.SINGLE))
                .transition(CameraTransition.builder()
                        .event(Event.CREATE_REQUEST_COMPLETE)
                        .to(SS_CAPTURE_KEY)
                        .build())
                .build());

        // Reprocess path. It has the same shape as the normal configure step but uses the
        // reprocess request runnable, and it also ends at SS_CAPTURE_KEY.
        builder.addState(CameraState.builder()
                .state(SS_CREATE_REPROC_REQUEST_KEY)
                .parent(singles)
                .alwaysCode(new ConfigureReprocCaptureRequestRunnable(ShotType.SINGLE))
                .transition(CameraTransition.builder()
                        .event(Event.CREATE_REQUEST_COMPLETE)
                        .to(SS_CAPTURE_KEY)
                        .build())
                .build());

        // Three transitions listen for CAPTURE_COMPLETE. The first two need both a
        // CaptureGuardRunnable match and the key status guard built with two false flags. The
        // third differs only in its second flag, true, and loops back to the memory wait for
        // another shot.
        builder.addState(CameraState.builder()
                .state(SS_CAPTURE_KEY)
                .parent(singles)
                .alwaysCode(new SingleCaptureRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.CAPTURE_COMPLETE)
                        .to(SS_UNLOCK_FOCUS_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new CaptureGuardRunnable(CaptureTransition.UNLOCK_FOCUS))
                                .add(new CameraKeyStatusGuardRunnable(
                                        false,
                                        false,
                                        BundleType.SINGLE_SHOT))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CAPTURE_COMPLETE)
                        .to(SS_GOTO_IDLE_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new CaptureGuardRunnable(CaptureTransition.IDLE))
                                .add(new CameraKeyStatusGuardRunnable(
                                        false,
                                        false,
                                        BundleType.SINGLE_SHOT))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CAPTURE_COMPLETE)
                        .to(SS_WAIT_FOR_MEMORY_KEY)
                        .guard(new CameraKeyStatusGuardRunnable(false, true, BundleType.SINGLE_SHOT))
                        .build())
                .build());

        // Releases the capture lock taken in SS_LOCK_FOCUS_KEY, then returns to the history state
        // once LOCK_COMPLETE arrives.
        builder.addState(CameraState.builder()
                .state(SS_UNLOCK_FOCUS_KEY)
                .parent(singles)
                .alwaysCode(new FocusExposureLockRunnable(LockType.CAPTURE, false))
                .transition(CameraTransition.builder()
                        .event(Event.LOCK_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());

        // Has no work of its own: autoTransition makes the machine raise AUTO_ADVANCE, which goes
        // straight to the history state without an unlock step.
        builder.addState(CameraState.builder()
                .state(SS_GOTO_IDLE_KEY)
                .parent(singles)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Event.AUTO_ADVANCE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());
    }


    /**
     * Returns six transitions that a host state adds to start a shot: two each for the shutter
     * button, the key, and single tap up. In each pair one guard leads to the timer and the other
     * to the memory wait. Every transition first stores historyKey's string under HISTORY_STATE in
     * the HISTORY bundle, along with the triggering event in SINGLE_SHOT. The history state
     * reached at the end of a shot can then read which state started it.
     */
    public static List<CameraTransition> getEntryTransitions(StateKey historyKey) {
        // A new list is built on each call, so each caller gets its own transition objects.
        List<CameraTransition> transitionList = new ArrayList<>();

        // Normal Capture
        transitionList.add(CameraTransition.builder()
                .event(Event.SHUTTER_BUTTON_CLICKED)
                .to(SS_WAIT_FOR_MEMORY_KEY)
                .guard(new ShutterButtonGuardRunnable
                        (ShutterButtonCondition.SHUTTER_BUTTON_CAPTURE))
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(
                                BundleType.HISTORY,
                                "HISTORY_STATE",
                                historyKey.toString()))
                        .add(new StoreEventBundleRunnable(BundleType.SINGLE_SHOT))
                        .build())
                .build());

        // Timer Capture
        transitionList.add(CameraTransition.builder()
                .event(Event.SHUTTER_BUTTON_CLICKED)
                .to(SS_CAPTURE_TIMER_KEY)
                .guard(new ShutterButtonGuardRunnable
                        (ShutterButtonCondition.SHUTTER_BUTTON_TIMER))
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(
                                BundleType.HISTORY,
                                "HISTORY_STATE",
                                historyKey.toString()))
                        .add(new StoreEventBundleRunnable(BundleType.SINGLE_SHOT))
                        .build())
                .build());

        // Only the untimed key path also stores camera key status. The key status guards in the
        // lock and capture steps read that SINGLE_SHOT value.
        transitionList.add(CameraTransition.builder()
                .event(Event.KEY)
                .to(SS_WAIT_FOR_MEMORY_KEY)
                .guard(new KeyGuardRunnable(KeyCondition.ON_UP_NOT_TIMER))
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(
                                BundleType.HISTORY,
                                "HISTORY_STATE",
                                historyKey.toString()))
                        .add(new StoreCameraKeyStatusRunnable(BundleType.SINGLE_SHOT))
                        .add(new StoreEventBundleRunnable(BundleType.SINGLE_SHOT))
                        .build())
                .build());

        transitionList.add(CameraTransition.builder()
                .event(Event.KEY)
                .to(SS_CAPTURE_TIMER_KEY)
                .guard(new KeyGuardRunnable(KeyCondition.ON_UP_TIMER))
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(
                                BundleType.HISTORY,
                                "HISTORY_STATE",
                                historyKey.toString()))
                        .add(new StoreEventBundleRunnable(BundleType.SINGLE_SHOT))
                        .build())
                .build());

        // Normal Capture
        transitionList.add(CameraTransition.builder()
                .event(Event.SINGLE_TAP_UP)
                .to(SS_WAIT_FOR_MEMORY_KEY)
                .guard(new SingleTapGuardRunnable(
                        SingleTapCondition.SINGLE_TAP_CAPTURE))
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(
                                BundleType.HISTORY,
                                "HISTORY_STATE",
                                historyKey.toString()))
.add(new StoreEventBundleRunnable(BundleType.SINGLE_SHOT))
                        .build())
                .build());

        // Timer Capture
        transitionList.add(CameraTransition.builder()
                .event(Event.SINGLE_TAP_UP)
                .to(SS_CAPTURE_TIMER_KEY)
                .guard(new SingleTapGuardRunnable(
                        SingleTapCondition.SINGLE_TAP_TIMER))
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(
                                BundleType.HISTORY,
                                "HISTORY_STATE",
                                historyKey.toString()))
                        .add(new StoreEventBundleRunnable(BundleType.SINGLE_SHOT))
                        .build())
                .build());

        // The list order follows the pairs above: for each event the guards pick between the timer
        // and immediate capture.
        return transitionList;
    }

    /**
     * Capture runnable for SS_CAPTURE_KEY that swaps in a reprocess builder when the shot took the
     * REPROC branch.
     */
    private class SingleCaptureRequestRunnable extends CaptureRequestRunnable {
        @Override
        protected List<CaptureRequest.Builder> getBuilders() {
            // The SINGLE_SHOT bundle holds the CAPTURE_TYPE written by StoreCaptureTypeRunnable
            // during AE_READY.
            Bundle bundle = getFsmContext().getBundle(BundleType.SINGLE_SHOT);
            List<CaptureRequest.Builder> builders = null;
            // The containsKey check means a bundle without CAPTURE_TYPE falls through to the
            // default builders. Comparing with == is correct here because enum constants are
            // singletons.
            if (bundle.containsKey("CAPTURE_TYPE") &&
                    (bundle.getSerializable("CAPTURE_TYPE") ==
                    CaptureType.REPROC)) {
                // A reprocess shot sends one request built from the mode setup's builder 4 instead
                // of the base class's list.
                builders = Collections.singletonList(
                        getFsmContext().getModeSetup().getBuilder(4));
            } else {
                // NORMAL, or no stored type, keeps whatever builders CaptureRequestRunnable
                // supplies.
                builders = super.getBuilders();
            }
            return builders;
        }
    }

    /**
     * doBefore action that records which capture branch was taken, so the later capture step sends
     * matching requests.
     */
    private class StoreCaptureTypeRunnable extends CameraRunnable {
        private CaptureType mCaptureType;

        private StoreCaptureTypeRunnable(CaptureType type) {
            mCaptureType = type;
        }

        @Override
        public void run(StateKey key, FsmContext fsmContext, Object eventData) {
            // Calls the base CameraRunnable.run before writing to the bundle.
            super.run(key, fsmContext, eventData);
            Bundle singleShotBundle = fsmContext.getBundle(BundleType.SINGLE_SHOT);
            // Overwrites any earlier value, so the latest AE_READY branch decides.
            singleShotBundle.putSerializable(
                    "CAPTURE_TYPE",
                    mCaptureType);
        }
    }

    /**
     * doBefore action that records whether the timer ended by completing (false) or by being
     * cancelled (true).
     */
    private class StoreTimerCancelRunnable extends CameraRunnable {
        private boolean mTimerCancel;

        private StoreTimerCancelRunnable(boolean cancel) {
            mTimerCancel = cancel;
        }

        @Override
        public void run(StateKey key, FsmContext fsmContext, Object eventData) {
            super.run(key, fsmContext, eventData);
            // Written to the SESSION bundle rather than SINGLE_SHOT, so the flag is still there
            // after the parent's exit code clears SINGLE_SHOT.
            Bundle sessionBundle = fsmContext.getBundle(BundleType.SESSION);
            sessionBundle.putBoolean("TIMER_CANCEL", mTimerCancel);
        }
    }

    /**
     * Guard for the AE_READY branches that compares only the captured constructor argument. It
     * reads nothing from fsmContext or eventData.
     */
    private class CaptureTypeGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private CaptureType mCaptureType;

        private CaptureTypeGuardRunnable(CaptureType type) {
            mCaptureType = type;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object eventData) {
            // A guard built with NORMAL returns true and one built with REPROC returns false,
            // whatever the runtime state.
            return mCaptureType == CaptureType.NORMAL;
        }
    }

    /**
     * Guard on CAPTURE_COMPLETE that derives the capture outcome from the SINGLE_SHOT bundle and
     * passes only when it equals the target given at construction.
     */
    private class CaptureGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private CaptureTransition mCaptureTransition;

        private CaptureGuardRunnable(CaptureTransition transition) {
            mCaptureTransition = transition;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object eventData) {
            boolean retVal = false;
            Bundle singleShotBundle = fsmContext.getBundle(BundleType.SINGLE_SHOT);
            CaptureType captureType = (CaptureType)singleShotBundle.getSerializable(
                    "CAPTURE_TYPE");
            // A missing REVIEW_REQUIRED key counts as false.
            boolean reviewRequired = singleShotBundle.getBoolean("REVIEW_REQUIRED", false);

            // The outcome defaults to UNLOCK_FOCUS; only a true REVIEW_REQUIRED changes it.
            CaptureTransition transition = CaptureTransition.UNLOCK_FOCUS;

            if (reviewRequired) {
                transition = CaptureTransition.REVIEW;
            }

            // Example: with REVIEW_REQUIRED absent the outcome is UNLOCK_FOCUS, so a guard built
            // with UNLOCK_FOCUS returns true and one built with IDLE returns false. With
            // REVIEW_REQUIRED true the outcome is REVIEW, and both of those guards return false.
            retVal = mCaptureTransition == transition;
            return retVal;
        }
    }
}
