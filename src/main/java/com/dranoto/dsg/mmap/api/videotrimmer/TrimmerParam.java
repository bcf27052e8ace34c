package com.dranoto.dsg.mmap.api.videotrimmer;

/**
 * Struct contains the input trimming parameters for the video and audio clips.
 */
public class TrimmerParam {
    /**
     * When built from TrimParams, audio always gets exactly one interval and no file name.
     */
    private final static String TAG = TrimmerParam.class.getName();

    /**
     * The file name for output.
     */
    public String outputFile;

    /**
     * The input video clip info and the trimming parameters for multiple intervals.
     */
    public TrimClipParam video;

    /**
     * The input audio clip info and the trimming parameters for single intervals.
     */
    public TrimClipParam audio;
}
