package com.dranoto.dsg.mmap.api.videotrimmer;

/**
 * Paramaters of a single input file
 */
public class TrimVideoParams {
    private final static String TAG = "com.dranoto.dsg.mmap.api.multitrim.TrimVideoParams";

    // No of individual trimming interval specified for the inputFile to be trimmed.
    public int numSegments;

    // Audio volume level.  Valid values from 0 to 100.  It is ignored in case of MM_MD_FRAME_MUX mode.
    public int volumeLevel;

    // Start time array of the specified segments to trim.
    public int[] startTime;

    // End time array of the specified segments to trim.
    public int[] endTime;

    /**
     * The deprecated trimmer init copies this file. It sizes intervals by startTime.length rather
     * than numSegments, so endTime must be at least that long.
     */
    public String file;
}
