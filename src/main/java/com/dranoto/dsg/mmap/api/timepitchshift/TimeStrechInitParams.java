package com.dranoto.dsg.mmap.api.timepitchshift;

/**
 * Setup values TimeStrech.init passes to native code one by one.
 */
public class TimeStrechInitParams {
    public int sampleRate;
    public int channels;
    public int sampleDuration;
    /**
     * The time ratio and the pitch ratio are separate values handed to native code.
     */
    public double timeshiftratio;
    public double pitchshiftratio;
}
