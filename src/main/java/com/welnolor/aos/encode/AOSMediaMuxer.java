/*
 * Combines encoded video and audio samples into one MPEG-4 file through an Android MediaMuxer.
 * prepare queues creation of the muxer under a per-instance key. Each write call first registers
 * its track from the given format, waiting until the muxer exists, then rebases timestamps to that
 * track's first sample and writes. In the two-track mode, the first track to be added, and later
 * the first to finish, blocks on the muxer's monitor until the other catches up, so start and stop
 * happen only once both tracks agree. A normal finish reports SUCCESS; stop() cancels, deletes the
 * output file and reports STOPED.
 */
package com.welnolor.aos.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dranoto.facemask.utils.Log;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;

import java.io.File;
import java.nio.ByteBuffer;

public class AOSMediaMuxer {
	private static final String TAG = "AOSMediaMuxer";
	/**
	 * Bit mask of MUX_MODE_VIDEO and MUX_MODE_AUDIO; startMediaMuxer and stopMediaMuxer act only
	 * on the values 1, 2 and 3.
	 */
	private int muxMode = MUX_MODE_VIDEO | MUX_MODE_AUDIO;
	/**
	 * Written by the queued init task and read by the writer threads, hence volatile; it stays
	 * null if creation failed.
	 */
	private volatile MediaMuxer mediaMuxer;

	/**
	 * Track indexes from addTrack; -1 means not yet added or, after end of stream, finished, which
	 * stopMediaMuxer reads as that track being done.
	 */
	private int videoTrack = -1;
	private int audioTrack = -1;
	/**
	 * Presentation time of each track's first written sample, subtracted from later ones so the
	 * file starts at zero; -1 until set.
	 */
	private long firstVideoFrameTime = -1;
	private long firstAudioFrameTime = -1;
	private MediaMuxerCallBack callBack;
	private File outputFile;

	private enum MUXER_STATE {
		INIT, STARTED, STOPPED
	};

	private volatile MUXER_STATE muxerState = MUXER_STATE.INIT;

	public static final int MUX_MODE_VIDEO = 1;
	public static final int MUX_MODE_AUDIO = 2;

	public AOSMediaMuxer() {
	}

