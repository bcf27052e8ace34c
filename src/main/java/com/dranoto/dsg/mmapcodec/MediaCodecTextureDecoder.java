/*
 * Decodes video with MediaCodec straight onto a Surface whose texture belongs to one of three
 * owners: the advanced-mode EGL helper or the GL surface view during preview, or the texture
 * encoder otherwise. init configures and starts the codec, reading samples from a MediaExtractor
 * when a file name is given or from caller buffers otherwise, and can pre-roll to a start seek
 * point. getNextFrame then feeds input and drains output until a frame at or after the requested
 * time is rendered. On the owner's thread it latches that frame into the texture whose id it
 * returns. State such as the end-of-stream flags, the frame counters and the slot index mIndex is
 * shared across these calls, so init comes before getNextFrame and closeCodec comes last. A static
 * probe checks whether a set of encoders and decoders can be configured together, and two nested
 * helpers wrap an offscreen EGL pbuffer and a SurfaceTexture.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.os.util.LockRunnable;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;
import com.dranoto.dsg.mmap.api.videoeditor.pregen.PreGeneratorEngine;
import com.dranoto.dsg.mmapcodec.booster.DecoderBoosterEngine;
import com.dranoto.dsg.mmapegl.EGLHelplerUtil;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class MediaCodecTextureDecoder extends Codec implements CodecConstants {

	private static String TAG = "Video Decoder";
	/**
	 * Frame size copied from the init params; it is used only to build the input format when no
	 * file name is given.
	 */
	int m_iWidth;
	int m_iHeight;
	int m_iOutBufferSize;
	EMvMediaCodecType m_iVideoCodecType;
	/**
	 * When true, enables the extra debug logs around init, each frame and close; because it is
	 * final, those branches are fixed at compile time.
	 */
	private static final boolean VERBOSE = true;

	private MediaCodec decoder;
	/**
	 * Reused by every dequeueOutputBuffer call in processFrame; its flags are checked for end of
	 * stream after each pass of the decode loop.
	 */
	private MediaCodec.BufferInfo info;
	/**
	 * Cached once after start; the indices returned by dequeueInputBuffer point into this array.
	 */
	private ByteBuffer[] inputBuffers;

	/**
	 * Set only when processFrame sees INFO_OUTPUT_FORMAT_CHANGED, so GetOutputFormat needs at
	 * least one such event first.
	 */
	private MediaFormat mFormat;

// Current encoded input media format
	private MediaFormat m_pInFormat;

	private String m_pMimeType = null;
// Decoder status
	private boolean m_bDecoderStarted = false;
// Make Usable Flag
	private boolean m_bMakeUsable = false;
// Make Usable Seek Point
	private long m_nStartSeek = 0;

	/**
	 * True once an end-of-stream input buffer has been queued; after that no samples are read and
	 * input dequeues stop blocking. A seek with the decoder started clears it.
	 */
	private boolean isEOS = false;

// Decoder EOF flag
	private volatile boolean bEOFReached = false;
// Decoding result
	private volatile boolean bFrameSucess = false;
	/**
	 * True only while one pass of the decode loop in processFrame is running.
	 */
	private volatile boolean bIsDecodingTaskActive = false;
// Total Decoded Frames.
	private int nDecodedFrames = 0;

	/**
	 * Texture id handed out by the last processFrame; it is 0 when no frame was produced.
	 */
	private int texture = 0;
