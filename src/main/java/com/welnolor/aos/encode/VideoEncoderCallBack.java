/*
 * Callbacks for a video encoder: the input Surface once it is created, each MediaCodec output
 * buffer, and output format changes.
 */
package com.welnolor.aos.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

public interface VideoEncoderCallBack {

    void onSurfaceCreated(Surface surface);


    void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info);

    void onOutputFormatChanged(MediaCodec codec, MediaFormat format);
}
