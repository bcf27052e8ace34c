package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A speed change over a span of a clip's own time; the speed parameter is in percent (100 is
 * normal speed).
 */
public class MotionEffectsDescriptor {
    /**
     * Milliseconds of the clip's own time; MediaRegistry treats the end as exclusive.
     */
    public Interval effectInterval;
    public EffectParam[] paramList;
}
