/*
 * Holds a video frame size paired with a capture frame-rate range, and builds that pair from an
 * explicit size and range, a preview size, a camcorder profile, or a separator-delimited string.
 * toString writes width, height, lower rate and upper rate joined by "x", and the four-part string
 * constructor reads that text back, so a format can be stored as text and restored. Equality,
 * hashing and SIZE_COMPARATOR all use the same three values: size, lower rate and upper rate.
 */
package com.motorola.camera;

import android.media.CamcorderProfile;
import android.util.Range;
import android.util.Size;

import java.util.Comparator;

/**
 * Valid Video Format contains width, height, and capture rate
 */
public class VideoFormat {
    private static final String TAG = VideoFormat.class.getSimpleName();

    /**
     * EMPTY has a 0x0 size and a 0..0 range, so its area is 0 and its toString is the empty
     * string.
     */
    public static final VideoFormat EMPTY = new VideoFormat();

    static private final String SEPERATOR = "x";

    public static final Size VGA = new Size(640, 480);
    public static final Size QHD = new Size(960, 540);
    public static final Size HD = new Size(1280, 720);
    public static final Size FHD = new Size(1920, 1080);
    public static final Size EQU_FHD = new Size(2160, 1080);
    public static final Size EQU_4K = new Size(3840, 1920);
    public static final Size UHD_4K = new Size(3840, 2160);

    public static final int FRAME_RATE_SLOW_MOTION_MIN = 120;
    public static final int FRAME_RATE_FAST = 60;
    public static final int FRAME_RATE_NORMAL = 30;

    /**
     * Fixed 30..30 range, used whenever a source gives a size but no rate.
     */
    private static final Range<Integer> FPS_DEFAULT = new Range<>(FRAME_RATE_NORMAL, FRAME_RATE_NORMAL);

    /**
     * Sorts ascending by pixel area, then by upper rate, then by lower rate. For two 1920x1080
     * formats at 30..60 and 30..30, the upper bounds decide and the first sorts after the second.
     */
    public static final Comparator<VideoFormat> SIZE_COMPARATOR = new Comparator<VideoFormat>() {

        @Override
        public int compare(VideoFormat lhs, VideoFormat rhs) {
            int lSize = lhs.getArea();
            int rSize = rhs.getArea();
            if (lSize > rSize) {
                return 1;
            }
            if (lSize < rSize) {
                return -1;
            }
            if (lhs.mVideoCaptureRate.getUpper() > rhs.mVideoCaptureRate.getUpper()) {
                return 1;
            }
            if (lhs.mVideoCaptureRate.getUpper() < rhs.mVideoCaptureRate.getUpper()) {
                return -1;
            }
            if (lhs.mVideoCaptureRate.getLower() > rhs.mVideoCaptureRate.getLower()) {
                return 1;
            }
            if (lhs.mVideoCaptureRate.getLower() < rhs.mVideoCaptureRate.getLower()) {
                return -1;
            }
            return 0;
        }
    };

    public final Size mVideoSize;
    public final Range<Integer> mVideoCaptureRate;

    public VideoFormat() {
        this(new Size(0, 0), new Range<Integer>(0, 0));
    }

    /**
     * Size and range are rebuilt as new instances, so the fields never share objects with the
     * caller's arguments.
     */
    public VideoFormat(Size size, Range<Integer> range) {
        this.mVideoSize = new Size(size.getWidth(), size.getHeight());
        this.mVideoCaptureRate = new Range<Integer>(range.getLower(), range.getUpper());
    }

    public VideoFormat(PreviewSize size) {
        this(new Size(size.width, size.height), FPS_DEFAULT);
    }

    /**
     * A null profile gives a 0x0 size with 30..30, which is not equal to EMPTY because EMPTY's
     * range is 0..0.
     */
    public VideoFormat(CamcorderProfile profile) {
        if (profile == null) {
            this.mVideoSize = new Size(0, 0);
            this.mVideoCaptureRate = FPS_DEFAULT;
        } else {
            this.mVideoSize = new Size(profile.videoFrameWidth, profile.videoFrameHeight);
            this.mVideoCaptureRate = new Range<Integer>(profile.videoFrameRate, profile.videoFrameRate);
        }
    }

    /**
     * The number of parts picks the rate: "1920x1080" gives 30..30, "1920x1080x60" gives 60..60
     * and "1920x1080x24x30" gives 24..30. Any other count, a null source or a non-numeric part
     * ends in IllegalArgumentException. String.split treats the separator as a regular expression.
     */
    public VideoFormat(String source, String separator) {
        try {
            String[] arr = source.split(separator);
            if (arr.length == 2) {
                this.mVideoSize = new Size(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
                this.mVideoCaptureRate = FPS_DEFAULT;
            } else if (arr.length == 3) {
                this.mVideoSize = new Size(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
                int rate = Integer.parseInt(arr[2]);
                this.mVideoCaptureRate = new Range<Integer>(rate, rate);
            } else if (arr.length == 4) {
                this.mVideoSize = new Size(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
                this.mVideoCaptureRate = new Range<Integer>(Integer.parseInt(arr[2]), Integer.parseInt(arr[3]));
            } else {
                throw new IllegalArgumentException();
            }
        } catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public VideoFormat(String source) {
        this(source, SEPERATOR);
    }

    /**
     * Plain int product, so 3840x2160 gives 8294400.
     */
    public int getArea() {
        return this.mVideoSize.getWidth() * this.mVideoSize.getHeight();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof VideoFormat)) {
            return false;
        }

        VideoFormat other = (VideoFormat) o;

        return this.mVideoSize.equals(other.mVideoSize) &&
                this.mVideoCaptureRate.equals(other.mVideoCaptureRate);
    }

    /**
     * Mixes the size hash with both bounds, so formats that are equal under equals always hash the
     * same.
     */
    @Override
    public int hashCode() {
        int code = 33;
        code *= 42;
        code += this.mVideoSize.hashCode();

        code *= 42;
        code += this.mVideoCaptureRate.getLower();

        code *= 42;
        code += this.mVideoCaptureRate.getUpper();

        return code;
    }

    /**
     * Size.toString already joins width and height with "x", so 1920x1080 at 30..30 becomes
     * "1920x1080x30x30", which the string constructor parses back.
     */
    @Override
    public String toString() {
        return getArea() != 0 ? (this.mVideoSize.toString() + SEPERATOR + String.valueOf(this.mVideoCaptureRate.getLower())
                + SEPERATOR + String.valueOf(this.mVideoCaptureRate.getUpper())) : "";
    }
}
