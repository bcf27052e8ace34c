package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * The timeline duration in milliseconds, filled by native code.
 */
public class GetDurationParam {
    /**
     * Read it only after the native call that fills it.
     */
    public long duration;
}
