package com.dranoto.dsg.mmap.api.videotrimmer;

/**
 * A kept interval of a clip, start and end in the trimmer's time unit.
 */
public class TrimInterval {
    /**
     * Both bounds share one unit, so the kept length is endTime - startTime.
     */
    public int startTime;
    public int endTime;
}