	public void prepare(int muxMode, final String path,
			final int cameraOrientation, MediaMuxerCallBack callBack) {
		this.muxMode = muxMode;
		this.callBack = callBack;
		// Resetting to INIT makes addVideoTrack and addAudioTrack wait for the queued init task.
		muxerState = MUXER_STATE.INIT;
		// The key ends in hashCode() so this instance's init and the postQuit calls in the stop
		// paths use the same key.
		ThreadFactory.post("MEDIA_MUXER" + hashCode(), new Runnable() {
			@Override
			public void run() {
				try {
					initMediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, cameraOrientation);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initMediaMuxer(String path, int outputFormat,
			int cameraOrientation) {
		try {
			outputFile = new File(path);
			// mkdirs creates any missing parent folders so MediaMuxer can open the path.
			outputFile.getParentFile().mkdirs();
			MediaMuxer muxer = new MediaMuxer(outputFile.getAbsolutePath(),
					outputFormat);
			// MediaMuxer accepts the orientation hint only before start, so it is set here at
			// creation.
			muxer.setOrientationHint(cameraOrientation);
			// Assigned only after setup succeeds, so waiting threads never see a half-configured
			// muxer.
			mediaMuxer = muxer;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Leaving INIT ends the wait loop in addVideoTrack and addAudioTrack, which then skip
			// addTrack because mediaMuxer is still null.
			muxerState = MUXER_STATE.STOPPED;
			if (callBack != null) {
				callBack.onCompleted(MediaMuxerCallBack.STOPED);
			}
		}
	}

	public void writeVideoSampleData(MediaFormat mediaFormat,
			ByteBuffer outBuffer, MediaCodec.BufferInfo bufferInfo) {
		Log.i(TAG, String.format("::writeVideoSampleData: %s ,%s ,%s",
				mediaFormat, outBuffer, toString(bufferInfo)));
		// The track is added before the null and flag checks, so a call with a null bufferInfo
		// still registers the track and can start the muxer.
		addVideoTrack(mediaFormat);
		if (bufferInfo == null) {
			return;
		}
		// Codec config buffers are dropped because the codec data already comes in the track's
		// MediaFormat.
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
			return;
		}
		// End of stream marks the video track done and tries to stop; in two-track mode this call
		// may block until audio ends.
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
			videoCompleted();
			return;
		}

		if (outBuffer == null) {
			return;
		}

		// Example: a first frame at 5,000,000 µs and a next one at 5,033,333 µs are written at 0
		// and 33,333.
		if (firstVideoFrameTime < 0) {
			firstVideoFrameTime = bufferInfo.presentationTimeUs;
		}

		// A copy is written so the caller's BufferInfo keeps its original timestamp.
		MediaCodec.BufferInfo copyBufferInfo = new MediaCodec.BufferInfo();
		copyBufferInfo.flags = bufferInfo.flags;
		copyBufferInfo.offset = bufferInfo.offset;
		copyBufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs
				- firstVideoFrameTime;
		copyBufferInfo.size = bufferInfo.size;

		// Dropped without error once mediaMuxer is null, for example after stop().
		writeSampleData(videoTrack, outBuffer, copyBufferInfo);

		// Progress is the rebased time in microseconds, tagged "video".
		if (callBack != null) {
			callBack.onProgressUpdate("video",
					copyBufferInfo.presentationTimeUs);
		}
	}

	/**
	 * Log formatter that also accepts null: then only the object itself is printed.
	 */
	private String toString(MediaCodec.BufferInfo bufferInfo) {
		return "{" + bufferInfo
				+ (bufferInfo != null ? " " + bufferInfo.flags + " "
						+ bufferInfo.presentationTimeUs : "") + "}";
	}

	/**
	 * Follows the same steps as writeVideoSampleData, using the audio track and the first-audio
	 * timestamp.
	 */
	public void writeAudioSampleData(MediaFormat mediaFormat,
			ByteBuffer outBuffer, MediaCodec.BufferInfo bufferInfo) {

		addAudioTrack(mediaFormat);
		if (bufferInfo == null) {
			return;
		}
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
			return;
		}
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
			audioCompleted();
			return;
		}

		if (outBuffer == null) {
			return;
		}

		if (firstAudioFrameTime < 0) {
			firstAudioFrameTime = bufferInfo.presentationTimeUs;
		}
		Log.d(TAG, "writeAudioSampleData = "
				+ (bufferInfo.presentationTimeUs - firstAudioFrameTime));

		MediaCodec.BufferInfo copyBufferInfo = new MediaCodec.BufferInfo();
		// Flags and offset are cleared; instead the buffer's position is moved to the original
		// offset before writing.
		copyBufferInfo.flags = 0;
		copyBufferInfo.offset = 0;
		copyBufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs
				- firstAudioFrameTime;
		copyBufferInfo.size = bufferInfo.size;
		outBuffer.position(bufferInfo.offset);
		writeSampleData(audioTrack, outBuffer, copyBufferInfo);

		if (callBack != null) {
			callBack.onProgressUpdate("audio",
					copyBufferInfo.presentationTimeUs);
		}
	}

	private void addVideoTrack(MediaFormat mediaFormat) {
		// Busy-waits without sleeping until initMediaMuxer has set mediaMuxer or the muxer
		// state has left INIT.
		while (muxerState == MUXER_STATE.INIT && mediaMuxer == null) {
			Log.d(TAG, "addVideoTrack " + mediaMuxer);
		}
		// Only the first call for this track adds it; later samples go straight on to writing.
		if (videoTrack < 0 && mediaMuxer != null) {
			videoTrack = mediaMuxer.addTrack(mediaFormat);
			Log.d(TAG, "addVideoTrack " + mediaMuxer + " " + videoTrack);
			startMediaMuxer();
		}
	}

	private void addAudioTrack(MediaFormat mediaFormat) {
		while (muxerState == MUXER_STATE.INIT && mediaMuxer == null) {
			Log.d(TAG, "addAudioTrack " + mediaMuxer);
		}
		// Same rule as for video: addTrack and the start attempt happen once per track.
		if (audioTrack < 0 && mediaMuxer != null) {
			audioTrack = mediaMuxer.addTrack(mediaFormat);
			Log.d(TAG, "addAudioTrack " + mediaMuxer + " " + audioTrack);
			startMediaMuxer();
		}
	}

