/*
 * Extracts the first video track of a file, decodes it onto a SurfaceTexture and re-encodes only
 * the frames whose presentation times are in the requested list, writing each encoded buffer to a
 * separate file named from the frame time. performTranscode starts setup on a GL looper thread
 * named per instance, and that setup starts the decoder-input, decoder-output and encoder-output
 * loops on named looper threads. The decoder-output loop and the frame-available callback hand
 * over one frame at a time through renderLock. The calling thread waits on statelock until the
 * encoder loop reaches end of stream or setup throws.
 */
package com.dranoto.dsg.mmap.api.videoeditor.pregen;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoframegenerator.CodecOutputSurface;
import com.dranoto.dsg.mmas.api.advancevideomixer.EGLSetup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 *
 * Transcoder workflow:
 * <p/>
 * # gl thread: <br>
 * set up EGL, the texture renderer, the video decoder (output to a texture surface) and the video encoder (input surface) <br>
 * # decoder input thread: <br>
 * push samples from the extractor into the decoder until the last requested time <br>
 * # decoder output thread: <br>
 * pull decoded frames, render only the requested ones and wait until each is drawn <br>
 * # gl thread (on frame available): <br>
 * draw the decoded texture into the encoder surface with the frame's presentation time <br>
 * # encoder output thread: <br>
 * write each encoded frame into its own file <br>
 *
 */
