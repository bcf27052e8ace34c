/*
 * Fills a camera2 CaptureRequest.Builder with settings shared by the capture modes. Each static
 * setter reads current values from SettingsManager or SettingsHelper and writes one group of
 * request keys. Callers such as VideoMode chain several setters on the same builder, so when two
 * of them write the same key the later call's value wins. ModeContext is read only by the
 * noise-reduction and edge setters. Vendor keys go through CustomKeyHelper.safeSet.
 */
package com.motorola.camera.fsm.camera.modes;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import com.motorola.camera.OrientationEvent;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * Helper class to set common parameters for all capture modes
 */
class RequestBuilderHelper {
    private static final String TAG = RequestBuilderHelper.class.getSimpleName();

    // Standard JPEG quality
    private static final byte JPEG_QUALITY = 95;

    // Standard JPEG thumbnail quality.
    // High quality requires more memory. Set to high quality.
    private static final byte JPEG_THUMB_QUALITY = 95;

    /**
     * Lets the setters tell a running stream from a single capture: PREVIEW maps to the
     * zero-shutter-lag noise and edge modes, and CAPTURE maps to the high-quality ones.
     */
    enum ModeContext {
        PREVIEW,
        CAPTURE
    }

    /**
     * The auto-focus sub state machine applies passive focus to the builder itself, with a flag
     * that is true in photo mode.
     */
    static void setFocusMode(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        final AutoFocusStateMachine focusMachine = (AutoFocusStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS);
        SettingsHelper.getCurrentMode();
        focusMachine.setPassiveAutoFocus(SettingsHelper.isPhotoMode(), builder);
    }

    /**
     * Starts from AE on, AWB auto and flash off. The FLASH setting then overrides this: 2 selects
     * auto-flash AE, 1 always-flash AE, and 3 keeps AE on but sets FLASH_MODE_TORCH. A value of 0,
     * or any other value, keeps the defaults.
     */
    static void setExposureWhiteBalance(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        // Auto-exposure and auto-white balance
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraCharacteristics.CONTROL_AWB_MODE_AUTO);

        builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF);

        int flashMode = (int) SettingsManager.get(SettingsManager.FLASH).getValue();
        if(2 == flashMode) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
        else if(1 == flashMode) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        }
        else if(3 == flashMode) {
            builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_TORCH);
        }
        else if (0 == flashMode) {
            builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF);
        }
    }

    static void setNoiseReduction( ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        // If the preferred mode is unsupported, FAST is tried next. The value -1 marks that
        // neither is available, and the key then keeps the template's value. For example, CAPTURE
        // on a device with only FAST ends with NOISE_REDUCTION_MODE_FAST.
        int newNR = (ModeContext.PREVIEW == modeContext) ? CameraCharacteristics.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG : CameraCharacteristics.NOISE_REDUCTION_MODE_HIGH_QUALITY;
        // Fall back to 'fast', or leave it unset if that is not supported either
        if (!SettingsHelper.isNoiseReductionModeSupported(newNR)) {
            newNR = SettingsHelper.isNoiseReductionModeSupported(CameraCharacteristics.NOISE_REDUCTION_MODE_FAST)
                    ? CameraCharacteristics.NOISE_REDUCTION_MODE_FAST : -1;
        }

        if ( -1 != newNR) {
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, newNR);
            if (Util.DEBUG) {
                Log.d(TAG, "Set 16843169 noise reduction to " + newNR);
            }
        }
    }

    static void setEdgeMode( ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        // Uses the same selection as setNoiseReduction, applied to EDGE_MODE.
        int newEdgeMode = (ModeContext.PREVIEW == modeContext) ? CameraCharacteristics.EDGE_MODE_ZERO_SHUTTER_LAG : CameraCharacteristics.EDGE_MODE_HIGH_QUALITY;

        // Fall back to 'FAST', or leave it unset if that is not supported either
        if (!SettingsHelper.isEdgeModeSupported(newEdgeMode)) {
            newEdgeMode = SettingsHelper.isEdgeModeSupported(CameraCharacteristics.EDGE_MODE_FAST)
                    ? CameraCharacteristics.EDGE_MODE_FAST : -1;
        }

        if ( -1 != newEdgeMode) {
            builder.set(CaptureRequest.EDGE_MODE, newEdgeMode);
            if (Util.DEBUG) {
                Log.d(TAG, "Set 16843169 edge mode to " + newEdgeMode);
            }
        }
    }

    static void setJpegThumbnailSize(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        builder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation());

        // Set thumbnail size
        Size thumbSizes[] = SettingsManager.getCameraCharacteristic(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
        Size pictureSize = (Size) SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();

        // The default is the standard preview aspect ratio. Only an HD widescreen picture size
        // switches to the widescreen preview ratio, so the thumbnail's shape follows the saved
        // picture.
        double aspectRatio = PreviewSize.STANDARD_PREVIEW_SIZE.getAspectRatio();
        if (PreviewSize.isAspectRatio(pictureSize.getWidth(), pictureSize.getHeight(), PreviewSize.AspectRatio.HD_WIDESCREEN)) {
            aspectRatio = PreviewSize.HD_WIDESCREEN_PREVIEW_SIZE.getAspectRatio();
        }

        // The first advertised thumbnail size is the fallback when nothing matches, so the
        // characteristic array must hold at least one entry.
        Size jpegThumbSize = getJpegThumbnailSize(thumbSizes, aspectRatio, thumbSizes[0]);
        builder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, jpegThumbSize);
    }

    /**
     * GPS data is written only when the setting is enabled and a location is present; otherwise
     * the builder's previous value stays.
     */
    static void setLocation(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        Location location = (Location) SettingsManager.get(SettingsManager.GEO_LOCATION).getValue();
        boolean gpsOption = (Boolean) SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE).getValue();
        if (gpsOption && location != null) {
            builder.set(CaptureRequest.JPEG_GPS_LOCATION, location);
        }
    }

    static void setJpegQuality(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        builder.set(CaptureRequest.JPEG_QUALITY, JPEG_QUALITY);
        builder.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, JPEG_THUMB_QUALITY);
    }

    static void setIsoExpAuto(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        CustomKeyHelper.safeSet(builder, CustomKeyHelper.CONTROL_ISO_PRI_KEY, null);
        CustomKeyHelper.safeSet(builder, CustomKeyHelper.CONTROL_EXP_PRI_KEY, null);
    }

    /**
     * Only a TORCH value of exactly 1 lights the torch. Every other value writes FLASH_MODE_OFF,
     * replacing any flash mode set earlier on this builder.
     */
    static void setVideoFlash(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        int torchValue = (int) SettingsManager.get(SettingsManager.TORCH).getValue();
        if (1 == torchValue) {
            builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_TORCH);
        } else {
            builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF);
        }
    }

    /**
     * A null range leaves CONTROL_AE_TARGET_FPS_RANGE at the template's value.
     */
    static void setAeFpsRange(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        Range<Integer> range = (Range<Integer>) SettingsManager.get(SettingsManager.AE_FPS_RANGE).getValue();
        if (range != null) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
        }
    }

    /**
     * Acts only for a front camera on a device that exposes the still-flip key. With mirroring on,
     * an orientation of 90 or 270 writes 2 and any other orientation writes 1; with mirroring off
     * it writes 0. Back cameras get no flip value.
     */
    static void setStillFlip(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        int facing = (int) SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();
        boolean isFront = CameraCharacteristics.LENS_FACING_FRONT == facing;
        if (isFront && CustomKeyHelper.CONTROL_STILL_FLIP_KEY != null) {
            boolean mirror = (boolean) SettingsManager.get(SettingsManager.FRONT_MIRROR).getValue();
            if (mirror) {
                int orientation = getOrientation();
                if (270 == orientation || 90 == orientation) {
                    CustomKeyHelper.safeSet(builder, CustomKeyHelper.CONTROL_STILL_FLIP_KEY, 2);
                } else {
                    CustomKeyHelper.safeSet(builder, CustomKeyHelper.CONTROL_STILL_FLIP_KEY, 1);
                }
            } else {
                CustomKeyHelper.safeSet(builder, CustomKeyHelper.CONTROL_STILL_FLIP_KEY, 0);
            }
        }
    }

    static void setCdsMode(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, ShotType shotType) {
        int cdsMode = (int) SettingsManager.get(SettingsManager.CDS_MODE).getValue();
        CustomKeyHelper.safeSet(builder, CustomKeyHelper.CDS_MODE_KEY, cdsMode);
    }

    /**
     * Returns the first size whose aspect ratio is within 0.03 of the requested one, so array
     * order decides among several close sizes. For example, a requested 1.778 accepts a 1.76 size
     * (difference 0.018) but rejects 1.70 (difference 0.078). If nothing matches, defaultSize is
     * returned.
     */
    private static Size getJpegThumbnailSize(Size sizes[], double requestedAspectRatio, Size defaultSize) {
        Size currentSize = null;

        // Search for the supported aspect ratio that matches that of the picture.
        for (Size size : sizes) {
            double aspectRatio = Util.getAspectRatio(size.getWidth(), size.getHeight());
            if (Math.abs(aspectRatio - requestedAspectRatio)
                    < 0.03f) {
                currentSize = size;
                break;
            }
        }
        // Use default size if nothing matched.
        if (null == currentSize) {
            currentSize = defaultSize;
        }

        return currentSize;
    }

    /**
     * Corrects the device orientation from OrientationEvent for the current lens facing and sensor
     * mounting angle. The result is used for JPEG orientation and still flip.
     */
    private static int getOrientation() {
        return Util.correctOrientationRelativeToSensor(OrientationEvent.getOrientation(),
            SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING),
            SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION));
    }
}
