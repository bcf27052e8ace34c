package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A video effect, the span it applies to and its animated parameters.
 */
public class EffectsDescriptor {
    public EffectID effectID;
    /**
     * An Interval, so both bounds are in milliseconds.
     */
    public Interval edlInterval;
    public EffectParam[] paramList;
}
