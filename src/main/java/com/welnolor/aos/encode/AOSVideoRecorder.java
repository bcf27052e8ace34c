/*
 * Records a session into a temporary MP4, then hands it to a mixer that adds background and
 * sound-effect audio to produce the final output. The video comes from a surface-fed encoder and
 * the microphone audio from a recorder, optionally passed through a pitch shifter. Both streams go
 * into one muxer. While recording, mask switches and user actions are stored as timed intervals
 * relative to a start timestamp. When the muxer finishes, those intervals and the temporary file
 * are passed to the mixer app, whose completion reports success and deletes the temporary file.
 * Callers must call prepare, then setStartRecordingTime, then setMask or onAction as needed, and
 * finally stopRecording or cancelRecording.
 */
package com.welnolor.aos.encode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.Surface;

import com.dranoto.aos.PitchShiftProfile;
import com.dranoto.facemask.TimeLogger;
import com.dranoto.facemask.item.MaskInterval;
import com.dranoto.facemask.item.MaskType;
import com.dranoto.facemask.utils.Log;
import com.welnolor.aos.audio.mixer.AOSAudioMixer;
import com.welnolor.aos.audio.record.AOSAudioRecord;
import com.welnolor.aos.audio.record.AudioRecordCallBack;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns one recording session. Most collaborators are created in prepare and connected through
 * callbacks, so each encoder writes straight into a muxer created before it.
 */
public class AOSVideoRecorder {
	private static final String TAG = AOSVideoRecorder.class.getName();
	
	/**
	 * The same rate is used by the microphone recorder, every audio encoder, the pitch shifter and
	 * the real-time mixer, so their PCM frames match without resampling.
	 */
	private static final int SAMPLE_RATE = 22050;
	private static final int CHANNEL_COUNT = 2;

	/**
	 * Guarded by this object's lock. It is set true in prepare and false only in cancelRecording.
	 * setMask and onAction do nothing while it is false.
	 */
	private boolean recording = false;

	private Context context;
	/**
	 * The result codes passed to VideoRecorderCallBack.onCompleted.
	 */
	public static final int RECORD_SUCCESS = 1;
	public static final int RECORD_FAILED = -1;
	public static final int RECORD_CANCELD = -2;

	/**
	 * The time base for every interval. An offset in microseconds is (System.nanoTime() -
	 * startRecordingTimeNs) / 1000, so an event 2.5 s after the start becomes 2,500,000.
	 */
	private long startRecordingTimeNs;

	/**
	 * Sound-effect intervals added by onAction. prepare replaces the list and onCompleted passes
	 * it to the mixer, so each session gets its own list.
	 */
	private List<AudioFileInterval> audioFileIntervalsForAction = new ArrayList<>();
	/**
	 * Also used as the lock for itself and for audioFileIntervalsForAction. prepare seeds one
	 * interval, so the list is non-empty afterwards and get(size() - 1) is valid.
	 */
	private List<MaskInterval> maskIntervals = new ArrayList<>();

	private AOSAudioMixer aosAudioMixer;
	private MvAudioMixer audioMixer;
	private AOSTextureVideoEncoder videoEncoder;
	private AOSAudioRecord aosAudioRecord;
	private AOSAudioEncoder aosAudioEncoder;
	private MvAudioEncoder mvAudioEncoder;
	private MvAudioEncoder mvAudioEncoderOnlyAudio;
	private MvAudioMixerApp mvAudioMixerApp;
	private AOSAudioEncoder aosAudioEncoderOnlyAudio;
	private AOSMediaMuxer mediaMuxer;
	private AOSMediaMuxer mediaMuxerAudio;
	private MvPitchShift pitchShift;

	/**
	 * Passed to createMvPitchShift as its real-time-mixer argument.
	 */
	private static final boolean USE_REAL_TIME_AUDIO_MIXER = false;
	private static final boolean USE_MV_AUDIO_ENCODER = true;
	private static final boolean USE_MV_AUDIO_MIXER_APP = true;
	private static final boolean USE_MV_AUDIO_MIXER_RAW_OUTPUT_MODE = false;