public class Transcoder implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = Transcoder.class.getName();
    /**
     * Names passed to LooperThread.post; the decoder and encoder names are the same for every
     * Transcoder, while getGlThread appends the instance hash code to the GL name.
     */
    private static final String DECODER_OUTPUT_THREAD = "decoder.ouput.thread";
    private static final String DECODER_INPUT_THREAD = "decoder.input.thread";
    private static final String ENCODER_OUTPUT_THREAD = "encoder.output.thread";
    private static final String GL_THREAD = "gl.thread";

    private String videoMime;
    private MediaExtractor mediaExtractor;
    private MediaFormat videoFormat;
    private MediaCodec videoDecoder;
    private MediaCodec videoEncoder;

    /**
     * Set at the start of each performTranscode; every worker loop reads videoFile, timeList,
     * outputFileFormat and callBack from it.
     */
    private TranscodeParam transcodeParam;

    private int videoWidth;
    private int videoHeight;
    private Surface encoderSurface;
    private EGLSetup eglSetup;
    private TextureRender textureRender;
    private CodecOutputSurface codecOutputSurface;
    /**
     * Both the monitor for the decoder-to-GL handoff and the carrier of the handed-over frame
     * time: pullFrames writes timeUs and onFrameAvailable reads it under the same lock.
     */
    private RenderLock renderLock = new RenderLock();

    private Object statelock = new Object();
    /**
     * Written only under statelock, by the setup failure path or at the end of videoEncoderOutput,
     * and read by the wait loop in performTranscode.
     */
    private boolean finished;

    public void performTranscode(TranscodeParam param) {
        Log.i(TAG, String.format("::performTranscode: %s", "+"));
        transcodeParam = param;
        // Reset so the wait below blocks for this run rather than returning at once from a
        // previous run's true.
        finished = false;

        if (transcodeParam.callBack != null) {
            transcodeParam.callBack.onProgress(Transcoder.this, TranscodeParam.CallBack.State.PRE);
        }
        final String glThread = getGlThread();
        LooperThread.post(glThread, new Runnable() {
            @Override
            public void run() {
                try {
                    // The extractor must come first because width, height and MIME come from the
                    // selected track, and EGL must exist before initVideoEncoder wraps the encoder
                    // input surface.
                    prepareMediaExtractor();

                    videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    eglSetup = new EGLSetup(videoWidth, videoHeight);
                    textureRender = new TextureRender(TextureRender.TextureType.EXTERNAL_A);
                    textureRender.validate();
                    initVideoDecoder();
                    initVideoEncoder();

                    // Posted only after both codecs have started, so pushFrames and pullFrames
                    // find configured decoder and encoder fields.
                    LooperThread.post(DECODER_INPUT_THREAD, new Runnable() {
                        @Override
                        public void run() {
                            pushFrames();
                        }
                    });

                    LooperThread.post(DECODER_OUTPUT_THREAD, new Runnable() {
                        @Override
                        public void run() {
                            pullFrames();
                        }
                    });

                } catch (Exception e) {
                    // Any setup failure still sets finished, so the caller stops waiting and the
                    // POST callback fires.
                    e.printStackTrace();
                    synchronized (statelock) {
                        finished = true;
                        statelock.notifyAll();
                    }
                }
            }
        });

        // Blocks the caller until videoEncoderOutput has drained the encoder to end of stream, or
        // setup has failed, and statelock is notified, so on success performTranscode returns only
        // after every per-frame file is written.
        synchronized (statelock) {
            try {
                // The loop rechecks finished so a spurious wakeup does not end the wait early.
                while (!finished) {
                    statelock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached after success, after a setup failure, or after an interrupted wait, so POST
        // alone does not mean the output files exist.
        if (transcodeParam.callBack != null) {
            transcodeParam.callBack.onProgress(Transcoder.this, TranscodeParam.CallBack.State.POST);
        }

        Log.i(TAG, String.format("::performTranscode: %s", "-"));
    }

    private void initVideoDecoder() {
        // The decoder renders into this surface with this object as frame-available listener, so
        // every output buffer released with render set to true leads to onFrameAvailable.
        codecOutputSurface = new CodecOutputSurface();
        codecOutputSurface.setUp(this);
        try {
            videoDecoder = MediaCodec.createDecoderByType(videoMime);
        } catch (IOException e) {
            e.printStackTrace();
        }
        videoDecoder.configure(videoFormat, codecOutputSurface.getSurface(), null, 0);
        videoDecoder.start();
    }

    /**
     * Selects the first track whose MIME starts with "video"; if no track matches, videoFormat and
     * videoMime keep the last track's values and no track is selected.
     */
    private void prepareMediaExtractor() throws IOException {
        mediaExtractor = new MediaExtractor();
        mediaExtractor.setDataSource(transcodeParam.videoFile);
        final int trackCount = mediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            videoFormat = mediaExtractor.getTrackFormat(i);
            videoMime = videoFormat.getString(MediaFormat.KEY_MIME);
            if (videoMime.startsWith("video")) {
                mediaExtractor.selectTrack(i);
                break;
            }
        }
    }

    private String getGlThread() {
        // Appends hashCode, so each instance posts to its own GL thread name, for example
        // "gl.thread" plus 12345 gives "gl.thread12345".
        return GL_THREAD + hashCode();
    }

    private void pushFrames() {
        ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
        // Decoding has to start at a sync frame, so this seeks to the one at or before the first
        // requested time; a negative sample time afterwards means no sample was found, and the
        // seek restarts at 0.
        mediaExtractor.seekTo(transcodeParam.timeList.first(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        if (mediaExtractor.getSampleTime() < 0) {
            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        final Long timeEnd = transcodeParam.timeList.last();

        try {
            while (true) {
                // Waits without a timeout for a free input buffer.
                final int inputBufIndex = videoDecoder.dequeueInputBuffer(-1);
                if (inputBufIndex >= 0) {
                    final long sampleTime = mediaExtractor.getSampleTime();
                    Log.i(TAG, String.format("::pushFrames: sampleTime=%d", sampleTime));
                    // For timeList {1000000, 2000000} samples are queued from the key frame before
                    // 1 s up to 2 s, and the first sample after 2 s becomes an empty end-of-stream
                    // buffer that ends pullFrames.
                    if (sampleTime > timeEnd) {
                        videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        return;
                    } else {
                        final int sampleSize = mediaExtractor.readSampleData(inputBuffers[inputBufIndex], 0);
                        // readSampleData returns a negative size at the end of the track, which
                        // also ends input with end of stream.
                        if (sampleSize > 0) {
                            videoDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, sampleTime, mediaExtractor.getSampleFlags());
                            mediaExtractor.advance();
                        } else {
                            videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pullFrames() {
        while (true) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Waits up to 1000 µs; negative results such as try-again or format-changed are
            // skipped and the loop polls again.
            final int outBufIndex = videoDecoder.dequeueOutputBuffer(info, 1000);
            if (outBufIndex >= 0) {
                // Needs an exact match, so a requested time that is not a decoded frame's
                // timestamp is never rendered or encoded.
                boolean needRender = info.size != 0 && transcodeParam.timeList.contains(info.presentationTimeUs);
                // Releasing with render inside renderLock keeps the GL task from locking and
                // notifying before timeUs is set and wait() has released the lock, so the notify
                // cannot be missed.
                synchronized (renderLock) {
                    videoDecoder.releaseOutputBuffer(outBufIndex, needRender);
                    Log.i(TAG, String.format("::pullFrames: sampleTime=%d", info.presentationTimeUs));
                    if (needRender) {
                        try {
                            renderLock.timeUs = info.presentationTimeUs;
                            renderLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // End of stream on the decoder is passed on to the encoder so videoEncoderOutput
                // can finish, then the decoder and extractor are released on this thread.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    videoEncoder.signalEndOfInputStream();
                    videoDecoder.flush();
                    videoDecoder.stop();
                    videoDecoder.release();
                    mediaExtractor.release();
                    break;
                }
            }
        }
    }

    private void initVideoEncoder() {
        try {
            videoEncoder = MediaCodec.createEncoderByType(videoMime);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final MediaFormat outputFormat = MediaFormat.createVideoFormat(videoMime, videoWidth, videoHeight);
        // Bit rate is four bits per pixel per second, for example 1280x720 gives 3,686,400.
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoWidth * videoHeight * 4);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        videoEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start; it becomes the
        // current EGL window surface that onFrameAvailable draws into.
        encoderSurface = videoEncoder.createInputSurface();
        eglSetup.createSurface(encoderSurface);
        eglSetup.makeCurrent(encoderSurface);
        videoEncoder.start();

        LooperThread.post(ENCODER_OUTPUT_THREAD, new Runnable() {
            @Override
            public void run() {
                try {
                    // Short delay before draining the encoder output
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                videoEncoderOutput();
            }
        });
    }


    /**
     * Waits without a timeout for each encoded buffer and writes every one, including
     * end-of-stream and any codec-config buffers, to outputFileFormat formatted with
     * presentationTimeUs, for example "/x/f_%d.bin" and 2000000 give "/x/f_2000000.bin".
     */
    private void videoEncoderOutput() {
        ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
        while (true) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            try {
                final int outBufIndex = videoEncoder.dequeueOutputBuffer(info, -1);
                if (outBufIndex >= 0) {
                    Log.i(TAG, String.format("::videoEncoderOutput: sampleTime=%d,%d,%d,%s", info.presentationTimeUs, info.flags, info.size, videoEncoder.getOutputFormat()));

                    try {
                        final String outputfile = String.format(transcodeParam.outputFileFormat, info.presentationTimeUs);
                        File file = new File(outputfile);
                        file.getParentFile().mkdirs();
                        FileOutputStream outputStream = new FileOutputStream(file);
                        FileChannel dstChannel = outputStream.getChannel();
                        encoderOutputBuffers[outBufIndex].position(info.offset);
                        encoderOutputBuffers[outBufIndex].limit(info.size);
                        dstChannel.write(encoderOutputBuffers[outBufIndex]);

                        dstChannel.close();
                        outputStream.close();

                        if (transcodeParam.callBack != null) {
                            transcodeParam.callBack.onProgress(Transcoder.this, TranscodeParam.CallBack.State.PROCESS, info.presentationTimeUs);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Returned to the encoder even when writing failed, so encoding keeps going.
                    videoEncoder.releaseOutputBuffer(outBufIndex, false);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        break;
                    }
                } else if (outBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached buffer array is stale after this result, so it is fetched again
                    // before the next index is used.
                    encoderOutputBuffers = videoEncoder.getOutputBuffers();
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException is logged and the loop keeps dequeuing.
                e.printStackTrace();
                continue;
            }
        }
        // Runs only after the end-of-stream buffer, then wakes the caller blocked in
        // performTranscode.
        videoEncoder.stop();
        videoEncoder.release();
        synchronized (statelock) {
            finished = true;
            statelock.notifyAll();
        }
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        final String glThread = getGlThread();
        LooperThread.post(glThread, new Runnable() {
            @Override
            public void run() {
                // Holding renderLock while drawing makes timeUs the time of the frame pullFrames
                // is waiting on; notifyAll at the end lets pullFrames release the next buffer.
                synchronized (renderLock) {
                    surfaceTexture.updateTexImage();
                    eglSetup.makeCurrent(encoderSurface);
                    GLES20.glViewport(0, 0, videoWidth, videoHeight);
                    // The frame time is turned from microseconds into nanoseconds, for example
                    // 2000000 µs into 2000000000 ns.
                    eglSetup.setPresentationTime(renderLock.timeUs * 1000, encoderSurface);
                    TextureRender.clearFrame();
                    textureRender.drawFrame(TextureRender.TextureType.EXTERNAL_A, codecOutputSurface.getTextureId(), null, 1);
                    eglSetup.swapBuffers(encoderSurface);
                    renderLock.notifyAll();
                }
            }
        });
    }

    /**
     * Used both as the monitor for the decoder-to-GL wait and notify and as the holder of the
     * frame time for that handoff.
     */
    private static class RenderLock {
        public long timeUs;
    }

}
