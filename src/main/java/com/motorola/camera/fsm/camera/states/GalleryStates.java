/*
 * Registers the gallery states under a GALLERY parent that holds the shared ERROR and CLOSE_APP
 * transitions. From GALLERY_OPENING, an OPEN_PHOTO event moves to GALLERY_OPEN, whose always code
 * runs the photo roll's open-photo runnable. getEntryTransitions supplies the entry transitions:
 * OPEN_PHOTO leads into GALLERY_OPENING, and OPEN_SECURE_PHOTO leads into the photo roll instead.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;

import java.util.ArrayList;
import java.util.List;

public class GalleryStates implements iCameraState {

    public static final StateKey GALLERY_KEY = new StateKey(StateKey.Key.GALLERY);

    /**
     * Both child keys start with Key.GALLERY, and their states are built with the GALLERY state as
     * parent.
     */
    public static final StateKey GALLERY_OPENING_KEY = new StateKey(StateKey.Key.GALLERY, StateKey.Key.OPENING);

    public static final StateKey GALLERY_OPEN_KEY = new StateKey(StateKey.Key.GALLERY, StateKey.Key.OPEN);

    @Override
    public void configure(CameraFsm.Builder builder) {

        CameraState galleryState = CameraState.builder()
                .state(GALLERY_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .build();
        builder.addState(galleryState);

        // The opening state only waits. A second OPEN_PHOTO is what advances it to GALLERY_OPEN.
        CameraState stateConfig = CameraState.builder()
                .state(GALLERY_OPENING_KEY)
                .parent(galleryState)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.OPEN_PHOTO)
                        .to(GalleryStates.GALLERY_OPEN_KEY)
                        .build())
                .build();
        builder.addState(stateConfig);

        stateConfig = CameraState.builder()
                .state(GALLERY_OPEN_KEY)
                .parent(galleryState)
                .alwaysCode(new PhotoRollStates.OpenPhotoRunnable())
                .build();
        builder.addState(stateConfig);
    }

    /**
     * Builds a new list on each call holding two transitions, one into GALLERY_OPENING and one
     * into PHOTO_ROLL_OPENING. The currentState argument does not change the result.
     */
    public static List<CameraTransition> getEntryTransitions(StateKey currentState) {
        List<CameraTransition> results = new ArrayList<>();
        results.add(CameraTransition.builder()
                .event(Trigger.Event.OPEN_PHOTO)
                .to(GALLERY_OPENING_KEY)
                .build());

        // Secure photo requests open the photo roll
        results.add(CameraTransition.builder()
                .event(Trigger.Event.OPEN_SECURE_PHOTO)
                .to(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                .build());
        return results;
    }
}
