package com.dranoto.dsg.mmap.api.resampler;

import java.nio.ByteBuffer;

/**
 * A PCM frame handed to or taken from the resampler; native code rewrites frameSize on getFrame,
 * and a size of 0 or less means no more output for the attached frame.
 */
public class ReSamplerFrameParam {
    public ByteBuffer buffer;
    /**
     * Read this after every getFrame; the value passed in is replaced.
     */
    public int frameSize;
}
