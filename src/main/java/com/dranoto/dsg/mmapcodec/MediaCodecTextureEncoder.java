package com.dranoto.dsg.mmapcodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.dsg.mmapegl.DecoderSurfacePool;
import com.dranoto.dsg.mmas.api.advancevideomixer.EGLSetup;

import java.io.IOException;

/**
 * The editor's save encoder: an H.264 encoder whose input surface is the EGL target the native
 * engine draws each frame into, with the decoders' output surfaces made in the same context.
 * Encoded buffers go to the MediaCodecCallBack given with the SaveParam.
 */
public class MediaCodecTextureEncoder extends Codec implements DecoderSurfacePool.Owner {
    private static final String TAG = "MMAPCODEC-MediaCodecTextureEncoder";
    private static final String OUTPUT_THREAD = "MediaCodecTextureEncoder.OUTPUT_THREAD";
    // Used when the engine names no frame rate.
    private static final int DEFAULT_FRAME_RATE = 30;

    /**
     * Process-wide single instance, as Codec.createCodec hands the same encoder to every caller.
     */
    private static final MediaCodecTextureEncoder INSTANCE = new MediaCodecTextureEncoder();

    private final DecoderSurfacePool mSurfacePool = new DecoderSurfacePool();
    /**
     * Frames that have reached each decoder surface.
     */
    public long[] mSurfaceFrameCount = mSurfacePool.mSurfaceFrameCount;

    private SaveParam mSaveParam;
    private MediaCodecCallBack mCallBack;
    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private EGLSetup mEglSetup;
    private int mFrameRate;
    private long mFrameCount;

    private MediaCodecTextureEncoder() {
    }

    public static MediaCodecTextureEncoder getInstance() {
        return INSTANCE;
    }

    /**
     * Names the save and where the encoded buffers go, before the engine opens the encoder.
     */
    public void init(SaveParam saveParam, MediaCodecCallBack callBack) {
        // Kept across saves; the callback is read later on the output thread.
        mSaveParam = saveParam;
        mCallBack = callBack;
    }

    /**
     * Called by the native engine on its render thread: opens the encoder with the engine's size
     * and rates, makes its input surface current there and makes the decoder surfaces.
     */
    @Override
    public CodecInitParams init(CodecInitParams cip) {
        // FAIL is set first so every early return reports failure; only the end sets OK.
        cip.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;
        cip.mMediaType = EMvMediaType.MV_MEDIA_TYPE_VIDEO;
        cip.mCodecType = EMvMediaCodecType.MV_MEDIA_CODEC_H264;
        String mime = cip.mCodecType.getMimeType();
        // A rate of 0 or less would divide by zero in swap, hence the default.
        mFrameRate = cip.mFrameRate > 0 ? cip.mFrameRate : DEFAULT_FRAME_RATE;
        // Timestamps restart at 0 for each save, since the one instance is reused.
        mFrameCount = 0;
        Log.d(TAG, "Creating Encoder for " + (mSaveParam != null ? mSaveParam.savePath : null)
                + " w: " + cip.mWidth + " , h: " + cip.mHeight + " bitrate: " + cip.mBitRate);

        try {
            mEncoder = MediaCodec.createEncoderByType(mime);
        } catch (IOException e) {
            Log.e(TAG, "::init: no encoder", e);
            return cip;
        }
        MediaFormat format = MediaFormat.createVideoFormat(mime, cip.mWidth, cip.mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, cip.mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, cip.mIFrameInterval);
        // The callback must be set before configure, and it runs on OUTPUT_THREAD's handler.
        mEncoder.setCallback(new MediaCodec.Callback() {
            // Input arrives through the surface, so there are no input buffers to fill.
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                if (mCallBack != null) {
                    mCallBack.onOutputBufferAvailable(codec, index, info);
                }
                // The callback only reads the buffer; it goes back to the encoder here.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Posted rather than called, so the encoder is stopped after this callback
                    // returns.
                    LooperThread.post(OUTPUT_THREAD, new Runnable() {
                        @Override
                        public void run() {
                            releaseEncoder();
                        }
                    });
                    LooperThread.quit(OUTPUT_THREAD);
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                if (mCallBack != null) {
                    mCallBack.onError(codec, e);
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                if (mCallBack != null) {
                    mCallBack.onOutputFormatChanged(codec, format);
                }
            }
        }, LooperThread.getHandler(OUTPUT_THREAD));
        // Encoder mode, with no output surface and no crypto.
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface has to come after configure and before start.
        mInputSurface = mEncoder.createInputSurface();

        // The input surface is made current before the pool creates the decoder surfaces, so those
        // are made in this context.
        mEglSetup = new EGLSetup(cip.mWidth, cip.mHeight);
        mEglSetup.createSurface(mInputSurface);
        mEglSetup.makeCurrent(mInputSurface);
        mSurfacePool.create();
        // Started only once its input surface is ready to take frames.
        mEncoder.start();

        cip.mCodecStatus = EMvCodecStatus.MV_CS_OK;
        return cip;
    }

    /**
     * Frames reach the encoder through its surface and leave through the callback, so there is
     * nothing to pull here.
     */
    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams cfp) {
        // Zero bytes with OK tells the engine there is nothing to read, without reporting an
        // error.
        cfp.mOutBufferSize = 0;
        cfp.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
        return cfp;
    }

    /**
     * Frees the GL side on the render thread. The encoder itself runs on until
     * signalEndOfInputStream and is freed after its last buffer.
     */
    @Override
    public void closeCodec() {
        // The surfaces go before the EGL context they were made in.
        mSurfacePool.release();
        if (mEglSetup != null) {
            mEglSetup.release();
            mEglSetup = null;
        }
    }

    /**
     * Sends the frame just drawn to the encoder, stamped from its place at the frame rate.
     */
    public void swap() {
        // Nanoseconds: frame 45 at 30 fps gives 45 * 1000000000 / 30 = 1500000000, i.e. 1.5 s.
        // Multiplying first keeps the long exact.
        mEglSetup.setPresentationTime(mFrameCount * 1000000000L / mFrameRate, mInputSurface);
        // Must follow setPresentationTime; the swap submits the frame with that stamp.
        mEglSetup.swapBuffers(mInputSurface);
        mFrameCount++;
    }

    public void signalEndOfInputStream() {
        // The encoder then emits an end-of-stream buffer, which triggers releaseEncoder on the
        // output thread.
        mEncoder.signalEndOfInputStream();
    }

    private void releaseEncoder() {
        // The codec is stopped and freed before its input surface; the fields go null so the next
        // init starts afresh.
        mEncoder.stop();
        mEncoder.release();
        mEncoder = null;
        mInputSurface.release();
        mInputSurface = null;
    }

    @Override
    public DecoderSurfacePool getSurfacePool() {
        return mSurfacePool;
    }
}
