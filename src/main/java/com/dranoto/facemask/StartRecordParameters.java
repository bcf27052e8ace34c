package com.dranoto.facemask;

/**
 * Builder-style recording settings; every setter returns this so calls can be chained. Defaults are
 * a 1280x720 recording at orientation 0, no pitch shift and the 15 s MAX_DURATION_US cap.
 */
public class StartRecordParameters implements FaceMaskEngineConstants {
    /**
     * With fileDescriptor 0 and no path set, there is no destination.
     */
    private String outputPath = null;
    /**
     * 0 means no descriptor was opened; the output path is then the only destination.
     */
    private int fileDescriptor = 0;
    private int outputWidth = 1280;
    private int outputHeight = 720;
    private int orientation = 0;
    private boolean enablePitchShift = false;
    private long maxOutputDurationUs = MAX_DURATION_US;
    private CallBack callBack = null;

    public String getOutputPath() {
        return outputPath;
    }

    public StartRecordParameters setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    public int getFileDescriptor() {
        return fileDescriptor;
    }

    public StartRecordParameters setFileDescriptor(int fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
        return this;
    }

    /**
     * Stored as given: not checked, and not swapped for orientation.
     */
    public StartRecordParameters setOutputSize(int w, int h) {
        outputWidth = w;
        outputHeight = h;
        return this;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Stored as given; no range is checked here.
     */
    public StartRecordParameters setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public boolean isEnablePitchShift() {
        return enablePitchShift;
    }

    public StartRecordParameters setEnablePitchShift(boolean enablePitchShift) {
        this.enablePitchShift = enablePitchShift;
        return this;
    }

    public long getMaxOutputDurationUs() {
        return maxOutputDurationUs;
    }

    /**
     * Not checked here, so zero or negative values pass through as set.
     */
    public StartRecordParameters setMaxOutputDurationUs(long maxOutputDurationUs) {
        this.maxOutputDurationUs = maxOutputDurationUs;
        return this;
    }

    public CallBack getCallBack() {
        return callBack;
    }

    public StartRecordParameters setCallBack(CallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    /**
     * Receives the recording's progress and its end. onComplete gets 1 when the file is written,
     * -1 when recording failed and -2 when it was cancelled.
     */
    public interface CallBack {
        void onStartPitchShift();

        /**
         * Arguments are passed as varargs with no fixed form, unlike onProgressUpdate.
         */
        void onPitchShiftProgressUpdate(Object... args);

        /**
         * Arguments are a track name, "video" or "audio", and its latest timestamp in microseconds.
         */
        void onProgressUpdate(Object... args);

        void onComplete(int result);
    }
}
