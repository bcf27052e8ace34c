package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Frame rate and size of the preview.
 */
public class PreviewParam {
    /**
     * MediaRegistry falls back to this rate for codecs that were given none.
     */
    public int frameRate;
    public int width;
    public int height;
}
