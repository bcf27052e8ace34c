package com.dranoto.dsg.mmap.api.audiomixer;

import java.nio.ByteBuffer;

/**
 * In-out frame for AudioMixer.getNextAudioFrame: the caller gives the buffer and its capacity in
 * sizeBytes, native code fills the buffer, sets the bytes written and the frame's time.
 */
public class GetNextAudioParam {
    public ByteBuffer Buffer;
    /**
     * Set to the buffer capacity before each call; it holds the bytes written afterwards.
     */
    public int sizeBytes;
    public long time;
}
