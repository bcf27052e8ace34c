/*
 * Answers questions about the active capture mode and the camera's abilities by reading stored
 * setting values and camera characteristics through SettingsManager. Mode checks all go through
 * getCurrentMode, which unboxes the MODE setting's value, so that value must be an Integer.
 * Support checks fetch an int array of available modes and test membership, treating an absent
 * array as unsupported.
 */
package com.motorola.camera.settings;

import android.hardware.camera2.CameraCharacteristics;

public class SettingsHelper {

    /**
     * Private so the class is only used through its static methods.
     */
    private SettingsHelper() {
    }

    public static int getCurrentMode() {
        return (Integer)SettingsManager.get(SettingsManager.MODE).getValue();
    }

    public static boolean isCurrentMode(int mode) {
        return getCurrentMode() == mode;
    }

    public static boolean isCurrentPhotoTypeMode() { return isPhotoTypeMode(getCurrentMode()); }

    public static int getHardwareLevel() {
        return SettingsManager.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }

    public static boolean isPhotoMode() {
        return isCurrentMode(0);
    }

    /**
     * True only in photo mode (0) with a nonzero POST_CAPTURE_REVIEW value; the default of 3 makes
     * it true in photo mode, while any other mode, such as video (1), gives false.
     */
    public static boolean isPostCaptureReview() {
        return isPhotoMode()
                && (Integer) SettingsManager.get(SettingsManager.POST_CAPTURE_REVIEW).getValue()
                        != 0;
    }

    public static boolean isAutoFocusSupported(String cameraId) {
        int[] modes = SettingsManager.getCameraCharacteristic(cameraId,
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        return isContainedInArray(CameraCharacteristics.CONTROL_AF_MODE_AUTO, modes);
    }

    public static boolean isCAFSupported() {
        int[] modes = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        return isContainedInArray(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE, modes);
    }

    public static boolean isManualFocusEnabled() {
        // Focus mode value 1 counts as manual; the default 0 gives false.
        return 1 == (Integer) SettingsManager.get(SettingsManager.FOCUS_MODE).getValue();
    }

    public static boolean isReprocessingSupported(String cameraId) {
        return SettingsManager.hasCapability(cameraId,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING);
    }

    public static boolean isNoiseReductionModeSupported(int mode) {
        int[] modes = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        return isContainedInArray(mode, modes);
    }

    public static boolean isEdgeModeSupported(int mode) {
        int[] modes = SettingsManager.getCameraCharacteristic(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
        return isContainedInArray(mode, modes);
    }

    /**
     * Linear scan; a null array, as when a characteristic is missing, yields false rather than
     * throwing.
     */
    private static boolean isContainedInArray(int value, int[] array) {
        if (array != null) {
            for (int element : array) {
                if (value == element) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isMonoCamera(String cameraId) {
        Byte isMono = SettingsManager.getCameraCharacteristic(
                cameraId, CustomKeyHelper.META_DATA_MONO_ONLY_KEY);
        // A null byte or any value other than 1 counts as not mono.
        return isMono != null && isMono == 1;
    }

    public static boolean isPhotoTypeMode(int mode) {
        return mode == 0;
    }

    public static boolean isVideoTypeMode(int mode) { return mode == 1; }
}
