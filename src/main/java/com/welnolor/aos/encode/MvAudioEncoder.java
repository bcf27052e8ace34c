/*
 * Buffers raw audio bytes and encodes them to AAC through the AudioEncoder library, reporting each
 * encoded frame with a MediaCodec BufferInfo so it can be muxed. prepare queues encoder creation
 * and allocates the buffers under the same lock that addAudioFrame takes, so frames arriving
 * before init are only stored. Each call appends bytes to inBuffer; then, while 4096 or more are
 * pending, it encodes one chunk, reports the output with a timestamp that advances by one
 * 1024-sample frame, and shifts the remainder to the front. A null frame ends the stream: an
 * end-of-stream BufferInfo goes to the callback, the encoder closes and its thread key is quit.
 */
package com.welnolor.aos.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dranoto.dsg.mmap.api.audioencorder.AudioEncoder;
import com.dranoto.dsg.mmap.api.audioencorder.AudioEncoderEncodeFrameParams;
import com.dranoto.dsg.mmap.api.audioencorder.AudioEncoderGetFrameParams;
import com.dranoto.facemask.utils.Log;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;

import java.nio.ByteBuffer;

public class MvAudioEncoder {
	private static final String TAG = "MvAudioEncoder";

	private String audioEncoderThread;
	private static final String AUDIO_ENCODER_THREAD = "audio.encoder.thread";
	private AudioEncoder audioEncoder;
	/**
	 * Defaults that prepare replaces; the sample rate sets the csd-0 index and the timestamp step.
	 */
	int AUDIO_SAMPLE_RATE = 22050;
	int AUDIO_CHANNEL_COUNT = 2;
	private MvAudioEncoderCallBack callBack;
	/**
	 * 4 MiB for each of inBuffer, outBuffer and the scratch array; appending more pending bytes
	 * than this makes put throw BufferOverflowException.
	 */
	private static final int CAPACITY = 4 * 1024 * 1024;
	private ByteBuffer inBuffer;
	private ByteBuffer outBuffer;
	/**
	 * Scratch array used to move the unconsumed tail of inBuffer to its front.
	 */
	private byte buffer[];
	/**
	 * Microsecond timestamp of the next encoded frame, starting at 0.
	 */
	private long timeUs;
	private int inBufferCurrentPosition; // 当前存取点在队决存中的位置
	private int inBufferCurrentSize; // 当前已存取的数量
	private MediaFormat outputFormat;

