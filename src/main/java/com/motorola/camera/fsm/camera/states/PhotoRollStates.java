/*
 * Builds the photo roll part of the camera state machine: a parent photo roll state and eight
 * child states for dragging, opening, waiting, empty, secure, open-request, bounce and cleanup.
 * The parent, set on every child, sends ERROR, CLOSE_APP and INACTIVE_TIMEOUT to the error, close
 * and inactivity states and clears the PHOTO_ROLL bundle on exit. Drag and tap events copy the
 * triggering event into that bundle. Opening a photo is gated by the MCF_PROCESSING flag in the
 * SESSION bundle, with a wait state that resumes on MCF_PROCESSING_COMPLETE. The open state's
 * runnable records the outstanding capture and save queue length in the bundle, and the cleanup
 * and bounce states are set to auto-transition into idle transitions.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.settings.SettingsManager;

/**
 * Each child key pairs PHOTO_ROLL with one sub-key such as DRAG or SECURE. The keys are public
 * static, so other state classes can name them as transition targets.
 */
public class PhotoRollStates implements iCameraState {

    /**
     * Parent state of the photo roll.
     */
    public static final StateKey PHOTO_ROLL_KEY = new StateKey(StateKey.Key.PHOTO_ROLL);

    /** User is moving around the PhotoTab */
    public static final StateKey PHOTO_ROLL_DRAG_KEY = new StateKey(StateKey.Key.PHOTO_ROLL,
                                                                    StateKey.Key.DRAG);

    /**
     * Opens a photoview
     */
    public static final StateKey PHOTO_ROLL_OPEN_PHOTO_KEY = new StateKey(StateKey.Key.PHOTO_ROLL,
                                                                          StateKey.Key.OPEN);
    /**
     * Waiting for MCF processing to complete before opening the photo
     */
    public static final StateKey PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY
            = new StateKey(StateKey.Key.PHOTO_ROLL,
                           StateKey.Key.OPEN_WAIT);

    /**
     * PHOTO_ROLL is entered when there is no photo to open.
     */
    public static final StateKey PHOTO_ROLL_EMPTY_KEY = new StateKey(StateKey.Key.PHOTO_ROLL,
                                                                     StateKey.Key.EMPTY);

    /**
     * PHOTO_ROLL is cleaning all the UI
     */
    public static final StateKey PHOTO_ROLL_CLEANUP_KEY = new StateKey(StateKey.Key.PHOTO_ROLL,
                                                                       StateKey.Key.CLEANUP);

    /**
     * PHOTO_ROLL is bouncing the tab
     */
    public static final StateKey PHOTO_ROLL_BOUNCE_TAB_KEY = new StateKey(StateKey.Key.PHOTO_ROLL,
                                                                          StateKey.Key.BOUNCE);

    /**
     * Waiting for the secure screen to protect the photoview
     */
    public static final StateKey PHOTO_ROLL_SECURE_KEY = new StateKey(StateKey.Key.PHOTO_ROLL,
                                                                      StateKey.Key.SECURE);

    /**
     * Waiting for the opening view to transition.
     */
    public static final StateKey PHOTO_ROLL_OPENING_KEY = new StateKey(StateKey.Key.PHOTO_ROLL,
            StateKey.Key.OPENING);