	/**
	 * Temporary recordings go under external storage. Each file name carries currentTimeMillis, so
	 * separate sessions do not reuse a file.
	 */
	public static final File TEMP_FOLDER = new File(Environment.getExternalStorageDirectory(), "temp");
	private File tempVoiceOutput;
	private int voiceTrack;
	private int currentBgmTrack;
	private MaskType maskType;
	private boolean startAudioReadData = false;
	private int recordWidth;
	private int recordHeight;


	/**
	 * Order matters. The final muxer is created first because the video and audio encoder
	 * callbacks write into mediaMuxer. The pitch shifter must exist before the recorder, because
	 * the recorder callback sends frames to pitchShift when pitch shifting is enabled.
	 */
	public void prepare(Context context, VideoOutput output, MaskType maskType, int deviceOrientation, VideoRecorderCallBack callBack, boolean isMicEnable) {
		this.context = context;
		// The interval state is reset under the same lock that setMask, onAction and onCompleted
		// use, so a callback never sees a half-reset list.
		synchronized (maskIntervals) {
			maskIntervals.clear();
			audioFileIntervalsForAction = new ArrayList<>();
			maskIntervals.add(new MaskInterval(maskType));
		}
		// Audio reading starts disabled. The recorder is created with this false value, and
		// setStartRecordingTime later switches it on through setStartAudioData.
		startAudioReadData = false;
		synchronized (this) {
			recording = true;
		}
		// The muxer writes the combined video and voice here. The mixer app later reads it as its
		// audio source, and its completion callback deletes the file.
		tempVoiceOutput = new File(TEMP_FOLDER, "output_temp" + System.currentTimeMillis() + ".mp4");
		createAOSMediaMuxerForFinalOutput(tempVoiceOutput.getAbsolutePath(), deviceOrientation, callBack);
		createAOSVideoEncoderForFinalOutput(output, callBack);

		creaetMvAudioEncoderForFinalOutput();

		createMvAudioMixerApp(output.getPath(), output.getFileDescriptor(), callBack);
		
		// Pitch shifting needs both a profile on the mask and an enabled microphone. The same flag
		// picks the route in the recorder callback, so frames go either to the shifter or straight
		// to the encoder, never to both.
		boolean isPitchShiftEnable = maskType.getPitchShiftProfile() != null && isMicEnable;
		if (isPitchShiftEnable) {
			createMvPitchShift(maskType.getPitchShiftProfile() != null ? maskType.getPitchShiftProfile() : PitchShiftProfile.ORIGINAL, callBack, USE_REAL_TIME_AUDIO_MIXER);
		}
		
		createAOSAudioRecord(callBack, isPitchShiftEnable, startAudioReadData);
		
	}

	/**
	 * Must run after prepare, because it enables the recorder created there. All later offsets in
	 * setMask, onAction and stopRecording are measured from the timestamp taken here.
	 */
	public void setStartRecordingTime() {
		startRecordingTimeNs = System.nanoTime();
		if(aosAudioRecord != null) {
			aosAudioRecord.setStartAudioData(true);
		}

		startAudioReadData = true;
		TimeLogger.log("FromStart", "setStartRecordingTime+");
		Log.i(TAG, String.format("::setStartRecordingTime = %d", startRecordingTimeNs));
	}

