package com.motorola.camera;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Chooses the CamcorderProfile that records a video format, and describes a profile.
 */
public class ProfileSelector {
    private static final String TAG = ProfileSelector.class.getSimpleName();

    /**
     * The qualities tried for a normal recording, largest first.
     */
    private static final int[] QUALITIES = {
            CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW
    };

    /**
     * The qualities tried when the format's rate is a slow-motion rate.
     */
    private static final int[] HIGH_SPEED_QUALITIES = {
            CamcorderProfile.QUALITY_HIGH_SPEED_2160P, CamcorderProfile.QUALITY_HIGH_SPEED_1080P,
            CamcorderProfile.QUALITY_HIGH_SPEED_720P, CamcorderProfile.QUALITY_HIGH_SPEED_480P,
            CamcorderProfile.QUALITY_HIGH_SPEED_HIGH, CamcorderProfile.QUALITY_HIGH_SPEED_LOW
    };

    private ProfileSelector() {
    }

    /**
     * @param fileFormat a MediaRecorder.OutputFormat value, as in CamcorderProfile.fileFormat
     * @return the MIME type of files of that format; MP4 for any other format
     */
    public static String getMimeType(int fileFormat) {
        switch (fileFormat) {
            case MediaRecorder.OutputFormat.THREE_GPP:
                return "video/3gpp";
            case MediaRecorder.OutputFormat.WEBM:
                return "video/webm";
            default:
                return "video/mp4";
        }
    }

    /**
     * @return the camera's profile with the format's size and its highest rate, else one with the
     *         format's size, or null when the camera has neither
     */
    public static CamcorderProfile getMatchingProfile(VideoFormat format, String cameraId) {
        int id;
        try {
            // The camera id must be a decimal integer string such as "0"; anything else gives no
            // profile.
            id = Integer.parseInt(cameraId);
        } catch (NumberFormatException | NullPointerException e) {
            Log.w(TAG, "no profile for camera " + cameraId);
            return null;
        }
        // Only the top of the capture-rate range picks the table, and it must equal the profile's
        // rate for an exact match.
        int rate = format.mVideoCaptureRate.getUpper();
        int[] qualities = rate >= VideoFormat.FRAME_RATE_SLOW_MOTION_MIN ? HIGH_SPEED_QUALITIES
                : QUALITIES;
        CamcorderProfile sizeMatch = null;
        for (int quality : qualities) {
            // Qualities the camera lacks are skipped before their profile is requested.
            if (!CamcorderProfile.hasProfile(id, quality)) {
                continue;
            }
            CamcorderProfile profile = CamcorderProfile.get(id, quality);
            if (profile == null || profile.videoFrameWidth != format.mVideoSize.getWidth()
                    || profile.videoFrameHeight != format.mVideoSize.getHeight()) {
                continue;
            }
            // An exact rate wins at once. Otherwise the first size match in table order is kept,
            // so a named quality comes before the HIGH and LOW aliases of the same size.
            if (profile.videoFrameRate == rate) {
                return profile;
            }
            if (sizeMatch == null) {
                sizeMatch = profile;
            }
        }
        return sizeMatch;
    }

    /**
     * @return true for a profile of the high-speed (slow motion) qualities; false for null
     */
    public static boolean isHighSpeedCapture(CamcorderProfile profile) {
        // This counts qualities numbered from QUALITY_HIGH_SPEED_LOW through
        // QUALITY_HIGH_SPEED_2160P.
        return profile != null && profile.quality >= CamcorderProfile.QUALITY_HIGH_SPEED_LOW
                && profile.quality <= CamcorderProfile.QUALITY_HIGH_SPEED_2160P;
    }
}
