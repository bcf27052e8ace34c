/*
 * Receives encoder output buffers by index from a MediaCodec, plus the codec's output format
 * whenever it changes.
 */
package com.welnolor.aos.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;

public interface AudioEncoderCallBack {
	public void onOutputBufferAvailable(MediaCodec codec, int index,
			MediaCodec.BufferInfo info);

	public void onOutputFormatChanged(MediaCodec codec, MediaFormat format);
}
