/*
 * Extracts chosen frames from a video file and saves each one as raw pixel bytes or as a JPEG.
 * performTranscode sets up an extractor, a decoder that renders into a SurfaceTexture, and GL
 * objects on a per-instance GL thread. It then starts one thread that feeds compressed samples and
 * one that drains decoded frames, and blocks until the draining thread signals the end. Frames
 * whose presentation time is in the requested list are released to the surface. onFrameAvailable
 * then draws each one on the GL thread, reads its pixels and writes a file named from its time,
 * while renderLock holds the decoder back until that file is written.
 */
package com.dranoto.dsg.mmap.api.videoeditor.pregen;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoframegenerator.CodecOutputSurface;
import com.dranoto.dsg.mmap.api.videoframegenerator.FrameReader;
import com.dranoto.dsg.mmas.api.advancevideomixer.EGLSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Acts as the SurfaceTexture listener, so each frame the decoder renders arrives in
 * onFrameAvailable.
 */
public class TranscoderBitmap implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "com.dranoto.dsg.mmap.api.videoeditor.pregen.Transcoder";
    private static final String GL_THREAD = "gl.thread";
    private static final String DECODER_INPUT_THREAD = "decoder.input.thread";
    /**
     * Unlike the GL thread, these two thread names carry no per-instance suffix.
     */
    private static final String DECODER_OUTPUT_THREAD = "decoder.ouput.thread";

    private MediaExtractor mExt;
    private MediaCodec mDecoder;

    private String mMime;
    private MediaFormat videoFormat;
    private CodecOutputSurface codecOutputSurface;
    private TextureRender textureRender;
    private EGLSetup eglSetup;

    private TranscodeParam transcodeParam;

    /**
     * Monitor shared by pullFrames and the GL runnable in onFrameAvailable; timeUs carries the
     * presentation time of the frame being rendered.
     */
    private RenderLock renderLock = new RenderLock();
    private FrameReader frameReader;
    /**
     * Guarded by this object's monitor; cancel sets it and pullFrames polls it once per output
     * dequeue.
     */
    private boolean canceled = false;

    /**
     * Created only in JPG mode and recycled in closeTranscoder.
     */
    private Bitmap toCompress;

    /**
     * Runs one extraction synchronously on the calling thread. The callback gets PRE, then a
     * PROCESS from the GL thread for each saved frame, then POST once decoding has ended. Release
     * is only posted, so POST can arrive before closeTranscoder has run.
     */
    public void performTranscode(TranscodeParam transcodeParam) {
        synchronized (this) {
            canceled = false;
        }

        long timeTaken = System.currentTimeMillis();
        Log.i(TAG, String.format("::performTranscode: %s", "+"));
        this.transcodeParam = transcodeParam;


        if (this.transcodeParam.callBack != null) {
            this.transcodeParam.callBack.onProgress(this, TranscodeParam.CallBack.State.PRE);
        }

        LooperThread.post(getGlThread(), new Runnable() {
            @Override
            public void run() {
                if (transcodeParam.saveMode == TranscodeParam.SaveMode.JPG) {
                    // The bitmap is allocated once and reused for every frame. Its ARGB_8888 size of
                    // width*height*4 bytes must match the buffer from FrameReader; for example, 1280x720
                    // needs 3,686,400 bytes. It is allocated on the GL thread so that it comes after
                    // the release of any earlier run on this instance.
                    toCompress = Bitmap.createBitmap(transcodeParam.outputWidth, transcodeParam.outputHeight, Bitmap.Config.ARGB_8888);
                }
                // Any failure during setup lands in the catch below, which wakes the waiting
                // caller instead of starting the two decoder threads.
                try {
                    prepareMediaExtractor();
                    eglSetup = new EGLSetup(transcodeParam.outputWidth, transcodeParam.outputHeight);

                    textureRender = new TextureRender(TextureRender.TextureType.EXTERNAL_A);
                    textureRender.validate();

                    frameReader = new FrameReader(transcodeParam.outputWidth, transcodeParam.outputHeight);

                    // The decoder starts only after the GL objects exist, so any frame it renders
                    // can be drawn at once.
                    initVideoDecoder();

                    // Feeding and draining run on separate threads because both block: the feeder
                    // waits without timeout for input buffers, and the drainer waits on renderLock
                    // while a frame is saved.
                    LooperThread.post(DECODER_INPUT_THREAD, new Runnable() {
                        @Override
                        public void run() {
                            if (transcodeParam.onlyIFrame) {
                                pushFramesOnlyIFrame();
                            } else {
                                pushFrames();
                            }
                        }
                    });

                    LooperThread.post(DECODER_OUTPUT_THREAD, new Runnable() {
                        @Override
                        public void run() {
                            pullFrames();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // wake up performTranscode, since pullFrames will not run
                    synchronized (TranscoderBitmap.this) {
                        TranscoderBitmap.this.notifyAll();
                    }
                }
            }
        });

        // block until pullFrames signals completion
        synchronized (this) {
            try {
                // Released by notifyAll from either pullFrames or the setup failure path above.
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Release is posted to the GL thread because the EGL and GL objects were made there.
        LooperThread.post(getGlThread(), new Runnable() {
            @Override
            public void run() {
                closeTranscoder();
            }
        });

        if (this.transcodeParam.callBack != null) {
            this.transcodeParam.callBack.onProgress(this, TranscodeParam.CallBack.State.POST);
        }

        timeTaken = System.currentTimeMillis() - timeTaken;
        // The average divides by timeList.size(), so the list must not be empty.
        Log.i(TAG, String.format("::performTranscode: %s TimeTaken=%d, Ave = %d", "-", timeTaken, timeTaken/this.transcodeParam.timeList.size()));
    }

    /**
     * Releases whatever the run created; the later resources are null-checked because setup in the
     * GL runnable can stop partway.
     */
    private void closeTranscoder() {
        mExt.release();
        if (mDecoder != null) mDecoder.release();

        if (codecOutputSurface != null) codecOutputSurface.release();
        if (frameReader != null) frameReader.release();
        if (textureRender != null) textureRender.release();
        if (eglSetup != null) eglSetup.release();

        if (toCompress != null) {
            toCompress.recycle();
        }
    }

    private void initVideoDecoder() {
        codecOutputSurface = new CodecOutputSurface();
        codecOutputSurface.setUp(this);
        try {
            mDecoder = MediaCodec.createDecoderByType(mMime);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        // Passing the surface makes releaseOutputBuffer(index, true) send frames to the
        // SurfaceTexture instead of returning pixel data in byte buffers.
        mDecoder.configure(videoFormat, codecOutputSurface.getSurface(), null, 0);
        mDecoder.start();
    }

    private void prepareMediaExtractor() throws IOException {
        mExt = new MediaExtractor();
        mExt.setDataSource(this.transcodeParam.videoFile);

        // select video track from media file
        int trackCount = mExt.getTrackCount();
        for(int i = 0; i < trackCount; ++i) {
            videoFormat = mExt.getTrackFormat(i);
            mMime = videoFormat.getString(MediaFormat.KEY_MIME);
            // The first track whose mime starts with video wins; if none does, videoFormat and
            // mMime keep the last track's values and no track is selected.
            if(mMime.startsWith("video")) {
                mExt.selectTrack(i);
                break;
            }
        }
    }

    /**
     * All GL work for an instance is posted under this one name, so setup, drawing and release
     * share the same EGL objects; the hash-code suffix separates instances.
     */
    private String getGlThread() {
        return GL_THREAD + hashCode();
    }


    /**
     * Decodes every group of frames that holds a requested time, so frames that are not key frames
     * can also be produced.
     */
    private void pushFrames() {
        Log.i(TAG, String.format("::pushFrames: %s", "+"));
        // The TreeSet sorts the times and drops duplicates, so key frames are visited in ascending
        // order.
        SortedSet<Long> toSeekTo = new TreeSet<>(transcodeParam.timeList);
        SortedSet<Long> seekedTo = new TreeSet<>();
        // The first pass maps each requested time to the key frame at or before it. Example: with
        // key frames at 0 and 2,000,000 µs, requests for 500,000 and 1,500,000 both map to 0, so
        // seekedTo is {0} and that group is decoded once.
        for(Long seek : toSeekTo) {
            mExt.seekTo(seek + 1, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            seekedTo.add(mExt.getSampleTime());
        }

        ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();

        // The second pass seeks back to each key frame and queues samples from it up to the next
        // key frame.
        for(Long seek : seekedTo) {
            mExt.seekTo(seek + 10, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            try {
                while (true) {
                    // A timeout of -1 blocks until an input buffer is free.
                    int inputBufIndex = mDecoder.dequeueInputBuffer(-1);
                    if (inputBufIndex >= 0) {
                        // fill inputBuffers[inputBufferIndex] with valid data
                        long presentationTimeUs = mExt.getSampleTime();
                        int sampleSize = mExt.readSampleData(inputBuffers[inputBufIndex], 0);
                        if(sampleSize > 0) {
                            mDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, mExt.getSampleFlags());
                            mExt.advance();
                            // After advance, a positive flag on the next sample, such as the sync
                            // flag of the next key frame, ends this group.
                            if ((mExt.getSampleFlags() > 0)) {
                                // End of stream is queued only after the last group, which is what
                                // lets pullFrames leave its loop.
                                if(seekedTo.last().longValue() == seek) {
                                    inputBufIndex = mDecoder.dequeueInputBuffer(-1);
                                    if (inputBufIndex >= 0) {
                                        mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    }
                                }
                                break;
                            }
                        } else {
                            // No sample could be read, so end of stream is queued and the drainer
                            // stops.
                            mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, String.format("::pushFrames: %s", "--"));
                return;
            }
        }
        Log.i(TAG, String.format("::pushFrames: %s", "-"));
    }

    /**
     * Queues only the key frame closest to each requested time, one sample per request. pullFrames
     * renders a frame only when its time is in timeList, so a request yields a file only when it
     * equals a key frame's presentation time.
     */
    private void pushFramesOnlyIFrame() {
        SortedSet<Long> toSeekTo = new TreeSet<>(transcodeParam.timeList);

        ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();

        for(Long seek : toSeekTo) {
            mExt.seekTo(seek, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            try {
                while (true) {
                    int inputBufIndex = mDecoder.dequeueInputBuffer(-1);
                    if (inputBufIndex >= 0) {
                        // fill inputBuffers[inputBufferIndex] with valid data
                        long presentationTimeUs = mExt.getSampleTime();
                        int sampleSize = mExt.readSampleData(inputBuffers[inputBufIndex], 0);
                        if(sampleSize > 0) {
                            mDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, mExt.getSampleFlags());
                            // End of stream follows the sample for the last requested time.
                            if(toSeekTo.last().longValue() == seek) {
                                inputBufIndex = mDecoder.dequeueInputBuffer(-1);
                                if (inputBufIndex >= 0) {
                                    mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                }
                            }
                            break;
                        } else {
                            mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, String.format("::pushFrames: %s", "--"));
                return;
            }
        }
        Log.i(TAG, String.format("::pushFrames: %s", "-"));
    }

    /**
     * Drains decoded frames until end of stream or cancel, releasing each one to the surface but
     * rendering only those whose time was requested.
     */
    private void pullFrames() {
        while(true) {
            synchronized (this) {
                if (canceled) {
                    break;
                }
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The 1000 µs timeout keeps the loop returning to the cancel check when no output is
            // ready.
            int outBufIndex = mDecoder.dequeueOutputBuffer(info, 1000);
            if(outBufIndex < 0) continue;

            // The match is exact to the microsecond: a frame at 1,033,333 µs is not rendered for a
            // request of 1,033,000.
            boolean render = (info.size != 0) && transcodeParam.timeList.contains(info.presentationTimeUs);

            // The frame is released and timeUs stored inside renderLock before waiting on it.
            // Because the GL runnable also locks renderLock, it can read timeUs only after it is
            // set, and the next frame is not released until the current file is written.
            synchronized (renderLock) {
                mDecoder.releaseOutputBuffer(outBufIndex, render);

                Log.i(TAG, String.format("::pullFrames: sampleTime=%d", info.presentationTimeUs));
                if (render) {
                    try {
                        renderLock.timeUs = info.presentationTimeUs;
                        renderLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                break;
            }
        }

        // Discards the decoder's pending buffers before the caller is woken and release is posted.
        mDecoder.flush();

        // wake up performTranscode
        synchronized (this) {
            this.notifyAll();
        }


    }

    /**
     * Called when the decoder renders a frame; the work moves to the GL thread where the EGL
     * objects were made.
     */
    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        LooperThread.post(getGlThread(), new Runnable() {
            @Override
            public void run() {
                // Holding renderLock means this runs only while pullFrames is waiting, so timeUs
                // belongs to this frame.
                synchronized (renderLock) {
                    long timeTaken = System.currentTimeMillis();

                    // Latches the newest decoded frame into the external texture before it is
                    // drawn.
                    surfaceTexture.updateTexImage();

                    GLES20.glViewport(0, 0, transcodeParam.outputWidth, transcodeParam.outputHeight);
                    TextureRender.clearFrame();
                    textureRender.drawFrame(TextureRender.TextureType.EXTERNAL_A, codecOutputSurface.getTextureId(), null, 1.0f);

                    // Reads back, as pixel bytes, the output-size frame drawn above.
                    ByteBuffer byteBuffer = frameReader.readFrame();

                    try {
                        // The format is applied to the frame time in µs; for example, a format of
                        // frame_%d.jpg with time 1,500,000 gives frame_1500000.jpg.
                        String filename = String.format(transcodeParam.outputFileFormat, renderLock.timeUs);
                        // The drainer wakes only once this synchronized block ends, so it resumes
                        // after the file is written and the callback has run.
                        renderLock.notifyAll();

                        File fileOut = new File(filename);
                        fileOut.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(fileOut);
                        switch (transcodeParam.saveMode) {
                            // Raw mode writes the buffer's pixel bytes without encoding.
                            case BIMAP_BYTE:
                                FileChannel outChannel = fos.getChannel();
                                outChannel.write(byteBuffer);
                                outChannel.close();
                                break;
                            case JPG:
                                // JPG mode copies the pixels into the reused bitmap, then encodes
                                // it at the requested quality.
                                toCompress.copyPixelsFromBuffer(byteBuffer);
                                toCompress.compress(Bitmap.CompressFormat.JPEG, transcodeParam.jpgCompressionQuality, fos);
                                break;
                        }
                        fos.close();
                        if (transcodeParam.callBack != null) {
                            transcodeParam.callBack.onProgress(TranscoderBitmap.this, TranscodeParam.CallBack.State.PROCESS, renderLock.timeUs);
                        }
                    } catch (Exception e) {
                        // A failed write is logged and that frame skipped; once notifyAll has run,
                        // the drainer still resumes.
                        e.printStackTrace();
                    }

                    Log.i(TAG, String.format("::run: TimeTaken=%d", System.currentTimeMillis() - timeTaken));
                }
            }
        });
    }


    /**
     * Serves as both the handoff monitor and the holder of the current frame time.
     */
    private static class RenderLock {
        public long timeUs;
    }

    /**
     * Only stops pullFrames at its next loop check; pullFrames then flushes and wakes
     * performTranscode, which posts the release.
     */
    public void cancel() {
        synchronized (this) {
            canceled = true;
        }
    }
}
