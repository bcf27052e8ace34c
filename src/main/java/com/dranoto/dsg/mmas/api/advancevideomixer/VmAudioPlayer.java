package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Plays an audio file through an AudioTrack as 44100 Hz 16-bit stereo, and hands each chunk it
 * plays, at the volume set, to a listener (the mixer passes it on to its recorder).
 */
public class VmAudioPlayer implements VmPlayer {
    private static final String TAG = VmAudioPlayer.class.getName();
    private static final String DECODE_THREAD = "VmAudioPlayer.DECODE_THREAD";
    // The mixer's muxer stamps audio as 1024-sample AAC frames at 44100 Hz with two channels.
    static final int SAMPLE_RATE = 44100;
    static final int CHANNEL_COUNT = 2;
    private static final long TIMEOUT_US = 10000;

    public interface OnAudioDataAvaiableListener {
        void onAudioDataAvaiable(byte[] dataBuffer, int offset, int length);
    }

    private final Object mLock = new Object();
    private String mAudioFilePath;
    private OnAudioDataAvaiableListener mOnAudioDataAvaiableListener;
    private VmMediaPlayer.OnCompleListener mOnCompleListener;
    private boolean mRunning;
    private boolean mPlay;
    private float mVolumeLevel = 1.0f;
    private long mSeekUs = -1;
    private volatile long mCurrentTimeUs;
    // Read position, in source frames, carried from one decoded chunk to the next.
    private double mResamplePos;
    private byte[] mPcm;

    public void init(String audioFilePath) {
        mAudioFilePath = audioFilePath;
    }

    public void setOnAudioDataAvaiableListener(OnAudioDataAvaiableListener listener) {
        mOnAudioDataAvaiableListener = listener;
    }

    private String getDecodeThreadName() {
        return DECODE_THREAD + this;
    }

    /**
     * Opens the file on its own thread from startUs and tells the listener once it can play.
     * Without immediately, nothing plays until setPlay(true).
     */
    public void prepare(final boolean loop, boolean immediately, final long startUs,
                        final OnComponentPreparedListener listener) {
        synchronized (mLock) {
            if (mRunning) {
                return;
            }
            mRunning = true;
            mPlay = immediately;
            mSeekUs = -1;
            mCurrentTimeUs = startUs;
        }
        LooperThread.post(getDecodeThreadName(), new Runnable() {
            @Override
            public void run() {
                decode(loop, startUs, listener);
                LooperThread.quit(getDecodeThreadName());
            }
        });
    }

    /**
     * Pauses or resumes the sound and the chunks handed on.
     */
    public void setPlay(boolean play) {
        synchronized (mLock) {
            mPlay = play;
            mLock.notifyAll();
        }
    }

    /**
     * The mixer's fades pass values outside 0..1; they are held to that range.
     */
    public void setVolumeLevel(float volumeLevel) {
        mVolumeLevel = Math.max(0.0f, Math.min(1.0f, volumeLevel));
    }

    public void stop() {
        synchronized (mLock) {
            mRunning = false;
            mLock.notifyAll();
        }
    }

    @Override
    public void play(boolean loop, boolean immediately, long seekUs) {
        prepare(loop, immediately, seekUs, null);
    }

    /**
     * The listener is told once the file is closed, or at once when nothing plays.
     */
    @Override
    public void stop(VmMediaPlayer.OnCompleListener onCompleListener) {
        boolean running;
        synchronized (mLock) {
            running = mRunning;
            if (running) {
                mOnCompleListener = onCompleListener;
            }
            mRunning = false;
            mLock.notifyAll();
        }
        if (!running && onCompleListener != null) {
            onCompleListener.onComplete();
        }
    }

    @Override
    public void seek(long seekUs) {
        synchronized (mLock) {
            mCurrentTimeUs = seekUs;
            if (mRunning) {
                mSeekUs = seekUs;
            }
            mLock.notifyAll();
        }
    }

    @Override
    public long getCurrentTimeUs() {
        return mCurrentTimeUs;
    }

