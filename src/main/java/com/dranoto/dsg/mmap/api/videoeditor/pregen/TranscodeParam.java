package com.dranoto.dsg.mmap.api.videoeditor.pregen;

import java.util.SortedSet;

/**
 * What a transcoder renders: which frames of which video, at what size, saved how and where
 * (outputFileFormat takes the frame time in microseconds).
 */
public class TranscodeParam {
    public String videoFile;
    public String outputFileFormat;
    /**
     * A SortedSet, so frame times come in rising order and never repeat.
     */
    public SortedSet<Long> timeList;
    public int outputWidth;
    public int outputHeight;
    public int jpgCompressionQuality;
    public SaveMode saveMode;
    public boolean onlyIFrame;
    public CallBack callBack;

    /**
     * BIMAP_BYTE writes the raw RGBA pixels, JPG a compressed picture.
     */
    public enum SaveMode {
        /**
         * Constants.CURRENT_SAVE_MODE picks BIMAP_BYTE for cached frames.
         */
        BIMAP_BYTE, JPG
    }

    /**
     * The transcoders report through the engine's own callback shape.
     */
    public interface CallBack extends PreGeneratorEngine.CallBack {
    }
}
