package com.dranoto.dsg.mmap.api.videoeditor;

import java.nio.ByteBuffer;

/**
 * A PCM block the native editor fills: the bytes, their count, their time and the native result.
 */
public class GetAudioParam {
    public ByteBuffer buffer;
    public int bufferSizeBytes;
    public long timeStampMsec;
    /**
     * Check this native result before using buffer and bufferSizeBytes.
     */
    public int returnMsg;
}