    /**
     * Runs on the decode thread until the end of the file (without loop) or stop. AudioTrack's
     * blocking write keeps the chunks at playing speed.
     */
    private void decode(boolean loop, long startUs, OnComponentPreparedListener listener) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        AudioTrack audioTrack = null;
        try {
            extractor.setDataSource(mAudioFilePath);
            MediaFormat format = selectAudioTrack(extractor);
            if (format == null) {
                Log.e(TAG, "no audio track in " + mAudioFilePath);
                return;
            }
            int sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int sourceChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            mResamplePos = 0;
            if (listener != null) {
                listener.onPrepared(this);
            }

            long skipBeforeUs = startUs;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                synchronized (mLock) {
                    while (mRunning && !mPlay) {
                        audioTrack.pause();
                        mLock.wait();
                    }
                    if (!mRunning) {
                        break;
                    }
                    if (mSeekUs >= 0) {
                        extractor.seekTo(mSeekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        decoder.flush();
                        skipBeforeUs = mSeekUs;
                        mSeekUs = -1;
                        inputDone = false;
                        mResamplePos = 0;
                    }
                }
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.play();
                }

                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(inIndex), 0);
                        if (size >= 0) {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        } else if (loop) {
                            // Start over; the decoder's times start again from 0 as well.
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, 0);
                            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            skipBeforeUs = 0;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }

                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = decoder.getOutputFormat();
                    sourceRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    sourceChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIndex >= 0) {
                    // Decoding starts at the sync sample before the start; the chunks before it
                    // are dropped.
                    if (info.size > 0 && info.presentationTimeUs >= skipBeforeUs) {
                        ByteBuffer output = decoder.getOutputBuffer(outIndex);
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        ShortBuffer samples = output.order(ByteOrder.nativeOrder()).asShortBuffer();
                        int length = toOutputPcm(samples, sourceRate, sourceChannels, mVolumeLevel);
                        audioTrack.write(mPcm, 0, length);
                        OnAudioDataAvaiableListener dataListener = mOnAudioDataAvaiableListener;
                        if (dataListener != null) {
                            dataListener.onAudioDataAvaiable(mPcm, 0, length);
                        }
                        mCurrentTimeUs = info.presentationTimeUs;
                    }
                    decoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "::decode: " + mAudioFilePath, e);
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
            if (audioTrack != null) {
                audioTrack.release();
            }
            VmMediaPlayer.OnCompleListener onCompleListener;
            synchronized (mLock) {
                mRunning = false;
                onCompleListener = mOnCompleListener;
                mOnCompleListener = null;
            }
            if (onCompleListener != null) {
                onCompleListener.onComplete();
            }
        }
    }

    private static MediaFormat selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    /**
     * Turns decoded 16-bit samples into SAMPLE_RATE stereo in mPcm, taking the nearest source
     * frame for each output frame (mono is doubled, channels past two dropped) and scaling by the
     * volume. Returns the byte length written.
     */
    private int toOutputPcm(ShortBuffer samples, int sourceRate, int sourceChannels, float volume) {
        int frames = samples.remaining() / sourceChannels;
        double step = sourceRate / (double) SAMPLE_RATE;
        int maxBytes = ((int) ((frames - mResamplePos) / step) + 1) * 2 * CHANNEL_COUNT;
        if (mPcm == null || mPcm.length < maxBytes) {
            mPcm = new byte[maxBytes];
        }
        int length = 0;
        while (mResamplePos < frames) {
            int index = (int) mResamplePos * sourceChannels;
            int left = (int) (samples.get(index) * volume);
            int right = sourceChannels > 1 ? (int) (samples.get(index + 1) * volume) : left;
            mPcm[length++] = (byte) left;
            mPcm[length++] = (byte) (left >> 8);
            mPcm[length++] = (byte) right;
            mPcm[length++] = (byte) (right >> 8);
            mResamplePos += step;
        }
        mResamplePos -= frames;
        return length;
    }
}
