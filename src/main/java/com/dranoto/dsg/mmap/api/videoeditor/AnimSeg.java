package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * One key of an animated effect parameter: the value from the given time on.
 */
public class AnimSeg {
    /**
     * MediaRegistry reads only the first key's value, as the clip's speed.
     */
    public int time;
    public int value;
}
