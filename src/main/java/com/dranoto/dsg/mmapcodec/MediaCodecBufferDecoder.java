/*
 * Wraps an Android MediaCodec video decoder behind the Codec calls init, getNextFrame and
 * closeCodec, which must run in that order. init opens the file named in the parameters with a
 * MediaExtractor, then configures and starts a decoder for the first video track. Each
 * getNextFrame either serves a seek request or loops: it feeds compressed input, taken from the
 * extractor or from the caller's buffer, and drains output until one decoded frame is copied out,
 * end of stream is seen or an output wait times out. The end-of-stream flags and the cached codec
 * buffer arrays are shared across calls. A static helper separately checks whether several AVC
 * encoders and decoders can be configured at the same time.
 */
package com.dranoto.dsg.mmapcodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Suppresses the warnings raised by the array-based getInputBuffers and getOutputBuffers calls,
 * which the platform marks deprecated.
 */
@SuppressWarnings("deprecation")
public class MediaCodecBufferDecoder extends Codec implements CodecConstants{
    private static String TAG = "MediaCodec BufferDecoder";
    /**
     * Compile-time switch for the debug logging; the decode logic does not depend on it.
     */
    private static final boolean VERBOSE = true;

    private MediaCodec decoder;
    /**
     * Set only when processFrame sees INFO_OUTPUT_FORMAT_CHANGED, so GetOutputFormat is meaningful
     * only after that has happened.
     */
    private MediaFormat mFormat;

    private MediaCodec.BufferInfo info;
    private ByteBuffer[] inputBuffers;
    /**
     * Filled either when the codec reports INFO_OUTPUT_BUFFERS_CHANGED or lazily on the first
     * output that carries data; indexes from dequeueOutputBuffer point into it.
     */
    private ByteBuffer[] outputBuffers;

    /**
     * True from a successful init until closeCodec; it gates stop and release, the flush on seek,
     * and the whole decode loop.
     */
    private boolean m_bDecoderStarted = false;

    private ByteBuffer allocateDirect = null;
    /**
     * Marks that an end-of-stream input buffer has been queued; it switches input dequeuing from
     * blocking to a short timeout, and a seek clears it so input can resume.
     */
    private boolean isEOS = false;
    /**
     * Set when the decoder emits an output buffer flagged end of stream; it is reported through
     * IsEOFReached and through mLastFrame.
     */
    private volatile boolean bEOFReached = false;
    /**
     * Exit condition of the decode loop; reset at the start of each processFrame call and set by a
     * copied frame or by output end of stream.
     */
    private volatile boolean bFrameSucess = false;
    /**
     * Counts output buffers that carried data; reset in initCodec and logged in closeCodec.
     */
    private int nDecodedFrames = 0;
    private int nBufferSize = 0;

    private MediaExtractor m_pExtractor = null;

    /**
     * Copied from the init parameters; the decode path takes its sizes from the codec output, not
     * from these.
     */
    int m_iWidth;
    int m_iHeight;
    EMvMediaCodecType m_iVideoCodecType;
    int m_iOutBufferSize;
    public ByteBuffer decodedFrameData;

