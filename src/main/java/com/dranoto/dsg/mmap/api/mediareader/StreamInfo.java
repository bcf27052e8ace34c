package com.dranoto.dsg.mmap.api.mediareader;

/**
 * Stream facts MediaReader.getStreamInfo fills in; videoDuration is in milliseconds, as MediaStore
 * expects it.
 */
public class StreamInfo {
    /**
     * Left untouched when the duration can't be read, so preset a default.
     */
    public long videoDuration;
}
