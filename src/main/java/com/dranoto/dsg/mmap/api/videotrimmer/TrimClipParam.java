package com.dranoto.dsg.mmap.api.videotrimmer;

/**
 * One input clip of a trim and the intervals kept from it.
 */
public class TrimClipParam {
    public String file;
    /**
     * Several intervals may be kept from this one file.
     */
    public TrimInterval[] intervals;
}
