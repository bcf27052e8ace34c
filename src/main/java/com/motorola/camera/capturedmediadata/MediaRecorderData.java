/*
 * Bundles the audio, video and encoder settings for one recording, seeded from a CamcorderProfile
 * and a capture frame rate. It can be copied or sent through a Parcel. Fields declared final come
 * only from the profile or from a source instance, while the others may be adjusted after
 * construction. writeToParcel and the private Parcel constructor must handle the same fields in
 * the same order, which differs from the declaration order.
 */
package com.motorola.camera.capturedmediadata;

import android.location.Location;
import android.media.CamcorderProfile;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Range;
import android.util.Size;

import java.util.Locale;

public class MediaRecorderData implements Parcelable {
    // Audio codec settings
    public final int mAudioBitRate;
    public final int mAudioChannels;
    public final int mAudioCodec;
    public int mAudioSampleRate;

    // Video codec settings
    public int mVideoBitRate;
    public final int mVideoCodec;
    public final float mVideoFrameRateCapture;
    public Range<Integer> mVideoFrameRateRecord;
    public Size mVideoFrameSize;
    public int mVideoDuration;
    public boolean mVideoFlip;

    // Encoder settings
    public final int mCamcorderProfileQuality;
    public final int mFileFormat;
    public int mOrientation;
    public long mMaxFileSize;
    public Location mLocation;

    /**
     * Used by Android to rebuild instances from a Parcel; newArray only allocates and leaves every
     * slot null.
     */
    public static final Creator<MediaRecorderData> CREATOR = new Creator<MediaRecorderData>() {
        public MediaRecorderData createFromParcel(Parcel in) {
            return new MediaRecorderData(in);
        }

        public MediaRecorderData[] newArray(int size) {
            return new MediaRecorderData[size];
        }
    };

    /**
     * The record range is pinned to the profile's single frame rate, so a 30 fps profile gives
     * [30, 30], while the capture rate comes from the argument and may differ. Duration, flip,
     * orientation, file-size limit and location stay at 0, false, 0, 0 and null until set.
     */
    public MediaRecorderData(CamcorderProfile profile, float captureFrameRate) {
        // Audio
        mAudioBitRate = profile.audioBitRate;
        mAudioChannels = profile.audioChannels;
        mAudioCodec = profile.audioCodec;
        mAudioSampleRate = profile.audioSampleRate;

        //Video
        mVideoBitRate = profile.videoBitRate;
        mVideoCodec = profile.videoCodec;
        mVideoFrameRateCapture = captureFrameRate;
        mVideoFrameRateRecord = new Range<>(profile.videoFrameRate, profile.videoFrameRate);
        mVideoFrameSize = new Size(profile.videoFrameWidth, profile.videoFrameHeight);

        mCamcorderProfileQuality = profile.quality;
        mFileFormat = profile.fileFormat;
    }