// MediaExtractor used
	private boolean extractorUsed = false;
	private MediaExtractor m_pExtractor = null;
	/**
	 * Second extractor on the same file, opened on a worker thread and used only to find the
	 * previous sync sample for fast-motion jumps.
	 */
	private MediaExtractor extractorForIFrameCalculation = null;
	/**
	 * Background job that opens the second extractor; processFrame calls get on it before anything
	 * else.
	 */
	private LockRunnable<Void> lockRunnable = null;

	/**
	 * Init params kept so that they can be passed to the booster and pre-generation engines on
	 * each query.
	 */
	private CodecInitParams codecInitParams = null;

	private boolean m_bDecoderToTexture = true;
	public ByteBuffer decodedFrameData;
	/**
	 * Slot taken from the texture owner in initCodec; it selects this decoder's Surface,
	 * SurfaceTexture, texture id and frame counter in that owner, and closeCodec hands it back.
	 */
	private int mIndex = 0;

	/**
	 * Holds the presentation times queued to the codec and maps decoded buffer times back with
	 * getTime; it is enabled only outside preview.
	 */
	private TimeMap timeMap = new TimeMap();

	/**
	 * Count of frames rendered to the Surface since init; it is compared with the owner's per-slot
	 * frame counter to decide whether to wait before updateTexImage.
	 */
	long frameCountToWait = 0;
	/**
	 * Reads the colour format from mFormat, which stays null until processFrame has seen an output
	 * format change.
	 */
	public int GetOutputFormat() {
		return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
	}

	public boolean bIsDecoderStarted () {
		return this.m_bDecoderStarted;
	}

	/**
	 * Sets params.mCodecStatus to MV_CS_FAIL first and to MV_CS_OK only after the codec has
	 * started, so any earlier return reports failure. The slot and the Surface are chosen by the
	 * same preview and advanced-mode tests that closeCodec uses.
	 */
	private CodecInitParams initCodec( CodecInitParams params) {
		codecInitParams = params;
		frameCountToWait = 0;
		// Reserves a slot from the owner that will consume the decoded texture; outside preview,
		// the encoder's frame counter for that slot is reset to 0 to match frameCountToWait.
		if(Engine.getInstance().isPreview())
		{
			if (Engine.getInstance().isAdvancedMode()) {
				mIndex = EGLHelplerUtil.getInstance().getNextIndex();
			} else {
				mIndex = Engine.getInstance().getMmsaGLSurfaceView().getNextIndex();
			}
		}
		else {
			mIndex = MediaCodecTextureEncoder.getInstance().getNextIndex();
			MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex] = 0;
		}
		params.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;

		m_iWidth = params.mWidth;
		m_iHeight = params.mHeight;
		m_iVideoCodecType = params.mCodecType;
		// Any non-zero mMakeUsable turns on the pre-roll below; mStartSeek is multiplied by 1000
		// there before being given to the extractor.
		m_bMakeUsable = (params.mMakeUsable == 0) ? false : true;
		m_nStartSeek = params.mStartSeek;
		m_bDecoderStarted = false;

		Surface surface = null;

		if(Engine.getInstance().isPreview()) {
			if (Engine.getInstance().isAdvancedMode()) {
				surface = EGLHelplerUtil.getInstance().getSurface(mIndex);
			} else {
				surface = Engine.getInstance().getMmsaGLSurfaceView().getSurface(mIndex);
			}
		}
		else {
			surface = MediaCodecTextureEncoder.getInstance().getSurface(mIndex);
		}

		// With a file name, samples come from a MediaExtractor and the decoder is configured from
		// the video track's own format; without one, the caller feeds raw buffers and the format
		// is built from the mime type, width and height.
		if (params.mFileName != null) {
			Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be " +  params.mFileName);
			m_pExtractor = new MediaExtractor();

			// Opens the second extractor on a named worker thread while the main one is set up
			// here; the task ends by quitting its own thread, whose name includes this object's
			// hash code.
			lockRunnable = new LockRunnable<Void>() {
				@Override
				protected Void execute() {
					extractorForIFrameCalculation =  new MediaExtractor();
					try {
						extractorForIFrameCalculation.setDataSource(params.mFileName);
					} catch (Exception e) {
						Log.e("mediaCodectextureDecoder","Extractor Set Data Source failed");
					}
					// Selects the first track whose mime type starts with video/, the same rule
					// the main extractor uses below.
					for (int i = 0; i < extractorForIFrameCalculation.getTrackCount(); i++) {
						MediaFormat format = extractorForIFrameCalculation.getTrackFormat(i);
						String mime = format.getString(MediaFormat.KEY_MIME);
						if (mime.startsWith("video/")) {
							extractorForIFrameCalculation.selectTrack(i);
							break;
						}
					}
					ThreadFactory.quit("EXTRACTOR" + MediaCodecTextureDecoder.this.hashCode());
					return null;
				}
			};
			ThreadFactory.post("EXTRACTOR" + hashCode(), lockRunnable);

			try {
				m_pExtractor.setDataSource(params.mFileName);
			} catch (Exception e) {
				Log.e("mediaCodectextureDecoder","Extractor Set Data Source failed");
				// Returns with the status still MV_CS_FAIL, before any decoder has been created.
				return params;
			}

			// Only the first video track is used; if the file has no video track, no decoder is
			// created here.
			for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
				MediaFormat format = m_pExtractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					m_pExtractor.selectTrack(i);
					try {
						decoder = MediaCodec.createDecoderByType(mime);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Configuring the decoder with the owner's Surface makes
					// releaseOutputBuffer(index, true) draw the frame into that owner's
					// SurfaceTexture.
					decoder.configure(format, surface, null, 0);
					break;
				}
			}
		}
		else {
			Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be null");
			// Only H.264 and MPEG-4 map to a mime type here.
			if (m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_H264) {
				m_pMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
			}

			if (m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_MPEG) {
				m_pMimeType = MediaFormat.MIMETYPE_VIDEO_MPEG4;
			}

			try {
				decoder = MediaCodec.createDecoderByType(m_pMimeType);
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_pInFormat = MediaFormat.createVideoFormat(m_pMimeType, m_iWidth, m_iHeight);
			decoder.configure(m_pInFormat, surface, null, 0);
		}

		if (decoder == null) {
			Log.e(TAG, "Video Decoder Initialization Failed");
			return params;
		}

		// start must come before getInputBuffers; the array is cached for processFrame.
		decoder.start();
		this.inputBuffers = decoder.getInputBuffers();
		this.info = new MediaCodec.BufferInfo();

		isEOS = false;

		if (VERBOSE){
			Log.d(TAG, "startDecoder -");
		}

		m_bDecoderStarted = true;

		Log.d(TAG, "startDecoder- " + m_bDecoderStarted);

		nDecodedFrames = 0;

		Log.d(TAG, "startDecoder- " + m_bDecoderStarted);

		params.mCodecStatus = EMvCodecStatus.MV_CS_OK;

		// Cleared on every init, so no times carry over from an earlier stream.
		timeMap.setEnable(!Engine.getInstance().isPreview());
		timeMap.clear();

// Do Make Usable for the Decoder.
// Then pass buffers till the active time matches the actual seek time.
		if (m_bMakeUsable == true) {

			Log.d("TexDecoder","Make Usable Active: Seek to time msec: " + this.m_nStartSeek);

			if (this.m_nStartSeek > 0)
			{
				this.m_pExtractor.seekTo(this.m_nStartSeek * 1000,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}

// Do make usable now.

			boolean isReady = false;

			// A zero timeout makes both dequeue calls non-blocking, so the loop keeps polling
			// input and output in turn.
			final int TIMEOUT_USEC = 0;
			ByteBuffer[] decInputBuffers = decoder.getInputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			// Extractor times of the queued samples in submission order, used to find the sample
			// that follows each decoded frame.
			List<Long> outTime = new ArrayList<Long>();

			while(!isReady)
			{

				if(!isEOS) {
					int inIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
					if (inIndex >= 0) {

						// The booster applies only in preview, and only when the engine accepts
						// the current sample time for these init params.
						if(DecoderBoosterEngine.getEngine().isSupport()&&Engine.getInstance().isPreview()) {
							if(DecoderBoosterEngine.getEngine().useBooster(m_pExtractor.getSampleTime(),codecInitParams)) {
								// skip ahead only from a non-sync sample
								if(m_pExtractor.getSampleFlags()==0) {
									Log.i(TAG,String.format("::initCodec: DecoderBoosterEngine sampleTime=%d",m_pExtractor.getSampleTime()));
									m_pExtractor.seekTo(m_pExtractor.getSampleTime(), MediaExtractor.SEEK_TO_NEXT_SYNC);
									Log.i(TAG, String.format("::initCodec: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
								}
							}
						}
						ByteBuffer buffer = decInputBuffers[inIndex];
						int sampleSize = m_pExtractor.readSampleData(buffer, 0);

						if (sampleSize < 0) {
							Log.d("DecodeActivity","InputBuffer BUFFER_FLAG_END_OF_STREAM" );
							// An empty read means the track ran out before the seek point; end of
							// stream is queued and init returns with the status already MV_CS_OK.
							decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							isEOS = true;
							return params;
						} else {

							long presentationTimeUs = m_pExtractor.getSampleTime();

							outTime.add(presentationTimeUs);
							// The raw sample time goes into outTime but the codec gets it through
							// timeMap, so decoded times are mapped back with getTime before the
							// lookup.
							decoder.queueInputBuffer(inIndex, 0, sampleSize, timeMap.pushTime(presentationTimeUs), 0);
							m_pExtractor.advance();
						}
					}
				}

				int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
				switch (outIndex) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						Log.d("DecodeActivity", "New format " + decoder.getOutputFormat());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
						break;
					default:

						Log.d("Decode Activity", "Buffer of size " + info.size + " , time " + info.presentationTimeUs);

						// Released without rendering, so pre-roll frames never reach the Surface.
						decoder.releaseOutputBuffer(outIndex, false);

						long refTime = timeMap.getTime(info.presentationTimeUs);

						// Finds the decoded frame among the queued times and takes the sample
						// after it. For example, outTime [0, 33333, 66666] with a decoded 33333
						// gives nextTime 66666, which is then compared with the seek time.
						int listIndex = outTime.indexOf(refTime);

						long nextTime = outTime.get(listIndex + 1);

						isReady = nextTime >= m_nStartSeek * 1000;
						break;
				}

				// End of stream on the output during pre-roll ends init early, and the status
				// stays MV_CS_OK.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.e("DecodeActivity","ERROR! OutputBuffer BUFFER_FLAG_END_OF_STREAM in Init? File too small");
					return params;
				}
			}

			Log.d("DecodeActivity","Decoder is ready and is giving frames.");

		}
		return params;
	}

	/**
	 * Hands the slot back to the owner picked by the preview and advanced modes at close time. It
	 * stops and releases the codec only if it started, and releases whichever extractors exist.
	 */
	@Override
	public void closeCodec() {
		Log.i(TAG, "::closeCodec:");
		if(Engine.getInstance().isPreview()) {
			if (Engine.getInstance().isAdvancedMode()) {
				EGLHelplerUtil.getInstance().onCloseDecoder(mIndex);
			} else {
				Engine.getInstance().getMmsaGLSurfaceView().onCloseDecoder(mIndex);
			}
		}
		else {
			MediaCodecTextureEncoder.getInstance().onCloseDecoder(mIndex);
		}
		if (m_bDecoderStarted) {
			decoder.stop();
			decoder.release();
		}

		if ( m_pExtractor != null) {
			m_pExtractor.release();
		}

		Log.d(TAG, "Total Decoded Frames are " + nDecodedFrames);

		if(extractorForIFrameCalculation != null) {
			extractorForIFrameCalculation.release();
		}
		m_bDecoderStarted = false;

		if (VERBOSE)
			Log.d(TAG, "CloseCodec -");
	}

	/**
	 * True once processFrame has seen an end-of-stream output buffer; a seek with the started
	 * decoder clears it.
	 */
	public boolean IsEOFReached() {

		Log.d(TAG,"IsEOFReached " + this.bEOFReached);
		return this.bEOFReached;
	}

	/**
	 * Either performs a requested seek and returns MV_CS_BUSY with the new extractor time, or
	 * loops until a frame at or after mInTimeStamp is rendered and then latches it into the
	 * owner's texture. The status ends as MV_CS_OK with a texture id, as MV_CS_BUSY with id 0 when
	 * no output is ready, or as MV_CS_EXCEPTION after a thrown error. MV_CS_EOF overrides any of
	 * these once end of stream is seen.
	 */
	private CodecFrameParams processFrame( CodecFrameParams params) {
		if (VERBOSE) {
			Log.d(TAG, "ProcessFrame +");
		}
		// Runs before any use of the second extractor below.
		if (lockRunnable != null) {
			lockRunnable.get();
		}
		// Starts as MV_CS_EXCEPTION; every return path below overwrites it.
		params.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
		int error = 0;
		bFrameSucess = false;
		try {
			// Seek request: maps the seek mode to an extractor sync mode, with CLOSEST used for
			// anything other than PREVIOUS or NEXT. It then flushes a started decoder so that no
			// frames from before the seek come out, and clears both end-of-stream flags. No frame
			// is decoded on this call.
			if (m_pExtractor != null && params.mSeekMode != EMvCodecSeekMode.MV_CSM_NONE) {
				Log.i(TAG,"Decoder Seek Requested with Flag Set to " + params.mSeekMode);
				Log.i(TAG,"Decoder Seek to Time is :" + params.mInTimeStamp + " , Extractor time is  " + m_pExtractor.getSampleTime());
				if (params.mSeekMode == EMvCodecSeekMode.MV_CSM_PREVIOUS)
					m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				else if (params.mSeekMode == EMvCodecSeekMode.MV_CSM_NEXT)
					m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_NEXT_SYNC);
				else
					m_pExtractor.seekTo(params.mInTimeStamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				if(this.m_bDecoderStarted)
				{
					Log.i(TAG,"Flushing the Decoder.. ");
					decoder.flush();
					isEOS = false;
					bEOFReached = false;
				}
				Log.i(TAG,"Decoder Seek Done.. Active Time is  " + m_pExtractor.getSampleTime());
				params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
				params.mOutTimeStamp = m_pExtractor.getSampleTime();
				return params;
			}

			// Fast motion: if the main extractor is behind the sync sample before the requested
			// time, it jumps there and skips the samples in between. For example, with a sync
			// sample at 4,000,000 us, a request at 4,500,000 and the extractor at 1,000,000, it
			// seeks to 4,000,000.
			if (Engine.getInstance().isSupportFastMotion()) {
				extractorForIFrameCalculation.seekTo(params.mInTimeStamp,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				long iFrameMarker = extractorForIFrameCalculation.getSampleTime();
				if (m_pExtractor.getSampleTime() < iFrameMarker) {
					m_pExtractor.seekTo(params.mInTimeStamp,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				}
			}

			// When pre-generated frames cover this time in simple preview and the call is on the
			// surface view's thread, the frame comes from the pre-generation engine and the codec
			// is not touched.
			if(PreGeneratorEngine.getEngine().isSupport()&&Engine.getInstance().isPreview()
					&&!Engine.getInstance().isAdvancedMode()
					&&PreGeneratorEngine.getEngine().usePreGeneratored(params.mInTimeStamp,codecInitParams)) {
				MmsaGLSurfaceView surfaceView = Engine.getInstance().getMmsaGLSurfaceView();
				Thread encoderThread = surfaceView.getCurrentThread();
				Thread currentThread = Thread.currentThread();
				if (encoderThread.equals(currentThread)) {
					return PreGeneratorEngine.getEngine().getCodecFrameParams(params,codecInitParams);
				}
			}
			if (m_bDecoderStarted) {
				// Each pass queues at most one input and checks one output. The loop ends when a
				// frame is rendered or end of stream is seen, and returns early as BUSY when no
				// output is ready.
				while (!bFrameSucess) {
					bIsDecodingTaskActive = true;

					// -1 blocks until an input buffer is free; after the end of input, a zero
					// timeout is used instead, so the loop does not wait on input.
					final int TIMEOUT_USEC = -1;
					int inIndex;
					Log.i(TAG, "::processFrame:00");
					if (!isEOS) {
						inIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
					} else {
						inIndex = decoder.dequeueInputBuffer(0);
					}
					Log.i(TAG, "::processFrame: inIndex=" + inIndex);
					if (inIndex >= 0) {
						ByteBuffer buffer = inputBuffers[inIndex];
						int sampleSize = 0;
						if (!isEOS) {
							if (m_pExtractor != null) {
								Log.i(TAG, " Extractor time is  " + m_pExtractor.getSampleTime());

								if(DecoderBoosterEngine.getEngine().isSupport()&&Engine.getInstance().isPreview()) {
									if(DecoderBoosterEngine.getEngine().useBooster(m_pExtractor.getSampleTime(),codecInitParams)) {
										// skip ahead only from a non-sync sample
										if(m_pExtractor.getSampleFlags()==0) {
											Log.i(TAG,String.format("::processFrame: DecoderBoosterEngine sampleTime=%d",m_pExtractor.getSampleTime()));
											m_pExtractor.seekTo(m_pExtractor.getSampleTime(), MediaExtractor.SEEK_TO_NEXT_SYNC);
											Log.i(TAG, String.format("::processFrame: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
										}
									}
								}
								sampleSize = m_pExtractor.readSampleData(buffer, 0);
							} else {
								// Without an extractor, the caller's buffer is copied from
								// position 0 and mInBufferSize is taken as the sample size, so the
								// codec buffer must have room for the whole caller buffer.
								sampleSize = params.mInBufferSize;
								Log.i(TAG, "::processFrame:" + sampleSize);
								Log.i(TAG, "::processFrame:" + params.mInBufferData.capacity());
								Log.i(TAG, "::processFrame:" + buffer.capacity());
								buffer.position(0);
								params.mInBufferData.position(0);
								buffer.put(params.mInBufferData);
							}
						}

						// An empty read, or a caller size of 0, queues end of stream only the
						// first time; later passes queue no sample into the dequeued buffer.
						if (sampleSize <= 0) {
							Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
							if (!isEOS) {
								decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								isEOS = true;
							}
						} else {
							if (m_pExtractor != null) {
								// Extractor times go through timeMap, while caller buffers use
								// mInTimeStamp directly.
								decoder.queueInputBuffer(inIndex, 0, sampleSize, timeMap.pushTime(m_pExtractor.getSampleTime()), 0);
								Log.d(TAG, "Submitting in frame with size " + sampleSize + ", inTimeStamp : " + m_pExtractor.getSampleTime() + " to buffer index " + inIndex);
								m_pExtractor.advance();
							} else {
								Log.d(TAG, "Submitting frame " + inIndex + " to dec, size = " + sampleSize);
								decoder.queueInputBuffer(inIndex, 0, sampleSize, params.mInTimeStamp, 0);
								Log.d(TAG,"Submitted frame " + inIndex + " to dec, size = " + sampleSize);
							}
						}
					}

					Log.i(TAG, "::processFrame:before dequeueOutputBuffer");

					final int TIMEOUT_USEC_BUFFER = 0;
					int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC_BUFFER);
					Log.i(TAG, "::processFrame:after dequeueOutputBuffer, outIndex=" + outIndex);

					// Mapped time of the buffer info; it is meaningful only in the default case,
					// where a real buffer was returned.
					long refTime = timeMap.getTime(info.presentationTimeUs);
					switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							mFormat = decoder.getOutputFormat();
							Log.d(TAG, "The Output Format is : " + mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							Log.d(TAG, "dequeueOutputBuffer timed out!");
							params.mOutTextureId = 0;
							// No output is ready, so BUSY is reported without rendering; the
							// queued input stays in the codec for the next call.
							params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
							return params;
						default:
							Log.d(TAG, "Surface decoder given buffer " + outIndex + " (size=" + info.size + ")");
							Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);
							// Renders only non-empty frames whose mapped time is at or after the
							// requested time, and drops earlier frames. For example, with a
							// request of 1,000,000 us, an output at 966,666 is dropped and one at
							// 1,000,000 is rendered.
							boolean doRender = false;
							if(info.size != 0) {
								if (params.mInTimeStamp <= refTime) {
									doRender = true;
								}
							}
							decoder.releaseOutputBuffer(outIndex, doRender);
							if (doRender) {
								nDecodedFrames++;
								bFrameSucess = true;
								params.mOutTimeStamp = refTime;
								// Counts frames sent to the Surface so that the latch below can
								// wait until the owner's frame counter catches up.
								frameCountToWait = frameCountToWait + 1;
							}
							break;
					}

					// All decoded frames have been rendered, we can stop playing now
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
						// Ends the loop with bFrameSucess true even when no frame was rendered, so
						// the code below runs and the status becomes EOF.
						bEOFReached = true;
						bFrameSucess = true;
					}
					bIsDecodingTaskActive = false;
					if (VERBOSE) {
						Log.d(TAG, "GetFrameTask -");
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "We had an Exception when handling Process Frame.. : [MV_ERROR] " + e);
			error = 1;

		}
		if(VERBOSE)
			Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);

		// updateTexImage is called only on the owner's thread; on any other thread the texture id
		// is still returned, but without a latch.
		if (bFrameSucess) {
			if(Engine.getInstance().isPreview()) {
				if (Engine.getInstance().isAdvancedMode()) {
					EGLHelplerUtil instance = EGLHelplerUtil.getInstance();
					Thread encoderThread = instance.getCurrentThread();
					Thread thread = Thread.currentThread();
					Log.i(TAG, String.format("::processFrame: %s,%s", encoderThread, thread));
					if (encoderThread.equals(thread)) {
						instance.getSurfaceTexture(mIndex).updateTexImage();
						Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
					} else {
						Log.i(TAG, "::processFrame:not from encoder thread");
					}
					texture = instance.getTextureId(mIndex);
				} else {
					MmsaGLSurfaceView surfaceView = Engine.getInstance().getMmsaGLSurfaceView();
					Thread encoderThread = surfaceView.getCurrentThread();
					Thread thread = Thread.currentThread();
					if (encoderThread.equals(thread)) {
						SurfaceTexture surfaceTexture = surfaceView.getSurfaceTexture(mIndex);
						Log.i(TAG, String.format("::processFrame: %s %s", surfaceTexture,Thread.currentThread().getName()));
						// Holds the SurfaceTexture monitor and, if the owner has counted fewer
						// frames than this decoder rendered, waits on it for at most 30 ms before
						// latching, so that an earlier frame is not latched in its place.
						synchronized (surfaceTexture) {
							try {
								long frameCount = surfaceView.mSurfaceFrameCount[mIndex];
								Log.i(TAG, String.format("::processFrame: %d %d", frameCount, frameCountToWait));
								if ((frameCount) < frameCountToWait) {
									surfaceTexture.wait(30);
								}
								surfaceTexture.updateTexImage();
								Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					texture = surfaceView.getTextureId(mIndex);
				}
			}
			else {
				Thread encoderThread = MediaCodecTextureEncoder.getInstance().getCurrentThread();
				Thread thread = Thread.currentThread();
				if (encoderThread.equals(thread)) {
					SurfaceTexture surfaceTexture = MediaCodecTextureEncoder.getInstance().getSurfaceTexture(mIndex);
					synchronized (surfaceTexture) {
						try {
							long frameCount = MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex];
							if ((frameCount) < frameCountToWait) {
								// With no timeout, this wait returns only when the monitor is
								// notified or the thread is interrupted.
								surfaceTexture.wait();
							}
							surfaceTexture.updateTexImage();
							Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.i(TAG, "::processFrame:not from encoder thread");
				}
				texture = MediaCodecTextureEncoder.getInstance().getTextureId(mIndex);
			}
			params.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
		} else {
			// No frame: the texture is 0, and the status is EXCEPTION if an exception was caught,
			// or BUSY otherwise.
			texture = 0;
			if(error != 0) {
				params.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
			}
			else {
				params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
			}
		}
		params.mOutTextureId = texture;
		// EOF overrides the status even when a frame was rendered in the same pass.
		params.mLastFrame = bEOFReached ? 1 : 0;
		if(bEOFReached == true)
			params.mDecodeStatus = EMvCodecStatus.MV_CS_EOF;
		return params;
	}

	public int getTexture() {
		return texture;
	}

	/**
	 * Pairs an offscreen EGL context with a SurfaceTexture over a new texture and exposes a
	 * Surface that a codec can render to; onFrameAvailable sets a flag that awaitNewImage
	 * consumes.
	 */
	public static class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
		private STextureRender mTextureRender;
		private SurfaceTexture mSurfaceTexture;
		private Surface mSurface;
		private boolean mFrameAvailable;

		public CodecOutputSurface() {
			setup();
		}


		/**
		 * The order matters: the context must exist and be current before createTexture, which
		 * checks for a current display and context and generates the texture that the
		 * SurfaceTexture wraps.
		 */
		private void setup() {
			mTextureRender = new STextureRender();
			mTextureRender.eglSetup();
			mTextureRender.makeCurrent();
			mTextureRender.createTexture();
			Log.d(TAG, "textureID=" + mTextureRender.getTextureId());
			mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
			mSurfaceTexture.setOnFrameAvailableListener(this);
			mSurface = new Surface(mSurfaceTexture);
		}


		/**
		 * Releases the Surface and tears down EGL; the fields are then null, so the getters and
		 * drawImage cannot be used afterwards.
		 */
		public void release() {
			mSurface.release();
			mTextureRender.eglDestroy();
			mTextureRender = null;
			mSurface = null;
			mSurfaceTexture = null;
		}


		public Surface getSurface() {
			return mSurface;
		}

		public int getTextureID() {
			return mTextureRender.getTextureId();
		}


		/**
		 * Does not block: with no flagged frame it returns at once; otherwise it clears the flag
		 * and latches only if an EGL context is current on this thread. A missing display is only
		 * logged.
		 */
		public void awaitNewImage() {
			if (!mFrameAvailable) {
				return;
			}
			mFrameAvailable = false;
			EGL10 mEGLUses = mTextureRender.getEGL();
			Log.e(TAG,"awaitNewImage get egl = " + mEGLUses);
			boolean isOK = true;
			if (mEGLUses.eglGetCurrentDisplay() == EGL10.EGL_NO_DISPLAY) {
				Log.e(TAG, "awaitNewImage no display!");
			}
			if (mEGLUses.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
				Log.e(TAG, "awaitNewImage no context!");
				isOK = false;
			}
			mTextureRender.checkGlError("before updateTexImage");
			if (isOK == true) {
				try {
					mSurfaceTexture.updateTexImage();
				} catch (Exception e) {
					Log.e(TAG,"Exception Occured on update tex Image, Your Screen Image may not be accurate" );
					e.printStackTrace();
				}
			}
		}


		/**
		 * Copies the SurfaceTexture transform into the renderer's matrix, flipped vertically when
		 * invert is true.
		 */
		public void drawImage(boolean invert) {
			mTextureRender.drawFrame(mSurfaceTexture, invert);
		}


		@Override
		public void onFrameAvailable(SurfaceTexture st) {
			if (VERBOSE) Log.d(TAG, "new frame available");
			mFrameAvailable = true;
		}


	}

	/**
	 * Owns an EGL10 display, an ES2 context, a pbuffer surface of mWidth by mHeight, and one GL
	 * texture id.
	 */
	private static  class STextureRender {
		private float[] mSTMatrix = new float[16];
		private int mTextureID = -1;
		private EGLSurface mEGLSurface;
		private EGL10 mEgl;
		private EGLContext mEGLContext;
		private EGLDisplay mEGLDisplay;
		private int mWidth = 1920;
		private int mHeight = 1088;

		public int getTextureId() {
			return mTextureID;
		}

		public STextureRender() {
			this.mEgl = (EGL10)EGLContext.getEGL();
		}

		public EGL10 getEGL() {
			return this.mEgl;
		}

		/**
		 * Initialises the default display, chooses one config with RGB 5-6-5, no alpha, ES2
		 * rendering and pbuffer support, then creates the context and the pbuffer. Each failure
		 * throws, so a normal return leaves all three set.
		 */
		private void eglSetup() {
			mEGLDisplay = this.mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
				throw new RuntimeException("unable to get EGL14 display");
			}
			int[] version = new int[2];
			if (!this.mEgl.eglInitialize(mEGLDisplay, version)) {
				mEGLDisplay = null;
				throw new RuntimeException("unable to initialize EGL14");
			}
			int[] attribList = {
					EGL10.EGL_RED_SIZE, 5,
					EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_ALPHA_SIZE, 0,
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
					EGL10.EGL_NONE
			};
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			if (!this.mEgl.eglChooseConfig(this.mEGLDisplay, attribList, configs, configs.length, numConfigs)) {
				throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
			}
			int[] attrib_list = {
					EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
					EGL14.EGL_NONE
			};
			mEGLContext = this.mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEglError("eglCreateContext");
			if (mEGLContext == null) {
				throw new RuntimeException("null context");
			}
			int[] surfaceAttribs = {
					EGL14.EGL_WIDTH, mWidth,
					EGL14.EGL_HEIGHT, mHeight,
					EGL14.EGL_NONE
			};
			mEGLSurface = this.mEgl.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
			checkEglError("eglCreatePbufferSurface");
			if (mEGLSurface == null) {
				throw new RuntimeException("surface was null");
			}
		}

		/**
		 * Binds the context and pbuffer to the calling thread; GL calls such as createTexture must
		 * run on that thread afterwards.
		 */
		public void makeCurrent() {
			if (!this.mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
				throw new RuntimeException("eglMakeCurrent failed");
			}
		}

		/**
		 * Unbinds first, then destroys the surface and context and terminates the display; because
		 * mEGLSurface is nulled, a second call does nothing.
		 */
		public void eglDestroy() {
			try {
				if ((this.mEGLSurface != null) && (this.mEGLSurface != EGL10.EGL_NO_SURFACE)) {
					this.mEgl.eglMakeCurrent(this.mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					this.mEgl.eglDestroySurface(this.mEGLDisplay, this.mEGLSurface);
					this.mEgl.eglDestroyContext(this.mEGLDisplay, this.mEGLContext);
					this.mEgl.eglTerminate(this.mEGLDisplay);
					this.mEGLSurface = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void drawFrame(SurfaceTexture st, boolean invert) {

			Log.e(TAG, "drawFrame");
			st.getTransformMatrix(mSTMatrix);
			// Negates the y scale and replaces the y offset with 1 minus itself, mapping texture y
			// to 1 - y; for example, scale 1 with offset 0 becomes scale -1 with offset 1.
			if (invert) {
				mSTMatrix[5] = (-mSTMatrix[5]);
				mSTMatrix[13] = (1.0F - mSTMatrix[13]);
			}
		}


		public void createTexture() {
			Log.e(TAG,"createTexture mEGL = " + this.mEgl);
			EGLDisplay display = this.mEgl.eglGetCurrentDisplay();
			Log.i(TAG,String.format("::createTexture:iDisplay=%s",display));
			// Throws unless a display and a context are current; the generated id then replaces
			// the initial -1.
			if(display == EGL10.EGL_NO_DISPLAY) {
				throw new RuntimeException("unable to get EGL10 display");
			}
			EGLContext context = this.mEgl.eglGetCurrentContext();
			if(context == EGL10.EGL_NO_CONTEXT) {
				throw new RuntimeException("unable to get EGL10 context");
			}
			Log.i(TAG,String.format("::createTexture:iContext=%s",context));
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			this.mTextureID = textures[0];
			Log.e(TAG,"createTexture mTextureID = " + this.mTextureID);
		}


		public void checkGlError(String op) {
			int error;
			// glGetError returns one error flag per call, so this loops until every pending error
			// has been logged.
			while ((error = GLES20.glGetError()) != 0) {
				Log.e(TAG, op + ": glError " + error);
			}
		}

		/**
		 * Throws on any EGL error left by the named call.
		 */
		private void checkEglError(String msg) {
			int error;
			if ((error =  this.mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
				throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
			}
		}
	}
	   


 
// Check whether Transition is possible or not.
	public static boolean isTransitionPosible(int[] srcVideoInfo, int[] dstVideoInfo)
	{
		// Tries to create and configure, all at once, one AVC encoder for each width and height
		// pair in dstVideoInfo and one AVC decoder for each pair in srcVideoInfo, and returns true
		// only if all succeed. Every created codec is released in finally. In single-video mode it
		// answers false without probing.
		if(Engine.getInstance().isSingleVideoMode()) {
			return false;
		}

		MediaCodec mDecArray[];
		boolean transitionPossible = true;
		// The arrays hold width and height pairs, so each count is half the length; for example,
		// {1920, 1080, 1280, 720} gives 2.
		int decCount = srcVideoInfo.length/2;
		int encCount = dstVideoInfo.length/2;

		mDecArray = new MediaCodec[decCount + encCount];

		try {

			int decIndex = 0;

			for(int encIndex = 0; encIndex < dstVideoInfo.length; encIndex+=2)
			{
				mDecArray[decIndex] = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
				MediaFormat encoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, dstVideoInfo[encIndex], dstVideoInfo[encIndex+1]);
				// Probe encoder settings: 8,000,000 bit/s, 24 fps, a sync frame every second, and
				// Surface input.
				encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
				encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
				encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
				encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				mDecArray[decIndex].configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				decIndex++;

			}


			for(int decoderIndex = 0; decoderIndex < srcVideoInfo.length; decoderIndex+=2)
			{

				MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

				if(codec == null)
				{
					transitionPossible = false;
					break;
				}

				MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,srcVideoInfo[decoderIndex],srcVideoInfo[decoderIndex+1]);

				codec.configure(format,null,null,0);

				mDecArray[decIndex] = codec;

				decIndex++;

			}

		}
		catch (Exception e)
		{

			// Any failure to create or configure a codec makes the answer false.
			transitionPossible = false;
			e.printStackTrace();
		}

		finally
		{
			// Releases whatever was created, including after a failure partway through; each
			// release is guarded so that one failure does not skip the rest.
			for(int decIndex = 0; decIndex < mDecArray.length; decIndex++)
			{
				try {
					if (mDecArray[decIndex] != null) {
						mDecArray[decIndex].release();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return transitionPossible;
	}

	/**
	 * Wraps initCodec so that any exception is logged and the caller gets back its own params with
	 * whatever status initCodec had last set, which is MV_CS_FAIL if it failed before starting.
	 */
	@Override
	public CodecInitParams init(CodecInitParams params) {
		CodecInitParams codecInitParams;
		Log.i(TAG, String.format("::init: start",params));
		try {
			codecInitParams = initCodec(params);
		} catch (Exception e) {
			Log.i(TAG, String.format("::init: exception",e));
			e.printStackTrace();
			codecInitParams = params;
		}
		finally {
			Log.i(TAG, String.format("::init: end",params));
		}
		return codecInitParams;
	}

	/**
	 * A seek request returns BUSY without a frame, so getting a frame after a seek takes a further
	 * call with seek mode NONE.
	 */
	@Override
	public CodecFrameParams getNextFrame(CodecFrameParams params) {
		CodecFrameParams codecFrameParams = processFrame(params);
		return codecFrameParams;
	}

}
