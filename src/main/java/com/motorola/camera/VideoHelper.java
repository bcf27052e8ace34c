/*
 * Static helpers around video recording: they build recorder parameters from the current
 * video-size setting, filter the formats offered for recording, fill MediaStore columns for a
 * saved clip, and silence the device while recording. Recorder data flows from
 * getMediaRecorderDataForCurrentMode to getRecorderDataForMode. That method picks a
 * CamcorderProfile for the chosen format, builds MediaRecorderData from it, and then overwrites
 * the frame size and record rate with the setting's own values. muteNotifications keeps the
 * pre-mute zen mode or ringer mode in the RINGER_MODE setting, so a mute call must come before its
 * unmute call for anything to be restored.
 */
package com.motorola.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.env.SettingsGlobal;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.SizeUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoHelper {
    private static final String TAG = VideoHelper.class.getSimpleName();

    // Resolution string separating width from height
    private static final String RESOLUTION_SEPERATOR = "x";

    // Broadcast sent before the ringer mode is changed
    private static final String ACTION_RINGER_CHANGE = "com.androidintents.PRE_RINGER_MODE_CHANGE";
    private static final String EXTRA_SENDER = "com.androidintents.EXTRA_SENDER";

    /**
     * Recordable frame sizes, largest first; 360 capture is limited to the two 2:1 sizes in the
     * next list.
     */
    private static final List<Size> ALLOWED_VIDEO_SIZES = Arrays.asList(
            VideoFormat.UHD_4K,
            VideoFormat.EQU_4K,
            VideoFormat.EQU_FHD,
            new Size(1920, 1088),
            VideoFormat.FHD,
            VideoFormat.HD,
            new Size(720, 480),
            new Size(704, 480),
            VideoFormat.VGA,
            new Size(352, 288)
    );

    private static final List<Size> ALLOWED_VIDEO_SIZES_360 = Arrays.asList(
            VideoFormat.EQU_4K,
            VideoFormat.EQU_FHD
    );

    private static final int AUDIO_CODEC_AAC_SAMPLE_RATE = 192000;

    private VideoHelper() {
        // empty
    }

    /**
     * Passes mode 1 and the current camera id, so the result reflects the VIDEO_SIZE setting at
     * call time.
     */
    public static MediaRecorderData getMediaRecorderDataForCurrentMode() {
        return getRecorderDataForMode(1, SettingsManager.getCurrentCameraId());
    }

    /**
     * Fills the MediaStore row for a finished clip from its capture record and recorder data. When
     * a location is present, the initial capacity leaves room for two more entries, latitude and
     * longitude. The file size is read only when the stored Uri resolves to a path.
     */
    public static ContentValues createContentValues(CapturedVideoData videoData) {
        CaptureRecord captureData = videoData.getCaptureRecord();
        MediaRecorderData data = videoData.getMediaRecorderData();
        Location location = data.mLocation;
        String title = captureData.mFileName.getName();
        String path = Storage.getPath(videoData.getStoredUri());
        ContentValues values = new ContentValues((location == null ? 7 : 9));
        values.put(MediaStore.Video.Media.TITLE, getTitle(title));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Video.Media.DATE_TAKEN, captureData.mCaptureTime);
        // DATE_TAKEN stays in milliseconds, while DATE_MODIFIED is stored in seconds, so a capture
        // time of 1500000 ms becomes 1500.
        values.put(MediaStore.Video.Media.DATE_MODIFIED, captureData.mCaptureTime / 1000);
        values.put(MediaStore.Video.Media.MIME_TYPE,
                ProfileSelector.getMimeType(data.mFileFormat));
        if (path != null) {
            File file = new File(path);
            values.put(MediaStore.Video.Media.SIZE, file.length());
        }
        values.put(MediaStore.Video.Media.DURATION, videoData.getRecordingTime().getVideoDuration());
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Video.VideoColumns.WIDTH, data.mVideoFrameSize.getWidth());
        values.put(MediaStore.Video.VideoColumns.HEIGHT, data.mVideoFrameSize.getHeight());
        values.put(MediaStore.Video.VideoColumns.RESOLUTION,
                data.mVideoFrameSize.getWidth() + RESOLUTION_SEPERATOR  +
                        data.mVideoFrameSize.getHeight());
        if (location != null) {
            values.put(MediaStore.Video.VideoColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Video.VideoColumns.LONGITUDE, location.getLongitude());
        }
        return values;
    }

    /**
     * Reduces a camera's format list to the entries offered for recording. Formats are first
     * grouped by frame size in first-seen order, so the input order decides which sizes are
     * considered first.
     */
    public static List<VideoFormat> getVideoFormats(List<VideoFormat> formats) {
        final int FHD_AREA = SizeUtility.getArea(VideoFormat.FHD);
        final int VGA_AREA = SizeUtility.getArea(VideoFormat.VGA);

        List<VideoFormat> ret = new ArrayList<>();
        // key is video frame size, value is list of frame rates.
        Map<Size, List<Range<Integer>>> sizeMap = new LinkedHashMap<>();
        for (VideoFormat try_format : formats) {
            if (!sizeMap.containsKey(try_format.mVideoSize)) {
                List<Range<Integer>> ranges = new ArrayList<>(1);
                ranges.add(try_format.mVideoCaptureRate);
                sizeMap.put(try_format.mVideoSize, ranges);
            } else {
                List<Range<Integer>> ranges = sizeMap.get(try_format.mVideoSize);
                ranges.add(try_format.mVideoCaptureRate);
            }
        }
        // number of sizes up to FHD still accepted, minus one
        int under_FHD = 1;
        // For each size it chooses one fast range (upper bound 60, narrowest span wins) and one
        // normal range. A size that ends with no normal range is dropped and does not count
        // against the limit.
        for (Size size : sizeMap.keySet()) {
            Range<Integer> normal = null;
            Range<Integer> fast = null;
            for (Range<Integer> range : sizeMap.get(size)) {
                // A range with upper bound 30 replaces the held normal range when none is held,
                // when the held one has zero span, or when its own span is nonzero and narrower,
                // so 15..30, 30..30, 24..30 ends with 24..30. While no normal range is held, any
                // range not taken as fast becomes the normal range, whatever its upper bound.
                if (range.getUpper() == VideoFormat.FRAME_RATE_FAST
                        && (fast == null || VideoHelper.getSpan(range) < VideoHelper.getSpan(fast))) {
                    fast = range;
                } else if (range.getUpper() == VideoFormat.FRAME_RATE_NORMAL
                        && (normal == null
                        || ((normal.getUpper() != VideoFormat.FRAME_RATE_NORMAL)
                        || (VideoHelper.getSpan(range) != 0 && (VideoHelper.getSpan(range) < VideoHelper.getSpan(normal)))
                        || (VideoHelper.getSpan(normal) == 0)))
                        || normal == null) {
                    normal = range;
                }
            }
            if (normal == null) {
                continue;
            }

            // Every size above FHD area is kept, plus the first two sizes at or below it. Fast
            // entries are added only at FHD area or above. After that the loop adds only a size
            // with exactly VGA area and then stops, so 4K, FHD, HD, 720x480, VGA yields 4K, FHD,
            // HD and VGA.
            if (under_FHD >= 0) {
                ret.add(new VideoFormat(size, normal));

                if (fast != null && SizeUtility.getArea(size) >= FHD_AREA) {
                    ret.add(new VideoFormat(size, fast));
                }

                if (SizeUtility.getArea(size) <= FHD_AREA) {
                    under_FHD--;
                }
            } else if (SizeUtility.getArea(size) == VGA_AREA) {
                ret.add(new VideoFormat(size, normal));
                break;
            }
        }

        return ret;
    }

    /**
     * Returns the current VIDEO_SIZE setting value, which must be a VideoFormat for the cast to
     * succeed.
     */
    private static VideoFormat getFormatForMode(int mode) {
        return (VideoFormat) SettingsManager.get(SettingsManager.VIDEO_SIZE).getValue();
    }

    /**
     * Get the MediaRecorderData for the indicated cameraMode and cameraID.
     * NOTE: for mono cameras without a matching profile it will return
     * parameters for the back camera
     */
    private static MediaRecorderData getRecorderDataForMode(int mode, String cameraId) {
        // If no profile matches this camera and it is a mono camera, the back camera's profile for
        // the same format is tried. Otherwise the profile can remain null.
        VideoFormat format_video = getFormatForMode(mode);
        CamcorderProfile profile =
                ProfileSelector.getMatchingProfile(format_video, cameraId);
        if (profile == null) {
            if (SettingsHelper.isMonoCamera(cameraId)) {
                profile = ProfileSelector
                        .getMatchingProfile(format_video, SettingsManager.getBackCamera());
            }
        }

        // Frame size and record rate are then replaced by the setting's values, so they match the
        // selected format even when the profile came from the back camera.
        MediaRecorderData data = new MediaRecorderData(profile, getCaptureRateForProfile(profile));

        VideoHelper.adjustRecorderData(mode, data, format_video);

        return data;
    }

    /**
     * A high-speed profile's own frame rate is used as the capture rate; every other profile gives
     * 0.
     */
    private static float getCaptureRateForProfile(CamcorderProfile profile) {
        if (ProfileSelector.isHighSpeedCapture(profile)) {
            return profile.videoFrameRate;
        }
        return 0;
    }

    private static void adjustRecorderData(int mode,
                                           MediaRecorderData data,
                                           VideoFormat format_video) {
        data.mVideoFrameRateRecord = new Range<Integer>(
                format_video.mVideoCaptureRate.getLower(),
                format_video.mVideoCaptureRate.getUpper()
        );
        data.mVideoFrameSize = format_video.mVideoSize;
    }


    /**
     * Width of a rate range: 24..30 gives 6 and 30..30 gives 0.
     */
    private static int getSpan(@NonNull Range<Integer> range) {
        return range.getUpper() - range.getLower();
    }

    public static List<Size> getAllowedVideoSizes(boolean is360) {
        return is360 ? ALLOWED_VIDEO_SIZES_360 : ALLOWED_VIDEO_SIZES;
    }

    /**
     * Drops only the last extension: "clip.mp4" gives "clip", "a.b.mp4" gives "a.b", and a name
     * with no dot is returned whole.
     */
    private static String getTitle(String fileName) {
        final String split = ".";
        int lastIndex = fileName.lastIndexOf(split);
        return (lastIndex >= 0 ? fileName.substring(0, lastIndex) : fileName);
    }

    /**
     * True requests lasting focus on the music stream with no listener; false abandons the focus
     * held for that null listener.
     */
    public static void requestAudioFocus(boolean request) {
        AudioManager audioManager = (AudioManager) ARselfieApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (request) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Muting first broadcasts the pre-change intent so other apps that change the ringer can
     * react. It then saves the current zen mode or ringer mode in RINGER_MODE before silencing.
     */
    public static void muteNotifications(boolean mute) {
        Setting<Integer> ringerMode = SettingsManager.get(SettingsManager.RINGER_MODE);
        Context context = ARselfieApp.getInstance().getApplicationContext();
        if (mute) {
            // Synchronize with other apps that mute the ringer
            Intent intent = new Intent(ACTION_RINGER_CHANGE);
            intent.putExtra(EXTRA_SENDER, context.getPackageName());
            context.sendBroadcast(intent);

            if (ARselfieApp.getInstance().isZenModeAvailable()) {
                SettingsManager.set(SettingsManager.RINGER_MODE,
                        SettingsGlobal.getZenMode(context));
                if (Util.DEBUG) {
                    Log.d(TAG, "Setting zen_mode ON");
                }
                SettingsGlobal.setZenMode(context,
                        SettingsGlobal.ZEN_MODE_NO_INTERRUPTIONS,
                        TAG);
            } else {
                AudioManager audioManager = (AudioManager) ARselfieApp.getInstance()
                        .getSystemService(Context.AUDIO_SERVICE);
                SettingsManager.set(SettingsManager.RINGER_MODE, audioManager.getRingerMode());
                if (Util.DEBUG) {
                    Log.d(TAG, "Setting RingerMode to Silent");
                }
                // Changing the ringer can be refused with a SecurityException; it is only logged
                // in debug builds and the method returns normally.
                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } catch (SecurityException e) {
                    if (Util.DEBUG) {
                        Log.w(TAG, "can't set ringer ", e);
                    }
                }
            }
        } else if (!ringerMode.getValue().equals(ringerMode.getDefaultValue())) {
            if (ARselfieApp.getInstance().isZenModeAvailable()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Setting zen_mode OFF");
                }
                SettingsGlobal.setZenMode(context, (int)ringerMode.getValue(), TAG);
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "Restoring RingerMode");
                }
                try {
                    ((AudioManager) ARselfieApp.getInstance()
                            .getSystemService(Context.AUDIO_SERVICE))
                            .setRingerMode((int)ringerMode.getValue());
                } catch (SecurityException e) {
                    if (Util.DEBUG) {
                        Log.w(TAG, "can't set ringer ", e);
                    }
                }
            }
            SettingsManager.set(SettingsManager.RINGER_MODE, ringerMode.getDefaultValue());
        }
    }
}
