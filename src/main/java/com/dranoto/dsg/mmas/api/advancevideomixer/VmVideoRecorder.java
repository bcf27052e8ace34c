package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.muxer.AOSMediaMuxer;
import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the mixer's output to OutputParam.outputPath: the frames it draws into an H.264
 * encoder's input surface, and the audio players' PCM through an AAC encoder.
 */
public class VmVideoRecorder {
    private static final String TAG = VmVideoRecorder.class.getName();
    private static final String VIDEO_THREAD = "VmVideoRecorder.VIDEO_THREAD";
    private static final String AUDIO_THREAD = "VmVideoRecorder.AUDIO_THREAD";
    // The settings the editor checks its encoders with: 8 Mbit/s, 24 fps, a key frame each second.
    private static final int VIDEO_BIT_RATE = 8000000;
    private static final int VIDEO_FRAME_RATE = 24;
    private static final int VIDEO_I_FRAME_INTERVAL = 1;
    private static final int AUDIO_BIT_RATE = 128000;
    // 16-bit stereo, as VmAudioPlayer hands it over.
    private static final int AUDIO_FRAME_BYTES = 2 * VmAudioPlayer.CHANNEL_COUNT;
    /**
     * Bounds each wait so the audio loops can check mAudioEnded and mAudioEncoder again.
     */
    private static final long AUDIO_INPUT_WAIT_MS = 100;

    private boolean mScopeEnableAudio;
    private OutputParam mOutputParam;
    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    private Surface mInputSurface;
    private AOSMediaMuxer mMuxer;
    private EGLSetup mEglSetup;
    private String mGlThreadName;
    private long mFrameTimeNs;
    private final Object mAudioLock = new Object();
    /**
     * Free audio input buffer indices. The encoder callback fills it on the audio thread, and it
     * is drained under mAudioLock.
     */
    private final LinkedBlockingQueue<Integer> mAudioInputs = new LinkedBlockingQueue<>();
    private long mAudioFrames;
    private boolean mAudioEnded;

    public VmVideoRecorder() {
    }

    /**
     * Whether the recording gets an audio track; set before init.
     */
    public void setScopeEnableAudio(boolean enableAudio) {
        mScopeEnableAudio = enableAudio;
    }

    public void init(OutputParam outputParam, OnProgressUpdateListener listener) {
        mOutputParam = outputParam;
        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    outputParam.width, outputParam.height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_I_FRAME_INTERVAL);
            mVideoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // In MediaCodec's async mode, setCallback must come before configure. Each encoder
            // gets its own looper thread for its callbacks.
            mVideoEncoder.setCallback(new EncoderCallBack(true), LooperThread.getHandler(getThreadName(VIDEO_THREAD)));
            mVideoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Must come after configure and before start.
            mInputSurface = mVideoEncoder.createInputSurface();

