package com.motorola.camera;

import android.util.Size;

/**
 * What a mode asks of its preview stream: the aspect ratio (long side / short side) and, when set,
 * the largest size.
 */
public class StreamRequest {
    public final float mRatio;
    /**
     * This may be null when no largest size is set; toString then prints null.
     */
    public final Size mMaxSize;

    public StreamRequest(float ratio, Size maxSize) {
        mRatio = ratio;
        mMaxSize = maxSize;
    }

    @Override
    public String toString() {
        return "StreamRequest{ratio=" + mRatio + ", maxSize=" + mMaxSize + "}";
    }
}