    /**
     * Range and Size are rebuilt from their bounds, so the source's range and size must be
     * non-null. mLocation refers to the same Location object as the source, so changing that
     * object affects both instances.
     */
    public MediaRecorderData(MediaRecorderData recorderData) {
        // Audio
        mAudioBitRate = recorderData.mAudioBitRate;
        mAudioChannels = recorderData.mAudioChannels;
        mAudioCodec = recorderData.mAudioCodec;
        mAudioSampleRate = recorderData.mAudioSampleRate;

        //Video
        mVideoBitRate = recorderData.mVideoBitRate;
        mVideoCodec = recorderData.mVideoCodec;
        mVideoFrameRateCapture = recorderData.mVideoFrameRateCapture;
        mVideoFrameRateRecord = new Range<>(recorderData.mVideoFrameRateRecord.getLower(),
                recorderData.mVideoFrameRateRecord.getUpper());
        mVideoFrameSize = new Size(recorderData.mVideoFrameSize.getWidth(),
                recorderData.mVideoFrameSize.getHeight());
        mVideoDuration = recorderData.mVideoDuration;
        mVideoFlip = recorderData.mVideoFlip;

        mCamcorderProfileQuality = recorderData.mCamcorderProfileQuality;
        mFileFormat = recorderData.mFileFormat;
        mOrientation = recorderData.mOrientation;
        mMaxFileSize = recorderData.mMaxFileSize;
        mLocation = recorderData.mLocation;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Duration comes right after the video codec
     * and before the capture rate, the range and size each take two ints, and the flip flag is a
     * byte where any non-zero value means true. The location comes last and may be null.
     */
    private MediaRecorderData(Parcel parcel) {
        mAudioBitRate = parcel.readInt();
        mAudioChannels = parcel.readInt();
        mAudioCodec = parcel.readInt();
        mAudioSampleRate = parcel.readInt();
        mVideoBitRate = parcel.readInt();
        mVideoCodec = parcel.readInt();
        mVideoDuration = parcel.readInt();
        mVideoFrameRateCapture = parcel.readFloat();
        mVideoFrameRateRecord = new Range<>(parcel.readInt(), parcel.readInt());
        mVideoFrameSize = new Size(parcel.readInt(), parcel.readInt());
        mCamcorderProfileQuality = parcel.readInt();
        mFileFormat = parcel.readInt();
        mOrientation = parcel.readInt();
        mMaxFileSize = parcel.readLong();
        mVideoFlip = parcel.readByte() != 0;
        mLocation = parcel.readParcelable(Location.class.getClassLoader());
    }

    /**
     * Prints gps as null when there is no location, otherwise as latitude and longitude joined by
     * a comma; mVideoFrameSize must be non-null here.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("RecorderData [");
        stringBuilder.append("profileQuality=").append(mCamcorderProfileQuality);

        stringBuilder.append(",");
        stringBuilder.append("video={");
        stringBuilder.append("size=").append(mVideoFrameSize.toString());
        stringBuilder.append(",codec=").append(mVideoCodec);
        stringBuilder.append(",bitRate=").append(mVideoBitRate);
        stringBuilder.append(",frameRateRecord=").append(mVideoFrameRateRecord);
        stringBuilder.append(",frameRateCapture=").append(mVideoFrameRateCapture);
        stringBuilder.append(",format=").append(mFileFormat);
        stringBuilder.append(",sizeLimit=").append(mMaxFileSize);
        stringBuilder.append(",duration=").append(mVideoDuration);
        stringBuilder.append("}");

        stringBuilder.append(",");
        stringBuilder.append("audio={");
        stringBuilder.append("codec=").append(mAudioCodec);
        stringBuilder.append(",bitRate=").append(mAudioBitRate);
        stringBuilder.append(",sampleRate=").append(mAudioSampleRate);
        stringBuilder.append(",channels=").append(mAudioChannels);
        stringBuilder.append("}");

        stringBuilder.append(",");
        stringBuilder.append("ori=").append(mOrientation);
        stringBuilder.append(",");
        stringBuilder.append("videoFlip=").append(mVideoFlip);
        stringBuilder.append(",");
        stringBuilder.append("gps=");
        stringBuilder.append(mLocation == null ? null : mLocation.getLatitude() + "," +
                mLocation.getLongitude());
        stringBuilder.append("]");
        return String.format(Locale.US, stringBuilder.toString());
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any change to the order or types here needs the same change in the Parcel constructor, or
     * every field after it would be read from the wrong position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAudioBitRate);
        dest.writeInt(mAudioChannels);
        dest.writeInt(mAudioCodec);
        dest.writeInt(mAudioSampleRate);
        dest.writeInt(mVideoBitRate);
        dest.writeInt(mVideoCodec);
        dest.writeInt(mVideoDuration);
        dest.writeFloat(mVideoFrameRateCapture);
        dest.writeInt(mVideoFrameRateRecord.getLower());
        dest.writeInt(mVideoFrameRateRecord.getUpper());
        dest.writeInt(mVideoFrameSize.getWidth());
        dest.writeInt(mVideoFrameSize.getHeight());
        dest.writeInt(mCamcorderProfileQuality);
        dest.writeInt(mFileFormat);
        dest.writeInt(mOrientation);
        dest.writeLong(mMaxFileSize);
        // The boolean goes out as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (mVideoFlip ? 1 : 0));
        // Location is itself Parcelable; a null value is written as null and read back as null.
        dest.writeParcelable(mLocation, flags);
    }
}