            if (mScopeEnableAudio) {
                MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                        VmAudioPlayer.SAMPLE_RATE, VmAudioPlayer.CHANNEL_COUNT);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
                mAudioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                mAudioEncoder.setCallback(new EncoderCallBack(false), LooperThread.getHandler(getThreadName(AUDIO_THREAD)));
                mAudioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
        } catch (IOException e) {
            Log.e(TAG, "::init: no encoder", e);
        }
        mMuxer = new AOSMediaMuxer();
        // The mode must match whether an audio encoder was made, or the muxer waits for a track
        // that never comes.
        mMuxer.prepare(mScopeEnableAudio ? AOSMediaMuxer.MUX_MODE_VIDEO | AOSMediaMuxer.MUX_MODE_AUDIO
                : AOSMediaMuxer.MUX_MODE_VIDEO, outputParam.outputPath, null);
    }

    /**
     * The mixer's EGL context, which the recorder draws into its encoder surface with, and the
     * thread that owns it.
     */
    public void setEglSetup(EGLSetup eglSetup, String glThreadName) {
        mEglSetup = eglSetup;
        mGlThreadName = glThreadName;
    }

    /**
     * Runs on the GL thread.
     */
    public void startRecording(OnComponentPreparedListener listener) {
        // The EGL surface has to wrap the encoder's input surface before frames can be drawn into
        // it.
        mEglSetup.createSurface(mInputSurface);
        mVideoEncoder.start();
        if (mAudioEncoder != null) {
            mAudioEncoder.start();
        }
        listener.onPrepared(this);
    }

    /**
     * Points the drawing that follows at the encoder surface, for a frame at the given time.
     */
    public void beforeDrawFrame(long timeNs) {
        mFrameTimeNs = timeNs;
        mEglSetup.makeCurrent(mInputSurface);
        // Reset to the output size because a frame's prepare, such as a transition's, leaves its
        // own viewport set.
        GLES20.glViewport(0, 0, mOutputParam.width, mOutputParam.height);
    }

    public void afterDrawFrame() {
        // The time must be set before the swap, which submits the frame to the encoder.
        mEglSetup.setPresentationTime(mFrameTimeNs, mInputSurface);
        mEglSetup.swapBuffers(mInputSurface);
    }

    /**
     * Called on the audio player's thread; waits for encoder input room as needed.
     */
    public void addAudioFrame(byte[] data, int offset, int length) {
        synchronized (mAudioLock) {
            // Splits the data across as many input buffers as needed. Once the stream has ended,
            // or if there is no audio encoder, the rest is dropped.
            while (length > 0 && mAudioEncoder != null && !mAudioEnded) {
                Integer index = pollAudioInput();
                // Null after a timeout or an interrupt, so it tries again.
                if (index == null) {
                    continue;
                }
                ByteBuffer input = mAudioEncoder.getInputBuffer(index);
                int size = Math.min(input.remaining(), length);
                input.put(data, offset, size);
                // The timestamp counts frames queued before this chunk. mAudioFrames is updated
                // after queueing for that reason.
                mAudioEncoder.queueInputBuffer(index, 0, size, getAudioTimeUs(), 0);
                // AUDIO_FRAME_BYTES is 4 here, so a 4096-byte chunk adds 1024 frames.
                mAudioFrames += size / AUDIO_FRAME_BYTES;
                offset += size;
                length -= size;
            }
        }
    }

    /**
     * Ends both streams; the file is finished once each encoder has put out its last buffer.
     */
    public void stopRecording() {
        // Only valid for surface input, which is how the video encoder is fed.
        mVideoEncoder.signalEndOfInputStream();
        // Holding mAudioLock waits out any addAudioFrame in progress. After mAudioEnded is set,
        // later calls drop their data.
        synchronized (mAudioLock) {
            if (mAudioEncoder != null && !mAudioEnded) {
                Integer index = null;
                // No overall timeout: it waits as long as it takes for an input buffer to free up.
                while (index == null) {
                    index = pollAudioInput();
                }
                // An empty buffer carrying only the end-of-stream flag.
                mAudioEncoder.queueInputBuffer(index, 0, 0, getAudioTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mAudioEnded = true;
            }
        }
        // The EGL surface belongs to the GL thread's context, so it is destroyed there.
        LooperThread.post(mGlThreadName, new Runnable() {
            @Override
            public void run() {
                mEglSetup.destroySurface(mInputSurface);
                mInputSurface.release();
            }
        });
    }

    private Integer pollAudioInput() {
        try {
            return mAudioInputs.poll(AUDIO_INPUT_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private long getAudioTimeUs() {
        // Multiplies before dividing to keep precision. For example, 1024 frames at a rate of
        // 48000 would give 21333 µs.
        return mAudioFrames * 1000000L / VmAudioPlayer.SAMPLE_RATE;
    }

    private String getThreadName(String name) {
        // Appending this ties each thread name to this recorder, so two recorders keep separate
        // loopers.
        return name + this;
    }

    /**
     * Hands each encoded buffer to the muxer on the encoder's own thread, and frees the encoder
     * after its last one.
     */
    private class EncoderCallBack extends MediaCodec.Callback {
        private final boolean mVideo;

        EncoderCallBack(boolean video) {
            mVideo = video;
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // The video encoder is fed through its surface; only audio input comes here.
            mAudioInputs.offer(index);
        }

        @Override
        public void onOutputBufferAvailable(final MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            ByteBuffer buffer = codec.getOutputBuffer(index);
            if (mVideo) {
                mMuxer.writeVideoSampleData(codec.getOutputFormat(), buffer, info);
            } else {
                mMuxer.writeAudioSampleData(codec.getOutputFormat(), buffer, info);
            }
            // The buffer belongs to the codec, so it is released only after the muxer has written
            // it.
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Released after this callback returns, on the same thread, which then ends.
                String thread = getThreadName(mVideo ? VIDEO_THREAD : AUDIO_THREAD);
                LooperThread.post(thread, new Runnable() {
                    @Override
                    public void run() {
                        codec.stop();
                        codec.release();
                    }
                });
                LooperThread.quit(thread);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.e(TAG, "::onError: " + (mVideo ? "video" : "audio"), e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // The muxer adds each track from the format handed over with its first buffer.
        }
    }
}
