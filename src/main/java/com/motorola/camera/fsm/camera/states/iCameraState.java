/*
 * Contract by which each state group registers its states into a CameraFsm.Builder.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;

public interface iCameraState {

    public void configure(CameraFsm.Builder builder);
}