	/**
	 * Builds a mixer that carries the background track and the voice track. Each mixed PCM frame
	 * it produces is forwarded into mvAudioEncoder.
	 */
	private void createRealTimeAudioMixer(String audioPath) {
		aosAudioMixer = new AOSAudioMixer();
		aosAudioMixer.prepare(SAMPLE_RATE, new AudioMixerCallBack() {
			@Override
			public void onOutputFormatChanged(MediaFormat mediaFormat) {
				//do nothing
			}

			@Override
			public void onOutputBufferAvailable(MediaFormat mediaFormat, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
				//do nothing
			}

			@Override
			public void onFrameAvaiable(ByteBuffer byteBuffer, int size, long l) {
				mvAudioEncoder.addAudioFrame(byteBuffer.array(), 0, size);
			}

			@Override
			public void onCompeleted() {
				// Completion is forwarded to the encoder as a null, zero-length frame.
				mvAudioEncoder.addAudioFrame(null, 0, 0);
			}
		});
		
		// currentBgmTrack is set to -1 when no background path is given, so it only holds a real
		// track id when one was added.
		if (audioPath != null) { //bgm
			currentBgmTrack = aosAudioMixer.addTrack(audioPath, 0L, 1f, true);
		} else {
			currentBgmTrack = -1;
		}
		voiceTrack = aosAudioMixer.addTrack(1F);
		aosAudioMixer.start();
	}
	
	/**
	 * The mixer app writes to the caller's final output path and descriptor. On completion it
	 * reports RECORD_SUCCESS and deletes tempVoiceOutput.
	 */
	private void createMvAudioMixerApp(String path, int fd, VideoRecorderCallBack callBack) {
		mvAudioMixerApp = new MvAudioMixerApp();
		mvAudioMixerApp.prepare(path, fd, new AudioMixerAppCallBack() {
			@Override
			public void onProgressUpdate(float progress) {
				// The float progress is truncated by the cast, so 42.9 is reported as 42.
				callBack.onProgressUpdate("audio", (long)progress);
			}

			@Override
			public void onCompeleted() {
				callBack.onCompleted(RECORD_SUCCESS);
				tempVoiceOutput.delete();
			}
		});
	}

	/**
	 * Captured frames go to the pitch shifter when it is enabled, otherwise straight to
	 * mvAudioEncoder. If prepare runs out of memory, the failure is reported only when a callback
	 * exists, and aosAudioRecord stays assigned.
	 */
	private void createAOSAudioRecord(final VideoRecorderCallBack callBack, final boolean isPitchShiftEnable, final boolean isEnableAudioRecord) {
		aosAudioRecord = new AOSAudioRecord();
		try {
			TimeLogger.log("FromStart", "aosAudioRecord prepare+");
			aosAudioRecord.prepare(SAMPLE_RATE, new AudioRecordCallBack() {

				@Override
				public void onAudioFrame(byte[] buffer, int offset, int size) {
					if (isPitchShiftEnable) {
						pitchShift.addAudioFrame(buffer, offset, size);
					} else {
						TimeLogger.logFirst(10, "FromStart", "audio onAudioFrame+", "audio onAudioFrame+");
						mvAudioEncoder.addAudioFrame(buffer, offset, size);
					}
				}
			},isEnableAudioRecord);
		} catch (OutOfMemoryError error) {
			if(callBack != null) {
				com.dranoto.facemask.utils.Log.e(TAG, String.format("Error, Not enough memory for audio record."));
				callBack.onCompleted(RECORD_FAILED);
			}
		}
	}

	/**
	 * Shifted frames are fed into mvAudioEncoder, the same encoder as the direct path, so the
	 * muxer gets one audio stream either way. Progress and start events are forwarded only when a
	 * callback exists.
	 */
	private void createMvPitchShift(final PitchShiftProfile pitchShiftProfile, final VideoRecorderCallBack callBack, final boolean isRealTimeMixerEnable) {
		pitchShift = new MvPitchShift(SAMPLE_RATE, CHANNEL_COUNT);
		pitchShift.prepare(pitchShiftProfile, new PitchShiftCallBack() {
			
			@Override
			public void onPitchShiftProgressUpdate(Object... params) {
				if (callBack != null)
					callBack.onPitchShiftProgressUpdate(params);
			}
			
			@Override
			public void onFrameAvaiable(byte[] buffer, int offset, int size) {
				mvAudioEncoder.addAudioFrame(buffer, offset, size);
			}

			@Override
			public void onStartPitchShift() {
				if(callBack!=null)
					callBack.onStartPitchShift();
				
			}
		});
	}

