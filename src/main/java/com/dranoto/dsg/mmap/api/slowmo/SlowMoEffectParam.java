package com.dranoto.dsg.mmap.api.slowmo;

/**
 * One effect inside a SlowMoParam; times are in the same unit as SlowMoParam's save window.
 */
public class SlowMoEffectParam {
    public MV_SLOW_MOTION_EX effectType;
    /**
     * An effect spans startTime to startTime + duration; 1000 and 500 end at 1500.
     */
    public int startTime;
    public int duration;
    public int speedForUniformEffect;
}
