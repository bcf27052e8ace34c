package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A span of time in milliseconds.
 */
public class Interval {
    /**
     * An int millisecond count tops out near 24.8 days; longer spans overflow.
     */
    public int startTimeMSec;
    public int endTimeMSec;
}
