/*
 * Groups the input buffer, its byte count and the output buffer that AudioDecoder.decodeFrame and
 * getFrame hand to native code.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import java.nio.ByteBuffer;

public class AudioDecoderDecodeFrameParams {
    private static final String TAG = "com.dranoto.dsg.mmap.api.audiodecoder.AudioDecoderDecodeFrameParams";

    public ByteBuffer inBuffer;

    public int sizeInBytes;

    public ByteBuffer outBuffer;
}