	/**
	 * In mode 3, the first track to arrive blocks on the muxer monitor. The second track starts
	 * the muxer and then wakes it; if both were added before either got here, the first to get
	 * here starts it.
	 */
	private void startMediaMuxer() {
		Log.i(TAG,
				String.format("::startMediaMuxer: %d,%d", audioTrack,
						videoTrack));
		Log.i(TAG,
				String.format("::startMediaMuxer: ", videoTrack, audioTrack,
						muxMode));
		// Single-track modes start as soon as their track exists; any muxMode other than 1, 2 or 3
		// leaves the muxer unstarted.
		switch (muxMode) {
		case MUX_MODE_VIDEO:
			if (videoTrack >= 0) {
				mediaMuxer.start();
				muxerState = MUXER_STATE.STARTED;
			}
			break;

		case MUX_MODE_AUDIO:
			if (audioTrack >= 0) {
				mediaMuxer.start();
				muxerState = MUXER_STATE.STARTED;
			}
			break;

		case MUX_MODE_VIDEO | MUX_MODE_AUDIO:
			// wait until the other track has been added and the muxer started
			final MediaMuxer muxer = mediaMuxer;
			synchronized (muxer) {
				if (muxerState == MUXER_STATE.STARTED) {
					// both tracks were added before either got here, and the other one started it
					return;
				}
				if (videoTrack < 0 || audioTrack < 0) {
					try {
						// Woken by the other track's notifyAll or by stop().
						muxer.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return;
				}
				// Reached only by the second track: both indexes are valid, so it starts the
				// muxer, marks STARTED and wakes the waiter.
				muxer.start();
				muxerState = MUXER_STATE.STARTED;
				muxer.notifyAll();
			}
			break;
		}
	}

	private void stopMediaMuxer() {
		Log.i(TAG,
				String.format("::stopMediaMuxer: %d,%d", audioTrack,
						videoTrack));
		final MediaMuxer muxer = mediaMuxer;
		if (muxer == null) {
			return;
		}
		// Nothing is stopped unless the muxer reached STARTED, for example when a track ends
		// before the other was ever added.
		if (muxerState != MUXER_STATE.STARTED) {
			Log.i(TAG,
					"::stopMediaMuxer: muxerState not started = " + muxerState);
			return;
		}

		switch (muxMode) {
		case MUX_MODE_VIDEO:
			// State goes to STOPPED before stop() so that a second call returns early at the
			// STARTED check.
			muxerState = MUXER_STATE.STOPPED;
			try {
				mediaMuxer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mediaMuxer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the field makes later writeSampleData calls do nothing.
			mediaMuxer = null;
			if (callBack != null) {
				callBack.onCompleted(MediaMuxerCallBack.SUCCESS);
			}
			ThreadFactory.postQuit("MEDIA_MUXER" + hashCode());
			break;

		case MUX_MODE_AUDIO:
			muxerState = MUXER_STATE.STOPPED;
			try {
				mediaMuxer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mediaMuxer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaMuxer = null;
			if (callBack != null) {
				callBack.onCompleted(MediaMuxerCallBack.SUCCESS);
			}
			ThreadFactory.postQuit("MEDIA_MUXER" + hashCode());
			break;

		case MUX_MODE_VIDEO | MUX_MODE_AUDIO:
			synchronized (muxer) {
				if (muxerState != MUXER_STATE.STARTED) {
					// the muxer has already been stopped
					break;
				}
				// Both indexes at -1 means this is the second track to end; it finishes the file
				// and wakes the first.
				if (audioTrack < 0 && videoTrack < 0) {
					muxerState = MUXER_STATE.STOPPED;
					try {
						muxer.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						muxer.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						muxer.notifyAll();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					mediaMuxer = null;
					if (callBack != null) {
						callBack.onCompleted(MediaMuxerCallBack.SUCCESS);
					}
					ThreadFactory.postQuit("MEDIA_MUXER" + hashCode());

				} else {
					// wait until the other track has completed too
					try {
						// The first track to end waits here for the second one's notifyAll or for
						// stop().
						muxer.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}

	private void videoCompleted() {
		// The index is cleared first because stopMediaMuxer reads both indexes to tell whether the
		// other track is still running.
		videoTrack = -1;
		stopMediaMuxer();
	}

	private void audioCompleted() {
		audioTrack = -1;
		stopMediaMuxer();
	}

	/**
	 * Synchronized on this, the lock stop() takes to clear mediaMuxer, so stop() only stops the
	 * muxer after any write in progress has finished.
	 */
	private synchronized void writeSampleData(int trackIndex,
			ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
		if (mediaMuxer == null) {
			return;
		}
		mediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
	}

	/**
	 * Cancels recording in any state, unlike the end-of-stream path: it releases the muxer,
	 * deletes the output file and reports STOPED.
	 */
	public void stop() {
		MediaMuxer muxer;
		synchronized (this) {
			muxer = mediaMuxer;
			mediaMuxer = null;
			muxerState = MUXER_STATE.STOPPED;
		}
		try {
			if (muxer != null) {
				synchronized (muxer) {
					// Wakes any track thread blocked in startMediaMuxer or stopMediaMuxer before
					// the muxer is stopped.
					muxer.notifyAll();
				}
				muxer.stop();
				muxer.release();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			if (outputFile != null) {
				outputFile.delete();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (callBack != null) {
			callBack.onCompleted(MediaMuxerCallBack.STOPED);
		}
		ThreadFactory.postQuit("MEDIA_MUXER" + hashCode());
	}
}