    /**
     * Each pair of OPEN_PHOTO or SINGLE_TAP_UP transitions below shares one event and differs only
     * in the expected MCF_PROCESSING value that its guard checks in the SESSION bundle. False
     * leads to the open state, and true leads to the wait state, which moves on to open only on
     * MCF_PROCESSING_COMPLETE. Example: a tap in the secure state while MCF_PROCESSING is true
     * stores the tap event, enters the wait state, and reaches the open state only after
     * MCF_PROCESSING_COMPLETE. The drag state's DRAG_HORIZONTAL transition sets no target, only a
     * doBefore that stores the event in the PHOTO_ROLL bundle.
     */
    @Override
    public void configure(final CameraFsm.Builder builder) {
        // Photo roll
        CameraState photoRollState = CameraState.builder().state(PHOTO_ROLL_KEY)
            .exitCode(new ClearBundleRunnable(FsmContext.BundleType.PHOTO_ROLL))
            // An Error brings us to the error dialog
            .transition(CameraTransition.builder().event(Trigger.Event.ERROR)
                    .to(ErrorState.ERROR_KEY)
                    .doBefore(new StoreErrorRunnable())
                    .build())

            .transition(CameraTransition.builder().event(Trigger.Event.CLOSE_APP).to(Main.CLOSE_KEY)
                    .build())

            .transition(CameraTransition.builder().event(Trigger.Event.INACTIVE_TIMEOUT)
                            .to(Main.INACTIVITY_KEY).build()
                    ).build();
        // Built and added ahead of the children, which take this object as their parent. Its exit
        // code clears the PHOTO_ROLL bundle, dropping the stored drag and tap events and
        // OUTSTANDING_QUEUE_SIZE. The cleanup and bounce children are auto-transition states whose
        // only transitions come from StateHelper.getIdleTransitions, built from AUTO_ADVANCE or
        // BOUNCE_COMPLETE and SettingsManager.MODE_VALUES. OPEN_COMPLETE, DRAG_FAILED and BACK_KEY
        // from the empty and secure states all lead to cleanup, which makes cleanup the usual way
        // out of the tab.
        builder.addState(photoRollState);

        // Drag View
        builder.addState(CameraState.builder().state(PHOTO_ROLL_DRAG_KEY)
            .parent(photoRollState)
            .transition(CameraTransition.builder()
                    .event(Trigger.Event.DRAG_HORIZONTAL)
                    .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PHOTO_ROLL))
                    .build())
            .transition(CameraTransition.builder().event(Trigger.Event.DRAG_FAILED).to(PHOTO_ROLL_CLEANUP_KEY)
                    .build())
            .transition(CameraTransition.builder().event(Trigger.Event.OPEN_PHOTO)
                    .to(PHOTO_ROLL_OPEN_PHOTO_KEY)
                    .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                            "MCF_PROCESSING", false, false)).build())
            .transition(CameraTransition.builder().event(Trigger.Event.OPEN_PHOTO)
                    .to(PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY)
                    .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                            "MCF_PROCESSING", true, false)).build())
            .transition(CameraTransition.builder().event(Trigger.Event.OPEN_SECURE_PHOTO)
                    .to(PHOTO_ROLL_SECURE_KEY).build())
            .build());

        // Opening photo view
        builder.addState(CameraState.builder().state(PHOTO_ROLL_OPEN_PHOTO_KEY)
            .parent(photoRollState)
            .alwaysCode(new OpenPhotoRunnable())
            .transition(CameraTransition.builder().event(Trigger.Event.OPEN_COMPLETE)
                    .to(PHOTO_ROLL_CLEANUP_KEY).build())
            .transition(CameraTransition.builder().event(Trigger.Event.OPEN_EMPTY)
                            .to(PHOTO_ROLL_EMPTY_KEY).build())
            .build());
        // Opening photo view waits for MCF processing to complete
        builder.addState(CameraState.builder().state(PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY)
            .parent(photoRollState)
            .transition(CameraTransition.builder().event(Trigger.Event.MCF_PROCESSING_COMPLETE)
                    .to(PHOTO_ROLL_OPEN_PHOTO_KEY).build())
            .build());
        // Empty photo view should allow drag and back.
        builder.addState(CameraState.builder().state(PHOTO_ROLL_EMPTY_KEY)
            .parent(photoRollState)
            .transition(CameraTransition.builder().event(Trigger.Event.BACK_KEY)
                    .to(PHOTO_ROLL_CLEANUP_KEY)
                    .build())
             .transition(CameraTransition.builder().event(Trigger.Event.DRAG_HORIZONTAL)
                     .to(PHOTO_ROLL_DRAG_KEY)
                     .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PHOTO_ROLL))
                     .build())
            .build());
        // For cleaning up the mess after done with the tab
        builder.addState(CameraState.builder().state(PHOTO_ROLL_CLEANUP_KEY).parent(photoRollState)
            .autoTransition(true)
            .transitions(StateHelper.getIdleTransitions(Trigger.Event.AUTO_ADVANCE,
                                                        SettingsManager.MODE_VALUES))
            .build());

        // The secure photo view allows dragging the photo roll, going back to cleanup or opening the photo.
        builder.addState(CameraState.builder().state(PHOTO_ROLL_SECURE_KEY).parent(photoRollState)
            .transition(CameraTransition.builder().event(Trigger.Event.DRAG_HORIZONTAL)
                    .to(PHOTO_ROLL_DRAG_KEY)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PHOTO_ROLL))
                    .build())
            .transition(CameraTransition.builder().event(Trigger.Event.DRAG_FAILED).to(PHOTO_ROLL_CLEANUP_KEY)
                    .build())
            .transition(CameraTransition.builder().event(Trigger.Event.BACK_KEY)
                    .to(PHOTO_ROLL_CLEANUP_KEY).build())
            .transition(CameraTransition.builder().event(Trigger.Event.OPEN_EMPTY)
                    .to(PHOTO_ROLL_EMPTY_KEY).build())
            .transition(CameraTransition.builder().event(Trigger.Event.SINGLE_TAP_UP)
                    .to(PHOTO_ROLL_OPEN_PHOTO_KEY)
                    .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                            "MCF_PROCESSING", false, false))
                    .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PHOTO_ROLL))
                    .build())
            .transition(CameraTransition.builder().event(Trigger.Event.SINGLE_TAP_UP)
                    .to(PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY)
                    .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                            "MCF_PROCESSING", true, false))
                    .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PHOTO_ROLL))
                    .build())
            .build());

        // Start the tab bounce
        builder.addState(CameraState.builder().state(PHOTO_ROLL_BOUNCE_TAB_KEY).parent(photoRollState)
            .autoTransition(true)
            .transitions(StateHelper.getIdleTransitions(Trigger.Event.BOUNCE_COMPLETE,
                                                        SettingsManager.MODE_VALUES))
            .build());

        // Waiting for the secure photo open request
        builder.addState(CameraState.builder().state(PHOTO_ROLL_OPENING_KEY).parent(photoRollState)
                .transition(CameraTransition.builder().event(Trigger.Event.OPEN_SECURE_PHOTO)
                        .to(PHOTO_ROLL_SECURE_KEY).build())
                .build());
    }

    /**
     * Stores the combined SaveImageService and ImageCaptureManager queue length in the photo
     * roll bundle.
     */
    public static class OpenPhotoRunnable extends CameraRunnable {
        /**
         * Reads both queue sizes fresh on each run, so the stored value is a snapshot taken when
         * the open state runs this code, not a live count.
         */
        @Override
        public void run(StateKey current, FsmContext context, Object source) {
            // Runs the base CameraRunnable behaviour before the bundle is written.
            super.run(current, context, source);

            // Sums the pending capture records and the queued saves. For example, 2 captures still
            // recorded and 3 images waiting to save give 5.
            int outstandingQueueSize = ImageCaptureManager.captureRecordSize() +
                                       SaveImageService.getSaveQueueSize();

            // Written under OUTSTANDING_QUEUE_SIZE, replacing any value left by an earlier open.
            // The parent's exit code clears it along with the rest of the PHOTO_ROLL bundle.
            context.getBundle(FsmContext.BundleType.PHOTO_ROLL)
                    .putInt("OUTSTANDING_QUEUE_SIZE", outstandingQueueSize);
        }
    }
}
