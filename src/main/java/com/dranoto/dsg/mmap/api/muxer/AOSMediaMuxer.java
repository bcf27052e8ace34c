/*
 * Muxes encoded video and audio samples into an MPEG-4 file with Android's MediaMuxer. prepare
 * must come first: it records the mode and callback and creates the muxer on a named background
 * thread, and each write call spins until that muxer exists or creation has failed. The first
 * write of each kind adds its track, and the muxer starts once the tracks the mode needs are
 * present; in combined mode the first writer blocks until the second track is added. End-of-stream
 * buffers close their track, and the muxer is stopped, released and reported complete once every
 * track the mode needs has ended.
 */
package com.dranoto.dsg.mmap.api.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AOSMediaMuxer {


    private static final String TAG = "AOSMediaMuxer";
    public final static int MUX_MODE_VIDEO = 1;
    public final static int MUX_MODE_AUDIO = 2;

    private static final String MEDIA_MUXER_THREAD = "MEDIA_MUXER_THREAD";


    private final static int AUDIO_BUFFER_SIZE = 4096;//4KByte
    private final static int AUDIO_SAMPLE_RATE = 44100;
    private final static int AUDIO_CHANNEL_COUNT = 2;



    /**
     * May be null; it receives a progress timestamp for each written sample, and onCompleted after
     * the muxer is released.
     */
    private MediaMuxerCallBack callBack;
    /**
     * Bit set of MUX_MODE_VIDEO and MUX_MODE_AUDIO; startMediaMuxer and stopMediaMuxer act only on
     * the values 1, 2 and 3, and any other value falls to their empty default branch.
     */
    private int muxMode = MUX_MODE_VIDEO | MUX_MODE_AUDIO;

    /**
     * Track indexes returned by addTrack; -1 means the track has not been added yet. The value
     * returns to -1 when that stream ends, and this is how stopMediaMuxer tells that both streams
     * are done.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;

    private MediaMuxer mediaMuxer;
    /**
     * Volatile so the spinning writers see the muxer thread set it; once it is true, the add-track
     * methods stop waiting and the writes return with the track still -1.
     */
    private volatile boolean initFailed;
    /**
     * Presentation time of the first video frame, used to rebase video timestamps so they start at
     * zero; -1 until that frame arrives.
     */
    private long firstVideoFrameTime = -1;
    /**
     * Synthesized timestamp for the next audio buffer, advanced by a fixed step after each written
     * buffer.
     */
    private long lastAudioPresentationTimeUs = 0;


    private File outputFile;

    /**
     * Fixed step, in microseconds, added to the audio timestamp for each audio buffer.
     */
    private float audioFrameDurationUs = 23219.955F;


    /**
     * Returns at once; the muxer is created later on the muxer thread, and the write calls spin
     * until it exists. If it can't be created, the writes return without writing.
     */
    public void prepare(final int muxMode, final String path, MediaMuxerCallBack callBack) {
        Log.i(TAG, "::prepare++");
        this.muxMode = muxMode;
        this.callBack = callBack;
        ThreadFactory.post(MEDIA_MUXER_THREAD, new Runnable() {
            @Override
            public void run() {
                initMediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }




        });
        Log.i(TAG, "::prepare--");
    }

    private void initMediaMuxer(String path, int outputFormat) {
        Log.i(TAG, "::initMediaMuxer++");
        try {
            outputFile = new File(path);
            // If path has no parent, getParentFile returns null and the resulting exception is
            // caught below, so it marks init as failed, as a MediaMuxer constructor error does.
            outputFile.getParentFile().mkdirs();
            mediaMuxer = new MediaMuxer(outputFile.getAbsolutePath(), outputFormat);
            Log.i(TAG, "::initMediaMuxer--");
        } catch (Exception ex) {
            ex.printStackTrace();
            initFailed = true;
        }

    }
    /**
     * Separate locks let the video and audio writers run at the same time; they still meet on the
     * mediaMuxer monitor for track setup and on this object's monitor in writeSampleData.
     */
    private Object videoLock = new Object();
    private Object audioLock = new Object();


    public void writeVideoSampleData(MediaFormat trackFormat, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        Log.i(TAG, "::writeVideoSampleData++");
        synchronized (videoLock) {
            Log.i(TAG, String.format("::writeVideoSampleData: %s ,%s ,%s", trackFormat, buffer, bufferInfo));
            Log.i(TAG, "::writeVideoSampleData addVideoTrack++");
            // Adds the track on the first call only; in combined mode this call can block until
            // the audio track has been added as well.
            addVideoTrack(trackFormat);
            Log.i(TAG, "::writeVideoSampleData addVideoTrack--");


            // The track stays at -1 when the muxer could not be created or when addTrack threw.
            if (videoTrack < 0) {//muxer not ready!
                return;
            }
            if (bufferInfo == null) {
                return;
            }
            // Codec config buffers are not written as samples; the muxer takes that data from the
            // track format.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                return;
            }
            // This is checked before the null-buffer test, so an end-of-stream call with no data
            // still closes the track.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                videoCompleted();
                return;
            }
            if (buffer == null) {
                return;
            }

            // Rebasing example: if the first frame arrives at 1,000,000 us it is written at 0, and
            // a later frame at 1,033,333 us is written at 33,333.
            if (firstVideoFrameTime < 0)
                firstVideoFrameTime = bufferInfo.presentationTimeUs;
            // A new BufferInfo is filled so that the caller's object keeps its original timestamp.
            MediaCodec.BufferInfo bufferInfo2 = new MediaCodec.BufferInfo();
            bufferInfo2.flags = bufferInfo.flags;
            bufferInfo2.offset = bufferInfo.offset;
            bufferInfo2.presentationTimeUs = bufferInfo.presentationTimeUs - firstVideoFrameTime;
            bufferInfo2.size = bufferInfo.size;
            writeSampleData(videoTrack, buffer, bufferInfo2);

            if (callBack != null)
                callBack.onProgressUpdate("video", bufferInfo2.presentationTimeUs);

        }
    }


    public void writeAudioSampleData(MediaFormat trackFormat, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        Log.i(TAG, "::writeAudioSampleData++");
        synchronized (audioLock) {
            Log.i(TAG, String.format("::writeAudioSampleData: %s ,%s ,%s", trackFormat, buffer, bufferInfo));
            Log.i(TAG, "::writeAudioSampleData: addAudioTrack++");
            addAudioTrack(trackFormat);
            Log.i(TAG, "::writeAudioSampleData: addAudioTrack--");

            if (audioTrack < 0) {//muxer not ready!
                return;
            }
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
            if (buffer == null) {
                return;
            }
            // Audio ignores the codec's presentation time and flags: each buffer gets the running
            // counter as its timestamp and is written with flags 0.
            MediaCodec.BufferInfo bufferInfo2 = new MediaCodec.BufferInfo();
            bufferInfo2.flags = 0;
            bufferInfo2.offset = 0;
            bufferInfo2.presentationTimeUs = lastAudioPresentationTimeUs;
            bufferInfo2.size = bufferInfo.size;

            ((Buffer) buffer).position(bufferInfo.offset);
            writeSampleData(audioTrack, buffer, bufferInfo2);
            // The sum is truncated to whole microseconds after each add, so the timestamps run 0,
            // 23219, 46438 (from 46438.955), 69657.
            lastAudioPresentationTimeUs = (long) (lastAudioPresentationTimeUs + audioFrameDurationUs);
            Log.d(TAG, "writeAudioSampleData: lastAudioPresentationTimeUs=" + lastAudioPresentationTimeUs + " " + bufferInfo.size);

            if (callBack != null)
                callBack.onProgressUpdate("audio", bufferInfo2.presentationTimeUs);
        }
        Log.i(TAG, "::writeAudioSampleData--");
    }

    private void addVideoTrack(MediaFormat mediaFormat) {
        // Busy-waits without sleeping until the muxer thread has created mediaMuxer or failed to.
        while (mediaMuxer == null && !initFailed) {
            Log.d(TAG, "::addVideoTrack " + mediaMuxer);
        }
        // The track is added only once and only if the muxer exists; locking the muxer object
        // serializes addTrack and start with the audio writer.
        if (videoTrack < 0 && mediaMuxer != null) {

            try {
                synchronized (mediaMuxer) {
                    Log.d(TAG, "::addVideoTrack mediaFormat = " + mediaFormat);
                    videoTrack = mediaMuxer.addTrack(mediaFormat);
                    Log.d(TAG, "::addVideoTrack " + mediaMuxer + " " + videoTrack);
                    startMediaMuxer();
                }
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "::addVideoTrack IllegalArgumentException = " + ex.getMessage());
            } catch (IllegalStateException ese) {
                Log.e(TAG, "::addVideoTrack IllegalStateException = " + ese.getMessage());
            }

        }
    }

    private void addAudioTrack(MediaFormat mediaFormat) {
        while (mediaMuxer == null && !initFailed) {
            Log.d(TAG, "::addAudioTrack " + mediaMuxer);
        }
        // Same guard as the video path, so a second audio write never adds a second track.
        if (audioTrack < 0 && mediaMuxer != null) {
            try {
                synchronized (mediaMuxer) {
                    Log.d(TAG, "::addAudioTrack mediaFormat = " + mediaFormat);
                    audioTrack = mediaMuxer.addTrack(mediaFormat);
                    Log.d(TAG, "::addAudioTrack " + mediaMuxer + " " + audioTrack);
                    startMediaMuxer();
                }
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "::addAudioTrack IllegalArgumentException = " + ex.getMessage());
                videoTrack = -1;
                stopMediaMuxer();
            } catch (IllegalStateException ise) {
                Log.e(TAG, "::addAudioTrack IllegalStateException = " + ise.getMessage());
                videoTrack = -1;
                stopMediaMuxer();
            }

        }
    }

    /**
     * In combined mode the writer whose track is added first reaches wait while holding the
     * mediaMuxer monitor from its add-track method; wait releases that monitor so the other writer
     * can add its track, start the muxer and call notifyAll.
     */
    private void startMediaMuxer() {
        Log.i(TAG, String.format("::startMediaMuxer: %d,%d", audioTrack, videoTrack));

        Log.i(TAG, String.format("::startMediaMuxer: %d,%d,%d", videoTrack, audioTrack, muxMode));
        switch (muxMode) {
            case MUX_MODE_VIDEO:

                if (videoTrack < 0) return;
                mediaMuxer.start();
                break;
            case MUX_MODE_AUDIO:
                if (audioTrack < 0) return;
                mediaMuxer.start();
                break;

            case MUX_MODE_VIDEO | MUX_MODE_AUDIO:

                if (videoTrack >= 0 && audioTrack >= 0) {
                    synchronized (mediaMuxer) {
                        Log.i(TAG, "::startMediaMuxer: start++");
                        try {
                            mediaMuxer.start();
                        } catch (IllegalStateException ex) {
                            Log.e(TAG, "::startMediaMuxer: ex = " + ex.getMessage());
                            // Wakes the waiting writer even when start throws, so it doesn't stay
                            // blocked.
                            mediaMuxer.notifyAll();
                            return;
                        }

                        Log.i(TAG, "::startMediaMuxer: start--");
                    }
                    synchronized (mediaMuxer) {
                        mediaMuxer.notifyAll();
                    }
                    break;
                }
                Log.i(TAG, String.format("::startMediaMuxer++ %d,%d", videoTrack, audioTrack));
                synchronized (mediaMuxer) {
                    try {
                        mediaMuxer.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "::startMediaMuxer--");
                break;
            default:
                break;
        }
    }

    /**
     * Stops and releases the muxer, quits the muxer thread and calls onCompleted. A single-track
     * mode does this on its one end-of-stream; combined mode does it only once both track fields
     * are -1.
     */
    private void stopMediaMuxer() {
        Log.i(TAG, String.format("::stopMediaMuxer: %d,%d", audioTrack, videoTrack));
        switch (muxMode) {
            case MUX_MODE_VIDEO:

                try {

                    mediaMuxer.stop();
                    Log.i(TAG, "::stopMediaMuxer: video stop--");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {

                    mediaMuxer.release();
                    Log.i(TAG, "::stopMediaMuxer: video release--");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mediaMuxer = null;

                ThreadFactory.quit(MEDIA_MUXER_THREAD);
                if (callBack != null)
                    callBack.onCompleted();
                break;
            case MUX_MODE_AUDIO:
                try {

                    mediaMuxer.stop();
                    Log.i(TAG, "::stopMediaMuxer: audio stop--");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {

                    mediaMuxer.release();
                    Log.i(TAG, "::stopMediaMuxer: audio release--");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                mediaMuxer = null;

                ThreadFactory.quit(MEDIA_MUXER_THREAD);
                if (callBack != null)
                    callBack.onCompleted();
                break;
            case MUX_MODE_VIDEO | MUX_MODE_AUDIO:

                if (audioTrack < 0 && videoTrack < 0) {
                    try {
                        Log.i(TAG, "::stopMediaMuxer: stop++");
                        mediaMuxer.stop();
                        Log.i(TAG, "::stopMediaMuxer: stop--");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {

                        mediaMuxer.release();
                        Log.i(TAG, "::stopMediaMuxer: release--");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // notifyAll runs after release and before the field is cleared, so the stream
                    // waiting below wakes with the muxer already finished.
                    try {
                        synchronized (mediaMuxer) {
                            mediaMuxer.notifyAll();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    mediaMuxer = null;
                    ThreadFactory.quit(MEDIA_MUXER_THREAD);
                    if (callBack != null)
                        callBack.onCompleted();
                    break;
                }
                // The first stream to end waits here, still holding its writer lock, until the
                // other stream's end stops the muxer and notifies.
                synchronized (mediaMuxer) {
                    try {
                        mediaMuxer.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }

    }


    /**
     * The lock is taken on the muxer object read at entry, so stopMediaMuxer setting the field to
     * null doesn't affect releasing it.
     */
    private void videoCompleted() {
        synchronized (mediaMuxer) {
            videoTrack = -1;
            stopMediaMuxer();
        }
    }

    /**
     * Mirrors videoCompleted for the audio track; in combined mode it either waits for video to
     * end or finishes the shutdown.
     */
    private void audioCompleted() {
        synchronized (mediaMuxer) {
            audioTrack = -1;
            stopMediaMuxer();
        }
    }


    /**
     * Synchronized on this object so that video and audio writers, which hold different locks,
     * never call the muxer's writeSampleData at the same time.
     */
    private synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        mediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }


}
