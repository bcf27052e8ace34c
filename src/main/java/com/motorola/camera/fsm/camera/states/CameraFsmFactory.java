/*
 * Builds the camera state machine by letting each state group register its states on one shared
 * builder. After every group has added its states, the builder is turned into the finished
 * CameraFsm.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;

public class CameraFsmFactory {

    public static CameraFsm createFsm() {
        CameraFsm.Builder builder = CameraFsm.builder();

        // Every group writes into the same builder instance, so states registered here can refer
        // to each other's keys, for example ERROR or CLOSE_APP.
        new Main().configure(builder);
        new ErrorState().configure(builder);
        new CameraInit().configure(builder);
        new CameraModeSwitch().configure(builder);
        new ViewfinderStates().configure(builder);
        new SingleShotStates().configure(builder);
        new FirstUseStates().configure(builder);
        new PhotoRollStates().configure(builder);
        new PhotoStates().configure(builder);
        new VideoStates().configure(builder);
        new TopBarStates().configure(builder);
        new HistoryState().configure(builder);
        new GalleryStates().configure(builder);
        new MasksListStates().configure(builder);

        return builder.build();
    }

}
