package com.dranoto.dsg.mmap.api.audiomixer;

/**
 * The PCM format the native mixer produces.
 */
public class AudioMixerOutInfo {
    public int channels;
    public int sampleRate;
    /**
     * Byte count of one output frame, as the native mixer reports it.
     */
    public int frameSizeBytes;
}
