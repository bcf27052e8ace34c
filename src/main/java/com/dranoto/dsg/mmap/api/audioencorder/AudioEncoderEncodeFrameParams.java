/*
 * Carries the input and output buffers and a timestamp, which AudioEncoder.encodeFrame passes to
 * native code together.
 */
package com.dranoto.dsg.mmap.api.audioencorder;

import java.nio.ByteBuffer;

public class AudioEncoderEncodeFrameParams {
    private static final String TAG = "com.dranoto.dsg.mmap.api.audioencorder.AudioEncoderEncodeFrameParams";

    public ByteBuffer inBuffer;
    public ByteBuffer outBuffer;
    public int timeStamp;
}
