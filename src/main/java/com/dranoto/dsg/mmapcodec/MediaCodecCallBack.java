/*
 * Empty handlers shaped like MediaCodec's asynchronous callbacks (input ready, output ready,
 * error, format change); every method does nothing, so a subclass overrides only what it needs.
 */
package com.dranoto.dsg.mmapcodec;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class MediaCodecCallBack {
    public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
    }

    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
    }

    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {

    }

    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

    }
}
