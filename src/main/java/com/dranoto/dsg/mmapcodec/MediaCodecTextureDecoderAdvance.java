/*
 * Decodes one video stream with Android MediaCodec straight onto a Surface whose SurfaceTexture
 * and texture id belong to a provider picked from the Engine mode: EGLHelplerUtil in advanced
 * preview, the MmsaGLSurfaceView in plain preview, or MediaCodecTextureEncoder otherwise. init
 * takes a slot index from that provider, builds the decoder either from a file through
 * MediaExtractor or from a codec type with caller-fed buffers, and starts it. Each getNextFrame
 * call either seeks and flushes, or feeds input and drains output until a frame at or past the
 * requested time is rendered, then latches it on the provider's thread and returns the texture id
 * with a status. closeCodec hands the slot back and releases the codec and extractor. Nested
 * helpers build a standalone pbuffer EGL context with its own SurfaceTexture, and a static probe
 * checks whether given encoder and decoder sizes can be configured.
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

import com.dranoto.dsg.mmapegl.EGLHelplerUtil;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Holds the state of one decoder instance; init must succeed before getNextFrame is useful, and
 * closeCodec ends the instance's use of its provider slot.
 */
public class MediaCodecTextureDecoderAdvance extends Codec implements CodecConstants{

    /**
     * Static so the static nested render classes can log under the same tag.
     */
    private static String TAG = "Video Decoder";
    
    //The Media Codec API Objects.
    private android.media.MediaCodec decoder; //Video Decoder
    /**
     * Reused for every dequeueOutputBuffer call, so after a call that returns no buffer it still
     * holds the size, flags and time of the last buffer that was dequeued.
     */
    private android.media.MediaCodec.BufferInfo info; //Output buffer metadata.
    /**
     * Set only when the decoder reports INFO_OUTPUT_FORMAT_CHANGED; until then it is null and
     * GetOutputFormat throws a NullPointerException.
     */
    private android.media.MediaFormat mFormat;
    /**
     * Fetched once right after start; indexed by the value dequeueInputBuffer returns.
     */
    private ByteBuffer[] inputBuffers;
    /**
     * Used only in buffer mode, where it is derived from the codec type instead of a file track.
     */
    private String m_pMimeType = null;
    
    //Input Media Format
    private android.media.MediaFormat m_pInFormat = null;
    
    //Decoder Running State Information.
    private boolean m_bDecoderStarted = false;
    
    /**
     * Set once an empty end-of-stream input buffer has been queued; after that no more samples are
     * read and input dequeues stop blocking. Only initCodec clears it.
     */
    private boolean isEOS = false;
    /**
     * Output-side end flag, reported through IsEOFReached and mLastFrame; a seek clears it.
     */
    private volatile boolean bEOFReached = false;
    /**
     * Loop condition of processFrame; cleared at the start of each call and set when a frame is
     * rendered or end of stream is seen.
     */
    private volatile boolean bFrameSucess = false;
    /**
     * True only while a pass of the decode loop is running.
     */
    private volatile boolean bIsDecodingTaskActive = false;
    /**
     * Counts rendered output buffers since init; logged on close.
     */
    private int nDecodedFrames = 0;
    public ByteBuffer decodedFrameData;
    int m_iWidth;
    int m_iHeight;
    int m_iOutBufferSize;
    EMvMediaCodecType m_iVideoCodecType;
    /**
     * Texture id handed back by the last processFrame; 0 when that call produced no frame.
     */
    private int texture = 0;
    
    private boolean extractorUsed = false;
    /**
     * Non-null means extractor mode; every branch in processFrame keys on this to choose between
     * file samples and caller buffers.
     */
    private MediaExtractor m_pExtractor = null;
    
    private boolean m_bDecoderToTexture = true;
    
    private static final boolean VERBOSE = true;
    /**
     * Slot in the chosen provider; the same index is used for the output surface, the
     * SurfaceTexture, the texture id and onCloseDecoder, so the provider choice must match across
     * init, frame and close.
     */
    private int mIndex = 0;

    /**
     * Color format from the last reported output format; valid only after a frame loop has seen
     * INFO_OUTPUT_FORMAT_CHANGED.
     */
    public int GetOutputFormat(){
        return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }

