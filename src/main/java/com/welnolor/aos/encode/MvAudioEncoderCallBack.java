/*
 * Receives encoded audio buffers with their BufferInfo and format, plus the output format once it
 * is known.
 */
package com.welnolor.aos.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface MvAudioEncoderCallBack {
	public void onOutputBufferAvailable(MediaFormat format,
			ByteBuffer outBuffer, MediaCodec.BufferInfo info);

	public void onOutputFormatChanged(MediaFormat format);
}
