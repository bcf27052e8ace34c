/*
 * Holds a configuration buffer and its size, which AudioDecoder.init passes to native code.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import java.nio.ByteBuffer;

public class AudioDecoderInitParams {
    private static final String TAG = "com.dranoto.dsg.mmap.api.audiodecoder.AudioDecoderInitParams";

    public ByteBuffer configData;
    public int size;
}