    public boolean bIsDecoderStarted(){
        return m_bDecoderStarted;
    }
    
    /**
     * Builds and starts the decoder and reports the result in pInitParam.mCodecStatus. The status
     * is set to FAIL first so every early return reports failure; only the last step sets OK.
     */
    private CodecInitParams initCodec(CodecInitParams pInitParam){
        // The provider is chosen by the same preview/advanced test used in closeCodec and
        // processFrame; the slot is taken before anything can fail.
        if(Engine.getInstance().isPreview()){
            if(Engine.getInstance().isAdvancedMode()){
                mIndex = EGLHelplerUtil.getInstance().getNextIndex();
            }else {
                mIndex = Engine.getInstance().getMmsaGLSurfaceView().getNextIndex();
            }
        }else{
            mIndex = MediaCodecTextureEncoder.getInstance().getNextIndex();
        }
        Surface surface = null;
        
        pInitParam.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;
        m_iWidth = pInitParam.mWidth;
        m_iHeight = pInitParam.mHeight;
        //Assign the Video Codec Type that we have received.
        m_iVideoCodecType = pInitParam.mCodecType;
        // Cleared here so closeCodec on a failed init does not stop or release a codec that never
        // started.
        m_bDecoderStarted = false;
        if(Engine.getInstance().isPreview()){
            if(Engine.getInstance().isAdvancedMode()){
                surface = EGLHelplerUtil.getInstance().getSurface(mIndex);
            }else{
                surface = Engine.getInstance().getMmsaGLSurfaceView().getSurface(mIndex);
            }
        }else{
            surface = MediaCodecTextureEncoder.getInstance().getSurface(mIndex);
        }
        // File mode: the extractor supplies both the track format and the samples, and
        // processFrame later reads from it.
        if (pInitParam.mFileName != null) {
            Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be " +
                    pInitParam.mFileName );
            m_pExtractor = new MediaExtractor();
            try {
                m_pExtractor.setDataSource(pInitParam.mFileName);
            }
            catch (Exception e) {
                Log.e("mediaCodectextureDecoder", "Extractor Set Data Source failed" );
                return pInitParam;
            } 
            
            // The first track whose mime starts with "video/" is selected and configured; if there
            // is none the decoder stays unset and the null check below returns FAIL.
            for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
                MediaFormat pInFormat = m_pExtractor.getTrackFormat(i);
                String mime = pInFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    m_pExtractor.selectTrack(i);
                    try {
                        decoder = MediaCodec.createDecoderByType(mime);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return pInitParam;
                    }
                    // The track's own format is passed, so the decoder gets the container's stream
                    // description instead of a bare size.
                    decoder.configure(pInFormat, surface, null, 0);

                    break;
                }
            }
        } else {
            // Buffer mode: only H264 and MPEG map to a mime type here; the caller pushes each
            // compressed frame through mInBufferData.
            Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be null" );
            if(m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_H264)
                m_pMimeType = "video/avc";
            if(m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_MPEG)
                m_pMimeType = "video/mp4v-es";
            
            try {
                this.decoder = android.media.MediaCodec.createDecoderByType(m_pMimeType);
            } catch (IOException e) {
                e.printStackTrace();
                return pInitParam;
            }
            // This format carries only the mime type and the requested size.
            this.m_pInFormat = MediaFormat.createVideoFormat(m_pMimeType, m_iWidth, m_iHeight);
            decoder.configure(this.m_pInFormat, surface, null, 0);
        }
        if (decoder == null) {
            android.util.Log.e(TAG, "Video Decoder Initialization Failed");
            return pInitParam;
        }

        // Input buffers can only be fetched after start, so this order is required.
        decoder.start();
        this.inputBuffers = decoder.getInputBuffers();
        info = new android.media.MediaCodec.BufferInfo();
        // Fresh decode state: input end not yet sent and the frame count restarted.
        this.isEOS = false;
        android.util.Log.d(TAG, "startDecoder -");
        m_bDecoderStarted = true;
        android.util.Log.d(TAG, "startDecoder- " + m_bDecoderStarted);
        nDecodedFrames = 0;
        android.util.Log.d(TAG, "startDecoder- " + m_bDecoderStarted);

        pInitParam.mCodecStatus = EMvCodecStatus.MV_CS_OK; 
        return pInitParam;
    }
    
    @Override
    public void closeCodec(){
        android.util.Log.i(TAG, "::closeCodec:");
        if(Engine.getInstance().isPreview()){
            if(Engine.getInstance().isAdvancedMode()){
                EGLHelplerUtil.getInstance().onCloseDecoder(mIndex);
            }else{
                Engine.getInstance().getMmsaGLSurfaceView().onCloseDecoder(mIndex);
            }
            
        }else{
            MediaCodecTextureEncoder.getInstance().onCloseDecoder(mIndex);
        }
        if (m_bDecoderStarted){
            this.decoder.stop();
            this.decoder.release();
        }
        if (this.m_pExtractor != null) {
            this.m_pExtractor.release();
        }
        android.util.Log.d(TAG, "Total Decoded Frames are " + nDecodedFrames);
        // Cleared so another close does not stop or release the codec a second time.
        m_bDecoderStarted = false;
        android.util.Log.d(TAG, "CloseCodec -");
    }

    public boolean IsEOFReached(){
        android.util.Log.d(TAG, "IsEOFReached " + bEOFReached);
        return bEOFReached;
    }
    
    /**
     * Presentation time of the last sample queued before the extractor rewound to the start; -1
     * means no wrap has happened since init or the last seek.
     */
    long eofTime = -1;
    
    /**
     * One call gives one of three results: a seek (BUSY, no frame), a rendered frame (OK or EOF
     * with a texture id), or nothing yet (BUSY, or EXCEPTION if something threw).
     */
    private CodecFrameParams processFrame(CodecFrameParams pOutputparams) {
        android.util.Log.d(TAG, "ProcessFrame +");

        boolean decodeError = false;
        // Preset so that a throw inside the try, before any status is written, is reported as an
        // exception.
        pOutputparams.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
        bFrameSucess = false;
        try
        {
        // Seeks happen only in extractor mode; the call returns after positioning without
        // decoding, and the caller's next call decodes from the new spot.
        if (m_pExtractor != null && pOutputparams.mSeekMode != EMvCodecSeekMode.MV_CSM_NONE) {
            Log.i(TAG, "Decoder Seek Requested with Flag Set to "+ pOutputparams.mSeekMode);
            Log.i(TAG, "Decoder Seek to Time is :"+ pOutputparams.mInTimeStamp+" , Extractor time is  " + m_pExtractor.getSampleTime() );
            if (pOutputparams.mSeekMode == EMvCodecSeekMode.MV_CSM_PREVIOUS) {
                // PREVIOUS maps to the sync frame at or before the time, NEXT to the one at or
                // after it, and any other mode to the nearest one.
                m_pExtractor.seekTo(pOutputparams.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            } else if (pOutputparams.mSeekMode == EMvCodecSeekMode.MV_CSM_NEXT) {
                m_pExtractor.seekTo(pOutputparams.mInTimeStamp, MediaExtractor.SEEK_TO_NEXT_SYNC);
            } else {
                m_pExtractor.seekTo(pOutputparams.mInTimeStamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            
            // Flushing drops input and output already inside the codec, so frames from before the
            // seek are not rendered afterwards.
            if (m_bDecoderStarted) {
                Log.i(TAG, "Flushing the Decoder.. ");
                decoder.flush();
            }
            
            Log.i(TAG, "Decoder Seek Done.. Active Time is  " + m_pExtractor.getSampleTime() );
            pOutputparams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
            // Reports where decoding will really resume, which is a sync frame and can differ from
            // mInTimeStamp.
            pOutputparams.mOutTimeStamp = m_pExtractor.getSampleTime();
            
            // End tracking is reset because the read position has moved.
            eofTime = -1;
            bEOFReached = false;
            return pOutputparams;
        }
        
        if (m_bDecoderStarted) {

            // Loops until one frame is rendered or the decoder reports end of stream. In extractor
            // mode a TRY_AGAIN result sets BUSY but does not leave the loop, so this call can run
            // for several passes. In buffer mode the caller's frame is queued once, and a TRY_AGAIN
            // after that leaves the loop.
            boolean bInputQueued = false;
            while (!bFrameSucess) {
                bIsDecodingTaskActive = true;
                Log.i(TAG, "::processFrame:00" );
                int inIndex = -1;
                // In buffer mode the caller's single frame has already been queued, so no further
                // input buffer is taken in this call.
                if (m_pExtractor == null && bInputQueued) {
                        inIndex = -1;
                } else if (!isEOS) {
                        // A timeout of -1 blocks until an input buffer frees up; after end of
                        // stream 0 is used so the call only polls.
                        inIndex = decoder.dequeueInputBuffer(-1);                        
                } else {
                        inIndex = decoder.dequeueInputBuffer(0);                    
                }
                Log.i(TAG, "::processFrame: inIndex=" +inIndex );
                if (inIndex >= 0) {
                    // Fill input buffer
                    int sampleSize = 0;
                    ByteBuffer buffer = inputBuffers[inIndex];

                    if (!isEOS) {
                        if (m_pExtractor != null) {
                            Log.i(TAG, " Extractor time is  " + m_pExtractor.getSampleTime());
                            // readSampleData returns a negative size when no sample is left, which
                            // leads to the end-of-stream branch below.
                            sampleSize = m_pExtractor.readSampleData(buffer, 0);
                        } else {
                            // The size comes from mInBufferSize while the whole of mInBufferData
                            // is copied from position 0; a put larger than the codec buffer throws
                            // and ends in the EXCEPTION status.
                            sampleSize = pOutputparams.mInBufferSize;
                            Log.i(TAG, "::processFrame:" + sampleSize);
                            Log.i(TAG, "::processFrame:" + pOutputparams.mInBufferData.capacity());
                            Log.i(TAG, "::processFrame:" + buffer.capacity());
                            buffer.position(0);
                            pOutputparams.mInBufferData.position(0);
                            buffer.put(pOutputparams.mInBufferData);
                        }
                    }

                    // A zero or negative size queues one empty buffer with the end-of-stream flag;
                    // the isEOS test keeps it from being sent twice.
                    if (sampleSize <= 0) {
                        Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        if (!isEOS) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;
                        }
                    } else {
                        if (m_pExtractor != null){
                            // The time is read before advance, because advance moves the extractor
                            // to the next sample.
                            long pts = m_pExtractor.getSampleTime();
                            decoder.queueInputBuffer(inIndex, 0, sampleSize, pts, m_pExtractor.getSampleFlags());
                            Log.d(TAG, "Submitting in frame with size " + sampleSize + ", inTimeStamp : "+ m_pExtractor.getSampleTime() +" to buffer index " + inIndex + " getSampleFlags=" + m_pExtractor.getSampleFlags());
                            m_pExtractor.advance();
                            // A negative flags value after advance is treated as the end of the
                            // track: the time just queued is kept as eofTime and the extractor
                            // rewinds to 0, so input keeps flowing and isEOS is not set on this
                            // path.
                            if (m_pExtractor.getSampleFlags() < 0) {
                                eofTime = pts;
                                m_pExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            }
                        } else{
                            Log.d(TAG, "Submitting frame " + inIndex + " to dec, size = " + sampleSize);
                            // The caller's timestamp becomes the presentation time, and no sample
                            // flags are passed.
                            decoder.queueInputBuffer(inIndex, 0, sampleSize, pOutputparams.mInTimeStamp, 0);
                            Log.d(TAG, "Submitted frame " + inIndex + " to dec, size = " + sampleSize);
                            bInputQueued = true;
                        }
                    }
                }
                Log.i(TAG, "::processFrame:before dequeueOutputBuffer" );
                // Get output from the decoder, but don't wait if nothing available.
                int outIndex = decoder.dequeueOutputBuffer(info, 0);
                Log.i(TAG, "::processFrame:after dequeueOutputBuffer, outIndex=" +outIndex );
                boolean eofFrame = false;
                boolean dec = false;
                switch (outIndex) {
                // Output goes to a Surface and output buffers are never read here, so there is
                // nothing to refresh.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                // Stored for GetOutputFormat; no frame comes with this result, so the loop goes
                // on.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    mFormat = decoder.getOutputFormat();
                    Log.d(TAG, "The Output Format is : " + mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
                    break;
                // No output yet: status is BUSY unless a later pass renders a frame.
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Log.d(TAG, "dequeueOutputBuffer timed out!");
                    pOutputparams.mOutTextureId = 0; 
                    pOutputparams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                    break;
                default:
                    Log.d(TAG, "Surface decoder given buffer " + outIndex + " (size=" + info.size + ")");
                    Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);
                    Log.i(TAG, String.format("::processFrame: %d,%d,%d,%d",info.size, pOutputparams.mInTimeStamp, info.presentationTimeUs, eofTime));
                    // Marks the final frame once a wrap has been seen. With eofTime 5000000, an
                    // output time of 5000000, a requested time of 5100000, or an output time of 0
                    // (the first frame after the rewind) all set eofFrame.
                    if(eofTime > 0 && (eofTime == info.presentationTimeUs || pOutputparams.mInTimeStamp > eofTime || info.presentationTimeUs == 0))
                        eofFrame = true;
                    // Only non-empty buffers at or after the requested time are rendered; earlier
                    // ones are dropped. After a seek to a sync frame at 1500000 with a request of
                    // 2000000, frames timed 1500000 through 1966666 are discarded and the 2000000
                    // frame is shown.
                    dec = (info.size != 0) && ((pOutputparams.mInTimeStamp <= info.presentationTimeUs) || eofFrame);
                    // Passing true sends the buffer to the output surface; false discards it
                    // without display.
                    decoder.releaseOutputBuffer(outIndex, dec);
                    
                    if(dec){
                        nDecodedFrames++;
                        bFrameSucess = true;
                        pOutputparams.mOutTimeStamp = info.presentationTimeUs;
                    }
                    break;
                }

                // info is checked even on passes that dequeued nothing, so the flag seen may come
                // from the last buffer that was dequeued; either way an end-of-stream flag stops
                // the loop and marks EOF.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    bEOFReached = true;
                    bFrameSucess = true;
                }
                if(eofFrame)
                    bEOFReached = true;
                
                bIsDecodingTaskActive = false;
                Log.d(TAG, "GetFrameTask -");
                // Buffer mode leaves once its frame is queued and the codec has no output, so the
                // caller can supply the next frame.
                if (m_pExtractor == null && bInputQueued && outIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                    break;
                continue;
            }
        }
        }
        catch ( Exception ex ){
            // Any exception skips the rest of the loop; if no frame was rendered the status
            // becomes EXCEPTION.
            Log.e(TAG, "We had an Exception when handling Process Frame.. : " + "[MV_ERROR] " + ex );
            decodeError = true;
        }

        Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);
        // After a rendered frame, the image is latched into the provider's texture. updateTexImage
        // must run on the thread whose GL context owns the texture, so it is called only when this
        // is the provider's thread; on other threads the id is still returned without latching.
        if (bFrameSucess){
            
            if (Engine.getInstance().isPreview()) {
                if (Engine.getInstance().isAdvancedMode()) {
                    EGLHelplerUtil eh = EGLHelplerUtil.getInstance();
                    Thread thread = Thread.currentThread();//Get Current Thread
                    Log.i(TAG,
                            String.format("::processFrame: %s,%s", 
                                    eh.getCurrentThread(), thread));
                    if (eh.getCurrentThread().equals(thread)) {
                        // Running on the encoder thread:
                        // update the texture here
                        eh.getSurfaceTexture(mIndex).updateTexImage();
                        Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                    } else {
                        // Not on the encoder thread:
                        // the texture is not updated here
                        Log.i(TAG, "::processFrame:not from encoder thread");
                    }
                    texture = eh.getTextureId(mIndex);
                } else {
                    MmsaGLSurfaceView mmsaview = Engine.getInstance().getMmsaGLSurfaceView();
                    Thread thread = Thread.currentThread();// Get Current Thread
                    Log.i(TAG,
                            String.format("::processFrame: %s,%s",
                                    mmsaview.getCurrentThread(), thread));
                    if (mmsaview.getCurrentThread().equals(thread)) {
                        // Running on the encoder thread:
                        // update the texture here
                        mmsaview.getSurfaceTexture(mIndex).updateTexImage();
                        Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                    } else {
                        // Not on the encoder thread:
                        // the texture is not updated here
                        Log.i(TAG, "::processFrame:not from encoder thread");
                    }
                    texture = mmsaview.getTextureId(mIndex);
                }
            }else{
                Thread thread = Thread.currentThread();//Get Current Thread
                if (MediaCodecTextureEncoder.getInstance().getCurrentThread().equals(thread)) {
                    // Running on the encoder thread:
                    // update the texture here
                    MediaCodecTextureEncoder.getInstance().
                    getSurfaceTexture(mIndex).updateTexImage();
                    Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
                } else {
                    // Not on the encoder thread:
                    // the texture is not updated here
                    Log.i(TAG, "::processFrame:not from encoder thread");
                }
                texture = MediaCodecTextureEncoder.getInstance().getTextureId(mIndex);
            }
            // OK can still be replaced by EOF below.
            pOutputparams.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
        }else{
            // No frame: texture 0, and the status is EXCEPTION only if the try block threw,
            // otherwise BUSY.
            texture = 0;
            if( decodeError == true )
                pOutputparams.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
            else
                pOutputparams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
        }
        pOutputparams.mOutTextureId = texture;
        // EOF overrides both OK and BUSY, so a rendered last frame comes back as EOF along with
        // its texture id.
        pOutputparams.mLastFrame = bEOFReached?1:0;
        
        if(pOutputparams.mLastFrame ==1 )
            pOutputparams.mDecodeStatus = EMvCodecStatus.MV_CS_EOF;
        return pOutputparams;
    }
    
    public int getTexture(){
        return texture;
    }
    /*
    * TextureRender methods
    */
    private static class STextureRender
    {
        /**
         * -1 until createTexture generates a texture name.
         */
        private int mTextureID = -1;
        /**
         * Filled from the SurfaceTexture by drawFrame; 4x4 in column-major order.
         */
        private float[] mSTMatrix = new float[16];
        /**
         * Size of the pbuffer surface created in eglSetup.
         */
        private int mWidth = 1920;
        private int mHeight = 1088;
        /**
         * Set in the constructor; all EGL calls in this class go through it.
         */
        private javax.microedition.khronos.egl.EGL10 mEgl;
        private EGLContext mEGLContext;
        private EGLDisplay mEGLDisplay;
        private EGLSurface mEGLSurface;
        
        public STextureRender()
        {
            mEgl = (EGL10) EGLContext.getEGL();
        }
        public int getTextureId(){
        	return mTextureID;
        }
        public javax.microedition.khronos.egl.EGL10 getEGL(){
            return mEgl;
        }
        /**
         * Each step needs the previous one: display, then initialize, then a config, then a
         * context and a pbuffer surface on that config. The config asks for a 5-6-5 color pbuffer
         * usable by OpenGL ES 2.0, and only the first match is used.
         */
        private void eglSetup() {
            mEGLDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == javax.microedition.khronos.egl.EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }
            int[] version = new int[2];
            if (!mEgl.eglInitialize(mEGLDisplay, version)) {
                mEGLDisplay = null;
                throw new RuntimeException("unable to initialize EGL14");
            }

            // Configure EGL for pbuffer and OpenGL ES 2.0, 16-bit RGB.
            int[] attribList = {
                    EGL10.EGL_RED_SIZE, 5,
                    EGL10.EGL_GREEN_SIZE, 6,
                    EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
             EGLConfig[] configs = new EGLConfig[1];
             int[] numConfigs = new int[1];
            if (!mEgl.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length, numConfigs)) {
                throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
            }

            // Configure context for OpenGL ES 2.0.
            int[] attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };
            // No share context is given, so textures made here are not visible to other contexts.
            mEGLContext = mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("eglCreateContext");
            if (mEGLContext == null) {
                throw new RuntimeException("null context");
            }

            // Create a pbuffer surface.
            int[] surfaceAttribs = {
                    EGL10.EGL_WIDTH, mWidth,
                    EGL10.EGL_HEIGHT, mHeight,
                    EGL10.EGL_NONE
            };
            mEGLSurface = mEgl.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
            checkEglError("eglCreatePbufferSurface");
            if (mEGLSurface == null) {
                throw new RuntimeException("surface was null");
            }
        }

        /**
         * Binds the pbuffer as both draw and read surface; createTexture depends on this being
         * done on the same thread first.
         */
        public void makeCurrent() {
            if (!mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        /**
         * Unbinds first, then destroys surface and context and terminates the display. Nulling the
         * surface makes any later call do nothing; exceptions are only printed.
         */
        public void eglDestroy() {
            try{
            if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE) {
                mEgl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEGLDisplay, mEGLSurface);
                mEgl.eglDestroyContext(mEGLDisplay, mEGLContext);
                mEgl.eglTerminate(mEGLDisplay);
                mEGLSurface = null;
            }
            }catch(Exception ex){ex.printStackTrace();}
        }

        /*
        *-------------------------------- TEXTURE ------------------------------------------------
        */
        public void drawFrame(SurfaceTexture st, boolean invert) {
            android.util.Log.e(TAG, "drawFrame");

            // Flipping Y negates the y scale (index 5) and sets the y offset (index 13) to 1 minus
            // itself, so y becomes 1 - y. From identity, [5] becomes -1 and [13] becomes 1,
            // mapping t=0 to 1 and t=1 to 0. Only the matrix changes; nothing is drawn.
            st.getTransformMatrix(mSTMatrix);
            if (invert) {
                mSTMatrix[5] = -mSTMatrix[5];
                mSTMatrix[13] = 1.0f - mSTMatrix[13];
            }
        }

        /**
         * Throws unless a display and context are current on this thread; it only generates a
         * texture name without binding it or setting parameters.
         */
        public void createTexture(){
            android.util.Log.e(TAG, "createTexture mEGL = " + mEgl);
            javax.microedition.khronos.egl.EGLDisplay iDisplay = mEgl.eglGetCurrentDisplay();
            Log.i(TAG, "::createTexture:iDisplay=" +iDisplay );
            if (iDisplay == javax.microedition.khronos.egl.EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL10 display");
            }
            javax.microedition.khronos.egl.EGLContext iContext = mEgl.eglGetCurrentContext();
            if (iContext == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("unable to get EGL10 context");
            }
            Log.i(TAG, "::createTexture:iContext=" +iContext);
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureID = textures[0];
            android.util.Log.e(TAG, "createTexture mTextureID = " + mTextureID);
        }

        /**
         * Drains every queued GL error and only logs them; it never throws.
         */
        public void checkGlError(String op) {
            int error;
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                android.util.Log.e(TAG, op + ": glError " + error);
            }
        }

        /**
         * Checks for EGL errors.
         */
        private void checkEglError(String msg) {
            // Unlike checkGlError, throws on the first EGL error.
            int error;
            if ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
    }

    
    /*
    * SurfaceTexture Related Implementations
    */
    public static class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener
    {
        /**
         * Owns the EGL context and the texture that mSurfaceTexture is built on.
         */
        private STextureRender mTextureRender;

        private SurfaceTexture mSurfaceTexture;
        private Surface mSurface;

        /**
         * Set by the frame callback and cleared by awaitNewImage.
         */
        private boolean mFrameAvailable;

        /**
         * All setup runs on the calling thread, which leaves the pbuffer context current there.
         */
        public CodecOutputSurface()
        {
            setup();
        }

        /**
         * Order matters: the context must be current before the texture is created, the
         * SurfaceTexture needs that texture id, and the Surface wraps the SurfaceTexture as the
         * target a producer renders into.
         */
        private void setup()
        {
            mTextureRender = new STextureRender();
            
            mTextureRender.eglSetup();

            mTextureRender.makeCurrent();

            mTextureRender.createTexture();
            android.util.Log.d(TAG, "textureID=" + mTextureRender.getTextureId());

            mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
            
            mSurfaceTexture.setOnFrameAvailableListener(this);
            
            mSurface = new Surface(mSurfaceTexture);
            
        }

        /**
         * Releases the Surface and the EGL objects; the fields are nulled, so getTextureID and
         * drawImage throw a NullPointerException afterwards.
         */
        public void release()
        {
            mSurface.release();
            
            mTextureRender.eglDestroy();
            mTextureRender = null;
            mSurface = null;
            mSurfaceTexture = null;
        }

        public Surface getSurface()
        {
            return mSurface;
        }

        public int getTextureID()
        {
            return mTextureRender.getTextureId();
        }

        /**
         * Returns at once when no frame has been signalled instead of waiting. Without a current
         * context the update is skipped; a missing display is only logged, and an updateTexImage
         * failure is caught and logged.
         */
        public void awaitNewImage()
        {
            if(!mFrameAvailable)
                return;
            mFrameAvailable = false;
            javax.microedition.khronos.egl.EGL10 mEGL = mTextureRender.getEGL();
            android.util.Log.e(TAG, "awaitNewImage get egl = " + mEGL);
            boolean reg = true;
            if (mEGL.eglGetCurrentDisplay() == EGL10.EGL_NO_DISPLAY) {
                android.util.Log.e(TAG, "awaitNewImage no display!");
            }
            if (mEGL.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
                android.util.Log.e(TAG, "awaitNewImage no context!");
                reg = false;
            }
            mTextureRender.checkGlError("before updateTexImage");
            if(reg){
                try{
                    mSurfaceTexture.updateTexImage();
                }catch(Exception ex){
                    android.util.Log.e(TAG, "Exception Occured on update tex Image, Your Screen Image may not be accurate");
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Reads the SurfaceTexture transform matrix.
         *
         * @param invert if set, flip the matrix in Y (0,0 in top left)
         */
        public void drawImage(boolean invert)
        {
            // Only refreshes the transform matrix.
            mTextureRender.drawFrame(mSurfaceTexture, invert);
        }

        // SurfaceTexture callback
        @Override
        public void onFrameAvailable(SurfaceTexture st)
        {
            // Only records that a frame is ready; latching is left to awaitNewImage.
            android.util.Log.d(TAG, "new frame available");
            mFrameAvailable = true;
        }
    }
    @Override
    public CodecInitParams init(CodecInitParams params) {
        // All initialization is done by initCodec; the returned object is the one passed in.
        return initCodec(params);
    }

    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams frameparams) {
        // Reuses and returns the caller's frame object with status, texture and times filled in.
        return processFrame(frameparams);
    }

    /**
     * Sizes come as width,height pairs, so each loop pass reads two entries through ++i. For every
     * pair an AVC encoder or decoder is created and configured; true only if all succeed. The
     * finally block releases every codec created, including after a true result.
     */
    public static boolean isTransitionPosible(final int [] decodeSize, final int [] encodeSize){
        // One slot per pair: {1920,1080,1280,720} for encoding plus {1920,1080} for decoding gives
        // 2 + 1 = 3 codecs.
        MediaCodec [] tempencodecodec = new MediaCodec[(encodeSize.length/2) + (decodeSize.length/2)];
        try{
            int index = 0;
            for(int i=0;i<encodeSize.length;i++){
                tempencodecodec[index] = MediaCodec.createEncoderByType("video/avc");
                MediaFormat mFormat = MediaFormat.createVideoFormat("video/avc", encodeSize[i], encodeSize[++i]);
                // Fixed probe settings: 8 Mbit/s, 24 fps, one key frame per second, surface input.
                mFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
                mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
                mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                tempencodecodec[index].configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                index++;
            }
            for(int i=0;i<decodeSize.length;i++){
                tempencodecodec[index] = MediaCodec.createDecoderByType("video/avc");
                // A missing decoder means false; codecs already created are still released by
                // finally.
                if(tempencodecodec[index] == null)
                    return false;
                MediaFormat mFormat = MediaFormat.createVideoFormat("video/avc", decodeSize[i], decodeSize[++i]);
                tempencodecodec[index].configure(mFormat, null, null, 0);
                index++;
            }
            return true;
        }catch(Exception ex){ex.printStackTrace();}
        finally{
            // Each release has its own catch, so one failing release does not stop the rest.
            for(int i=0;i<tempencodecodec.length;i++){
                try{
                    if(tempencodecodec[i] != null)
                        tempencodecodec[i].release();
                }catch ( Exception ex2){
                    ex2.printStackTrace();
                }
            }
        }
        return false;
    }
}
