/*
 * Keeps the timestamps of one recording so its duration can be reported without the time spent
 * paused. A recorder sets the start time, then each pause and resume, then the end time. Each
 * resume adds the gap since its pause to a running total, and setting the end time closes a pause
 * that is still open. The duration is end minus start minus that total, and stays zero until both
 * ends are set.
 */
package com.motorola.camera.capturedmediadata;

public class RecordingTime {

    /**
     * Marker for an unset timestamp; comparing a long field with this Long unboxes it, so the test
     * is numeric.
     */
    private final Long NOT_SET = Long.valueOf(-1);

    private long mStartTime;
    private long mPauseTime;
    private long mPauseDuration;
    private long mEndTime;
    private int mPauseCount;

    public double mCaptureRate;

    public RecordingTime() {
        mStartTime = NOT_SET;
        mPauseTime = NOT_SET;
        mPauseDuration = 0;
        mEndTime = NOT_SET;
    }

    /**
     * Copy constructor
     *
     * @param other
     *      RecordingTime object to copy from
     */
    public RecordingTime(RecordingTime other) {
        mStartTime = other.mStartTime;
        mCaptureRate = other.mCaptureRate;
        mPauseTime = other.mPauseTime;
        mPauseDuration = other.mPauseDuration;
        mEndTime = other.mEndTime;
        mPauseCount = other.mPauseCount;
    }

    public double getCaptureRate() {
        return mCaptureRate;
    }

    public long getPauseDuration() {
        return mPauseDuration;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Example: start 1000, pause 3000, resume 4000, end 6000 gives 6000 - 1000 - 1000 = 4000.
     */
    public Long getVideoDuration() {
        if (mEndTime != NOT_SET && mStartTime != NOT_SET) {
            return mEndTime - mStartTime - mPauseDuration;
        }
        return 0L;
    }

    public int getPauseCount() {
        return mPauseCount;
    }

    public void setEndTime(Long endTime) {
        mEndTime = endTime;
        if (mPauseTime != NOT_SET) {
            setResumeTime(endTime);
        }
    }

    public void setPauseTime(Long pauseTime) {
        mPauseTime = pauseTime;
        mPauseCount++;
    }

    public void setResumeTime(Long restartTime) {
        mPauseDuration += restartTime - mPauseTime;
        mPauseTime = NOT_SET;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setCaptureRate(double captureRate) {
        mCaptureRate = captureRate;
    }

    @Override
    public String toString() {
        return "RecordingTime{" +
                "mStartTime=" + mStartTime +
                ", mPauseDuration=" + mPauseDuration +
                ", mPauseCount=" + mPauseCount +
                ", mCaptureRate=" + mCaptureRate +
                ", mEndTime=" + mEndTime +
                ", duration=" + getVideoDuration() +
                '}';
    }
}