    /**
     * Reads the color format from the most recent output format the decoder reported.
     */
    public int GetOutputFormat() { return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT); }
    public boolean bIsDecoderStarted() { return m_bDecoderStarted; }

    private CodecInitParams initCodec(CodecInitParams mParams) {
        // Status is preset to failure so that every early return below reports MV_CS_FAIL without
        // setting it again.
        mParams.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;

        m_iWidth = mParams.mWidth;
        m_iHeight = mParams.mHeight;
        m_iVideoCodecType = mParams.mCodecType;
        m_bDecoderStarted = false;

        // Decoder Open
        if(mParams.mFileName != null) {
                Log.i(TAG, "Received the Decoder FileName to be " + mParams.mFileName);
                m_pExtractor = new MediaExtractor();
                try {
                    m_pExtractor.setDataSource(mParams.mFileName);
                } catch(Exception e){
                    Log.e(TAG, "Extractor Set Data Source failed");
                    return mParams ;
                }

                // Picks the first track whose MIME type starts with video/ and stops there, so any
                // later video tracks are ignored.
                for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
                        MediaFormat format = m_pExtractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("video/")) {
                                m_pExtractor.selectTrack(i);
                                try {
                                    // If creation throws, the exception is only printed and
                                    // decoder keeps its previous value, which the null check after
                                    // the loop then inspects.
                                    decoder = MediaCodec.createDecoderByType(mime);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (decoder != null) {
                                        // Configured with no surface, so decoded frames arrive in
                                        // ByteBuffers that processFrame copies out.
                                        decoder.configure(format, null, null, 0);
                                }
                                break;
                        }
                }
        }

        if(decoder == null) {
                Log.e(TAG, "Video Decoder Initialization Failed");
                return mParams ;
        }

        decoder.start();

        // Captured once after start; every index returned by dequeueInputBuffer addresses this
        // array.
        inputBuffers = decoder.getInputBuffers();
        info = new MediaCodec.BufferInfo();
        isEOS = false;
        if (VERBOSE) Log.d(TAG, "startDecoder -");
        m_bDecoderStarted = true;
        if (VERBOSE) Log.d(TAG, "startDecoder- " + m_bDecoderStarted);
        nDecodedFrames = 0;
        if (VERBOSE) Log.d(TAG, "startDecoder- " + m_bDecoderStarted);

        // Reported as OK only after start has returned and the flags are reset.
        mParams.mCodecStatus = EMvCodecStatus.MV_CS_OK;
        return mParams ;
    }

    @Override
    public void closeCodec() {
        Log.i(TAG, "::closeCodec:");
        // stop and release are called only on a started decoder; the extractor is released whether
        // or not the decoder ever started.
        if (m_bDecoderStarted) {
            decoder.stop();
            decoder.release();
        }

        if(m_pExtractor != null) {
                m_pExtractor.release();
        }

        if (VERBOSE) Log.d(TAG, "Total Decoded Frames are " + nDecodedFrames);
        m_bDecoderStarted = false;
        if (VERBOSE) Log.d(TAG, "CloseCodec -");
    }

    public boolean IsEOFReached() {
        if (VERBOSE) Log.d(TAG, "IsEOFReached " + bEOFReached);
        return bEOFReached;
    }

    private CodecFrameParams processFrame(CodecFrameParams mParams) {
        Log.d(TAG, "ProcessFrame +");
        boolean bException = false;
        try{
                // Status is preset to exception and the output cleared, so a throw before any
                // later assignment leaves the caller with no stale data.
                mParams.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
                mParams.mOutBufferData = null ;
                mParams.mOutBufferSize = 0 ;
                bFrameSucess = false;

                // Check if we need to do a seek...
                if(m_pExtractor != null && mParams.mSeekMode != EMvCodecSeekMode.MV_CSM_NONE) {
                        Log.i(TAG, "Decoder Seek Requested with Flag Set to " + mParams.mSeekMode);
                        Log.i(TAG, "Decoder Seek to Time is :" + mParams.mInTimeStamp + " , Extractor time is  " +  m_pExtractor.getSampleTime());
                        if(mParams.mSeekMode == EMvCodecSeekMode.MV_CSM_PREVIOUS) {
                                m_pExtractor.seekTo(mParams.mInTimeStamp,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        }
                        else if(mParams.mSeekMode == EMvCodecSeekMode.MV_CSM_NEXT) {
                                m_pExtractor.seekTo(mParams.mInTimeStamp,MediaExtractor.SEEK_TO_NEXT_SYNC);
                        }
                        else {
                                m_pExtractor.seekTo(mParams.mInTimeStamp,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        }

                        // The flush drops frames queued before the seek, so output resumes from
                        // the new position.
                        if(m_bDecoderStarted) {
                                Log.i(TAG, "Flushing the Decoder.. ");
                                decoder.flush();
                        }

                        isEOS = false;
                        Log.i(TAG, "Decoder Seek Done.. Active Time is  " +m_pExtractor.getSampleTime());

                        mParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                        // Reports the sample time actually reached, which can differ from the
                        // request: asking for 5,000,000 us with PREVIOUS, when sync frames sit at
                        // 4,000,000 and 6,000,000, yields 4,000,000.
                        mParams.mOutTimeStamp = m_pExtractor.getSampleTime();
                        return mParams;
                }

                if (m_bDecoderStarted) {
                       boolean bInputQueued = false;
                       // Each pass queues at most one input buffer and dequeues at most one output
                       // buffer, repeating until a frame is copied or end of stream is seen.
                       while (!bFrameSucess) {
                               Log.i(TAG, "::processFrame:00");
                                int inIndex=-1;
                                // In caller-buffer mode the caller's single input is queued only
                                // once per call; later passes only drain output.
                                if (m_pExtractor == null && bInputQueued) {
                                        inIndex = -1;
                                } else if (!isEOS) {
                                        // Blocks until an input buffer is free; once end of stream
                                        // has been queued, the 1000 us timeout lets a negative
                                        // index skip input and go on draining output.
                                        inIndex = decoder.dequeueInputBuffer(-1);
                                } else {
                                        inIndex = decoder.dequeueInputBuffer(1000);
                                }

                                Log.i(TAG, "::processFrame: inIndex=" + inIndex);
                                if (inIndex >= 0) {
                                        ByteBuffer buffer = inputBuffers[inIndex];

                                        int sampleSize=0;
                                        if(!isEOS) {
                                                if(m_pExtractor != null) {
                                                        Log.i(TAG, "Decoder Seek to Flag is Set to " + mParams.mSeekMode);
                                                        Log.i(TAG, "Decoder Seek to Time is :" + mParams.mInTimeStamp + " , Extractor time is  " +  m_pExtractor.getSampleTime());
                                                        // readSampleData returns a negative value at the end
                                                        // of the file, which leads to the end-of-stream
                                                        // branch below.
                                                        sampleSize = m_pExtractor.readSampleData(buffer, 0);
                                                }
                                                else {
                                                        // The codec is told mInBufferSize bytes, while put
                                                        // copies the source from position 0 up to its limit,
                                                        // so the caller must keep the two equal and within
                                                        // the codec buffer's capacity.
                                                        sampleSize = mParams.mInBufferSize;
                                                        Log.i(TAG, "::processFrame:" + sampleSize);
                                                        Log.i(TAG, "::processFrame:" + mParams.mInBufferData.capacity());
                                                        Log.i(TAG, "::processFrame:" + buffer.capacity());
                                                        ((Buffer) buffer).position(0);
                                                        ((Buffer) mParams.mInBufferData).position(0);
                                                        buffer.put(mParams.mInBufferData);
                                                }
                                        }

                                        // A non-positive size queues an empty buffer flagged end
                                        // of stream; sampleSize also stays 0 whenever isEOS is
                                        // already set.
                                        if (sampleSize <= 0) {
                                                if (VERBOSE)
                                                        Log.d(TAG, "InputBuffer " + "BUFFER_FLAG_END_OF_STREAM");
                                                decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                                isEOS = true;
                                        } else {
                                                if(m_pExtractor != null) {
                                                        // The timestamp is read before advance, because
                                                        // advance moves getSampleTime to the next sample.
                                                        decoder.queueInputBuffer(inIndex, 0, sampleSize, m_pExtractor.getSampleTime(),0);
                                                        if (VERBOSE) Log.d(TAG, "Submitting in frame with size " + sampleSize + ", inTimeStamp : " + m_pExtractor.getSampleTime() + " to buffer index " + inIndex);
                                                        m_pExtractor.advance();
                                                }
                                                else {
                                                        if (VERBOSE) Log.d(TAG,	"Submitting frame " + inIndex + " to dec, size = " + sampleSize);
                                                        // In caller-buffer mode the presentation time comes
                                                        // straight from mInTimeStamp.
                                                        decoder.queueInputBuffer(inIndex, 0, sampleSize, mParams.mInTimeStamp, 0);
                                                        bInputQueued = true;
                                                        if (VERBOSE) Log.d(TAG, "Submitted frame " + inIndex + " to dec, size = " + sampleSize);
                                                }
                                        }
                                }

                                Log.i(TAG, "::processFrame:before dequeueOutputBuffer");
                                // Waits at most 90000 us, that is 90 ms, for decoded output.
                                int outIndex = decoder.dequeueOutputBuffer(info, 90000);
                                Log.i(TAG, "::processFrame:after dequeueOutputBuffer, outIndex=" + outIndex);
                                switch (outIndex) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                        if (VERBOSE) Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                        // The old array is stale after this event; the loop
                                        // continues with status BUSY.
                                        outputBuffers = decoder.getOutputBuffers();
                                        mParams.mOutBufferSize = 0 ;
                                        mParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                                        break;

                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                        // Stored for GetOutputFormat; no data comes with this
                                        // event, so the loop continues.
                                        mFormat = decoder.getOutputFormat();
                                        mParams.mOutBufferSize = 0 ;
                                        Log.d(TAG, "The Output Format is : " + mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
                                        mParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                                        break;

                                // The timeout returns at once with BUSY, skipping the status
                                // mapping and the mLastFrame update; output for input already
                                // queued can arrive on a later call.
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                        if (VERBOSE) Log.d(TAG, "dequeueOutputBuffer timed out!");
                                        mParams.mOutBufferSize = 0 ;
                                        mParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
                                        return mParams;

                                default:
                                        if (VERBOSE) Log.d(TAG, "Buffer decoder given buffer " + outIndex +" (size=" + info.size + ")");
                                        if (VERBOSE)Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);

                                        // Empty outputs, such as a bare end-of-stream marker, are
                                        // released without being copied.
                                        if (info.size > 0) {
                                                if (outputBuffers == null) {
                                                        outputBuffers = decoder.getOutputBuffers();
                                                }

                                                ByteBuffer buf = outputBuffers[outIndex];
                                                ((Buffer) buf).position(info.offset);
                                                ((Buffer) buf).limit(info.offset + info.size);

                                                // A client buffer receives the data at its current
                                                // position; if it has too little room, put throws
                                                // BufferOverflowException and the catch below
                                                // reports MV_CS_EXCEPTION.
                                                if(mParams.mBufferAllocation>0 /* Client supplied the output buffer */ ) {
                                                        Log.d(TAG, "mBufferAllocation "+mParams.mBufferAllocation);
                                                        mParams.mOutBufferData.put(buf);
                                                }
                                                else /* No buffer from the client, allocate one per frame */ {
                                                        // A fresh direct buffer is sized to the frame, so an
                                                        // info.size of 1,382,400 allocates 1,382,400 bytes.
                                                        // After put, its position sits at its end, so
                                                        // consumers should rely on mOutBufferSize.
                                                        nBufferSize = info.size;
                                                        Log.d(TAG, "allocateDirect "+nBufferSize);
                                                        allocateDirect = ByteBuffer.allocateDirect(nBufferSize);

                                                        mParams.mOutBufferData = allocateDirect;
                                                        Log.d(TAG, "decodedData "+info.size);
                                                        mParams.mOutBufferData.put(buf);
                                                }

                                                mParams.mOutBufferSize = info.size;
                                                if (VERBOSE)Log.d(TAG, "sent " + info.size+ " bytes to muxer");
                                                mParams.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
                                                // The data type is a fixed label and does not depend
                                                // on the color format reported in mFormat.
                                                mParams.mBufferDataType = EMvBufferDataType.MV_BDT_QCOMNV12;

                                                nDecodedFrames++;
                                                bFrameSucess = true;
                                                mParams.mOutTimeStamp = info.presentationTimeUs;
                                        }

                                        // Every dequeued output buffer, empty or not, must be
                                        // handed back, or the codec runs out of output buffers.
                                        decoder.releaseOutputBuffer(outIndex, false);
                                        break;
                                }

                                // End of stream ends the loop and sets bEOFReached even when no
                                // frame data came with it.
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        if (VERBOSE) Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                                        bEOFReached = true;
                                        bFrameSucess = true;
                                }

                                if (VERBOSE) Log.d(TAG, "GetFrameTask -");
                       }
                }
        } catch(Exception e) {
                Log.e(TAG, "We had an Exception when handling Process Frame.. : [MV_ERROR] " + e);
                bException = true;
        }

        if (VERBOSE) Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);

        // A frame or end of stream maps to OK and an exception to EXCEPTION. Anything else maps to
        // BUSY, for example a decoder that never started and so skipped the loop.
        if(bFrameSucess){
                mParams.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
        } else {
                if(bException){
                        mParams.mDecodeStatus  = EMvCodecStatus.MV_CS_EXCEPTION;
                }else{
                        mParams.mDecodeStatus  = EMvCodecStatus.MV_CS_BUSY;
                }

        }

        // Becomes 1 on the call that sees output end of stream and on every later call.
        mParams.mLastFrame = bEOFReached ? 1 : 0 ;
        return mParams;
   }

   @Override
   public CodecInitParams init(CodecInitParams mParams) {
           // Delegates to initCodec, which also fills in the returned status.
           return initCodec(mParams);
   }

   @Override
   public CodecFrameParams getNextFrame(CodecFrameParams mParams) {
           // Delegates to processFrame; each call yields at most one decoded frame.
           return processFrame(mParams);
   }

    /**
     * Both arrays hold width and height pairs, and one AVC codec is created and configured per
     * pair, with all of them held at once. For example, inputDim {1920,1080} and outputDim
     * {1280,720,640,360} give two encoders and one decoder. The result is true only if every
     * configure succeeds.
     */
    public static boolean isTransitionPosible(int[] inputDim, int [] outputDim)
    {
        MediaCodec [] mediaCodecs = new MediaCodec[ (outputDim.length/2) + (inputDim.length/2)];
        try{
            int nMediaCodecs = 0;
            for( int i = 0; i<outputDim.length; i+=2){
                mediaCodecs[nMediaCodecs] = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outputDim[i], outputDim[i+1]);
                // Fixed bit rate, frame rate, key-frame interval and surface input complete the
                // encoder format so configure can check it.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface);
                mediaCodecs[nMediaCodecs].configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                nMediaCodecs++;
            }

            for( int i = 0; i<inputDim.length; i+=2){
                mediaCodecs[nMediaCodecs] = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if(mediaCodecs[nMediaCodecs] == null)
                    return false;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, inputDim[i], inputDim[i+1]);
                mediaCodecs[nMediaCodecs].configure(format, null, null, 0);
                nMediaCodecs++;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        } finally{
            // Runs on success, on failure and on the early return; slots never filled stay null
            // and are skipped, and a failing release is only printed so the rest still get
            // released.
            for(MediaCodec codec : mediaCodecs){
                try {
                    if(codec != null)codec.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }
}
