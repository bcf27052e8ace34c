package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Where a save writes its file.
 */
public class SaveParam {
    /**
     * MediaCodecTextureEncoder only logs this path; encoded buffers go to its callback.
     */
    public String savePath;
}
