/*
 * Decodes one video stream with MediaCodec straight into a Surface and hands back the GL texture
 * that holds each frame. The Surface, its SurfaceTexture, the texture id and a per-slot frame
 * counter come from one of three providers, chosen by engine mode: the advanced-mode EGL helper or
 * the GL surface view for preview, and the texture encoder otherwise. init picks a slot,
 * configures the decoder from a file's first video track or from a codec type for caller-fed
 * buffers, and can pre-decode up to a start time. getNextFrame then seeks or feeds and drains the
 * decoder until a frame at or after the requested time is rendered, and closeCodec releases
 * everything. Two nested classes build a standalone pbuffer EGL context with a texture-backed
 * Surface.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.videoeditor.pregen.PreGeneratorEngine;
import com.dranoto.dsg.mmap.api.videoframegenerator.MediaExtractor;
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

public class MediaCodecTextureDecoderV2 extends Codec implements CodecConstants {

	private static final String TAG = MediaCodecTextureDecoderV2.class.getSimpleName();
	private static final boolean VERBOSE = true;          // lots of logging

	/**
	 * Set only on the no-file path, from the codec type; stays null for types other than H264 and
	 * MPEG.
	 */
	private String m_pMimeType = null;

	/**
	 * Becomes true only after decoder.start(); processFrame decodes and closeCodec stops the
	 * decoder only while it is true.
	 */
	private boolean m_bDecoderStarted = false;
	/**
	 * True when mMakeUsable is nonzero; makes initCodec pre-decode up to m_nStartSeek, which uses
	 * the extractor and so needs a file name.
	 */
	private boolean m_bMakeUsable = false;
	/**
	 * In milliseconds; multiplied by 1000 wherever it meets extractor times, which are in
	 * microseconds.
	 */
	private long m_nStartSeek = 0;

	//stream EndOfstream
	private boolean isEOS = false;

	/**
	 * Set when an output buffer carries the end-of-stream flag and cleared by a seek flush; while
	 * set, processFrame reports MV_CS_EOF.
	 */
	private  volatile boolean bEOFReached = false;
	/**
	 * Loop condition for processFrame's decode loop; set by a rendered frame or by end of stream.
	 */
	private  volatile boolean bFrameSucess = false;
	private  volatile boolean bIsDecodingTaskActive = false;

	/**
	 * Counts only frames actually rendered to the surface; reset by initCodec and logged by
	 * closeCodec.
	 */
	private int nDecodedFrames;
	/**
	 * Texture id returned with the last frame, or 0 when no frame was produced.
	 */
	private int texture = 0;

	private MediaCodec decoder;
	private boolean extractorUsed = false;
	private MediaExtractor m_pExtractor = null;
	private boolean m_bDecoderToTexture = true;
	private CodecInitParams codecInitParams;
	/**
	 * mFormat is set only when the decoder reports INFO_OUTPUT_FORMAT_CHANGED in processFrame.
	 */
	private MediaFormat m_pInFormat, mFormat;
	public ByteBuffer decodedFrameData;
	/**
	 * Reused by every dequeueOutputBuffer in processFrame; created in initCodec after start.
	 */
	private MediaCodec.BufferInfo info;
	
	/**
	 * Slot index obtained from the active provider in initCodec; the same index selects the
	 * surface, surface texture, texture id and frame counter, and is passed back on close.
	 */
	private int mIndex = 0;

	// Other Extractor parameters    
	int m_iWidth, m_iHeight;
	EMvMediaCodecType	m_iVideoCodecType	;

	/**
	 * Times queued from the extractor go through pushTime and decoded times come back through
	 * getTime, so comparisons with extractor and requested times stay in extractor time; enabled
	 * only outside preview.
	 */
	private TimeMap timeMap;
	
	public MediaCodecTextureDecoderV2() {
		nDecodedFrames = 0;
		timeMap = new TimeMap();
	}

	/**
	 * Reads the color format from the decoder's output format, which exists only after
	 * processFrame has seen a format change.
	 */
	public int GetOutputFormat() {
		int iOut = 0;
		iOut = mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
		return iOut;
	}

	public boolean bIsDecoderStarted() {
		return m_bDecoderStarted;
	}

	/**
	 * Chooses a provider slot, builds and starts the decoder on that slot's Surface, and
	 * optionally pre-decodes to the start time; failure paths return with mCodecStatus still
	 * MV_CS_FAIL.
	 */
	private CodecInitParams initCodec(CodecInitParams codecInitParams) {
		this.codecInitParams = codecInitParams;
		// frameCountToWait counts frames rendered since this init, so it restarts at zero together
		// with the slot's frame counter.
		frameCountToWait = 0;
		if (Engine.getInstance().isPreview()) {
			if (Engine.getInstance().isAdvancedMode()) {
				mIndex = EGLHelplerUtil.getInstance().getNextIndex();
			} else {
				mIndex = Engine.getInstance().getMmsaGLSurfaceView().getNextIndex();
			}
		} else {
			mIndex = MediaCodecTextureEncoder.getInstance().getNextIndex();
			// The encoder-side counter for the slot is zeroed so it lines up with frameCountToWait
			// starting at zero.
			MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex] = 0;
		}
		// Preset to failure so every early return below reports MV_CS_FAIL; it is set to MV_CS_OK
		// only after the decoder starts.
		codecInitParams.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;

		m_iWidth				= codecInitParams.mWidth;
		m_iHeight				= codecInitParams.mHeight;
		m_iVideoCodecType		= codecInitParams.mCodecType;
		m_bMakeUsable		= (codecInitParams.mMakeUsable != 0) ? true: false;
		m_nStartSeek 		= codecInitParams.mStartSeek;

		m_bDecoderStarted = false;

		// Must branch exactly like the index selection above so the Surface belongs to the same
		// provider and slot as mIndex.
		Surface surface = null;
		if (Engine.getInstance().isPreview()) {
			if (Engine.getInstance().isAdvancedMode()) {
				surface = EGLHelplerUtil.getInstance().getSurface(mIndex);
			} else {
				surface = Engine.getInstance().getMmsaGLSurfaceView().getSurface(mIndex);
			}
		} else {
			surface = MediaCodecTextureEncoder.getInstance().getSurface(mIndex);
		}

		if(codecInitParams.mFileName != null)
		{
			Log.i(TAG, "Received the Decoder FileName to be " + codecInitParams.mFileName);
			m_pExtractor = new MediaExtractor();
			try {
				m_pExtractor.setDataSource(codecInitParams.mFileName);
			} catch (Exception e) {
				Log.e(TAG, "Extractor Set Data Source failed");        
				return codecInitParams;
			}

			//Select the Video Track:
			for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
				MediaFormat	format	= m_pExtractor.getTrackFormat(i);
				String		mime	= format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					m_pExtractor.selectTrack(i);
					try {
						decoder = MediaCodec.createDecoderByType(mime);
					} catch (IOException e) {
						e.printStackTrace();
					}
					decoder.configure(format, surface, null, 0);
					break;
				}
			}

		}    
		else
		{
			Log.i(TAG, "Received the Decoder FileName to be null");

			// Only H264 and MPEG map to a MIME type; the decoder is configured from width and
			// height alone, so input buffers come from the caller in processFrame.
			if(m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_H264)
			{
				m_pMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
			}
			if(m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_MPEG)
			{
				m_pMimeType = MediaFormat.MIMETYPE_VIDEO_MPEG4 ;// "video/mp4v-es";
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
			return codecInitParams;
		}

		decoder.start();
		info = new MediaCodec.BufferInfo();
		isEOS = false;
		
		if(VERBOSE) Log.d(TAG, "startDecoder -");

		m_bDecoderStarted = true;
		if (VERBOSE) Log.d(TAG, "startDecoder- " + m_bDecoderStarted);

		nDecodedFrames = 0;
		if (VERBOSE) Log.d(TAG, "startDecoder- " + m_bDecoderStarted);

		codecInitParams.mCodecStatus = EMvCodecStatus.MV_CS_OK;


		// Time mapping is switched on only outside preview, and cleared so no times from an
		// earlier run remain.
		timeMap.setEnable(!Engine.getInstance().isPreview());
		timeMap.clear();
		
		if(this.m_bMakeUsable == true)
		{
			Log.d(TAG, "Make Usable Active: Seek to time msec: " + m_nStartSeek);
			// Starts at the sync frame at or before the start time, because decoding must begin
			// from a sync frame.
			m_pExtractor.seekTo(m_nStartSeek * 1000, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);                

			MediaCodec.BufferInfo decoderOutputInfo = new MediaCodec.BufferInfo();

			// Extractor times in queue order, used by the lookup below to find which sample
			// follows a decoded one.
			List<Long> its = new ArrayList<Long>();
			boolean bReachedStartSeek = false;

			while(!bReachedStartSeek)
			{
				if(!isEOS)
				{
					// Zero timeout: the loop polls input and output without blocking and keeps
					// going until the start is reached.
					int inIndex = decoder.dequeueInputBuffer(0);
					if (inIndex >= 0) {
						// When the booster applies at this time and the current sample has no
						// flags set, the extractor jumps to the next sync frame, skipping samples
						// up to it.
						if( DecoderBoosterEngine.getEngine().isSupport() && Engine.getInstance().isPreview() &&
								DecoderBoosterEngine.getEngine().useBooster(m_pExtractor.getSampleTime(), this.codecInitParams) && m_pExtractor.getSampleFlags() == 0 ) {
							Log.i(TAG, String.format("::initCodec: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
							m_pExtractor.seekTo(m_pExtractor.getSampleTime(), android.media.MediaExtractor.SEEK_TO_NEXT_SYNC);
							Log.i(TAG, String.format("::initCodec: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
						}
						ByteBuffer buffer = decoder.getInputBuffer(inIndex);

						int sampleSize = m_pExtractor.readSampleData(buffer, 0);

						// Input ran out before the start time; the method returns with the status
						// already set to MV_CS_OK.
						if (sampleSize < 0) {
							// We shouldn't stop the playback at this point, just pass the EOS
							// flag to decoder, we will get it again from the
							// dequeueOutputBuffer
							Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
							decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							isEOS = true;


							return codecInitParams;
						}
						long pts = m_pExtractor.getSampleTime();
						its.add(pts);
						// The time passed to the decoder goes through the time map, so decoded
						// times must be mapped back with getTime.
						decoder.queueInputBuffer(inIndex, 0, sampleSize, timeMap.pushTime(pts), 0);
						m_pExtractor.advance();
					}
				}

				int res = decoder.dequeueOutputBuffer(decoderOutputInfo, 0);
				switch (res) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						Log.d(TAG, "New format " + decoder.getOutputFormat());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						Log.d(TAG, "dequeueOutputBuffer timed out!");
						break;
					default:
						Log.d(TAG, "Buffer of size " + decoderOutputInfo.size + " , time " + decoderOutputInfo.presentationTimeUs + " " + res);
						// Priming output is discarded without rendering, so nothing reaches the
						// surface before the start frame.
						decoder.releaseOutputBuffer(res, false);
						// Looks up the decoded frame's input time in the queued list and reads the
						// time of the input queued right after it, or the extractor's next sample
						// when nothing has been queued after it yet. The loop stops once that next
						// frame is at or past the start. For example, with a start of 2000 ms
						// (2,000,000 µs) and queued times 1,960,000 and 2,000,000, the output for
						// 1,960,000 ends priming, so the next decoded frame is the start frame.
						int nextIdx = its.indexOf(timeMap.getTime(decoderOutputInfo.presentationTimeUs)) + 1;
						long nextTime = nextIdx < its.size() ? its.get(nextIdx) : m_pExtractor.getSampleTime();
						if(nextTime >= m_nStartSeek * 1000 )
							bReachedStartSeek = true;
						break;
				}

				// End of stream during priming also returns with status MV_CS_OK and ends
				// pre-decoding.
				if ((decoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.e(TAG, "ERROR! OutputBuffer BUFFER_FLAG_END_OF_STREAM in Init? File too small");
					return codecInitParams;
				}

			}
			Log.d(TAG, "Decoder is ready and is giving frames.");    
		}
		return codecInitParams;
	}

	@Override
	public void closeCodec() {

		Log.i(TAG, "::closeCodec:");
		if (Engine.getInstance().isPreview()) {
			if (Engine.getInstance().isAdvancedMode()) {
				EGLHelplerUtil.getInstance().onCloseDecoder(mIndex);
			} else {
				Engine.getInstance().getMmsaGLSurfaceView().onCloseDecoder(mIndex);
			}
		} else {
			MediaCodecTextureEncoder.getInstance().onCloseDecoder(mIndex);
		}
		if ( m_bDecoderStarted )
		{
			if ( decoder != null ) {
				decoder.stop();
				decoder.release();
				decoder = null;
			}
		}

		if ( m_pExtractor != null ) {
			m_pExtractor.release();
			m_pExtractor = null;
		}

		// Dropping timeMap and info means this object needs a fresh init path that recreates them
		// before decoding again.
		timeMap = null;
		codecInitParams = null;
		info = null;

		Log.d(TAG, "Total Decoded Frames are " + nDecodedFrames);

		m_bDecoderStarted = false;

		Log.d(TAG, "CloseCodec -");
	}

	public boolean IsEOFReached() {
		Log.d(TAG, "IsEOFReached " + bEOFReached);
		return bEOFReached;
	}

	/**
	 * Number of frames rendered to the surface since init; processFrame waits until the provider's
	 * counter for the slot reaches it before calling updateTexImage.
	 */
	long frameCountToWait = 0;
	/**
	 * Either performs a seek request, serves a pregenerated frame, or loops feeding input and
	 * draining output until a frame at or after mInTimeStamp is rendered, then latches it into the
	 * slot's texture.
	 */
	private CodecFrameParams processFrame(CodecFrameParams params)
	{
		Log.d ( TAG , "ProcessFrame + sampleTime =  " + (m_pExtractor != null ? m_pExtractor.getSampleTime() : -1) );
		int     bLastFrame  = 0;    

		// Stays MV_CS_EXCEPTION only if the body throws; every normal path overwrites it.
		params.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
		bFrameSucess = false;
		boolean exception = false;

		try {
			// A seek moves the extractor by the requested sync mode and flushes the decoder,
			// discarding everything queued, then returns MV_CS_BUSY with the landed time; the
			// caller must call again with no seek to get a frame.
			if(m_pExtractor != null && params.mSeekMode  != EMvCodecSeekMode.MV_CSM_NONE)
			{
				Log.i(TAG, "Decoder Seek Requested with Flag Set to " + params.mSeekMode);
				Log.i(TAG, "Decoder Seek to Time is :" + params.mInTimeStamp + " , Extractor time is  " + m_pExtractor.getSampleTime());
				if ( params.mSeekMode == EMvCodecSeekMode.MV_CSM_PREVIOUS)
					m_pExtractor.seekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);  
				else
					if ( params.mSeekMode == EMvCodecSeekMode.MV_CSM_NEXT)
						m_pExtractor.seekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_NEXT_SYNC);  
					else 
						m_pExtractor.seekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC);  
				if(m_bDecoderStarted)
				{     
					Log.i(TAG, "Flushing the Decoder.. ");
					// Flushing clears queued input and output, so the end-of-stream state is
					// cleared too.
					decoder.flush();
					isEOS = false;
					bEOFReached = false;
				}

				Log.i(TAG, "Decoder Seek Done.. Active Time is  " + m_pExtractor.getSampleTime());
				params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
				params.mOutTimeStamp = m_pExtractor.getSampleTime();
				return params;

			}

			if (m_pExtractor != null) {
			// Jumps forward only when the extractor is behind the sync frame preceding the target.
			// For example, extractor at 1,000,000 µs, target 5,200,000 and previous sync
			// 5,000,000: it seeks to 5,000,000; at 5,100,000 it keeps decoding forward.
			long previousIFrame = m_pExtractor.getSampleTimeAfterSeekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			Log.d(TAG, " sampleTime previousIFrame, =  " + m_pExtractor.getSampleTime() + " , " + previousIFrame );
            if ( m_pExtractor.getSampleTime() < previousIFrame ) {
                m_pExtractor.seekTo(params.mInTimeStamp, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
			}

            // Pregenerated frames are used only in simple preview mode and only on the GL view's
            // own thread; they bypass the decoder entirely.
            if(PreGeneratorEngine.getEngine().isSupport() && Engine.getInstance().isPreview() && !Engine.getInstance().isAdvancedMode() &&
					PreGeneratorEngine.getEngine().usePreGeneratored(params.mInTimeStamp, codecInitParams)) {
				MmsaGLSurfaceView mmsaGLSurfaceView = Engine.getInstance().getMmsaGLSurfaceView();
				Thread thread = Thread.currentThread();
				if(mmsaGLSurfaceView.getCurrentThread().equals(thread)) {
    				return PreGeneratorEngine.getEngine().getCodecFrameParams(params, codecInitParams);
				}
			}

			if(m_bDecoderStarted)
			{
				while (!bFrameSucess) {
					bIsDecodingTaskActive = true;
					Log.i(TAG, "::processFrame:00");
					int inIndex;
					// Blocks until an input buffer is free while input remains; after end of
					// stream it only polls, so the loop keeps draining output.
					if(!isEOS)
						inIndex = decoder.dequeueInputBuffer(-1);
					else inIndex = decoder.dequeueInputBuffer(0);
	
					Log.i(TAG, String.format("::processFrame: inIndex=%d", inIndex));
					if (inIndex >= 0) {
						ByteBuffer buffer = decoder.getInputBuffer(inIndex);
	
						// fill the input buffer with valid data
						int sampleSize = 0;
						if(!isEOS) {
							if ( m_pExtractor != null )
							{
								Log.i(TAG, " Extractor time is  " + m_pExtractor.getSampleTime());
								if( DecoderBoosterEngine.getEngine().isSupport() && Engine.getInstance().isPreview() &&
									DecoderBoosterEngine.getEngine().useBooster(m_pExtractor.getSampleTime(), codecInitParams) && m_pExtractor.getSampleFlags() == 0 ) {
									Log.i(TAG, String.format("::processFrame: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
									m_pExtractor.seekTo(m_pExtractor.getSampleTime(), android.media.MediaExtractor.SEEK_TO_NEXT_SYNC);
									Log.i(TAG, String.format("::processFrame: DecoderBoosterEngine sampleTime=%d", m_pExtractor.getSampleTime()));
								}
								sampleSize = m_pExtractor.readSampleData(buffer, 0);
							}
							else 
							{
								// Caller-fed path: the whole of mInBufferData is copied from
								// position zero, and its length is taken from mInBufferSize.
								sampleSize  =  params.mInBufferSize;
								Log.i(TAG, "::processFrame:" + sampleSize);
								Log.i(TAG, "::processFrame:" + params.mInBufferData.capacity());
								Log.i(TAG, "::processFrame:" + buffer.capacity());
								buffer.position(0);
								params.mInBufferData.position(0);
								buffer.put(params.mInBufferData);                       
							}
						}
	
						// An empty or failed read means end of input; the end-of-stream buffer is
						// queued only once, guarded by isEOS.
						if(sampleSize <= 0) {
							// We shouldn't stop the playback at this point, just pass the EOS
							// flag to decoder, we will get it again from the
							// dequeueOutputBuffer
							Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
							if(!isEOS)
							{
								decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								isEOS = true;
							}
						} else if( m_pExtractor != null )
						{
							decoder.queueInputBuffer(inIndex, 0, sampleSize, timeMap.pushTime(m_pExtractor.getSampleTime()), 0);
							Log.d(TAG, "Submitting in frame with size " + sampleSize + ", inTimeStamp : " + 
								m_pExtractor.getSampleTime() + " to buffer index " + inIndex);
							m_pExtractor.advance();
						} else {
							Log.d(TAG, "Submitting frame " + inIndex + " to dec, size = " + sampleSize);
							// Caller-fed buffers use the requested time directly, without the time
							// map.
							decoder.queueInputBuffer(inIndex, 0, sampleSize, params.mInTimeStamp, 0);
							Log.d(TAG, "Submitted frame " + inIndex + " to dec, size = " + sampleSize);
						}
					}
	
					Log.i(TAG, String.format("::processFrame:before dequeueOutputBuffer", 0));
					// Zero timeout, so an idle decoder returns INFO_TRY_AGAIN_LATER at once.
					int outIndex = decoder.dequeueOutputBuffer(info, 0);
					Log.i(TAG, String.format("::processFrame:after dequeueOutputBuffer, outIndex=%d", outIndex));
	
					// Mapped back to extractor time before the switch so it can be compared with
					// mInTimeStamp.
					long outTimeStamp = timeMap.getTime(info.presentationTimeUs);
	
					switch (outIndex) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						if (VERBOSE) Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						// Subsequent data will conform to new format.
						mFormat = decoder.getOutputFormat();
						if (VERBOSE) 
							Log.d(TAG, "The Output Format is : " + mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
						break;
					// Returns MV_CS_BUSY with texture 0 right away; the caller is expected to call
					// again, and frames still in the decoder are kept.
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						Log.d(TAG, "dequeueOutputBuffer timed out!");
	
						params.mOutTextureId = 0;
						params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
	
						return  params;
	
					default:
						Log.d(TAG, "Surface decoder given buffer " + outIndex +
								" (size=" + info.size + ")");
	
						Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);
	
						{
							// Only non-empty frames at or after the requested time are rendered.
							// For example, requesting 2,000,000 µs, an output at 1,960,000 is
							// released unrendered and the loop goes on, while 2,000,000 is
							// rendered and ends it.
							boolean doRender = false;
							if (info.size != 0 && params.mInTimeStamp <= outTimeStamp ) {
								doRender = true;
							}
							decoder.releaseOutputBuffer(outIndex, doRender );
	
							if( doRender )
							{
								nDecodedFrames++;
								bFrameSucess = true;
								params.mOutTimeStamp = outTimeStamp;
								// Each rendered frame raises the count that the provider's surface
								// counter must reach before the texture is latched.
								frameCountToWait++;
							}
	
						}
						break;
					}
	
					// All decoded frames have been rendered, we can stop playing now
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
						bEOFReached = true;
						bFrameSucess = true;
					}
	
					bIsDecodingTaskActive = false;
	
					if(VERBOSE) Log.d(TAG, "GetFrameTask -");
				}
			}
		}
		catch(Exception e)
		{
			exception = true;
			Log.e(TAG, "We had an Exception when handling Process Frame.. : [MV_ERROR] " + e);
		}

		Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);
		// Latches the rendered frame only on the owning provider's thread; on other threads only
		// the texture id is read.
		if(bFrameSucess)
		{
			if (Engine.getInstance().isPreview()) {
				if (Engine.getInstance().isAdvancedMode()) {
					EGLHelplerUtil glHelplerUtil = EGLHelplerUtil.getInstance();
					Thread thread = Thread.currentThread();
					Log.i(TAG, String.format("::processFrame: %s,%s", glHelplerUtil.getCurrentThread(), thread));
					if(glHelplerUtil.getCurrentThread().equals(thread)) {
						glHelplerUtil.getSurfaceTexture(mIndex).updateTexImage();
						Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
					} else {
						Log.i(TAG, "::processFrame:not from encoder thread");
					}
					texture = glHelplerUtil.getTextureId(mIndex);
				} else {
					MmsaGLSurfaceView mmsaGLSurfaceView = Engine.getInstance().getMmsaGLSurfaceView();
					Thread thread = Thread.currentThread();
					if(mmsaGLSurfaceView.getCurrentThread().equals(thread)) {
						SurfaceTexture surfaceTexture = mmsaGLSurfaceView.getSurfaceTexture(mIndex);
						Log.i(TAG, String.format("::processFrame: %s %s", surfaceTexture, Thread.currentThread().getName()));
						// The wait releases the SurfaceTexture's monitor and lasts at most 30 ms
						// when the slot's counter is behind frameCountToWait, then updateTexImage
						// runs regardless.
						synchronized (surfaceTexture) {
							try {
								long surfaceFrameCount = mmsaGLSurfaceView.mSurfaceFrameCount[mIndex];
								Log.i(TAG, String.format("::processFrame: %d %d", surfaceFrameCount, frameCountToWait));
								if(surfaceFrameCount < frameCountToWait) {
									surfaceTexture.wait(30);
								}
								surfaceTexture.updateTexImage();
								Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					texture = mmsaGLSurfaceView.getTextureId(mIndex);
				}
			} else {
				Thread thread = Thread.currentThread();
				if(MediaCodecTextureEncoder.getInstance().getCurrentThread().equals(thread)) {
					SurfaceTexture surfaceTexture = MediaCodecTextureEncoder.getInstance().getSurfaceTexture(mIndex);
					synchronized (surfaceTexture) {
						try {
							// Outside preview the wait has no timeout, so it lasts until the
							// SurfaceTexture's monitor is notified.
							if (MediaCodecTextureEncoder.getInstance().mSurfaceFrameCount[mIndex] < frameCountToWait) {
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
				texture  = MediaCodecTextureEncoder.getInstance().getTextureId(mIndex);
			}
			params.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
		} else {
			// No frame: texture is 0 and status is MV_CS_EXCEPTION if the body threw, else
			// MV_CS_BUSY.
			texture = 0;
			if ( exception )
				params.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
			else
				params.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
		}
		params.mOutTextureId = texture;

		// End of stream sets mLastFrame to 1 and overrides any status set above with MV_CS_EOF.
		params.mLastFrame = bEOFReached ? 1 : bLastFrame;
		if(bEOFReached )
		{
			params.mDecodeStatus = EMvCodecStatus.MV_CS_EOF;
		}

		return params;
	}
	
	public int getTexture() {
		return texture;
	}

	/**
	 * Any exception from initCodec is logged and the same params come back, carrying whatever
	 * status initCodec had set by then.
	 */
	@Override
	public CodecInitParams init(CodecInitParams params) {
		Log.i(TAG, String.format("::init: start", params));
		try {
			return initCodec(params);
		} catch(Exception e) {
			Log.i(TAG, String.format("::init: exception", e));
			e.printStackTrace();
		} finally {
			Log.i(TAG, String.format("::init: end", params));
		}
		return params;
	}

	@Override
	public CodecFrameParams getNextFrame(CodecFrameParams params) {	
		return processFrame(params);
	}

	/**
	 * Probes whether the device can configure all requested codecs at once: both arrays hold
	 * width, height pairs, one AVC encoder per encode pair and one AVC decoder per decode pair.
	 * For example, encode {1920,1080} and decode {1920,1080,1280,720} need three codecs. Any
	 * exception, including an odd-length array overrunning, yields false; single video mode always
	 * yields false.
	 */
	public static boolean isTransitionPosible(int[] decodeSize, int[] encodeSize) {
		if(Engine.getInstance().isSingleVideoMode()) {
			return false;
		}
		MediaCodec[] codecArray = new MediaCodec[encodeSize.length / 2 + decodeSize.length / 2];
		try {
			int count = 0;
			try {
				for(int i = 0; i < encodeSize.length;) {
					// Each encoder is stored before configuring so the finally block releases it
					// even if configure throws.
					MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
					codecArray[count++] = encoder;
					MediaFormat encFormat = MediaFormat.createVideoFormat("video/avc", encodeSize[i++], encodeSize[i++]);
					encFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
					encFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
					encFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
					encFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
					encoder.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				}

				for(int i = 0; i < decodeSize.length;) {
					MediaCodec decoder = MediaCodec.createDecoderByType("video/avc");
					if(decoder != null) {
						codecArray[count++] = decoder;
						MediaFormat decFormat = MediaFormat.createVideoFormat("video/avc", decodeSize[i++], decodeSize[i++]);
						decoder.configure(decFormat, null, null, 0);
					} else {
						return false;
					}
				}
			} finally {
				// Every created codec is released whether or not all configured, so the probe
				// holds no codecs afterwards.
				for(int i = 0; i < codecArray.length; i++) {
					try {
						if(codecArray[i] != null) {
							codecArray[i].release();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Standalone output target: its own pbuffer EGL context and texture, a SurfaceTexture on that
	 * texture, and a Surface a decoder can render into; frame arrival only sets a flag that
	 * awaitNewImage consumes.
	 */
	public static class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
		private STextureRender mTextureRender;
		private SurfaceTexture mSurfaceTexture;
		private Surface mSurface;

		private boolean mFrameAvailable;

		public CodecOutputSurface()  {
			setup();
		}

		/**
		 * The context must be current before createTexture, which throws without a current display
		 * and context.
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
		 * Releases the Surface and tears down the EGL context; the SurfaceTexture reference is
		 * only dropped.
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
		 * Does not wait: with no new frame flagged it returns at once; otherwise it clears the
		 * flag and latches the image only if an EGL context is current on this thread.
		 */
		public void awaitNewImage() {
			if (!mFrameAvailable) {
				return;
			}

			mFrameAvailable = false;

			boolean iok = false;

			EGL10 iegl = mTextureRender.getEGL();

			Log.e(TAG, "awaitNewImage get egl = "+iegl);

			EGLDisplay iDisplay = iegl.eglGetCurrentDisplay() ;
			if (iDisplay == EGL10.EGL_NO_DISPLAY) {
				Log.e(TAG,"awaitNewImage no display!");
			}

			EGLContext iContext= iegl.eglGetCurrentContext();

			if (iContext == EGL10.EGL_NO_CONTEXT) {
				Log.e(TAG,"awaitNewImage no context!");
			}
			else{
				iok = true;
			}

			mTextureRender.checkGlError("before updateTexImage");

			if (iok == true) {
				try {
					// An exception here is logged and swallowed, leaving the texture with its
					// previous image.
					mSurfaceTexture.updateTexImage();
				} catch (Exception e) {
						Log.e(TAG, "Exception Occured on update tex Image, Your Screen Image may not be accurate");
						e.printStackTrace();
				}
			}
		}

		/**
		 * 
		 * @param inverted
		 */
		public void drawImage(boolean inverted) {
			// Only refreshes the transform matrix in the renderer; nothing is drawn.
			mTextureRender.drawFrame(mSurfaceTexture, inverted);            
		}

		@Override
		public void onFrameAvailable(SurfaceTexture st) {
			Log.d(TAG, "new frame available");

			mFrameAvailable = true;
		}

	}

	/**
	 * Owns one EGL10 display, context and pbuffer surface plus one GL texture id; eglSetup, then
	 * makeCurrent, must run before createTexture.
	 */
	private static class STextureRender {
		private EGLSurface mEGLSurface;
		private EGL10 mEgl;
		private EGLContext mEGLContext;
		private EGLDisplay mEGLDisplay;

		/**
		 * -1 until createTexture generates a texture.
		 */
		private int mTextureID = -1;
		private float[] mSTMatrix = new float[16];

		/**
		 * Fixed pbuffer size used by eglSetup for the surface attributes.
		 */
		private int mWidth = 1920;
		private int mHeight = 1088;

		public STextureRender() {
			mEgl = (EGL10) EGLContext.getEGL();
		}

		public int getTextureId() {
			return mTextureID;
		}

		public  EGL10 getEGL() {
			return mEgl;
		}

		/**
		 * Initializes the default display, picks the first config that matches, and creates an ES
		 * 2 context and a pbuffer surface; each failure throws a RuntimeException.
		 */
		private void eglSetup() {
			mEGLDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
				throw new RuntimeException("unable to get EGL14 display");
			}

			int[] version = new int[2];
			if (!mEgl.eglInitialize(mEGLDisplay, version)) {
				mEGLDisplay = null;
				throw new RuntimeException("unable to initialize EGL14");
			}


			int EGL_OPENGL_ES2_BIT                  =0x0004;

			// Asks for 5-6-5 color with no alpha, ES 2 rendering and pbuffer support.
			int[] attribList = {
					EGL10.EGL_RED_SIZE, 5,
					EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_ALPHA_SIZE, 0,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
					EGL10.EGL_NONE
			};


			// Room for one config only, so the first match the driver returns is used.
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			if (!mEgl.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length,
					numConfigs)) {
				throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
			}

			// Configure context for OpenGL ES 2.0.
			int[] attrib_list = {
					EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
					EGL14.EGL_NONE
			};
			mEGLContext = mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT,
					attrib_list);
			checkEglError("eglCreateContext");
			if (mEGLContext == null) {
				throw new RuntimeException("null context");
			}

			// Create a pbuffer surface.
			int[] surfaceAttribs = {
					EGL14.EGL_WIDTH, mWidth,
					EGL14.EGL_HEIGHT, mHeight,
					EGL14.EGL_NONE
			};
			// The EGL14 constants share values with the EGL10 ones they stand for here, so the
			// list works with the EGL10 call.
			mEGLSurface = mEgl.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
			checkEglError("eglCreatePbufferSurface");

			if (mEGLSurface == null) {
				throw new RuntimeException("surface was null");
			}


		}

		public void makeCurrent() {
			if (!mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
				throw new RuntimeException("eglMakeCurrent failed");
			}
		}

		/**
		 * Unbinds the context before destroying surface and context, then terminates the display;
		 * nulling the surface makes a second call do nothing, and exceptions are only printed.
		 */
		public void eglDestroy() {
			try {
				if ((mEGLSurface != null) && (mEGLSurface != EGL10.EGL_NO_SURFACE)) {
					mEgl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

					mEgl.eglDestroySurface(mEGLDisplay, mEGLSurface);
					mEgl.eglDestroyContext(mEGLDisplay, mEGLContext);
					mEgl.eglTerminate(mEGLDisplay);

					mEGLSurface = null;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads the SurfaceTexture transform matrix, optionally flipped vertically.
		 * @param st
		 * @param invert
		 */
		public void drawFrame(SurfaceTexture st, boolean invert) {
			Log.e(TAG, "drawFrame");
			st.getTransformMatrix(mSTMatrix);
			if (invert) {
				// Flips the vertical axis by negating the y scale and moving the y offset. For
				// example, a y scale of -1 with offset 1 becomes scale 1 with offset 0.
				mSTMatrix[5] = -mSTMatrix[5];
				mSTMatrix[13] = 1.0f - mSTMatrix[13];
			}
		}




		/**
		 * Generates a single texture name, which requires a display and context current on this
		 * thread, otherwise it throws.
		 */
		public void createTexture() {
			Log.e(TAG, "createTexture mEGL = "+mEgl);
			EGLDisplay iDisplay = mEgl.eglGetCurrentDisplay() ;
			Log.i(TAG, String.format("::createTexture:iDisplay=%s", iDisplay));

			if (iDisplay == EGL10.EGL_NO_DISPLAY) {
				throw new RuntimeException("unable to get EGL10 display");
			}


			EGLContext iContext= mEgl.eglGetCurrentContext();
			if (iContext == EGL10.EGL_NO_CONTEXT) {
				throw new RuntimeException("unable to get EGL10 context");
			}
			Log.i(TAG, String.format("::createTexture:iContext=%s", iContext));


			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			mTextureID = textures[0];

			Log.e(TAG, "createTexture mTextureID = "+mTextureID);

		}


		/**
		 * Logs all pending GL errors.
		 * @param op
		 */
		public void checkGlError(String op) {
			int error;
			// glGetError returns one queued error per call, so it loops until GL_NO_ERROR to log
			// and clear all of them.
			while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
				Log.e(TAG, op + ": glError " + error);
			}
		}

		/**
		 * Reads only the most recent EGL error and throws on anything but EGL_SUCCESS.
		 */
		private void checkEglError(String msg) {
			int error;
			if ((error = mEgl.eglGetError()) != EGL14.EGL_SUCCESS) {
				throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
			}
		}
	}
}
