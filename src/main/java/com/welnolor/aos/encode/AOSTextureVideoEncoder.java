/*
 * Encodes frames drawn onto a codec input Surface as H.264 and hands each encoded buffer to a
 * VideoEncoderCallBack. prepare queues initVideoEncoder, which configures the codec, passes the
 * Surface out, starts the codec and then loops on that same task. The loop forwards format changes
 * and output buffers until one carries end of stream. The caller draws onto the Surface and calls
 * signalEndOfInputStream so the codec emits that final buffer; stop() releases the codec.
 */
package com.welnolor.aos.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.dranoto.facemask.utils.Log;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;

public class AOSTextureVideoEncoder {
	private static final String TAG = "AOSTextureVideoEncoder";
	private MediaCodec videoEncoder;
	private VideoEncoderCallBack callBack = null;
	/**
	 * Guarded by this so that signalEndOfInputStream reaches the codec at most once per init.
	 */
	private boolean endOfInputStreamSignaled;
	private static final String ENCODER_THREAD = "video.encoder.thread";

	public AOSTextureVideoEncoder() {
	}

	public void prepare(final VideoOutput output,
			final VideoEncoderCallBack callBack) {
		this.callBack = callBack;
		ThreadFactory.post(ENCODER_THREAD + hashCode(), new Runnable() {
			@Override
			public void run() {
				try {
					initVideoEncoder(output, callBack);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		// The quit is queued under the same key right after the init task.
		ThreadFactory.postQuit(ENCODER_THREAD + hashCode());
	}

	private void initVideoEncoder(VideoOutput output, VideoEncoderCallBack back) {
		try {
			synchronized (this) {
				endOfInputStreamSignaled = false;
			}
			videoEncoder = MediaCodec.createEncoderByType("video/avc");
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(
					"video/avc", output.getWidth(), output.getHeight());
			// 2 Mbit/s at 30 fps with a key frame every second; COLOR_FormatSurface makes the
			// codec take its input from a Surface instead of from buffers.
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
					MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			videoEncoder.configure(mediaFormat, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			// createInputSurface is valid only between configure and start, so the callback
			// receives the Surface before start.
			Surface surface = videoEncoder.createInputSurface();
			back.onSurfaceCreated(surface);
			videoEncoder.start();
			while (true) {
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				// A timeout of -1 blocks until an output buffer or status is ready, so the loop
				// needs no sleep.
				int outIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, -1);
				Log.i(TAG, String.format(
						"::initVideoEncoder: dequeueOutputBuffer=%d", outIndex));
				if (outIndex >= 0) {
					onOutputBufferAvailable(videoEncoder, outIndex, bufferInfo);
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
						videoEncoder.release();
						return;
					}
				} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					onOutputFormatChanged(videoEncoder,
							videoEncoder.getOutputFormat());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onOutputBufferAvailable(MediaCodec codec, int index,
			MediaCodec.BufferInfo info) {
		Log.d(TAG, "onOutputBufferAvailable: ++" + index + " " + info.flags
				+ " " + info.presentationTimeUs + " ");
		callBack.onOutputBufferAvailable(codec, index, info);
		// The buffer goes back to the codec as soon as the callback returns, so the callback must
		// be done with its data by then.
		codec.releaseOutputBuffer(index, false);
		Log.d(TAG, "onOutputBufferAvailable: --");
	}

	public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
		callBack.onOutputFormatChanged(codec, format);
	}

	public void signalEndOfInputStream() {
		if (videoEncoder != null) {
			synchronized (this) {
				try {
					// Repeated calls return here; any exception from the codec is swallowed.
					if (endOfInputStreamSignaled) {
						return;
					}
					videoEncoder.signalEndOfInputStream();
					endOfInputStreamSignaled = true;
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Releases the codec without waiting for end of stream.
	 */
	public void stop() {
		try {
			if (videoEncoder != null) {
				videoEncoder.release();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
