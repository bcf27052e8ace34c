package com.dranoto.dsg.mmap.api.resampler;

/**
 * One side (source or target) of a resampling: the rate native code converts from or to.
 */
public class AudioDataParam {
    /**
     * Differing source and target rates are what native code converts between.
     */
    public int sampleRate;
}
