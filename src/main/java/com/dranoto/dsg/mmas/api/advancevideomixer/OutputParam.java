package com.dranoto.dsg.mmas.api.advancevideomixer;

/**
 * The mixer's recording: size, the file it is written to, and whether inputs loop.
 */
public class OutputParam {
    public int width;
    public int height;
    public boolean loopVideo;
    public String outputPath;
}
