package com.welnolor.aos.decode;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Receives decoded 16-bit stereo PCM; the last call carries BUFFER_FLAG_END_OF_STREAM.
 */
public interface MvAudioDecoderCallBack {
    /**
     * bufferInfo.size bytes from offset 0 are valid; the end-of-stream call has size 0.
     */
    void onFrameAvaiable(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
}