	public void prepare(int AUDIO_SAMPLE_RATE, int AUDIO_CHANNEL_COUNT,
			MvAudioEncoderCallBack callBack) {
		this.callBack = callBack;
		this.AUDIO_SAMPLE_RATE = AUDIO_SAMPLE_RATE;
		this.AUDIO_CHANNEL_COUNT = AUDIO_CHANNEL_COUNT;
		audioEncoderThread = AUDIO_ENCODER_THREAD + hashCode();
		ThreadFactory.post(audioEncoderThread, new Runnable() {

			@Override
			public void run() {
				try {
					// Locking the instance keeps addAudioFrame from running while audioEncoder is
					// being set up.
					synchronized (MvAudioEncoder.this) {
						initAudioEncoder(callBack);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		// Runs on the caller's thread under the same lock; initAudioEncoder does not touch these
		// buffers, so its order against the queued task does not matter.
		synchronized (this) {
			inBuffer = ByteBuffer.allocateDirect(CAPACITY);
			outBuffer = ByteBuffer.allocateDirect(CAPACITY);
			buffer = new byte[CAPACITY];
			timeUs = 0;
			inBufferCurrentPosition = 0;
			inBufferCurrentSize = 0;
		}
	}

	/**
	 * Builds an AAC output format whose csd-0 holds the two-byte
	 * AudioSpecificConfig (profile, sampling frequency index, channels).
	 * Returns null for an unsupported sample rate.
	 */
	static MediaFormat makeAACCodecSpecificData(int audioProfile,
			int sampleRate, int channelConfig) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

		int kSamplingFreq[] = { 96000, 88200, 64000, 48000, 44100, 32000,
				24000, 22050, 16000, 12000, 11025, 8000 };
		int samplingFreqIndex = -1;
		int i;
		// Example: 22050 matches index 7, while an unlisted rate such as 22000 leaves -1 and the
		// method returns null.
		for (i = 0; i < kSamplingFreq.length; ++i) {
			if (kSamplingFreq[i] == sampleRate) {
				Log.d("TAG",
						"kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
				samplingFreqIndex = i;
			}
		}
		if (samplingFreqIndex == -1) {
			return null;
		}
		// Example with AAC-LC (profile 2), index 7 and 2 channels: byte 0 = 2<<3 | 7>>1 = 0x13,
		// and byte 1 = (7<<7 & 0x80) | 2<<3 = 0x90.
		ByteBuffer csd = ByteBuffer.allocate(2);
		// profile (5 bits) | sampling frequency index (4 bits) | channels (4 bits)
		csd.put((byte) (audioProfile << 3 | (samplingFreqIndex >> 1)));
		csd.position(1);
		byte b0 = (byte) ((samplingFreqIndex << 7) & 0x80);
		byte b1 = (byte) (channelConfig << 3);
		csd.put((byte) (b0 | b1));
		// flip sets the limit to 2 and the position to 0 so that both bytes are read.
		csd.flip();
		format.setByteBuffer("csd-0", csd);
		for (int k = 0; k < csd.capacity(); ++k) {
			Log.e("TAG", "csd : " + csd.array()[k]);
		}
		return format;
	}

	protected void initAudioEncoder(MvAudioEncoderCallBack callBack) {
		// Null for a sample rate with no index; that null then goes to the callback and is used as
		// the format of every output.
		outputFormat = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, // 编码器AOT编码方式
				AUDIO_SAMPLE_RATE, // 采样频率
				AUDIO_CHANNEL_COUNT); // 声道数
		if (callBack != null) {
			callBack.onOutputFormatChanged(outputFormat);
		}
		audioEncoder = new AudioEncoder();
		audioEncoder.setNoOfChannels(AUDIO_CHANNEL_COUNT);
		audioEncoder.setSampleRate(AUDIO_SAMPLE_RATE);
		audioEncoder.setBitRate(128000);
		audioEncoder.addADTSHeader(false);
		audioEncoder.init();
	}

	public void addAudioFrame(byte[] audioFrame, int offset, int len) {
		synchronized (this) {
			privateAddAudioFrame(audioFrame, offset, len);
		}
	}

	private void privateAddAudioFrame(byte[] audioFrame, int offset, int len) {
		Log.d(TAG, "::addAudioFrame " + audioFrame + " " + len + " " + timeUs);
		// A null frame is the end-of-stream signal; offset and len are ignored.
		if (audioFrame == null) {
			if (callBack != null) {
				// 1.audio encode stop
				MediaCodec.BufferInfo dstBufferInfo = new MediaCodec.BufferInfo();
				dstBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
				dstBufferInfo.offset = 0;
				dstBufferInfo.size = 0;
				dstBufferInfo.presentationTimeUs = 0;
				callBack.onOutputBufferAvailable(outputFormat, outBuffer,
						dstBufferInfo);
			}
			// 2.api close
			if (audioEncoder != null) {
				audioEncoder.close();
			}

			// Quits the same key that prepare posted init under.
			ThreadFactory.postQuit(audioEncoderThread);
			return;
		}

		inBuffer.position(inBufferCurrentPosition); // 从上次的存取点开始
		// Appends after the bytes still pending from earlier calls.
		inBuffer.put(audioFrame, offset, len);
		inBufferCurrentPosition += len;
		inBufferCurrentSize += len;
		Log.d(TAG, "" + "inBufferCurrentSize = " + inBufferCurrentSize);

		// Until the queued init has run, input only accumulates and is encoded on a later call.
		if (audioEncoder == null) {
			Log.d(TAG, "audioEncoder not ready yet");
			return;
		}

		// Each encode starts reading at position 0, where the pending data begins.
		inBuffer.position(0); // 从头开始
		while (inBufferCurrentSize >= 4096) {

			// 3.audio encode feed
			AudioEncoderEncodeFrameParams params = new AudioEncoderEncodeFrameParams();
			params.inBuffer = inBuffer;
			params.outBuffer = outBuffer;
			// Narrowed to int for the library; the BufferInfo below keeps the long value.
			int presentationTimeUs = Long.valueOf(timeUs).intValue();
			params.timeStamp = presentationTimeUs;
			audioEncoder.encodeFrame(params);

			// 4.audio encode get output
			AudioEncoderGetFrameParams outputFrame = new AudioEncoderGetFrameParams();
			outputFrame.out = outBuffer;
			outputFrame.timestamp = 0;
			outputFrame.size = 0;
			audioEncoder.getFrame(outputFrame);

			// A size of zero means the encoder produced no frame this round; timeUs still
			// advances.
			if (callBack != null && outputFrame.size > 0) {
				MediaCodec.BufferInfo dstBufferInfo = new MediaCodec.BufferInfo();
				dstBufferInfo.flags = 0;
				dstBufferInfo.offset = 0;
				dstBufferInfo.size = outputFrame.size;
				dstBufferInfo.presentationTimeUs = timeUs;
				callBack.onOutputBufferAvailable(outputFormat, outBuffer,
						dstBufferInfo);
			}
			// The compound assignment truncates back to long: at 22050 Hz each chunk adds about
			// 46,439 µs (1024/22050 s).
			timeUs += 1024f / AUDIO_SAMPLE_RATE * 1000.f * 1000.f;
			Log.d(TAG, "MvAudioEncoder timeUs:" + timeUs);

			// move the unconsumed remainder to the front of inBuffer
			inBufferCurrentSize -= 4096;
			inBufferCurrentPosition -= 4096;
			inBuffer.position(4096);
			// Example: 5000 pending bytes leave 904, which are copied from offsets 4096..4999 down
			// to 0..903.
			inBuffer.get(buffer, 0, inBufferCurrentSize);
			inBuffer.position(0);
			inBuffer.put(buffer, 0, inBufferCurrentSize);
			inBuffer.position(0); // 重新定位到0点，从头开始
		}
	}
}
