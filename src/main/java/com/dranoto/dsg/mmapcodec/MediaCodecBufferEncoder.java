/*
 * Wraps an Android MediaCodec H.264 encoder as a process-wide singleton Codec that hands out data
 * one frame per call. init first runs a throwaway encoder, fed random bytes, until its output
 * yields the SPS and PPS. It keeps them as a start-code-prefixed config header, then configures
 * and starts the real encoder for the caller's size, bitrate, frame rate and I-frame interval. The
 * first getNextFrame after init returns that header; each later call pushes the caller's raw frame
 * into the encoder and returns at most one encoded buffer. Frame pulls and close share one lock on
 * the instance.
 */
package com.dranoto.dsg.mmapcodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Implementation for an AVC/H264 Encoder that would take a stream of Buffers and will give out Encoded Data
 */
public class MediaCodecBufferEncoder extends Codec {

    /**
     * The single shared instance that getInstance returns, so a second init replaces the encoder
     * and header state that the first one set up.
     */
    private static final MediaCodecBufferEncoder INSTANCE = new MediaCodecBufferEncoder();

    private static final String TAG = "com.dranoto.studio.codec.MediaCodecBufferEncoder";

    private MediaCodec mEncoder;

    /**
     * Reused by every output dequeue in drainEncoder; MediaCodec fills it with the offset, size
     * and flags of the buffer it returns.
     */
    MediaCodec.BufferInfo bufferInfo = null;

    /**
     * Set once a frame marked last has been queued with the end-of-stream flag; after that no
     * input buffer is dequeued, and calls only drain output.
     */
    private boolean mb_WasEOFSent = false;
    /**
     * False until the first getNextFrame after init has handed out configHeader.
     */
    private boolean mb_WasCfgHdrSent = false;
    /**
     * Output buffer array indexed by dequeueOutputBuffer results; null means it must be fetched
     * again, as after init or INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] outputBuffers = null;
    private ByteBuffer[] inputBuffers = null;
    /**
     * Most recent direct buffer made for a caller that supplied no buffer; each such frame gets a
     * fresh one.
     */
    private ByteBuffer allocateDirect = null;

    //config header sent as the first frame
    private byte[] configHeader = null;

    //We require the size of frame we want to encode
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Selects the branch taken under the instance lock in invokeSynchronized.
     */
    private enum Action {
        GET_NEXT_FRAME,
        CLOSE_CODEC
    }

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private MediaCodecBufferEncoder() {
    }

