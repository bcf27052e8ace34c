/*
 * Guard comparing the orientation stored in the captured video's media recorder data with the
 * current device orientation, corrected relative to the sensor using the camera's lens facing and
 * sensor orientation. With match true it passes when the two are equal; with match false it passes
 * when they differ.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.hardware.camera2.CameraCharacteristics;

import com.motorola.camera.OrientationEvent;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsManager;

public class VideoOrientationGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private boolean mMatch;

    public VideoOrientationGuardRunnable(boolean match) {
        mMatch = match;
    }

    @Override
    public boolean canTransition(FsmContext context, Object payload) {
        CapturedVideoData capturedVideoData = context.getCapturedVideoData();
        boolean video = capturedVideoData.getMediaRecorderData().mOrientation == getOrientation();
        return mMatch == video;
    }

    private int getOrientation(){
        // Live orientation and camera characteristics are read on each call, so the result follows
        // the device at the moment the guard is checked.
        return Util.correctOrientationRelativeToSensor(
                OrientationEvent.getOrientation(),
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING).intValue(),
                SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION).intValue());
    }

}
