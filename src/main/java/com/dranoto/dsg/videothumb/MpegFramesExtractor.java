/*
 * Extracts still images from a video file at a list of times, by decoding into a SurfaceTexture
 * and reading pixels back through GL. For each time, the extractor seeks to the preceding sync
 * sample and the decoder is flushed. decodeTo then feeds samples until the first frame at or past
 * that time is released to the surface. The frame-available listener wakes awaitNewImage, which
 * latches the frame into the texture. The frame is then drawn and copied into an ARGB bitmap.
 * mFrameLock guards the handoff between the listener callback and the calling thread. The codec,
 * extractor and GL objects are made and freed within one call.
 */
package com.dranoto.dsg.videothumb;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dranoto.dsg.mmap.api.videoframegenerator.CodecOutputSurface;
import com.dranoto.dsg.mmap.api.videoframegenerator.FrameReader;
import com.dranoto.dsg.mmas.api.advancevideomixer.EGLSetup;
import com.dranoto.dsg.mmas.api.advancevideomixer.TextureInfo;
import com.dranoto.dsg.mmas.api.advancevideomixer.VmTextureRender;

import java.io.IOException;

/**
 * Grabs frames of a video as bitmaps: decodes onto a SurfaceTexture in a pbuffer EGL context of
 * the video's size, draws each wanted frame there and reads its pixels back.
 */
public class MpegFramesExtractor {
    /**
     * Each dequeue waits at most 10 ms, so decodeTo keeps alternating between feeding input and
     * draining output.
     */
    private static final long TIMEOUT_US = 10000;
    private static final long FRAME_WAIT_MS = 1000;

    /**
     * Guards mSurfaceTexture and mFrameAvailable. The listener sets them and awaitNewImage clears
     * the flag.
     */
    private final Object mFrameLock = new Object();
    private SurfaceTexture mSurfaceTexture;
    private boolean mFrameAvailable;

    /**
     * One bitmap per time, from the first frame at or after it; a time past the last frame
     * fails with IOException.
     * glReadPixels reads bottom row first, so invert draws the frame upside down to read it back
     * upright.
     */
    public Bitmap[] extractMpegFrames(long[] timesUs, String path, boolean invert) throws IOException {
        // An empty times array still opens the file and starts the decoder, then returns an empty
        // array.
        Bitmap[] frames = new Bitmap[timesUs.length];
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        EGLSetup eglSetup = null;
        CodecOutputSurface outputSurface = null;
        VmTextureRender render = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = selectVideoTrack(extractor);
            if (format == null) {
                throw new IOException("no video track in " + path);
            }
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);

            // The EGL surface has the video's size, so the read-back bitmap matches the decoded
            // frame pixel for pixel.
            eglSetup = new EGLSetup(width, height);
            outputSurface = new CodecOutputSurface();
            outputSurface.setUp(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    synchronized (mFrameLock) {
                        mSurfaceTexture = surfaceTexture;
                        mFrameAvailable = true;
                        mFrameLock.notifyAll();
                    }
                }
            });
            render = new VmTextureRender(VmTextureRender.TextureType.EXTERNAL);
            render.validate();
            FrameReader frameReader = new FrameReader(width, height);
            // Rotation 0 draws the frame as stored, without applying any rotation.
            TextureInfo textureInfo = new TextureInfo(outputSurface.getTextureId(),
                    VmTextureRender.TextureType.EXTERNAL, 0, width, height);
            VmTextureRender.DrawFrameHandler flip = !invert ? null : new VmTextureRender.DrawFrameHandler() {
                @Override
                public void onBeforeSetVPMatrix(float[] modelMatrix, float[] textureMatrix) {
                    // Index 5 is the y scale and 13 the y offset of the column-major texture
                    // matrix. An identity matrix becomes scale -1 and offset 1, so v maps to 1 - v
                    // and the frame samples upside down.
                    textureMatrix[5] = -textureMatrix[5];
                    textureMatrix[13] = 1.0f - textureMatrix[13];
                }
            };

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Giving the decoder the output surface sends decoded frames to the SurfaceTexture
            // instead of to byte buffers.
            decoder.configure(format, outputSurface.getSurface(), null, 0);
            decoder.start();

            for (int i = 0; i < timesUs.length; i++) {
                // Decoding must start at a key frame. For a 2.5 s target with key frames every
                // second, decoding restarts at 2.0 s.
                extractor.seekTo(timesUs[i], MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // Flushing drops samples and frames left from the previous time, so none of them
                // is rendered for this one.
                decoder.flush();
                decodeTo(extractor, decoder, timesUs[i]);
                awaitNewImage();
                VmTextureRender.clearFrame();
                render.drawFrame(textureInfo, flip, 1.0f);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(frameReader.readFrame());
                frames[i] = bitmap;
            }
        } finally {
            // Stops the decoder before the surface it renders into is released.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            extractor.release();
            if (render != null) {
                render.release();
            }
            if (outputSurface != null) {
                outputSurface.release();
            }
            if (eglSetup != null) {
                eglSetup.release();
            }
        }
        return frames;
    }

    /**
     * Feeds the decoder until it renders the first frame at or after timeUs, or the stream ends.
     */
    private void decodeTo(MediaExtractor extractor, MediaCodec decoder, long timeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        while (true) {
            if (!inputDone) {
                // A timeout returns a negative index, and input is simply retried on the next
                // pass.
                int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(inIndex), 0);
                    // A negative size means the track is exhausted. One empty end-of-stream buffer
                    // is queued and input stops.
                    if (size < 0) {
                        decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outIndex >= 0) {
                // Earlier frames are released without rendering. For a 2.5 s target, frames from
                // 2.0 s up to just before 2.5 s are dropped and the first at or after 2.5 s
                // reaches the surface.
                boolean render = info.size != 0 && info.presentationTimeUs >= timeUs;
                decoder.releaseOutputBuffer(outIndex, render);
                // On end of stream nothing is rendered, so no frame arrives and awaitNewImage runs
                // out its wait.
                if (render || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Waits for the rendered frame and latches it into the texture.
     */
    private void awaitNewImage() throws IOException {
        synchronized (mFrameLock) {
            // The deadline is fixed once, so wakeups without a frame only wait out the time that
            // is left, up to one second in all.
            long end = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!mFrameAvailable) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IOException("no frame came from the decoder");
                }
                try {
                    mFrameLock.wait(left);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Cleared while still holding the lock, so the next frame's signal from the listener
            // is not lost.
            mFrameAvailable = false;
        }
        // Latches the newest decoded image into the external texture that render draws from.
        mSurfaceTexture.updateTexImage();
    }

    private static MediaFormat selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            // The first track whose MIME type starts with video/ is selected. Audio and other
            // tracks are skipped.
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }
}
