/*
 * Video form of captured media data, adding the recording time and recorder settings for the clip.
 * mStatus is public, starts at STATUS_NO_ERROR, and may be set by other code to another STATUS_
 * code.
 */
package com.motorola.camera.capturedmediadata;

import com.motorola.camera.fsm.camera.record.CaptureRecord;

public class CapturedVideoData extends CapturedMediaData {
    public static final int STATUS_NO_ERROR = 0;
    public static final int STATUS_FILE_SIZE_REACHED = 1;
    public static final int STATUS_DURATION_REACHED = 2;
    public static final int STATUS_ERROR = 3;

    protected final RecordingTime mRecTime;
    protected final MediaRecorderData mMediaRecorderData;

    /**
     * Meant to hold one of the STATUS_ constants; nothing here checks that it stays within that
     * set.
     */
    public int mStatus;

    public CapturedVideoData(CaptureRecord captureRecord, MediaRecorderData recorderData, RecordingTime recTime){
        super(captureRecord);

        mRecTime = recTime;
        mMediaRecorderData = recorderData;
        mStatus = STATUS_NO_ERROR;
    }

    public RecordingTime getRecordingTime(){
        return mRecTime;
    }

    public MediaRecorderData getMediaRecorderData(){
        return mMediaRecorderData;
    }

    @Override
    public String toString() {
        return "CapturedVideoData{" +
                super.toString() +
                ", mRecTime=" + mRecTime +
                ", mMediaRecorderData=" + mMediaRecorderData +
                ", mStatus=" + mStatus +
                '}';
    }
}