	/**
	 * A voice-only encoder writing into mediaMuxerAudio. A format change is written with a null
	 * buffer and null info, the same convention used for every muxer write in this class.
	 */
	private void createAOSAudioEncoderForVoice() {
		aosAudioEncoderOnlyAudio = new AOSAudioEncoder();
		aosAudioEncoderOnlyAudio.prepare(SAMPLE_RATE, CHANNEL_COUNT, new AudioEncoderCallBack() {
			
			@Override
			public void onOutputFormatChanged(MediaCodec codec, MediaFormat outputFormat) {
				mediaMuxerAudio.writeAudioSampleData(codec.getOutputFormat(), null, null);
			}
			
			@Override
			public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
				mediaMuxerAudio.writeAudioSampleData(codec.getOutputFormat(), codec.getOutputBuffer(index), bufferInfo);
			}
		});
	}

	private void createMvAudioEncoderForVoice() {
		mvAudioEncoderOnlyAudio = new MvAudioEncoder();
		mvAudioEncoderOnlyAudio.prepare(SAMPLE_RATE, CHANNEL_COUNT, new MvAudioEncoderCallBack() {
			@Override
			public void onOutputFormatChanged(MediaFormat mediaFormat) {
				mediaMuxerAudio.writeAudioSampleData(mediaFormat, null, null);
			}

			@Override
			public void onOutputBufferAvailable(MediaFormat mediaFormat, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
				mediaMuxerAudio.writeAudioSampleData(mediaFormat, byteBuffer, bufferInfo);
			}
		});
	}

	/**
	 * An audio-only muxer writing to tempVoiceOutput. On success it turns the mask intervals into
	 * background-audio intervals for audioMixer. On any other result it writes an end-of-stream
	 * sample to mediaMuxer.
	 */
	private void createAOSMediaMuxerForVoice(int defaultRotatableAngle, final VideoRecorderCallBack callBack) {
		mediaMuxerAudio = new AOSMediaMuxer();
		mediaMuxerAudio.prepare(AOSMediaMuxer.MUX_MODE_AUDIO, tempVoiceOutput.getAbsolutePath(), defaultRotatableAngle, new MediaMuxerCallBack() {

			private long maxDurationUs = 0;

			@Override
			public void onProgressUpdate(Object... params) {
				// params[1] is cast to long and kept as the duration passed to audioMixer.
				// params[0] and params[1] are forwarded with the tag "first".
				maxDurationUs = (long) params[1];
				if(callBack!=null)
					callBack.onProgressUpdate(params[0],params[1],"first");
			}

			@Override
			public void onCompleted(String result) {

				switch (result) {
					case "SUCCESS":
						List<AudioFileInterval> audioFileIntervals = new ArrayList<>();
						synchronized (maskIntervals) {
							for (MaskInterval maskInterval : maskIntervals) {
								String audioPath = null;
								String bgmAssetName = maskInterval.getMaskType().getBackgroundAudioPath();
								if (bgmAssetName.length() > 0) {
									switch (maskInterval.getMaskType().getType()) {
										case "ASSET":
											audioPath = new File(context.getFilesDir() + "/" + maskInterval.getMaskType().getMaskPath(), bgmAssetName).getAbsolutePath();
											break;

										case "FILE":
											audioPath = new File(maskInterval.getMaskType().getMaskPath(), bgmAssetName).getAbsolutePath();
											break;
										default:
											break;
									}
									if (audioPath != null) {
										long bgmDurationUs = maskInterval.getMaskType().getBackgroundAudioDuration(context) * 1000;
										Log.d("com.welnolor.aos.encode.AOSVideoRecorder", "onCompleted " + bgmDurationUs);
										long playFrom = maskInterval.getStartTimeUs();
										// The background clip is repeated back to back until the
										// mask interval is covered, and the last copy is clipped
										// to the interval's end.
										while (playFrom < maskInterval.getEndTimeUs()) {
											AudioFileInterval interval = new AudioFileInterval()
													.setAudioFile(audioPath)
													.setStartTimeUs(playFrom);
											playFrom += bgmDurationUs;
											audioFileIntervals.add(interval.setEndTimeUs((Math.min(playFrom, maskInterval.getEndTimeUs()))));
										}
									}
								}
							}
						}
						Log.d(TAG, "onCompleted = " + audioFileIntervals);
						audioMixer.setAudioSourcePath(tempVoiceOutput.getAbsolutePath())
								.setAudioFileIntervals(audioFileIntervals)
								.setAudioFileIntervalsForAction(audioFileIntervalsForAction)
								.setTimeUs(maxDurationUs);

						break;
					default:
						// An empty sample flagged end-of-stream, with zero offset, size and time,
						// is written to the final muxer's audio track.
						MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
						bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
						bufferInfo.offset = 0;
						bufferInfo.size = 0;
						bufferInfo.presentationTimeUs = 0;
						mediaMuxer.writeAudioSampleData(null, null, bufferInfo);
						break;
				}
			}
		});
	}

	/**
	 * This mixer's encoded output goes into mediaMuxer. Its completion deletes the temporary voice
	 * file.
	 */
	private void createMvAudioMixer() {
		audioMixer = new MvAudioMixer();
		audioMixer.prepare(SAMPLE_RATE, MvAudioMixer.OutputMode.ENCODED, new AudioMixerCallBack() {
			@Override
			public void onOutputFormatChanged(MediaFormat mediaFormat) {
				mediaMuxer.writeAudioSampleData(mediaFormat, null, null);
			}

			@Override
			public void onOutputBufferAvailable(MediaFormat mediaFormat, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
				mediaMuxer.writeAudioSampleData(mediaFormat, byteBuffer, bufferInfo);
			}

			@Override
			public void onFrameAvaiable(ByteBuffer outputBuffer, int size, long pts) {
				//do nothing
			}

			@Override
			public void onCompeleted() {
				tempVoiceOutput.delete();
			}
		});
	}

	/**
	 * The output format is read from the codec itself, not from the outputFormat parameter.
	 */
	private void creaetAOSAudioEncoderForFinalOutput() {
		aosAudioEncoder = new AOSAudioEncoder();
		aosAudioEncoder.prepare(SAMPLE_RATE, CHANNEL_COUNT, new AudioEncoderCallBack() {

			@Override
			public void onOutputFormatChanged(MediaCodec codec, MediaFormat outputFormat) {
				mediaMuxer.writeAudioSampleData(codec.getOutputFormat(), null, null);
			}

			@Override
			public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
				mediaMuxer.writeAudioSampleData(codec.getOutputFormat(), codec.getOutputBuffer(index), bufferInfo);
			}
		});
	}

	/**
	 * The one sink for microphone, pitch-shifted or real-time-mixed PCM. Its encoded output goes
	 * to the audio track of mediaMuxer.
	 */
	private void creaetMvAudioEncoderForFinalOutput() {
		mvAudioEncoder = new MvAudioEncoder();
		mvAudioEncoder.prepare(SAMPLE_RATE, CHANNEL_COUNT, new MvAudioEncoderCallBack() {
			@Override
			public void onOutputFormatChanged(MediaFormat mediaFormat) {
				mediaMuxer.writeAudioSampleData(mediaFormat, null, null);
			}

			@Override
			public void onOutputBufferAvailable(MediaFormat mediaFormat, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
				TimeLogger.logOnce("FromStart", "writeAudioSampleData+", "writeAudioSampleData+");
				mediaMuxer.writeAudioSampleData(mediaFormat, byteBuffer, bufferInfo);
			}
		});
	}

	/**
	 * The encoder creates its own input surface and hands it to the caller through
	 * onSurfaceCreated. Frames drawn on that surface come back as encoded buffers for the video
	 * track of mediaMuxer.
	 */
	private void createAOSVideoEncoderForFinalOutput(VideoOutput outputConfig, final VideoRecorderCallBack callBack) {
		videoEncoder = new AOSTextureVideoEncoder();
		videoEncoder.prepare(outputConfig, new VideoEncoderCallBack() {

			@Override
			public void onSurfaceCreated(Surface surface) {
				callBack.onSurfaceCreated(surface);
			}

			@Override
			public void onOutputFormatChanged(MediaCodec codec, android.media.MediaFormat outputFormat) {
				writeVideoSampleData(codec.getOutputFormat(), null, null);
			}

			@Override
			public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
				writeVideoSampleData(codec.getOutputFormat(), codec.getOutputBuffer(index), bufferInfo);
			}

			private void writeVideoSampleData(android.media.MediaFormat mediaFormat, ByteBuffer buffer, MediaCodec.BufferInfo
					bufferInfo) {
				TimeLogger.logOnce("FromStart", "writeVideoSampleData+", "writeVideoSampleData+");
				mediaMuxer.writeVideoSampleData(mediaFormat, buffer, bufferInfo);
			}


		});
	}

	/**
	 * The muxer writes video and audio into tempVoiceOutput. It remembers the last durations
	 * reported for each stream, and these are handed to the mixer app on success.
	 */
	private void createAOSMediaMuxerForFinalOutput(String filePath, int defaultRotatableAngle, final VideoRecorderCallBack callBack) {
		mediaMuxer = new AOSMediaMuxer();
		mediaMuxer.prepare(AOSMediaMuxer.MUX_MODE_VIDEO | AOSMediaMuxer.MUX_MODE_AUDIO, filePath, defaultRotatableAngle, new MediaMuxerCallBack() {

			private long maxVideoDurationUs = 0;
			private long maxAudioDurationUs = 0;

			@Override
			public void onProgressUpdate(Object... params) {
				// params[0] must be a String, or the cast throws. params[1] must be a boxed Long
				// for the cast to succeed.
				switch ((String) params[0]) {
					case "video":
						maxVideoDurationUs = (long) params[1];
						TimeLogger.logOnce("FromStart", "video onProgressUpdate+", "video onProgressUpdate+");
						break;

					case "audio":
						maxAudioDurationUs = (long) params[1];
						TimeLogger.logOnce("FromStart", "audio onProgressUpdate+", "audio onProgressUpdate+");
						break;
					default:
						break;
				}
				// Only video progress reaches the caller. Audio progress just updates
				// maxAudioDurationUs.
				if(callBack!=null && params[0].equals("video"))
					callBack.onProgressUpdate(params);
			}

			@Override
			public void onCompleted(String result) {
				// The mask intervals are turned into background-audio intervals and handed to
				// mvAudioMixerApp, together with the temporary voice file and the recorded audio
				// and video durations, once the muxer finishes successfully.
				if (!MediaMuxerCallBack.SUCCESS.equals(result)) {
					if (callBack != null)
						callBack.onCompleted(RECORD_FAILED);
					return;
				}
				// For example, a mask from 0 to 10,000,000 µs with a 4,000 ms clip gives the
				// intervals [0, 4M], [4M, 8M] and [8M, 10M].
				List<AudioFileInterval> audioFileIntervals = new ArrayList<>();
				synchronized (maskIntervals) {
					for (MaskInterval maskInterval : maskIntervals) {
						String audioPath = null;
						String bgmAssetName = maskInterval.getMaskType().getBackgroundAudioPath();
						Log.d(TAG, "onCompleted bgm: " + bgmAssetName);
						// A mask with an empty background path adds no intervals.
						if (bgmAssetName.length() > 0) {
							// ASSET paths are resolved under the app's files directory plus the
							// mask path. FILE paths are resolved directly under the mask path. Any
							// other type leaves audioPath null and is skipped.
							switch (maskInterval.getMaskType().getType()) {
								case "ASSET":
									audioPath = new File(context.getFilesDir() + "/" + maskInterval.getMaskType().getMaskPath(), bgmAssetName).getAbsolutePath();
									break;

								case "FILE":
									audioPath = new File(maskInterval.getMaskType().getMaskPath(), bgmAssetName).getAbsolutePath();
									break;
								default:
									break;
							}
							if (audioPath != null) {
								// The mask reports its background audio duration in milliseconds;
								// it is scaled to microseconds to match the interval times. If it
								// came back as 0 or less, the loop below adds no intervals for
								// this mask.
								long bgmDurationUs = maskInterval.getMaskType().getBackgroundAudioDuration(context) * 1000;
								Log.d("com.welnolor.aos.encode.AOSVideoRecorder", "onCompleted duration: " + bgmDurationUs);
								long playFrom = maskInterval.getStartTimeUs();
								while (bgmDurationUs > 0 && playFrom < maskInterval.getEndTimeUs()) {
									AudioFileInterval interval = new AudioFileInterval()
											.setAudioFile(audioPath)
											.setStartTimeUs(playFrom);
									playFrom += bgmDurationUs;
									audioFileIntervals.add(interval.setEndTimeUs((Math.min(playFrom, maskInterval.getEndTimeUs()))));
								}
							}
						}
					}
				}

				Log.d("com.welnolor.aos.encode.AOSVideoRecorder", "onCompleted = " + audioFileIntervals + " maxDurationUs = " + maxVideoDurationUs + " " + maxAudioDurationUs);
				// The caller is told about success through the completion callback registered in
				// createMvAudioMixerApp, not here.
				mvAudioMixerApp.setAudioSourcePath(tempVoiceOutput.getAbsolutePath())
						.setAudioFileIntervals(audioFileIntervals)
						.setAudioFileIntervalsForAction(audioFileIntervalsForAction)
						.setTimeUs(maxVideoDurationUs, maxAudioDurationUs);


			}
		});
	}

	public AOSTextureVideoEncoder getVideoEncoder() {
		return videoEncoder;
	}

	/**
	 * Requires prepare first, so that maskIntervals is non-empty. The microphone stops before the
	 * last mask interval is closed at the current offset, and then the video encoder gets its end
	 * of input.
	 */
	public void stopRecording() {
		if(aosAudioRecord != null) {
			aosAudioRecord.stop();

		}
		synchronized (maskIntervals) {
			maskIntervals.get(maskIntervals.size() - 1).setEndTimeUs((System.nanoTime() - startRecordingTimeNs) / 1000);
		}
		if (videoEncoder != null) {
			videoEncoder.signalEndOfInputStream();
		}
	}

	/**
	 * The type is stored even when not recording. While recording, the current interval is closed
	 * and a new one opened at the same offset, so switching at 3.2 s ends one interval and starts
	 * the next at 3,200,000 µs with no gap. The pitch profile changes outside the lock and falls
	 * back to ORIGINAL when null.
	 */
	public void setMask(MaskType type) {
		maskType = type;
		synchronized (this) {
			if (!recording) {
				return;
			}
			long timeUs = (System.nanoTime() - startRecordingTimeNs) / 1000;
			synchronized (maskIntervals) {
				maskIntervals.get(maskIntervals.size() - 1).setEndTimeUs(timeUs);
				maskIntervals.add(new MaskInterval(type).setStartTimeUs(timeUs));
			}
		}

		if (pitchShift != null) {
			PitchShiftProfile profile = type.getPitchShiftProfile();
			pitchShift.setPitchShiftProfile(profile != null ? profile : PitchShiftProfile.ORIGINAL);
		}
	}

	/**
	 * The record width and height are only stored and returned here.
	 */
	public int getRecordWidth() {
		return recordWidth;
	}

	public void setRecordWidth(int recordWidth) {
		this.recordWidth = recordWidth;
	}
	
	public int getRecordHeight() {
		return recordHeight;
	}

	public void setRecordHeight(int recordHeight) {
		this.recordHeight = recordHeight;
	}

	/**
	 * Stops the microphone and clears recording so that later setMask and onAction calls are
	 * ignored. It then closes the last interval and cancels the pitch shifter. Unlike
	 * stopRecording, it does not signal the video encoder.
	 */
	public void cancelRecording() {
		com.dranoto.facemask.utils.Log.d(TAG, "cancelRecording Dorvan");
		if(aosAudioRecord != null) {
			aosAudioRecord.stop();
		}
		synchronized (this) {
			recording = false;
		}
		synchronized (maskIntervals) {
			maskIntervals.get(maskIntervals.size() - 1).setEndTimeUs((System.nanoTime() - startRecordingTimeNs) / 1000);
		}

		if (pitchShift != null) {
			pitchShift.cancelRecording();
		}

	}
	/**
	 * Adds one sound-effect interval for the current mask at the current offset. Action 0 and an
	 * empty mask list are ignored. A new effect is added only when none exists yet or the last one
	 * has ended, so effects never overlap.
	 */
	public void onAction(Context context, int action) {
		synchronized (this) {
			if (!recording) {
				return;
			}
			synchronized (maskIntervals) {
				if (action == 0 || maskIntervals.isEmpty()) {
					return;
				}
				long timeUs = (System.nanoTime() - startRecordingTimeNs) / 1000;
				String soundEffectFilePath = null;
				// For example, a 1,500 ms effect triggered at 2 s covers [2,000,000, 3,500,000]. A
				// second action at 3 s is dropped, while one at 3.6 s is added.
				if (audioFileIntervalsForAction.isEmpty()) {
					MaskType maskType = maskIntervals.get(maskIntervals.size() - 1).getMaskType();
					String soundEffectAssetPath = maskType.getSoundEffectAudioPath();
					long soundEffectDuration = maskType.getSoundEffectAudioDuration(context);
					// The effect needs a non-empty path and a positive duration. For mask types
					// other than ASSET or FILE, the interval is still added but with a null file
					// path.
					if (soundEffectAssetPath.length() > 0 && soundEffectDuration > 0) {
						switch (maskType.getType()) {
							case "ASSET":
								soundEffectFilePath = new File(context.getFilesDir() + "/" + maskType.getMaskPath(), soundEffectAssetPath).getAbsolutePath();
								Log.d(TAG, "ASSET: soundEffectFilePath: "+ soundEffectFilePath);
								break;

							case "FILE":
								soundEffectFilePath = new File(maskType.getMaskPath(), soundEffectAssetPath).getAbsolutePath();
								Log.d(TAG, "FILE: soundEffectFilePath: "+ soundEffectFilePath);
								break;

							default:
								break;
						}
						audioFileIntervalsForAction.add(new AudioFileInterval()
								.setAudioFile(soundEffectFilePath)
								.setStartTimeUs(timeUs)
								.setEndTimeUs(timeUs + soundEffectDuration * 1000));
					}
				} else if (timeUs >= audioFileIntervalsForAction.get(audioFileIntervalsForAction.size() - 1).getEndTimeUs()) {
					MaskType maskType = maskIntervals.get(maskIntervals.size() - 1).getMaskType();
					String soundEffectAssetPath = maskType.getSoundEffectAudioPath();
					long soundEffectDuration = maskType.getSoundEffectAudioDuration(context);
					if (soundEffectAssetPath.length() > 0 && soundEffectDuration > 0) {
						switch (maskType.getType()) {
							case "ASSET":
								soundEffectFilePath = new File(context.getFilesDir() + "/" + maskType.getMaskPath(), soundEffectAssetPath).getAbsolutePath();
								Log.d(TAG, "ASSET: soundEffectFilePath: "+ soundEffectFilePath);
								break;

							case "FILE":
								soundEffectFilePath = new File(maskType.getMaskPath(), soundEffectAssetPath).getAbsolutePath();
								Log.d(TAG, "FILE: soundEffectFilePath: "+ soundEffectFilePath);
								break;

							default:
								break;
						}
						audioFileIntervalsForAction.add(new AudioFileInterval()
								.setAudioFile(soundEffectFilePath)
								.setStartTimeUs(timeUs)
								.setEndTimeUs(timeUs + soundEffectDuration * 1000));
					}
				}
			}
		}
	}
}