    public static MediaCodecBufferEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public CodecInitParams init(CodecInitParams cip) {

        //lets get the config header for this encoder
        Log.d(TAG, "Creating Encoder for Config Header with w: " + cip.mWidth + " , h: " + cip.mHeight);

        // Carries the caller's size, bitrate and frame rate to the temporary encoder, so the
        // header is produced for the same settings.
        ConfigData cd = new ConfigData();
        cd.nBitrate = cip.mBitRate;
        cd.nWidth = cip.mWidth;
        cd.nHeight = cip.mHeight;
        cd.nFrameRate = cip.mFrameRate;

        //create a temp encoder to get the config header
        AvcEncoder ae = new AvcEncoder(cd);
        // Polls once per second: each pass feeds one more random frame and drains whatever output
        // is ready. The loop has no upper bound and ends only when an SPS and PPS have been
        // parsed.
        do {
            ae.generateConfigHeaderForEncoder();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!ae.IsConfigHeaderObtained());

        // Kept for drainEncoder to hand out as the first frame.
        configHeader = ae.GetConfigheader();
        Log.d(TAG, "Encoder Gave me a config Header of Size " + configHeader.length);

        Log.d(TAG, "The Config Header is " + configHeader);

        try {
            // The temporary encoder is stopped and released before the real one is created.
            ae.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The caller's cip reads exception until every step below has run; MV_CS_OK is set only at
        // the end.
        cip.mCodecStatus = CodecConstants.EMvCodecStatus.MV_CS_EXCEPTION;
        cip.mMediaType = CodecConstants.EMvMediaType.MV_MEDIA_TYPE_VIDEO;
        cip.mCodecType = CodecConstants.EMvMediaCodecType.MV_MEDIA_CODEC_H264;
        final String mime = cip.mCodecType.getMimeType();

        Log.d(TAG, "Creating Encoder with w: " + cip.mWidth + " , h: " + cip.mHeight);
        Log.d(TAG, "Encoder with bitrate : " + cip.mBitRate + " , framerate: " + cip.mFrameRate);
        Log.d(TAG, "Encoder with IFrame Interval : " + cip.mIFrameInterval + " mimeType " + mime);

        //width and height are used to size directly allocated output buffers
        mWidth = cip.mWidth;
        mHeight = cip.mHeight;

        try {
            mEncoder = MediaCodec.createEncoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat format = MediaFormat.createVideoFormat(mime, cip.mWidth, cip.mHeight);

        format.setInteger(MediaFormat.KEY_BIT_RATE, cip.mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, cip.mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, cip.mIFrameInterval);
        // Input must be semi-planar YUV 4:2:0, so a WxH frame is W*H*3/2 bytes, for example
        // 1,382,400 for 1280x720.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        // No surface and no crypto: input is fed through byte buffers, and the flag makes this
        // codec an encoder.
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        mEncoder.start();


        bufferInfo = new MediaCodec.BufferInfo();

        // Fetched once after start; indices from dequeueInputBuffer select into this array.
        inputBuffers = mEncoder.getInputBuffers();

        Log.i(TAG, "::init:Thread.currentThread().getName()=" + Thread.currentThread().getName());

        cip.mCodecStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
        // Reset so the first getNextFrame after init delivers the config header instead of encoded
        // data, takes input again after an earlier session's end of stream, and reads this
        // encoder's output buffers.
        mb_WasCfgHdrSent = false;
        mb_WasEOFSent = false;
        outputBuffers = null;
        return cip;
    }

    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams cfp) {
        // Goes through the synchronized dispatcher so a frame pull never overlaps closeCodec on
        // this instance.
        return (CodecFrameParams) invokeSynchronized(Action.GET_NEXT_FRAME, cfp);
    }

    /**
     * Performs one pull step: the first call after init returns the config header, and later calls
     * queue at most one input frame and dequeue at most one output buffer. Status starts as
     * exception with zero size, and whichever branch completes overwrites it.
     */
    private CodecFrameParams drainEncoder(CodecFrameParams cfp) {
        cfp.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_EXCEPTION;
        cfp.mOutBufferSize = 0;

        //have we sent the config header
        if (!mb_WasCfgHdrSent) {
            //we will be returning with the cfp with size of of the buffer
            //lets set that buffer's data size as the size of configheader (assuming its going to fit)
            if (cfp.mBufferAllocation > 0) {
                //put the configuration header into the caller's buffer
                Log.d(TAG, "Copying Config Header to Native Buffer");
                // Written at the caller buffer's current position.
                cfp.mOutBufferData.put(configHeader);
            } else {
                //if we are really allocating memory for the byteBuffer
                allocateDirect = ByteBuffer.allocateDirect(mWidth * mHeight * 2);
                allocateDirect.position(0);
                cfp.mOutBufferData = allocateDirect;
                cfp.mOutBufferData.put(configHeader);
            }
            cfp.mOutBufferSize = configHeader.length;
            Log.d(TAG, "Sending Config header Params of length " + configHeader.length + "as the first frame");
            cfp.mBufferDataType = CodecConstants.EMvBufferDataType.MV_BDT_CFGHDR;
            cfp.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
            //we sent the config header or make it appear so
            mb_WasCfgHdrSent = true;
            return cfp;
        }

        //input side
        final int waitForeverTO = -1;
        int inputBufIndex = 0;

        //If we have not sent EOF to Encoder, lets continue Pumping data
        if(!mb_WasEOFSent) {
            inputBufIndex = mEncoder.dequeueInputBuffer(waitForeverTO);
        } else {
            //we cannot get input
            inputBufIndex = -1;
        }

        // A negative index, as after end of stream, skips straight to draining output.
        if (inputBufIndex >= 0) {
            int flags = 0;
            // if EOS
            if (cfp.mLastFrame == 1) {
                //send EOS
                Log.d(TAG, "Sending EOF to Encoder");
                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                mb_WasEOFSent = true;
            }
            ByteBuffer ibuf = inputBuffers[inputBufIndex];
            // clear resets position to 0 and limit to capacity, so put starts at the beginning of
            // the buffer.
            ibuf.clear();

            Log.d(TAG, "InBufferData is " + cfp.mInBufferData + " ,Size is " + cfp.mInBufferSize + " TS is : " + cfp.mInTimeStamp + " Encoder can take in buffer of size " + ibuf.capacity());
            //keep the copy within the encoder's input buffer
            if(ibuf.capacity() < cfp.mInBufferSize) {
                Log.d(TAG, "Limiting Encoder Input Buffer to " + ibuf.capacity());
                // Rewinds the source and cuts its limit to the encoder's capacity. For example,
                // with capacity 1,000,000 and a 1,382,400-byte frame, only the first 1,000,000
                // bytes are copied.
                cfp.mInBufferData.position(0);
                cfp.mInBufferData.limit(ibuf.capacity());
            }

            // Copies from the source's current position up to its limit.
            ibuf.put(cfp.mInBufferData);

            try {
                // The queued size matches the bytes copied: the smaller of frame size and
                // capacity. A failure to queue is logged, and the call goes on to drain output.
                mEncoder.queueInputBuffer(inputBufIndex, 0, Math.min(cfp.mInBufferSize, ibuf.capacity()), cfp.mInTimeStamp, flags);
            } catch(IllegalStateException e) {
                Log.e(TAG, "Encoder ip sent in a result : " + inputBufIndex + " But failed when queing input with " + e);
            }
        }

        //output side
        final long kTimeOutUs = 10000;
        MediaCodec.BufferInfo info = bufferInfo;
        int res = mEncoder.dequeueOutputBuffer(info, kTimeOutUs);

        if (res >= 0) {

            // The output array is fetched lazily and kept until the encoder changes its buffers.
            if (outputBuffers == null) {
                outputBuffers = mEncoder.getOutputBuffers();
            }
            ByteBuffer buffer = outputBuffers[res];
            // The encoder's own SPS/PPS buffer is dropped because the header already went out on
            // the first call; the caller sees busy and no data.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                //codec config output is skipped, report busy
                cfp.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
            } else {

                // Bounds the read to the valid encoded bytes, so put copies exactly info.size
                // bytes.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                if (cfp.mBufferAllocation > 0) {
                    cfp.mOutBufferData.put(buffer);
                } else {
                    allocateDirect = ByteBuffer.allocateDirect(mWidth * mHeight * 2);
                    cfp.mOutBufferData = allocateDirect;
                    cfp.mOutBufferData.put(buffer);
                }
                cfp.mOutBufferSize = info.size;
                Log.d(TAG, "Encoder sent " + info.size + " bytes to muxer");
                cfp.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
                cfp.mBufferDataType = CodecConstants.EMvBufferDataType.MV_BDT_H264;
            }
            // Released after the copy so the encoder can reuse this slot; the data already lives
            // in the caller's buffer.
            mEncoder.releaseOutputBuffer(res, false);
            // End of stream overrides the status of this call, even when the buffer also carried
            // data.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "Encoder Sent EOF.. ");
                cfp.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_EOF;
            }

        } else {
            // Any other negative result, such as try-again or a format change, is reported as busy
            // with nothing delivered; a buffers-changed result also drops the cached output array.
            if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = null;
            }
            //no idea what encoder has given us
            Log.e(TAG, "Encoder Sent a result " + res);
            cfp.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
        }

        return cfp;
    }

    @Override
    public void closeCodec() {
        // Stops and releases the encoder under the same lock as frame pulls.
        invokeSynchronized(Action.CLOSE_CODEC);
    }

    /**
     * Synchronized on the singleton, so frame pulls and close run one at a time. Returns the
     * filled frame params for GET_NEXT_FRAME and null for CLOSE_CODEC.
     */
    private synchronized Object invokeSynchronized(Action action, Object... args) {
        switch (action) {
            case GET_NEXT_FRAME:
                return drainEncoder((CodecFrameParams) args[0]);
            case CLOSE_CODEC:
                mEncoder.stop();
                mEncoder.release();
                break;
        }
        return null;
    }

    /**
     * Temporary encoder used by init to harvest the SPS and PPS. The constructor configures and
     * starts it, generateConfigHeaderForEncoder is called until IsConfigHeaderObtained turns true,
     * and then it is closed.
     */
    private class AvcEncoder {
        private MediaCodec mediaCodec;
        private byte[] sps;
        private byte[] pps;
        private byte[] configheader;
        //an SPS that came without its PPS
        private byte[] heldHeader;

        private boolean mbAreStartCodesNeeded = true;
        private boolean mbConfigHeaderObtained = false;

        public AvcEncoder(ConfigData cd) {

            // Without settings it falls back to 1280x720 at 30 fps, with a bitrate of
            // width*height*8 = 7,372,800 bits per second.
            if(cd == null) {
                Log.w(TAG, "Warning!!!! Assuming default values to generate Config header");
                cd = new ConfigData();
                cd.nWidth = 1280;
                cd.nHeight = 720;
                cd.nBitrate = cd.nWidth * cd.nHeight * 8;
                cd.nFrameRate = 30;
            }


            try {
                mediaCodec = MediaCodec.createEncoderByType("video/avc");
            } catch (IOException e) {
                e.printStackTrace();
            }

            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", cd.nWidth, cd.nHeight);

            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, cd.nBitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, cd.nFrameRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, cd.nFrameRate);

            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();

        }

        public boolean IsConfigHeaderObtained() {
            return mbConfigHeaderObtained;
        }

        public byte[] GetConfigheader() {
            return configheader;
        }

        public void close() throws IOException {

            mediaCodec.stop();
            mediaCodec.release();
        }

        /**
         * Each call queues one input buffer of random bytes at timestamp 0, then drains every
         * output already ready without waiting. The first output carrying start codes is split
         * into SPS and PPS. Any Throwable is printed and swallowed, so init's polling loop simply
         * tries again.
         */
        public void generateConfigHeaderForEncoder() {
            try {

                final ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                final ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
                final int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    byte[] initialData = new byte[inputBuffer.capacity()];
                    // Random content is enough here: only the header the encoder emits is kept,
                    // not the encoded picture.
                    new Random().nextBytes(initialData);
                    inputBuffer.put(initialData);
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.capacity(), 0, 0);
                }

                final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // A timeout of 0 returns at once; a negative result, meaning nothing is ready or
                // buffers or format changed, ends the drain for this call.
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                while (outputBufferIndex >= 0) {

                    final ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                    byte[] outData = new byte[bufferInfo.size];
                    outputBuffer.get(outData);
                    if (sps != null && pps != null) {
                        final ByteBuffer frameBuffer = ByteBuffer.wrap(outData);
                        frameBuffer.putInt(bufferInfo.size - 4);
                    } else {
                        //we havent got sps and pps, lets get it here
                        if (heldHeader != null) {
                            byte[] joined = new byte[heldHeader.length + outData.length];
                            System.arraycopy(heldHeader, 0, joined, 0, heldHeader.length);
                            System.arraycopy(outData, 0, joined, heldHeader.length, outData.length);
                            outData = joined;
                            heldHeader = null;
                        }
                        final ByteBuffer frameBuffer = ByteBuffer.wrap(outData);
                        // Consumes the leading 4-byte start code, so the scan below begins after
                        // it.
                        final int headerFlag = frameBuffer.getInt();
                        if (headerFlag == 0x00000001) {
                            Log.d(TAG, "parsing sps/pps");
                        }
                        //skip to the byte after the next 00 00 00 01 start code; an SPS that comes in a buffer
                        //of its own has none
                        boolean found = false;
                        while (!found && frameBuffer.remaining() >= 4) {
                            // Reads bytes until one breaks the 00 00 00 01 match; on a match the
                            // position sits just past the 01.
                            found = frameBuffer.get() == 0x00 && frameBuffer.get() == 0x00 && frameBuffer.get() == 0x00 && frameBuffer.get() == 0x01;
                        }
                        if (!found) {
                            //keep it, and read it again in front of the next buffer, which holds the PPS
                            heldHeader = outData;
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                            continue;
                        }
                        // Worked example: 00 00 00 01, then 10 SPS bytes, then 00 00 00 01, then 5
                        // PPS bytes makes 23 bytes. index is 18, so the SPS is 18-8 = 10 bytes
                        // from offset 4, and the PPS is 23-18 = 5 bytes from offset 18.
                        final int index = frameBuffer.position();

                        //sps
                        sps = new byte[index - 8];
                        System.arraycopy(outData, 4, sps, 0, sps.length);
                        //pps
                        pps = new byte[outData.length - index];
                        System.arraycopy(outData, index, pps, 0, pps.length);

                        if (mbAreStartCodesNeeded == true) {
                            byte[] start_code = new byte[]{0x00, 0x00, 0x00, 0x01};
                            // Layout is 00 00 00 01 SPS 00 00 00 01 PPS, so the example above
                            // gives 10 + 5 + 8 = 23 bytes.
                            configheader = new byte[sps.length + pps.length + (2 * start_code.length)];
                            //start_code
                            System.arraycopy(start_code, 0, configheader, 0, start_code.length);
                            //sps
                            System.arraycopy(sps, 0, configheader, start_code.length, sps.length);
                            //start code
                            System.arraycopy(start_code, 0, configheader, start_code.length + sps.length, start_code.length);
                            //pps
                            System.arraycopy(pps, 0, configheader, start_code.length + sps.length + start_code.length, pps.length);

                        } else {
                            configheader = new byte[sps.length + pps.length];
                            //we dont have any start code
                            //sps
                            System.arraycopy(sps, 0, configheader, 0, sps.length);
                            //pps
                            System.arraycopy(pps, 0, configheader, sps.length, pps.length);
                        }
                        //we have gotton the configHeader, lets tell them we got it
                        mbConfigHeaderObtained = true;
                    }

                    // Each inspected buffer is released before asking for the next one.
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    /**
     * Plain holder passing encoder settings from init to AvcEncoder.
     */
    private class ConfigData {
        public int nWidth;
        public int nHeight;
        public int nBitrate;
        public int nFrameRate;
    }
}
