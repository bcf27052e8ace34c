package com.dranoto.dsg.mmap.api.videotrimmer;

/**
 * The single audio interval of the deprecated TrimParams.
 */
public class TrimAudioParams {
    /**
     * A single interval, unlike TrimClipParam, which takes several per clip.
     */
    public int startTime;
    public int endTime;
}
