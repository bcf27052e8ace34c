/*
 * Plays the video and audio tracks of a file at an adjustable speed using MediaCodec decoders, and
 * exports the result to MP4 with the timing recorded during playback. Four looper threads each own
 * a Handler, and public calls post messages to them, so feeding decoder input and draining decoder
 * output run on separate threads for video and for audio. Two small state objects, guarded by
 * synchronized blocks, coordinate each input/output pair: whichever side finishes second flushes
 * the decoder and returns the state to INIT. While playing, each decoded buffer's source timestamp
 * is stored with the current speed. Export copies the compressed video samples with new timestamps
 * and re-encodes the audio, resampling it where the recorded speed was not 1. The expected order
 * of calls is init, then start, pause or seek once init's own seek to zero has finished, then
 * export, and unInit last.
 */
package com.dranoto.dsg.mmap.api.smp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dranoto.dsg.mmap.api.resampler.AudioDataParam;
import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.dsg.mmap.api.resampler.ReSamplerFrameParam;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SlowMotionPlayer {
	private static final String TAG = "com.example.realtimeslowmopost.SlowMotionPlayer";
	/**
	 * Indices into handlers, each naming the looper thread that runs messages posted to that slot;
	 * during export the video-output thread also feeds the audio decoder.
	 */
	private static final int INDEX_THREAD_VIDEO_INIT_INPUT = 0;
	private static final int INDEX_THREAD_VIDEO_OUTPUT = 1;
	// for audio
	private static final int INDEX_THREAD_AUDIO_INIT_INPUT = 2;
	private static final int INDEX_THREAD_AUDIO_OUTPUT = 3;
	/**
	 * Message codes dispatched by LooperThread's handler; each case runs its method to completion
	 * on the receiving thread, so a long loop there holds back later messages for that thread.
	 */
	private static final int MESSAGE_INIT_DECODER = 10;
	private static final int MESSAGE_INIT_AUDIO_DECODER = 11;

	private static final int MESSAGE_SEEK_INPUT = 12;
	private static final int MESSAGE_SEEK_OUTPUT = 13;

	private static final int MESSAGE_PLAY_INPUT = 14;
	private static final int MESSAGE_PLAY_OUTPUT = 15;
	// for audio
	private static final int MESSAGE_PLAY_AUDIO_INPUT = 16;
	private static final int MESSAGE_PLAY_AUDIO_OUTPUT = 17;

	private static final int MESSAGE_EXPORT_VIDEO = 18;
	private static final int MESSAGE_EXPORT_AUDIO_DECODER_INPUT = 20;
	private static final int MESSAGE_EXPORT_AUDIO_DECODER_OUTPUT = 21;
	private static final int MESSAGE_EXPORT_AUDIO_ENCODER_INPUT = 22;
	private static final int MESSAGE_EXPORT_AUDIO_ENCODER_OUTPUT = 23;

	private static final int MESSAGE_QUIT_LOOP = 24;
	/**
	 * Stage passed to the export listener once the muxer has been stopped; progress reports during
	 * play and export use stage 0.
	 */
	public static final int EXPORT_COMPLETED = 2;
	/**
	 * When false, the constructor starts no audio threads, and init, start and seekInput skip the
	 * audio extractor and decoder.
	 */
	private boolean scopeAddAudio = true;

	/**
	 * Each slot is filled by its LooperThread after the Looper is prepared, so a slot stays null
	 * until that thread has run; init polls for this before posting.
	 */
	private Handler[] handlers;

	private SlowMotionPlayerInitParam initParam;

	private MediaExtractor mediaExtractor;
	private MediaCodec decoder;

	private MediaExtractor mediaExtractorAudio;
	private MediaCodec decoderAudio;

	/**
	 * Seek target in microseconds; seekInput replaces it with the time of the sync sample the
	 * extractor lands on, and seekOutput compares decoded timestamps against that value.
	 */
	private long seekTime;
	/**
	 * Clip length in milliseconds from the file metadata, or -1 until getDuration reads it; init
	 * resets it so a new file is read again.
	 */
	private long duration = -1;
	/**
	 * Rate factor read by both output loops on every buffer, without a lock: 0.5 doubles the gaps
	 * between frames, 1 plays at file speed.
	 */
	private float currentSpeed = 1;

	/**
	 * Starts the looper threads without waiting for them, so their handlers appear later; this is
	 * why init polls before posting.
	 */
	public SlowMotionPlayer() {
		handlers = new Handler[6];
		LooperThread thread = null;
		thread = new LooperThread(INDEX_THREAD_VIDEO_INIT_INPUT);
		thread.start();
		thread = new LooperThread(INDEX_THREAD_VIDEO_OUTPUT);
		thread.start();
		if (scopeAddAudio) {
			thread = new LooperThread(INDEX_THREAD_AUDIO_INIT_INPUT);
			thread.start();
			thread = new LooperThread(INDEX_THREAD_AUDIO_OUTPUT);
			thread.start();
		}
	}

	/**
	 * Returns at once, and decoder setup runs later on the video-init and audio-init threads.
	 * Because initDecoder ends with seek(0), start has no effect until that seek completes and
	 * seekState is back at INIT.
	 */
	public void init(SlowMotionPlayerInitParam initParam) {
		this.initParam = initParam;
		this.duration = -1;
		seekTime = 0;
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Waits until the video-init thread has published its Handler, so the message
				// below is never sent through a null slot.
				while (true) {
					if (handlers[INDEX_THREAD_VIDEO_INIT_INPUT] != null) {
						break;
					} else {
						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				handlers[INDEX_THREAD_VIDEO_INIT_INPUT]
						.sendEmptyMessage(MESSAGE_INIT_DECODER);
				
				if(scopeAddAudio){
					while (true) {
						if (handlers[INDEX_THREAD_AUDIO_INIT_INPUT] != null) {
							break;
						} else {
							try {
								Thread.sleep(0);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					handlers[INDEX_THREAD_AUDIO_INIT_INPUT]
							.sendEmptyMessage(MESSAGE_INIT_AUDIO_DECODER);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Drains the audio decoder into an AudioTrack, pacing writes by source timestamps and the
	 * current speed, and resamples when the speed is not 1. It runs on the audio-output thread
	 * until end of stream or until the PLAYING bit is cleared, then stops and releases the track
	 * and flushes the decoder so the next start can feed it again.
	 */
	private void playAudioOutput() {
		int sampleRate = this.audioFormat
				.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int chn = this.audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		// Two channels map to the stereo output mask; any other count plays as a single
		// front-centre channel.
		chn = chn == 2 ? AudioFormat.CHANNEL_OUT_STEREO
				: AudioFormat.CHANNEL_OUT_FRONT_CENTER;
		int audioBufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate,
				chn, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				sampleRate,
				chn,
				AudioFormat.ENCODING_PCM_16BIT,
				audioBufferSizeInBytes,
				AudioTrack.MODE_STREAM);

		audioTrack.play();
		// Shared input and output buffer for the resampler: each decoded chunk is copied in at
		// position 0 and output is read back from position 0, so each chunk must fit in these 4096
		// bytes.
		ByteBuffer bbSrc = ByteBuffer.allocateDirect(4096);
		// Holds the output rate the resampler was last set up for, not a speed; -1 forces setup on
		// the first slowed buffer.
		int tempSpeed = -1;

		ReSampler reSampler = new ReSampler();
		AudioDataParam audioParamIn = new AudioDataParam();
		audioParamIn.sampleRate = sampleRate;
		AudioDataParam audioParamOut = new AudioDataParam();
		long currSystemTime = -1;
		long presentationTimeUs = 0;
		long sleep = 0;
		while (true) {
			BufferInfo info = new BufferInfo();
			ByteBuffer[] outputBuffers = decoderAudio.getOutputBuffers();
			int index = decoderAudio.dequeueOutputBuffer(info, -1);
			if (index >= 0) {
				if ((info.flags & BUFFER_FLAG_END_OF_STREAM) == BUFFER_FLAG_END_OF_STREAM) {
					break;
				}
				// Records the speed this source timestamp played at; exportAudioDecoderOutput
				// looks it up later to treat the same buffer the same way, and keys that are
				// missing export at speed 1.
				this.audioTimeMap.put(info.presentationTimeUs, this.currentSpeed);
				long now = System.nanoTime();
				// The first buffer has no earlier one to pace against, so sleep stays 0.
				if (currSystemTime < 0) {
					presentationTimeUs = info.presentationTimeUs;
				} else {
					long sleep_b = now - currSystemTime;

					// Wait in microseconds: the source gap divided by speed, minus the wall time
					// since the previous buffer was handed on. Example: buffers 23,220 µs apart at
					// speed 0.5 give 46,440, and 4,000 µs already spent leaves 42,440.
					sleep = (long) ((info.presentationTimeUs - presentationTimeUs) / this.currentSpeed - sleep_b / 1000);
					presentationTimeUs = info.presentationTimeUs;
				}

				byte[] bArr = new byte[info.size];
				outputBuffers[index].get(bArr);
				if (this.currentSpeed != 1) {

					// Target rate is the source rate divided by speed, so 44,100 Hz at 0.5 gives
					// 88,200 Hz; the resampler is closed and set up again only when this value
					// changes.
					int tmpNewSampleRate = (int) (sampleRate / this.currentSpeed);
					if (tempSpeed != tmpNewSampleRate) {
						reSampler.close();
						audioParamOut.sampleRate = tmpNewSampleRate;
						reSampler.init(audioParamIn, audioParamOut);
						tempSpeed = tmpNewSampleRate;
					}

					ReSamplerFrameParam frameParam = new ReSamplerFrameParam();
					bbSrc.position(0);
					bbSrc.put(bArr);
					frameParam.buffer = bbSrc;
					frameParam.frameSize = info.size;
					reSampler.attachFrame(frameParam);

					// The wait is cut by 1,500 µs scaled by speed, which is 3,000 µs at speed 0.5,
					// before the resampled output is written.
					sleep -= 1500 / this.currentSpeed;
					sleepForUs(sleep);

					// Pulls resampler output until it reports a non-positive frame size; each
					// chunk is copied out of bbSrc into its own array and written to the track,
					// which blocks in streaming mode while its buffer is full.
					while (true) {
						reSampler.getFrame(frameParam);
						bbSrc.position(0);
						bbSrc.get(bArr);
						
						if (frameParam.frameSize <= 0) {
							break;
						} else {

							byte[] bOut = new byte[frameParam.frameSize];
							bbSrc.position(0);
							bbSrc.get(bOut);
							audioTrack.write(bOut, 0, bOut.length);
						}
					}
				} else {
					sleep -= 1500;
					sleepForUs(sleep);
					audioTrack.write(bArr, 0, info.size);
				}
				// The decoder buffer goes back only after its data is copied, and currSystemTime
				// is taken after the write so the next gap subtracts the time this buffer took.
				decoderAudio.releaseOutputBuffer(index, false);
				currSystemTime = System.nanoTime();

				// The PLAYING bit is checked after every buffer, so a pause takes effect at the
				// next decoded chunk.
				synchronized (playState) {

					if ((playState.state & PlayState.PLAYING) != PlayState.PLAYING) {
						break;
					}

				}
			}
		}

		audioTrack.stop();
		audioTrack.release();
		decoderAudio.flush();
	}

	/**
	 * Splits microseconds into whole milliseconds and a nanosecond remainder for Thread.sleep:
	 * 42,440 µs becomes 42 ms plus 440,000 ns. Zero or negative values, from buffers already late,
	 * return at once.
	 */
	private void sleepForUs(long sleephUs) {
		if (sleephUs > 0) {
			try {
				Thread.sleep(sleephUs / 1000, (int) (sleephUs % 1000 * 1000));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Feeds compressed audio samples into decoderAudio, blocking for each free input buffer. It
	 * queues an empty end-of-stream buffer when the extractor has no more data, and otherwise
	 * stops once the PLAYING bit is cleared, leaving the extractor where it was.
	 */
	private void playAudioInput() {
		boolean hasData = true;

		while (hasData) {
			// Read before readSampleData so the timestamp belongs to the sample about to be
			// queued.
			long sampleTime = mediaExtractorAudio.getSampleTime();
			ByteBuffer[] inputBuffers = decoderAudio.getInputBuffers();
			int index = decoderAudio.dequeueInputBuffer(-1);
			if (index >= 0) {
				int size = mediaExtractorAudio
						.readSampleData(inputBuffers[index], 0);

				if (size <= 0) {
					decoderAudio.queueInputBuffer(index, 0, 0, 0,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					break;
				}
				inputBuffers[index].position(0);
				decoderAudio.queueInputBuffer(index, 0,
						size, sampleTime, 0);
				mediaExtractorAudio.advance();
			}

			synchronized (playState) {

				if ((playState.state & PlayState.PLAYING) != PlayState.PLAYING) {
					break;
				}

			}
		}
	}

	/**
	 * Drains decoded video frames to the surface, paced the same way as the audio output, and
	 * reports each rendered frame's source time in milliseconds to onProgressUpdateListener. The
	 * loop ends at end of stream, which sets PLAY_EOF, or at the first frame dequeued after
	 * PLAYING is cleared, which is released without rendering; it then marks PLAY_OUTPUT_DONE.
	 */
	private void playOutput() {
		// Kept as a field because onPlayInputOrOutputDone seeks the video extractor back to this
		// time after a pause.
		lastSourcePresentationTimeUs = 0;
		boolean over = false;
		long sleep = 0;
		long currSystemTime = -1;
		while (true) {
			BufferInfo info = new MediaCodec.BufferInfo();
			int index = decoder.dequeueOutputBuffer(info, -1);
			if(index>=0){
				// Speed per source frame timestamp, read by exportVideo to give the same sample
				// its new timestamp.
				this.videoTimeMap.put(info.presentationTimeUs, this.currentSpeed);
				long now = System.nanoTime();
				if (currSystemTime < 0) {
					lastSourcePresentationTimeUs = info.presentationTimeUs;
				} else {
					long sleep_b = now - currSystemTime;
					
					sleep = (long) ((info.presentationTimeUs - lastSourcePresentationTimeUs) / currentSpeed - sleep_b / 1000);
					lastSourcePresentationTimeUs = info.presentationTimeUs;
				}
				
				sleepForUs(sleep);
				synchronized (playState) {
					// End of stream sets PLAY_EOF, so onPlayInputOrOutputDone rewinds to the start
					// and calls onCompletion.
					if ((info.flags & BUFFER_FLAG_END_OF_STREAM) == BUFFER_FLAG_END_OF_STREAM) {
						over = true;
						playState.state |= PlayState.PLAY_EOF;
					}else{
						// A frame is rendered only while the PLAYING bit is set; a paused player
						// drops this frame and leaves the loop.
						boolean render = (playState.state & PlayState.PLAYING) == PlayState.PLAYING;
						decoder.releaseOutputBuffer(index, render);
						over = !render;
						currSystemTime = System.nanoTime();
						
					}
					if(over){
						break;
					}
					if(this.onProgressUpdateListener != null){
						this.onProgressUpdateListener.onProgressUpdate(0,info.presentationTimeUs/1000);
					}
				}
			}
		}

		// Setting the done bit and checking for completion share one lock hold, as in playInput,
		// so exactly one of the two threads sees both bits set and performs the reset.
		synchronized (playState) {
			playState.state |= PlayState.PLAY_OUTPUT_DONE;
			onPlayInputOrOutputDone();
		}
	}

	/**
	 * Source timestamp, in microseconds, of the last frame playOutput dequeued.
	 */
	long lastSourcePresentationTimeUs = 0;
	/**
	 * Both state objects are guarded by synchronizing on themselves; seekState holds one SeekState
	 * value and playState combines PlayState bit flags.
	 */
	private SeekState seekState = new SeekState();
	private PlayState playState = new PlayState();
	/**
	 * Set on each track initDecoder scans, so it ends as the chosen video track's format when one
	 * exists; exportVideo adds it to the muxer.
	 */
	private MediaFormat videoFormat;

	/**
	 * Runs under the playState lock from both play loops and acts only once both done bits are
	 * set. At end of stream it rewinds both extractors to 0 and calls onCompletion; after a pause
	 * it seeks the video extractor to the sync sample at or before the last frame played. In both
	 * cases it flushes the decoder and returns to INIT so start can be called again.
	 */
	private void onPlayInputOrOutputDone() {
		if ((playState.state & PlayState.PLAY_INPUT_OUTPUT_DONE) == PlayState.PLAY_INPUT_OUTPUT_DONE) {
			if ((playState.state & PlayState.PLAY_EOF) == PlayState.PLAY_EOF) {
				mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				if(scopeAddAudio){
					mediaExtractorAudio.seekTo(0,
							MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				}
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion();
				}
			} else {
				mediaExtractor.seekTo(lastSourcePresentationTimeUs,
						MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}
			decoder.flush();
			playState.state = PlayState.INIT;
		}
	}

	/**
	 * Feeds compressed video samples into the decoder from the current extractor position. It
	 * leaves the loop after queuing end of stream, or when the state is anything other than
	 * exactly PLAYING.
	 */
	private void playInput() {
		boolean over = false;
		while (!over) {
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			int inputIndex = decoder.dequeueInputBuffer(-1);
			if (inputIndex >= 0) {
				long sampleTime = mediaExtractor.getSampleTime();
				ByteBuffer inputBuffer = inputBuffers[inputIndex];
				int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);

				if (sampleSize <= 0) {
					decoder.queueInputBuffer(inputIndex, 0, 0, 0,
							BUFFER_FLAG_END_OF_STREAM);
					break;
				} else {
					inputBuffers[inputIndex].position(0);
					decoder.queueInputBuffer(inputIndex, 0,
							sampleSize, sampleTime, 0);
					mediaExtractor.advance();
				}
			}

			synchronized (playState) {

				// Exact comparison: PAUSED, or the PLAY_EOF bit added by playOutput, both end
				// feeding.
				if (playState.state == PlayState.PLAYING) {
					over = false;
				} else {
					over = true;
				}
			}
		}

		synchronized (playState) {
			playState.state |= PlayState.PLAY_INPUT_DONE;
			onPlayInputOrOutputDone();
		}
	}

	/**
	 * Drops decoded frames on the video-output thread until the one whose timestamp equals
	 * seekTime, which is rendered, or until end of stream. It then adds SEEK_OUTPUT_DONE, which
	 * also ends seekInput's feeding loop because the state is no longer exactly SEEKING.
	 */
	private void seekOutput() {
		boolean over = false;
		while (!over) {

			BufferInfo info = new MediaCodec.BufferInfo();
			int outputIndex = decoder.dequeueOutputBuffer(info, -1);
			if (outputIndex >= 0) {
				Log.i(TAG,
						String.format(
								"::seekOutput: %d,%d",
								seekTime,
								info.presentationTimeUs));
				// seekTime was taken from the extractor's own sample time, so the frame decoded
				// from that sample carries the same value.
				decoder.releaseOutputBuffer(outputIndex, seekTime == info.presentationTimeUs);
				if (seekTime == info.presentationTimeUs || (info.flags & BUFFER_FLAG_END_OF_STREAM) == BUFFER_FLAG_END_OF_STREAM) {
					over = true;
					synchronized (seekState) {
						seekState.state += SeekState.SEEK_OUTPUT_DONE;
					}
					onSeekCompleted();
				}
			}
		}
	}

	/**
	 * Called by both seek loops and acts only once both done flags are added. Example: SEEKING 1
	 * plus output done 2 gives 3, which fails the check; input done 4 makes 7, which passes, so
	 * the decoder is flushed, the listener gets seekTime in microseconds, and the state returns to
	 * INIT.
	 */
	private void onSeekCompleted() {
		synchronized (seekState) {
			if ((seekState.state & SeekState.SEEK_INPUT_OUTPUT_DONE) == SeekState.SEEK_INPUT_OUTPUT_DONE) {
				this.decoder.flush();
				if (onSeekCompleteListener != null) {
					onSeekCompleteListener.onSeekComplete(seekTime);
				}
				seekState.state = SeekState.INIT;
			}
		}
	}

	/**
	 * Runs on the video-init thread: moves both extractors to the requested time, then feeds the
	 * decoder until seekOutput reports the target frame.
	 */
	private void seekInput() {

		// Lands on the sync sample at or before the target and adopts its time, so a seek to 2,500
		// ms with the last earlier key frame at 2,000,000 µs shows that key frame.
		mediaExtractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		seekTime = mediaExtractor.getSampleTime();
		if(scopeAddAudio){
			mediaExtractorAudio.seekTo(seekTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		}
		// Samples keep being fed until seekOutput marks the seek done. This is needed because the
		// decoder may need several inputs before it emits the target frame. The wait for an input
		// buffer is bounded: once the target frame is out, no buffer may come free again.
		while (true) {
			int inputIndex = decoder.dequeueInputBuffer(SEEK_INPUT_WAIT_US);
			if (inputIndex >= 0) {
				ByteBuffer[] inputBuffers = decoder.getInputBuffers();
				long sampleTime = mediaExtractor.getSampleTime();
				ByteBuffer inputBuffer = inputBuffers[inputIndex];
				int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
				if (sampleSize > 0) {
					inputBuffers[inputIndex].position(0);
					decoder.queueInputBuffer(inputIndex, 0,
							sampleSize, sampleTime, 0);
				}
				mediaExtractor.advance();

			}

			synchronized (seekState) {
				if (seekState.state != SeekState.SEEKING) {
					break;
				}
			}
		}

		// Rewinds the extractor to that sync sample, because feeding moved it past the shown frame
		// and playback should resume from there.
		mediaExtractor.seekTo(seekTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

		synchronized (seekState) {
			seekState.state += SeekState.SEEK_INPUT_DONE;
		}
		onSeekCompleted();

	}

	/**
	 * Acts only when no seek is running and the previous play has fully wound down to INIT;
	 * otherwise the call is ignored. The audio extractor is moved to the video extractor's current
	 * sample time before both audio loops are posted.
	 */
	public void start() {
		synchronized (playState) {
			if (this.seekState.state == SeekState.INIT
					&& playState.state == PlayState.INIT) {
				playState.state = PlayState.PLAYING;
				handlers[INDEX_THREAD_VIDEO_INIT_INPUT]
						.sendEmptyMessage(MESSAGE_PLAY_INPUT);
				handlers[INDEX_THREAD_VIDEO_OUTPUT]
						.sendEmptyMessage(MESSAGE_PLAY_OUTPUT);
				if(scopeAddAudio){
					mediaExtractorAudio.seekTo(
							mediaExtractor.getSampleTime(),
							MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					handlers[INDEX_THREAD_AUDIO_INIT_INPUT]
							.sendEmptyMessage(MESSAGE_PLAY_AUDIO_INPUT);
					handlers[INDEX_THREAD_AUDIO_OUTPUT]
							.sendEmptyMessage(MESSAGE_PLAY_AUDIO_OUTPUT);
				}
			}
		}
	}

	/**
	 * Only sets the flag; the play loops see it at their next buffer, and the two video loops then
	 * return the state to INIT so start can resume.
	 */
	public void pause() {
		synchronized (playState) {
			if (seekState.state == SeekState.INIT
					&& playState.state == PlayState.PLAYING) {
				playState.state = PlayState.PAUSED;
			}
		}
	}

	/**
	 * Takes milliseconds and is ignored unless both states are INIT. Seek messages still queued
	 * are removed before the input and output halves are posted to the two video threads.
	 */
	public void seek(long seekTimeMs) {
		synchronized (seekState) {
			if (seekState.state == SeekState.INIT
					&& playState.state == PlayState.INIT) {
				seekState.state = SeekState.SEEKING;
				this.seekTime = seekTimeMs * 1000;
				handlers[INDEX_THREAD_VIDEO_INIT_INPUT]
						.removeMessages(MESSAGE_SEEK_INPUT);
				handlers[INDEX_THREAD_VIDEO_OUTPUT]
						.removeMessages(MESSAGE_SEEK_OUTPUT);

				handlers[INDEX_THREAD_VIDEO_INIT_INPUT]
						.sendEmptyMessage(MESSAGE_SEEK_INPUT);
				handlers[INDEX_THREAD_VIDEO_OUTPUT]
						.sendEmptyMessage(MESSAGE_SEEK_OUTPUT);
			}
		}
	}

	/**
	 * Carries the output path and the export's own progress listener through Message.obj to the
	 * export handlers.
	 */
	private static class ExportParams {
		OnProgressUpdateListener onProgressUpdateListener;
		String outputFile;
	}

	/**
	 * Returns at once; the work runs on the video-init thread after any messages already queued
	 * there. Progress runs from 0 to 50 while video is copied and from 50 to 100 while audio is
	 * processed, followed by EXPORT_COMPLETED.
	 */
	public void export(String output, OnProgressUpdateListener opul) {
		Message message = Message.obtain();
		message.what = MESSAGE_EXPORT_VIDEO;
		ExportParams params = new ExportParams();
		params.outputFile = output;
		params.onProgressUpdateListener = opul;
		message.obj = params;
		handlers[INDEX_THREAD_VIDEO_INIT_INPUT].sendMessage(message);
	}

	/**
	 * One message loop per handler slot; the Handler is created after Looper.prepare, so it is
	 * bound to this thread and messages posted to handlers[index] run here in order.
	 */
	private class LooperThread extends Thread {

		private int index;

		public LooperThread(int i) {
			index = i;
		}

		@Override
		public void run() {
			Looper.prepare();
			handlers[index] = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MESSAGE_INIT_DECODER:
						initDecoder();
						break;
					case MESSAGE_PLAY_INPUT:
						Log.i(TAG, "::handleMessage:playInput++");
						playInput();
						Log.i(TAG, "::handleMessage:playInput--");
						break;
					case MESSAGE_PLAY_OUTPUT:
						Log.i(TAG, "::handleMessage:playOutput++");
						playOutput();
						Log.i(TAG,"::handleMessage:playOutput--");
						break;
					case MESSAGE_PLAY_AUDIO_INPUT:
						Log.i(TAG, "::handleMessage:playAudioInput++");
						// An IllegalStateException from the audio path is logged and swallowed so
						// this thread's loop keeps running.
						try {
							playAudioInput();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
						Log.i(TAG, "::handleMessage:playAudioInput--");
						break;
					case MESSAGE_PLAY_AUDIO_OUTPUT:
						Log.i(TAG, "::handleMessage:playAudioOutput++");
						try {
							playAudioOutput();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
						Log.i(TAG, "::handleMessage:playAudioOutput--");
						break;
					case MESSAGE_SEEK_INPUT:
						Log.i(TAG, "::handleMessage:seekInput++");
						seekInput();
						Log.i(TAG, "::handleMessage:seekInput--");
						break;
					case MESSAGE_SEEK_OUTPUT:
						Log.i(TAG, "::handleMessage:seekOutput++");
						seekOutput();
						Log.i(TAG, "::handleMessage:seekOutput--");
						break;
					case MESSAGE_EXPORT_VIDEO:
						SlowMotionPlayer.this.exportVideo((ExportParams) msg.obj);
						break;
					case MESSAGE_EXPORT_AUDIO_DECODER_INPUT:
						SlowMotionPlayer.this.exportAudioDecoderInput();
						break;
					case MESSAGE_EXPORT_AUDIO_DECODER_OUTPUT:
						SlowMotionPlayer.this.exportAudioDecoderOutput((ExportParams) msg.obj);
						break;
					case MESSAGE_EXPORT_AUDIO_ENCODER_INPUT:
						SlowMotionPlayer.this.exportAudioEncoderInput();
						break;
					case MESSAGE_EXPORT_AUDIO_ENCODER_OUTPUT:
						SlowMotionPlayer.this.exportAudioEncoderOutput((ExportParams) msg.obj);
						break;
					// Ends this thread's loop; messages still queued are not handled.
					case MESSAGE_QUIT_LOOP:
						Looper.myLooper().quit();
						break;
					case MESSAGE_INIT_AUDIO_DECODER:
						initAudioDecoder();
						break;
					}
				}

			};
			Looper.loop();
		}

	}

	/**
	 * Set on each track initAudioDecoder scans, so it ends as the chosen audio track's format when
	 * one exists; used for AudioTrack setup, the muxer track and the encoder settings.
	 */
	private MediaFormat audioFormat;
	/**
	 * Same value as MediaCodec.BUFFER_FLAG_END_OF_STREAM.
	 */
	private static final int BUFFER_FLAG_END_OF_STREAM = 0x00000004;
	/**
	 * Muxer track index for audio, set in exportVideo; it is not an AudioTrack, which
	 * playAudioOutput creates locally.
	 */
	private int audioTrack;
	/**
	 * Source sample rate, set by exportVideo for the export audio threads together with
	 * channelCount.
	 */
	private int sampleRate;
	private OnCompletionListener onCompletionListener;
	private OnProgressUpdateListener onProgressUpdateListener;
	private OnSeekCompleteListener onSeekCompleteListener;
	/**
	 * Bounded input wait used only by seekInput, so it can recheck seekState between tries.
	 */
	private static final long SEEK_INPUT_WAIT_US = 10000;
	/**
	 * Keyed by source presentation time in microseconds, mapping to the speed that buffer played
	 * at. Entries build up across plays, a later play overwrites the same keys, and export treats
	 * missing keys as speed 1.
	 */
	private Map<Long,Float> videoTimeMap = new HashMap<Long,Float>();
	private Map<Long,Float> audioTimeMap = new HashMap<Long,Float>();
	private int channelCount;
	private MediaCodec audioEncoder;
	private MediaMuxer mediaMuxer;
	/**
	 * Drains AAC output on the audio-output thread into the muxer. Timestamps are generated, not
	 * copied: each written buffer gets pts, which then grows by one frame duration, so at 44,100
	 * Hz the stamps run 0, 23,219, 46,438 because += truncates the float sum each time. Buffers
	 * with any flag set, such as codec config, are released unwritten, and end of stream stops and
	 * releases the muxer and encoder and reports EXPORT_COMPLETED.
	 */
	private void exportAudioEncoderOutput(ExportParams params){
		Log.i(TAG, "::exportAudioEncoderOutput:++");
		// duration of one 1024-sample AAC frame in microseconds
		float timeForOneSecond = 1024 * 1000000f / sampleRate;
		long pts = 0;
		while (true) {
			BufferInfo info = new BufferInfo();
			int index = audioEncoder.dequeueOutputBuffer(info,-1);
			if(index>=0){
				Log.i(TAG, String.format("::exportAudioEncoderOutput: %d,%d", info.presentationTimeUs,pts));
				if((info.flags & BUFFER_FLAG_END_OF_STREAM) == BUFFER_FLAG_END_OF_STREAM){
					SlowMotionPlayer.this.mediaMuxer.stop();
					SlowMotionPlayer.this.mediaMuxer.release();
					SlowMotionPlayer.this.audioEncoder.stop();
					SlowMotionPlayer.this.audioEncoder.release();
					if (params.onProgressUpdateListener!=null) {
						params.onProgressUpdateListener.onProgressUpdate(SlowMotionPlayer.EXPORT_COMPLETED, 0);
					}
					Log.i(TAG, "::exportAudioEncoderOutput:--");
					break;
				}
				ByteBuffer[] outputBuffers = SlowMotionPlayer.this.audioEncoder.getOutputBuffers();
				if(info.flags==0){
					outputBuffers[index].position(info.offset);
					BufferInfo bufferInfo_1 = new BufferInfo();
					bufferInfo_1.flags = 0;
					bufferInfo_1.offset = 0;
					bufferInfo_1.presentationTimeUs = pts;
					bufferInfo_1.size = info.size;
					Log.i(TAG, String.format("::exportAudioEncoderOutput: size=%d", bufferInfo_1.size));
					SlowMotionPlayer.this.mediaMuxer.writeSampleData(audioTrack,outputBuffers[index],bufferInfo_1);
					pts += timeForOneSecond;
				}
				SlowMotionPlayer.this.audioEncoder.releaseOutputBuffer(index, false);
			}
		}
	}
	
	/**
	 * Runs on the audio-init thread and moves decoded PCM from decoderAudio into audioEncoder.
	 * Each chunk is resampled by the speed recorded for its timestamp, or passed through when that
	 * speed is 1 or unrecorded; at end of stream it queues end of stream to the encoder, flushes
	 * the decoder and returns.
	 */
	private void exportAudioDecoderOutput(ExportParams params) {
		Log.i(TAG, "::exportAudioDecoderOutput:++");
		// duration of one 1024-sample AAC frame in microseconds
		float timeForOneSecond = 1024 * 1000000f / sampleRate;
		// Room for one 1,024-sample frame of 16-bit PCM across all channels, which is 4,096 bytes
		// for stereo; each decoded chunk must fit, since put copies it whole.
		ByteBuffer bbSrc = ByteBuffer.allocateDirect(1024*channelCount*2);
		ReSampler reSampler = new ReSampler();
		AudioDataParam audioParamIn = new AudioDataParam();
		audioParamIn.sampleRate = sampleRate;
		AudioDataParam audioParamOut = new AudioDataParam();
		int tempSpeed = -1;
		while (true) {
			BufferInfo info = new BufferInfo();
			int index = this.decoderAudio.dequeueOutputBuffer(info, -1);
			if(index>=0){
				ByteBuffer[] outputBuffers = SlowMotionPlayer.this.decoderAudio.getOutputBuffers();
				byte[] bArr = new byte[info.size];
				outputBuffers[index].get(bArr);
				
				// Released right after copying, so the decoder can refill while this chunk is
				// encoded.
				SlowMotionPlayer.this.decoderAudio.releaseOutputBuffer(index, false);
				Float speed = this.audioTimeMap.get(info.presentationTimeUs);
				if(speed == null){
					speed = 1.0f;
				}
				
				if (speed!= 1 && (info.flags & BUFFER_FLAG_END_OF_STREAM) != BUFFER_FLAG_END_OF_STREAM) {
					int tmpNewSampleRate = (int) (sampleRate / speed);
					if (tempSpeed != tmpNewSampleRate) {
						reSampler.close();						
						audioParamOut.sampleRate = tmpNewSampleRate;
						reSampler.init(audioParamIn, audioParamOut);
						tempSpeed = tmpNewSampleRate;
					}

					ReSamplerFrameParam frameParam = new ReSamplerFrameParam();
					bbSrc.position(0);
					bbSrc.put(bArr);
					frameParam.buffer = bbSrc;
					frameParam.frameSize = info.size;
					reSampler.attachFrame(frameParam);
					int i=0;
					while (true) {
						reSampler.getFrame(frameParam);
						Log.i(TAG, String.format("::exportAudioDecoderOutput: framsize=%d",frameParam.frameSize));
						bbSrc.position(0);
						bbSrc.get(bArr);
						if (frameParam.frameSize <= 0) {
							break;
						} else {
							int inBufferIndex = SlowMotionPlayer.this.audioEncoder.dequeueInputBuffer(-1);
							if(inBufferIndex>=0){
								Log.i(TAG, String.format("::exportAudioDecoderOutput: %d", i));
								byte[] bOut = new byte[frameParam.frameSize];
								bbSrc.position(0);
								bbSrc.get(bOut);
								ByteBuffer[] inputBuffers = SlowMotionPlayer.this.audioEncoder.getInputBuffers();
								inputBuffers[inBufferIndex].put(bOut);
								inputBuffers[inBufferIndex].position(0);
								// Resampler outputs from one decoded chunk are stamped from that
								// chunk's source time, one frame duration apart: at 44,100 Hz the
								// third output gets the source time plus about 46,440 µs.
								SlowMotionPlayer.this.audioEncoder.queueInputBuffer(inBufferIndex, 0, bOut.length, (long) (info.presentationTimeUs+i*timeForOneSecond), info.flags);
								i++;
							}
						}
					}
				}else{
					int inBufferIndex = SlowMotionPlayer.this.audioEncoder.dequeueInputBuffer(-1);
					if(inBufferIndex>=0){
						if ((info.flags & BUFFER_FLAG_END_OF_STREAM) == BUFFER_FLAG_END_OF_STREAM) {
							SlowMotionPlayer.this.audioEncoder.queueInputBuffer(inBufferIndex, 0, 0, 0, BUFFER_FLAG_END_OF_STREAM);
							this.decoderAudio.flush();
							Log.i(TAG, "::exportAudioDecoderOutput:--");
							break;
						}
						ByteBuffer[] inputBuffers = SlowMotionPlayer.this.audioEncoder.getInputBuffers();
						inputBuffers[inBufferIndex].put(bArr);
						inputBuffers[inBufferIndex].position(0);
						SlowMotionPlayer.this.audioEncoder.queueInputBuffer(inBufferIndex, 0, bArr.length, info.presentationTimeUs, info.flags);
						
					}
				}
				if(params.onProgressUpdateListener != null){
					// Second half of progress: 50 plus source microseconds times 50 over the
					// duration in microseconds, with integer division, so 5,000,000 µs into a
					// 10,000 ms clip gives 75.
					params.onProgressUpdateListener.onProgressUpdate(0,50 + info.presentationTimeUs*50/(this.duration*1000));
				}
			}
		}
	}
	/**
	 * Runs on the video-output thread during export, feeding every remaining compressed audio
	 * sample into decoderAudio and then an end-of-stream buffer; unlike playAudioInput it never
	 * checks playState.
	 */
	private void exportAudioDecoderInput(){
		Log.i(TAG, "::exportAudioDecoderInput:++");
		while (true) {
			long sampleTime = mediaExtractorAudio.getSampleTime();
			ByteBuffer[] inputBuffers = decoderAudio.getInputBuffers();
			int index = decoderAudio.dequeueInputBuffer(-1);
			if (index >= 0) {
				Log.i(TAG, String.format("::exportAudioDecoderInput: %d", sampleTime));
				int size = mediaExtractorAudio
						.readSampleData(inputBuffers[index], 0);

				if(size > 0){
					inputBuffers[index].position(0);
					decoderAudio.queueInputBuffer(index, 0,
							size, sampleTime, 0);
					mediaExtractorAudio.advance();
				}else{
					decoderAudio.queueInputBuffer(index, 0, 0, 0,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					Log.i(TAG, "::exportAudioDecoderInput:--");
					break;
				}
			}
		}
	}
	private void exportAudioEncoderInput(){
		
	}
	/**
	 * Copies compressed video samples into an MP4 without decoding and gives them new timestamps
	 * from the recorded speeds, then sets up the AAC encoder and hands the audio to three threads.
	 * Both extractors are rewound to 0 first. An IOException from the muxer, or any failure
	 * creating the encoder, is logged and ends the export with no completion report.
	 */
	private void exportVideo(ExportParams params) {
		Log.i(TAG, "::exportVideo:++");
		this.getDuration();
		try {
			mediaMuxer = new MediaMuxer(params.outputFile,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int videoTrack = mediaMuxer.addTrack(videoFormat);
			audioTrack = mediaMuxer.addTrack(audioFormat);
			mediaMuxer.start();
			this.mediaExtractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			this.mediaExtractorAudio.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			// Holds one compressed sample at a time and is reused for every sample: 2160*1920*2
			// bytes.
			ByteBuffer buffer = ByteBuffer.allocate(2160*1920*2);
			long oirinalLastPTS = -1;
			long newLastPTS = -1;
			while (true) {
				buffer.position(0);
				int size = this.mediaExtractor.readSampleData(buffer, 0);
				Log.i(TAG, String.format("::exportVideo: %d", size));
				if (size <= 0) {
					break;
				}
				long oirinalPTS = this.mediaExtractor.getSampleTime();
				// The first sample is stamped 0, and each later one adds the source gap divided by
				// the speed recorded for its own timestamp; samples 33,333 µs apart played at 0.5
				// add 66,666 µs each.
				if(oirinalLastPTS<0){
					newLastPTS = 0;
				}else{
					Float speed = this.videoTimeMap.get(oirinalPTS);
					if(speed == null){
						speed = 1.0f;
					}				
					newLastPTS += (long) ((oirinalPTS - oirinalLastPTS)/speed);
				}
				BufferInfo info = new MediaCodec.BufferInfo();
				info.flags = this.mediaExtractor.getSampleFlags();
				info.offset=0;
				info.presentationTimeUs = newLastPTS;
				info.size = size;
				mediaMuxer.writeSampleData(videoTrack, buffer, info);
				if(params.onProgressUpdateListener != null){
					// First half of progress: 50 times source microseconds over the duration in
					// microseconds, with integer division.
					params.onProgressUpdateListener.onProgressUpdate(0,50 * oirinalPTS/(this.duration*1000));
				}
				oirinalLastPTS = oirinalPTS;
				this.mediaExtractor.advance();
			}
			Log.i(TAG, "::exportVideo:video done");

			String mime = audioFormat.getString(MediaFormat.KEY_MIME);
			sampleRate = this.audioFormat
					.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			channelCount = this.audioFormat
					.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			
			// The encoder keeps the source audio MIME type, rate and channel count, and uses the
			// AAC LC profile at 128 kbit/s.
			MediaFormat mediaFormat = new MediaFormat();
			mediaFormat.setString(MediaFormat.KEY_MIME, mime);
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128*1000);
			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
			
			try {
				audioEncoder = MediaCodec.createEncoderByType(mime);				
				audioEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				audioEncoder.start();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Three loops now run at the same time on different threads: decoder input, decoder output
		// into encoder input, and encoder output into the muxer. Both output stages get the same
		// params so each can report to the export listener.
		this.handlers[INDEX_THREAD_VIDEO_OUTPUT].sendEmptyMessage(MESSAGE_EXPORT_AUDIO_DECODER_INPUT);
		this.handlers[INDEX_THREAD_AUDIO_INIT_INPUT].sendMessage(Message.obtain(null, MESSAGE_EXPORT_AUDIO_DECODER_OUTPUT, params));
		this.handlers[INDEX_THREAD_AUDIO_OUTPUT].sendMessage(Message.obtain(null, MESSAGE_EXPORT_AUDIO_ENCODER_OUTPUT, params));
		Log.i(TAG, "::exportVideo:--");
	}

	/**
	 * Rebuilds the audio extractor and decoder for initParam.videoFilePath, releasing any previous
	 * ones, and starts a decoder for the first track whose MIME type begins with audio/. An
	 * IOException is logged and not rethrown.
	 */
	private void initAudioDecoder(){
		try{
			if (decoderAudio != null) {
				decoderAudio.stop();
				decoderAudio.release();
			}
			if (mediaExtractorAudio != null) {
				mediaExtractorAudio.release();
			}
			mediaExtractorAudio = new MediaExtractor();
			mediaExtractorAudio.setDataSource(initParam.videoFilePath);
			for(int i = 0; i < mediaExtractorAudio.getTrackCount();i++){
				MediaFormat mediaFormatTemp = mediaExtractorAudio.getTrackFormat(i);
				audioFormat = mediaFormatTemp;
				String mime = mediaFormatTemp.getString(MediaFormat.KEY_MIME);
				if(mime.startsWith("audio/")){
					mediaExtractorAudio.selectTrack(i);
					decoderAudio = MediaCodec.createDecoderByType(mime);
					decoderAudio.configure(mediaFormatTemp, null, null, 0);
					decoderAudio.start();
					break;
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}	
	
	/**
	 * Same setup for the first video track, with output bound to initParam.surface, followed by
	 * seek(0), which renders the first frame; start is ignored until that seek finishes.
	 */
	protected void initDecoder() {
		try {
			if (this.decoder != null) {
				this.decoder.stop();
				this.decoder.release();
			}
			if (this.mediaExtractor != null) {
				this.mediaExtractor.release();
			}
			this.mediaExtractor = new MediaExtractor();
			this.mediaExtractor.setDataSource(initParam.videoFilePath);
			for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
				MediaFormat mediaFormatTemp = mediaExtractor.getTrackFormat(i);
				videoFormat = mediaFormatTemp;
				String mime = mediaFormatTemp.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					this.mediaExtractor.selectTrack(i);
					this.decoder = MediaCodec.createDecoderByType(mime);
					this.decoder
							.configure(mediaFormatTemp, initParam.surface, null, 0);
					this.decoder.start();
					break;
				}
			}
			seek(0);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public float getCurrentSpeed() {
		return currentSpeed;
	}

	/**
	 * Read at the next buffer by both output loops, and stored per buffer for export.
	 */
	public void setCurrentSpeed(float speed) {
		this.currentSpeed = speed;
	}

	/**
	 * SEEKING plus done flags added with +=, so each flag must be added once: the state runs 0, 1,
	 * 3 and then 7.
	 */
	private static class SeekState {
		static final int INIT = 0;
		static final int SEEKING = 1;
		static final int SEEK_OUTPUT_DONE = 2;
		static final int SEEK_INPUT_DONE = 4;
		static final int SEEK_INPUT_OUTPUT_DONE = SEEK_INPUT_DONE
				+ SEEK_OUTPUT_DONE;
		int state = INIT;
	}

	/**
	 * Bit flags: PLAYING or PAUSED, plus the input-done, output-done and end-of-stream bits set by
	 * the play loops; onPlayInputOrOutputDone resets them all to INIT.
	 */
	private static class PlayState {
		static final int INIT = 0;
		static final int PLAYING = 1;
		static final int PAUSED = 2;
		static final int PLAY_INPUT_DONE = 4;
		static final int PLAY_OUTPUT_DONE = 8;
		static final int PLAY_INPUT_OUTPUT_DONE = PLAY_INPUT_DONE
				+ PLAY_OUTPUT_DONE;
		static final int PLAY_EOF = 16;
		int state = INIT;
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	/**
	 * stage is 0 or EXPORT_COMPLETED; during playback timeStamp is the frame's source time in
	 * milliseconds, and during export it is progress from 0 to 100.
	 */
	public interface OnProgressUpdateListener {
		void onProgressUpdate(int stage, long timeStamp);
	}

	/**
	 * seekTime is in microseconds and is the sync-sample time actually reached, not the
	 * milliseconds passed to seek.
	 */
	public interface OnSeekCompleteListener {
		void onSeekComplete(long seekTime);
	}

	public OnCompletionListener getOnCompletionListener() {
		return onCompletionListener;
	}

	public void setOnCompletionListener(
			OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}

	public OnProgressUpdateListener getOnProgressUpdateListener() {
		return onProgressUpdateListener;
	}

	public void setOnProgressUpdateListener(
			OnProgressUpdateListener onProgressUpdateListener) {
		this.onProgressUpdateListener = onProgressUpdateListener;
	}

	public OnSeekCompleteListener getOnSeekCompleteListener() {
		return onSeekCompleteListener;
	}

	public void setOnSeekCompleteListener(
			OnSeekCompleteListener onSeekCompleteListener) {
		this.onSeekCompleteListener = onSeekCompleteListener;
	}

	/**
	 * Reads METADATA_KEY_DURATION, in milliseconds, on the first call after init and caches it.
	 */
	public long getDuration() {
		if (this.duration < 0) {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(initParam.videoFilePath);
			duration = Long.valueOf(mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			try {
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return duration;
	}

	/**
	 * Releases both codecs and both extractors on the calling thread, then asks every started
	 * looper thread to quit; messages posted to those handlers afterwards are not delivered.
	 */
	public void unInit() {
		if (decoder != null) {
			decoder.stop();
			decoder.release();
		}
		if(decoderAudio!=null){
			decoderAudio.stop();
			decoderAudio.release();
		}
		if(this.mediaExtractor != null){
			this.mediaExtractor.release();
		}
		if(this.mediaExtractorAudio != null){
			this.mediaExtractorAudio.release();
		}
		for (int i = 0; i < handlers.length; i++) {
			if(handlers[i]!=null){
				handlers[i].sendEmptyMessage(MESSAGE_QUIT_LOOP);
			}
		}
	}
}
