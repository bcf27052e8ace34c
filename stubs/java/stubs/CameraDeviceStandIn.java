package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stand-in for the phone's camera device (not part of the app): a back camera "0" and a front
 * camera "1" in Robolectric's CameraManager, with the characteristics that the app reads. The
 * capture session ({@link StandInCaptureSession}) answers each request with a result, and each
 * ImageReader target with a picture ({@link StandInImage}).
 */
public final class CameraDeviceStandIn {
    public static final String BACK = "0";
    public static final String FRONT = "1";

    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final Size[] JPEG_SIZES = {
            new Size(4000, 3000), new Size(4000, 2250), new Size(3000, 3000),
            new Size(1920, 1080), new Size(1280, 960), new Size(640, 480)};
    private static final Size[] YUV_SIZES = {new Size(1280, 960), new Size(640, 480)};
    private static final Size[] PREVIEW_SIZES = {
            new Size(1920, 1080), new Size(1280, 960), new Size(1280, 720),
            new Size(720, 720), new Size(640, 640), new Size(640, 480)};

    private CameraDeviceStandIn() {
    }

    /**
     * Puts the two cameras in the context's CameraManager.
     */
    public static void install(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera(BACK,
                characteristics(CameraMetadata.LENS_FACING_BACK, 90, true));
        shadowOf(manager).addCamera(FRONT,
                characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false));
    }

    private static CameraCharacteristics characteristics(int facing, int sensorOrientation,
            boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, facing
                == CameraMetadata.LENS_FACING_FRONT
                ? new int[]{CameraMetadata.CONTROL_AF_MODE_OFF}
                : new int[]{CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, flash
                ? new int[]{CameraMetadata.CONTROL_AE_MODE_ON,
                        CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
                        CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH}
                : new int[]{CameraMetadata.CONTROL_AE_MODE_ON});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE,
                facing == CameraMetadata.LENS_FACING_FRONT ? 0f : 10f);
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5);
        s.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
                new int[]{CameraMetadata.NOISE_REDUCTION_MODE_OFF,
                        CameraMetadata.NOISE_REDUCTION_MODE_FAST,
                        CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY});
        s.set(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES,
                new int[]{CameraMetadata.EDGE_MODE_OFF, CameraMetadata.EDGE_MODE_FAST,
                        CameraMetadata.EDGE_MODE_HIGH_QUALITY});
        s.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES,
                new Size[]{new Size(0, 0), new Size(320, 240), new Size(320, 180),
                        new Size(240, 240)});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : JPEG_SIZES) {
            // The map takes the HAL's formats: JPEG streams are BLOB.
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
        }
        for (Size size : YUV_SIZES) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        for (Size size : PREVIEW_SIZES) {
            // PRIVATE is the format of SurfaceTexture and MediaRecorder outputs.
            map.addOutputSize(ImageFormat.PRIVATE, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }
}
