package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Range;
import android.util.Size;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;

/**
 * Stand-in for the phone's devices (not part of the app): a back camera "0" and a front camera
 * "1" in Robolectric's CameraManager, with the characteristics that the app reads, their
 * recording profiles, the H.264 encoder that records them, the phone's mounted primary storage,
 * its memory class, its media player and its microphone. The
 * capture session ({@link StandInCaptureSession}) answers each request with a result, and each
 * ImageReader target with a picture ({@link StandInImage}).
 */
public final class DeviceStandIn {
    public static final String BACK = "0";
    public static final String FRONT = "1";
    /** The SD card's file-system id, which also names its folder. */
    public static final String SD_CARD = "1234-ABCD";

    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final Size[] JPEG_SIZES = {
            new Size(4000, 3000), new Size(4000, 2250), new Size(3000, 3000),
            new Size(1920, 1080), new Size(1280, 960), new Size(640, 480)};
    private static final Size[] YUV_SIZES = {new Size(1280, 960), new Size(640, 480)};
    private static final Size[] PREVIEW_SIZES = {
            new Size(1920, 1080), new Size(1280, 960), new Size(1280, 720),
            new Size(720, 720), new Size(640, 640), new Size(640, 480)};

    private DeviceStandIn() {
    }

    /**
     * Puts the cameras, the encoder and the storage in place.
     */
    public static void install(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            if (manager.getCameraIdList().length > 0) {
                // A later start of the program in the same test finds the devices in place.
                return;
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        StorageManager storage = context.getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(primaryStorage(Environment.MEDIA_MOUNTED));
        shadowOf(manager).addCamera(BACK,
                characteristics(CameraMetadata.LENS_FACING_BACK, 90, true));
        shadowOf(manager).addCamera(FRONT,
                characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false));
        for (int camera = 0; camera < 2; camera++) {
            addProfile(camera, CamcorderProfile.QUALITY_1080P, 1920, 1080);
            addProfile(camera, CamcorderProfile.QUALITY_HIGH, 1920, 1080);
            addProfile(camera, CamcorderProfile.QUALITY_720P, 1280, 720);
            addProfile(camera, CamcorderProfile.QUALITY_480P, 640, 480);
            addProfile(camera, CamcorderProfile.QUALITY_LOW, 640, 480);
        }
        addVideoEncoder();
        // The phone's per-app memory class in MB, from which the app sizes its picture buffers.
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryClass(256);
        // The phone's media player plays each sound for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowAudioRecord.setSourceProvider(DeviceStandIn::microphone);
    }

    /**
     * The phone's microphone hears silence: a read of 16-bit PCM blocks for as long as the sound
     * that fills the buffer lasts, as a real one does (Robolectric's fills it at once).
     */
    private static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        final long bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * 2;
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes,
                    boolean isBlocking) {
                try {
                    // This read sleeps even when isBlocking is false, unlike AudioRecord, which
                    // returns at once in non-blocking mode. At 48000 Hz in stereo, 192000 bytes a
                    // second, a 3840-byte read takes 20 ms.
                    Thread.sleep(sizeInBytes * 1000L / bytesPerSecond);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                // Nothing is written into audioData, so the caller's buffer keeps what it held; a
                // real AudioRecord fills it with samples.
                return sizeInBytes;
            }
        };
    }

    /**
     * The phone's H.264 encoder, in MediaCodecList: up to 1080p at 30 frames a second.
     */
    private static void addVideoEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("standin.video.encoder.avc")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    private static StorageVolume primaryStorage(String state) {
        return new StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(),
                "Internal shared storage", UserHandle.SYSTEM, state)
                .setIsPrimary(true).setIsEmulated(true).build();
    }

    /**
     * A blank removable SD card put in and mounted where the phone mounts it, listed after the
     * phone's own storage as the phone lists volumes; its documents are served by the
     * external-storage documents provider ({@link ExternalStorageDocumentsStandIn}).
     */
    public static StorageVolume insertSdCard(Context context) {
        install(context);
        File root = sdCardRoot();
        erase(root);
        // Formatted by a phone: the card has its DCIM folder.
        if (!new File(root, Environment.DIRECTORY_DCIM).mkdirs()) {
            throw new IllegalStateException("Can't mount the card at " + root);
        }
        StorageVolume card = sdCard(Environment.MEDIA_MOUNTED);
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(card);

        ProviderInfo provider = new ProviderInfo();
        provider.authority = ExternalStorageDocumentsStandIn.AUTHORITY;
        provider.packageName = "com.android.externalstorage";
        provider.name = ExternalStorageDocumentsStandIn.class.getName();
        provider.exported = true;
        provider.grantUriPermissions = true;
        provider.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        provider.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageDocumentsStandIn.class).create(provider);
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = provider;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        return card;
    }

    private static void erase(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                erase(child);
            }
        }
        file.delete();
    }

    /**
     * The card is pulled out while mounted, and the phone says so to the apps.
     */
    public static void removeSdCard(Context context) {
        announce(context, Intent.ACTION_MEDIA_BAD_REMOVAL, sdCardRoot(),
                sdCard(Environment.MEDIA_BAD_REMOVAL));
    }

    private static File sdCardRoot() {
        return new File(ExternalStorageDocumentsStandIn.MOUNT_POINT, SD_CARD);
    }

    private static StorageVolume sdCard(String state) {
        return new StorageVolumeBuilder(SD_CARD, sdCardRoot(), "SD card", UserHandle.SYSTEM, state)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid(SD_CARD).build();
    }

    /**
     * The phone's storage is taken away (unmounted), and the phone says so to the apps.
     */
    public static void unmountPrimaryStorage(Context context) {
        announce(context, Intent.ACTION_MEDIA_UNMOUNTED, Environment.getExternalStorageDirectory(),
                primaryStorage(Environment.MEDIA_UNMOUNTED));
    }

    /**
     * The phone's storage comes back (mounted), and the phone says so to the apps.
     */
    public static void mountPrimaryStorage(Context context) {
        announce(context, Intent.ACTION_MEDIA_MOUNTED, Environment.getExternalStorageDirectory(),
                primaryStorage(Environment.MEDIA_MOUNTED));
    }

    private static void announce(Context context, String action, File root,
            StorageVolume volume) {
        context.sendBroadcast(new Intent(action, Uri.fromFile(root))
                .putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, volume));
    }

    /**
     * Another app takes the camera and keeps it.
     */
    public static void holdCameraInOtherApp(String cameraId) {
        StandInCameraManager.holdInOtherApp(cameraId);
    }

    /**
     * The phone's administrator disables the cameras by policy.
     */
    public static void disableCamerasByPolicy(Context context) {
        ComponentName admin = new ComponentName(context, "PhoneAdmin");
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);
    }

    /**
     * An H.264 and AAC recording profile at 30 frames a second.
     */
    private static void addProfile(int camera, int quality, int width, int height) {
        ShadowCamcorderProfile.addProfile(camera, quality, ShadowCamcorderProfile.createProfile(
                30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                width * height * 8, 30, width, height, MediaRecorder.AudioEncoder.AAC, 96000,
                48000, 2));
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
