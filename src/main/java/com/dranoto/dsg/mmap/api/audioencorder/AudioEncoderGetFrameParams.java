/*
 * Holds an output buffer, a size and a timestamp as one object passed into AudioEncoder.getFrame.
 */
package com.dranoto.dsg.mmap.api.audioencorder;

import java.nio.ByteBuffer;

public class AudioEncoderGetFrameParams {
    private static final String TAG = "com.dranoto.dsg.mmap.api.audioencorder.AudioEncoderGetFrameParams";

    public ByteBuffer out;
    public int size;
    public int timestamp;
}
