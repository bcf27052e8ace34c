package com.dranoto.dsg.mmap.api.slowmo;

/**
 * A save window and the effects inside it; SlowMo flattens it into SlowMoExParams.
 */
public class SlowMoParam {
    /**
     * The window runs from saveStart to saveStart + saveDuration.
     */
    public int saveStart;
    public int saveDuration;
    public SlowMoEffectParam[] effectParams;
}
