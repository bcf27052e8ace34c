/*
 * Passes trimming jobs to native code and keeps no state in Java. Callers initialize with a
 * TrimmerParam, or with the older TrimParams, which is first converted to one. They then save with
 * a progress listener and finally uninitialize; cancel stops a running save.
 */
package com.dranoto.dsg.mmap.api.videotrimmer;

/**
 * VideoTrimmer class
 */
public class VideoTrimmer {
    private final static String TAG = VideoTrimmer.class.getName();

    public VideoTrimmer() {
    }

    /**
     * uninit
     */
    public void unInit() {
        nativeUnInit();
    }

    @Deprecated
    public int init(TrimParams trimParams) {

        // Converts the older array layout into TrimClipParam objects. Only the output file, the
        // video file and the start/end times are copied.
        TrimmerParam trimmerParam = new TrimmerParam();
        trimmerParam.outputFile = trimParams.outputFile;

        if (trimParams.video != null) {
            trimmerParam.video = new TrimClipParam();
            trimmerParam.video.file = trimParams.video.file;

            // Each startTime entry becomes one interval, so endTime needs at least as many entries
            // or the loop throws ArrayIndexOutOfBoundsException. For example, starts {0, 5000} and
            // ends {2000, 9000} give the intervals [0,2000] and [5000,9000].
            trimmerParam.video.intervals = new TrimInterval[trimParams.video.startTime.length];
            for (int i = 0; i < trimParams.video.startTime.length; i++) {
                trimmerParam.video.intervals[i] = new TrimInterval();
                trimmerParam.video.intervals[i].startTime = trimParams.video.startTime[i];
                trimmerParam.video.intervals[i].endTime = trimParams.video.endTime[i];
            }
        }

        if (trimParams.audio != null) {
            trimmerParam.audio = new TrimClipParam();
            // Audio always gets exactly one interval, built from its single start and end time,
            // and no audio file name is set.
            trimmerParam.audio.intervals = new TrimInterval[1];
            trimmerParam.audio.intervals[0] = new TrimInterval();
            trimmerParam.audio.intervals[0].startTime = trimParams.audio.startTime;
            trimmerParam.audio.intervals[0].endTime = trimParams.audio.endTime;
        }

        return init(trimmerParam);
    }

    /**
     * Initializes the trimmer.
     *
     * @param trimmerParam struct containing all the parameter needed for trimming
     * @return the native status code
     */
    public int init(final TrimmerParam trimmerParam) {
        return nativeInit(trimmerParam);
    }

    /**
     * save
     */
    public void save(final OnProgressUpdateListener onProgressUpdateListener) {
        nativeSave(onProgressUpdateListener);
    }

    /**
     * cancel
     */
    public void cancel() {
        nativeCancel();
    }


    private native int nativeInit(final TrimmerParam trimmerParam);

    private native int nativeUnInit();

    private native void nativeSave(final OnProgressUpdateListener onProgressUpdateListener);

    private native void nativeCancel();
}
