package com.dranoto.dsg.mmap.api.audiomixer;

/**
 * One audio file placed on the mix timeline; the native mixer reads these fields. Times are in
 * milliseconds and volumeLevel is a percentage.
 */
public class AudioSource {
    public String fileName;
    /**
     * The src times pick the part of the file; the timeline times say where that part plays.
     */
    public long srcStartTime;
    public long srcEndTime;
    public long timelineStartTime;
    public long timelineEndTime;
    public int fadeInDuration;
    public int fadeOutDuration;
    public int volumeLevel;
}
