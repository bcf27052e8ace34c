/*
 * Callbacks for mixed audio: the output format, each encoded buffer with its info, raw frames with
 * their sample rate and time, and completion.
 */
package com.welnolor.aos.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface AudioMixerCallBack {
	void onOutputFormatChanged(MediaFormat format);

	void onOutputBufferAvailable(MediaFormat format, ByteBuffer outBuffer,
			MediaCodec.BufferInfo info);

	void onFrameAvaiable(ByteBuffer buffer, int sampleRate, long presentationTime);

	void onCompeleted();
}
