/*
 * Plays one video file by feeding MediaExtractor samples into a MediaCodec decoder whose output
 * goes to a CodecOutputSurface texture, then draws each decoded frame into the EGL surfaces of the
 * registered SurfaceHolders. Work is split across three named looper threads: the GL thread runs
 * initDecoder, per-frame drawing and closeDecoder; the input thread runs pushFrames; the output
 * thread runs pullFrames, which paces frames against a pause-aware clock. The output thread
 * releases a buffer for rendering and then waits on renderLock until the GL thread has drawn it,
 * so at most one rendered frame is pending at a time. A shared State object, used as a monitor,
 * drives play, pause, resume, stop and seek, and returns to INIT after teardown.
 */
package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoframegenerator.CodecOutputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives SurfaceTexture frame callbacks in onFrameAvailable, exposes the current frame as a
 * VmFrame, and is controlled as a VmPlayer through play, pause, resume, seek and stop.
 */
public class VmMediaPlayer implements SurfaceTexture.OnFrameAvailableListener, VmFrame, VmPlayer {


    /**
     * Input, output and default GL thread names are these prefixes plus this player's toString(),
     * so work is keyed per instance; RESUME_AFTER is used as is by every player.
     */
    private static final String OUTPUT_THREAD = "VmMediaPlayer.OUTPUT_THREAD";
    private static final String INPUT_THREAD = "VmMediaPlayer.INPUT_THREAD";
    private static final String GL_THREAD = "VmMediaPlayer.GL_THREAD";
    private static final String RESUME_AFTER = "VmMediaPlayer.RESUME_AFTER";
    private static final String TAG = VmMediaPlayer.class
            .getName();
    private String videoFilePath;
    private MediaExtractor mediaExtractor;
    private EGLSetup eglSetup;
    /**
     * True only when initDecoder created eglSetup itself; closeDecoder then releases it and quits
     * the GL thread, while a setup passed through setEglSetup is left running.
     */
    private boolean ownEglSetup;
    private String glThreadName;
    private VmOnFrameAvailableListener onFrameAvailableListener;
    private RenderLock renderLock;
    private VmMediaPlayerPreviewFeature previewFeature;
    private MediaFormat videoFormat;
    private VmTextureRender externalTextureRender;
    private VmTextureRender normalTextureRender;
    private CodecOutputSurface codecOutputSurface;
    private MediaCodec videoDecoder;
    private int rotation;
    /**
     * Presentation time of the last frame the GL thread drew, in queued decoder timestamps; in
     * loop mode these include the loop offset, so they keep growing past the file's length.
     */
    private long currentTimeUs;
    private OnCompleListener onCompleListener;
    private OnCurrentTimeUpdateListener onCurrentTimeUpdateListener;
    private long durationMs;
    /**
     * Frames with an earlier presentation time are decoded but released without rendering;
     * pushFrames may lower it to the last sample's time.
     */
    private long seekTimeUs;
    /**
     * Largest raw extractor sample time queued so far, without the loop offset; isLooped compares
     * currentTimeUs against it.
     */
    private long maxSampleTimeUs;
    private int width, height;
    /**
     * Play time accumulated up to the last pause, in microseconds; currentPlayTimeUs adds the time
     * elapsed since lastResumeTimeUs.
     */
    private long lastPuaseDurarionUs;
    private Runnable resumeAfter;
    private long lastResumeTimeUs;
    private List<SurfaceHolder> surfaceHolders;
    /**
     * Snapshot of the holders that got an EGL surface in initDecoder; closeDecoder destroys
     * exactly these, even if surfaceHolders changed meanwhile.
     */
    private List<SurfaceHolder> toBeRemoved;
    private State state;
    /**
     * Set on the GL thread once a frame is latched with updateTexImage, and cleared by the output
     * thread after that frame's render wait returns.
     */
    private boolean frameReady;

    public VmMediaPlayer() {
        state = new State();
        surfaceHolders = new ArrayList<>();
        renderLock = new RenderLock();
        frameReady = false;
        previewFeature = new VmMediaPlayerPreviewFeature();
        lastPuaseDurarionUs = 0;
        lastResumeTimeUs = 0;
        toBeRemoved = new ArrayList<>();
    }

    /**
     * Shares an existing EGL setup and the thread it lives on, so GL work is posted there; it must
     * be set before play or seek for initDecoder to skip creating its own 1280x720 setup.
     */
    public void setEglSetup(EGLSetup eglSetup, String glThreadName) {
        this.eglSetup = eglSetup;
        this.ownEglSetup = false;
        this.glThreadName = glThreadName;
    }

    /**
     * Only stores the path; nothing is opened until play or seek runs initDecoder, and both return
     * early while it is null.
     */
    public void init(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    private String getOutputThreadName() {
        return OUTPUT_THREAD + this;
    }

    private String getInputThreadName() {
        return INPUT_THREAD + this;
    }

    /**
     * A shared GL thread name from setEglSetup takes precedence over the per-instance one.
     */
    private String getGlThreadName() {
        if (glThreadName != null) {
            return glThreadName;
        } else {
            return GL_THREAD + this;
        }
    }

    /**
     * works in gl thread
     */
    protected void closeDecoder() {

        // Each resource is null-checked because this also runs after an initDecoder that failed
        // partway.
        if (externalTextureRender != null) {
            externalTextureRender.release();
        }
        if (normalTextureRender != null) {
            normalTextureRender.release();
        }
        if (codecOutputSurface != null) {
            codecOutputSurface.release();
        }
        if (mediaExtractor != null) {
            mediaExtractor.release();
        }
        if (videoDecoder != null) {
            videoDecoder.release();
        }
        Log.i(TAG, String.format("::closeDecoder: %d,ownEglSetup=%b", toBeRemoved.size(), ownEglSetup));

        // Only surfaces created by the last initDecoder are destroyed; holders added afterwards
        // never had one made here.
        for (SurfaceHolder sh : toBeRemoved) {
            eglSetup.destroySurface(sh);
        }

        if (eglSetup != null) {
            eglSetup.makeCurrent();
        }

        // A player-owned setup is released and nulled so the next initDecoder builds a new one,
        // and its GL thread is quit; this method is itself running on that thread.
        if (ownEglSetup) {
            if (eglSetup != null) {
                eglSetup.release();
            }

            eglSetup = null;
            LooperThread.quit(getGlThreadName());
        }

        // Input and output loopers are quit after pullFrames has already returned on the output
        // thread.
        LooperThread.quit(getInputThreadName());
        LooperThread.quit(getOutputThreadName());
        // RESUME_AFTER is a single thread name shared by all players, so only this player's
        // pending resume is removed and the thread is left running.
        if (resumeAfter != null) {
            LooperThread.getHandler(RESUME_AFTER).removeCallbacks(resumeAfter);
        }

        // The completion listener fires on every teardown, including after a seek or a failed
        // initDecoder.
        if (onCompleListener != null) {
            onCompleListener.onComplete();
        }
    }

    /**
     * works in output thread
     */
    protected void pullFrames() {
        Log.i(TAG, "::pullFrames:");
        // firstpts and firstCurrent anchor the presentation timeline to the play clock at the
        // first renderable frame; later frames are scheduled relative to that pair.
        long firstpts = -1, firstCurrent = -1;
        while (state.loop()) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A timeout of -1 blocks until a buffer or an info code arrives; negative results such
            // as format or buffer changes are skipped.
            int index = videoDecoder.dequeueOutputBuffer(info, -1);
            if (index < 0) {
                continue;
            }

            boolean render = false;

            // Empty buffers, such as a bare end-of-stream marker, are released without rendering,
            // as are frames before seekTimeUs.
            if (info.size != 0) {
                render = true;
                Log.i(TAG, "::pullFrames:before waiting");
            }

            if (info.presentationTimeUs < seekTimeUs) {
                render = false;
            }

            if (render) {
                // Only a renderable frame waits while paused, so decoding runs ahead until the
                // first such frame; resume and stop both notifyAll on state to wake this wait.
                synchronized (state) {
                    if (state.state == State.StateState.PAUSE) {
                        try {
                            state.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }


                // Example: first frame pts 1,000,000 at tick 5,000,000 gives pts 1,000,000 and no
                // sleep; a frame at 1,033,333 checked at tick 5,010,000 maps to clock pts
                // 1,010,000, so it sleeps 23,333 µs, truncated to 23 ms; a frame behind the clock
                // is dropped.
                long tick = currentPlayTimeUs();
                Log.i(TAG, String.format("::pullFrames: currentTimeUs=%d,presentationTimeUs=%d", tick, info.presentationTimeUs));
                if (firstCurrent < 0) {
                    firstCurrent = tick;
                }
                if (firstpts < 0) {
                    firstpts = info.presentationTimeUs;
                }
                long pts = tick - firstCurrent + firstpts;
                if (info.presentationTimeUs >= pts) {
                    long timeDiff = info.presentationTimeUs - pts;
                    Log.i(TAG, String.format("::pullFrames: timeDiffUs=%d", timeDiff));
                    try {
                        // Microseconds are cut to whole milliseconds, so sub-millisecond
                        // differences are not waited out.
                        Thread.sleep(timeDiff / 1000, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    render = true;
                } else {
                    render = false;
                }
            }

            // Release and wait happen under renderLock, and the GL thread notifies under the same
            // lock, so the notification for this frame cannot slip in between release and wait.
            synchronized (renderLock) {
                // Once the GL thread has drawn the seek frame and set SEEKED, the loop stops
                // before releasing this buffer.
                if (state.state == State.StateState.SEEKED) {
                    break;
                }

                videoDecoder.releaseOutputBuffer(index, render);

                if (render) {
                    try {
                        // Returns when onFrameAvailable finishes drawing and notifies, or on any
                        // other notifyAll of the lock exposed by getRenderLock; if the frame
                        // listener returned false the GL thread does not notify.
                        renderLock.wait();

                        // Time and listener updates happen only after the frame has actually been
                        // drawn.
                        currentTimeUs = info.presentationTimeUs;
                        if (onCurrentTimeUpdateListener != null) {
                            this.onCurrentTimeUpdateListener.onCurrentTimeUpdate(this, currentTimeUs);
                        }
                        frameReady = false;

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                Log.i(TAG, "::pullFrames:done");
                break;      // out of while
            }

        }

        // Flush discards any queued input and pending output before teardown is posted to the GL
        // thread.
        videoDecoder.flush();
    }

    private long currentPlayTimeUs() {

        // nanoTime is turned into microseconds and paused time is excluded; only differences
        // matter to pullFrames. Example: 2,000,000 µs played before a pause, resumed at R, read at
        // R + 500,000 gives 2,500,000.
        Log.i(TAG, String.format("::currentPlayTimeUs: %d", lastPuaseDurarionUs));
        return lastPuaseDurarionUs + (System.nanoTime() / 1000 - lastResumeTimeUs);
    }

    /**
     * works in input thread
     */
    protected void pushFrames(boolean loop, long seekTimeUs) {
        // Counters reset per session; timeOff grows by the last sample time each time a looping
        // pass wraps, so queued timestamps never decrease.
        maxSampleTimeUs = 0;
        currentTimeUs = 0;
        this.seekTimeUs = seekTimeUs;
        long timeOff = 0;
        ByteBuffer[] inputBuffers;
        // Fetched once and indexed by each dequeued input buffer index.
        inputBuffers = videoDecoder.getInputBuffers();

        // Starts at the sync sample at or before the seek time; frames between it and seekTimeUs
        // are decoded only so later frames can be reconstructed, and pullFrames skips drawing
        // them.
        mediaExtractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        while (state.loop()) {
            try {
                // Blocks until the decoder frees an input buffer.
                int index = videoDecoder.dequeueInputBuffer(-1);
                if (index >= 0) {

                    long sampleTime = mediaExtractor.getSampleTime();
                    if (maxSampleTimeUs < sampleTime) {
                        maxSampleTimeUs = sampleTime;
                    }
                    // readSampleData returns a negative size when no samples remain, which ends
                    // input with an empty end-of-stream buffer.
                    int size = mediaExtractor.readSampleData(inputBuffers[index], 0);
                    if (size > 0) {
                        videoDecoder.queueInputBuffer(index, 0, size, timeOff + sampleTime,
                                mediaExtractor.getSampleFlags());
                        mediaExtractor.advance();
                        // getSampleFlags is -1 once advance has passed the last sample. With
                        // looping the extractor rewinds to 0 and timeOff adds the last sample
                        // time, so a file whose last sample is at 9,966,666 µs queues its next
                        // pass starting at 9,966,666.
                        if (loop) {
                            if (mediaExtractor.getSampleFlags() < 0) {
                                mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                timeOff += sampleTime;
                            }
                        }
                        // Without looping, a seek beyond the last sample is lowered to that
                        // sample's time, so a seek past the end still draws the final frame.
                        if (!loop) {
                            if (mediaExtractor.getSampleFlags() < 0) {
                                if (this.seekTimeUs > sampleTime) {
                                    this.seekTimeUs = sampleTime;
                                }
                            }
                        }

                    } else {
                        videoDecoder.queueInputBuffer(index, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }



    }

    /**
     * Runs on the GL thread, where the texture renders and codec output surface are created and
     * later released by closeDecoder. IOExceptions are wrapped in RuntimeException; play and seek
     * catch any exception, tear down and return to INIT.
     */
    private void initDecoder() {
        Log.i(TAG, "::initDecoder:");
        try {
            MediaMetadataRetriever m = new MediaMetadataRetriever();
            m.setDataSource(videoFilePath);
            // A missing rotation key is treated as no rotation.
            String rotationString = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotation = rotationString != null ? Integer.valueOf(rotationString) : 0;
            String durationString = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing or non-numeric duration makes Long.valueOf throw NumberFormatException,
            // which is not wrapped here and reaches the catch in play or seek.
            durationMs = Long.valueOf(durationString);
            m.release();

            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(videoFilePath);
            if (selectVideoTrack(mediaExtractor) == null) {
                throw new IOException("No video track");
            }
            // With no shared setup, a 1280x720 one is created and owned, so closeDecoder will
            // release it.
            if (eglSetup == null) {
                eglSetup = new EGLSetup(1280, 720);
                ownEglSetup = true;
            }
            // The snapshot is rebuilt each session so closeDecoder destroys exactly the surfaces
            // created here.
            toBeRemoved.clear();
            for (SurfaceHolder sh : surfaceHolders) {
                toBeRemoved.add(sh);
                eglSetup.createSurface(sh);

            }

            codecOutputSurface = new CodecOutputSurface();

            // The output surface is given this player, the SurfaceTexture.OnFrameAvailableListener
            // whose callback drives drawing.
            codecOutputSurface.setUp(this);
            externalTextureRender = new VmTextureRender(VmTextureRender.TextureType.EXTERNAL);
            externalTextureRender.validate();
            normalTextureRender = new VmTextureRender(VmTextureRender.TextureType.NORMAL);
            normalTextureRender.validate();
            // videoFormat is set by selectVideoTrack; a file with no video track is rejected
            // above.
            videoDecoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            // Width and height come from the track format, not the rotation-adjusted display size;
            // the draw code divides them into niceAspect.
            height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoDecoder.configure(videoFormat, codecOutputSurface.getSurface(), null, 0);
            videoDecoder.start();
            Log.i(TAG, String.format("::initDecoder: videoDecoder=%s", videoDecoder));

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Selects the first track whose MIME type starts with video/ and stores its format in
     * videoFormat; returns null, selecting nothing, when there is none.
     */
    private MediaFormat selectVideoTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                extractor.selectTrack(i);
                videoFormat = format;
                return videoFormat;
            }

        }
        return null;
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // The callback can arrive on another thread, so the work is posted to the GL thread, since
        // updateTexImage must run on the thread whose context owns the texture.
        LooperThread.post(getGlThreadName(), new Runnable() {
            @Override
            public void run() {
                try {
                    // After the output surface stops being active, late callbacks are ignored
                    // without notifying renderLock.
                    if (!codecOutputSurface.isActive()) {
                        return;
                    }
                    surfaceTexture.updateTexImage();

                    // A listener returning false keeps the output thread waiting on renderLock
                    // after this draw.
                    boolean notifyWaiters = true;
                    frameReady = true;
                    if (onFrameAvailableListener != null) {
                        if (!onFrameAvailableListener.OnFrameAvailable(VmMediaPlayer.this)) {
                            notifyWaiters = false;
                        }
                    }
                    // Each holder is drawn separately with its own viewport and aspect ratio, then
                    // swapped.
                    for (SurfaceHolder sh : surfaceHolders) {
                        eglSetup.makeCurrent(sh);
                        Rect frame = sh.getSurfaceFrame();
                        GLES20.glViewport(0, 0, frame.width(), frame.height());
                        float canvasAspect = frame.width() * 1.0f / frame.height();
                        VmTextureRender.clearFrame();
                        TextureInfo textureInfo = getTextureInfo();
                        externalTextureRender.drawFrame(textureInfo, new VmTextureRender.DrawFrameHandler() {
                            @Override
                            public void onBeforeSetVPMatrix(float[] model, float[] per) {


                                // Only metadata rotation 90 takes this branch; any other value,
                                // including 180 and 270, takes the else branch. Here per gets no y
                                // flip, and the factor pairs used for quarter and other turns are
                                // swapped relative to the else branch.
                                if (rotation == 90) {
                                    Matrix.setIdentityM(model, 0);
                                    Matrix.setIdentityM(per, 0);

                                    float niceAspect = width * 1.0f / height;

                                    // The preview rotation turns the model about z; at 90 and 270
                                    // the picture's width and height trade places on screen, so
                                    // the other aspect factor is used.
                                    if (previewFeature.enableRotation) {
                                        Matrix.rotateM(model, 0, -previewFeature.rotation, 0, 0, 1);
                                        if (previewFeature.rotation == 90 || previewFeature.rotation == 270) {
                                            // zoomOrLetterBox chooses between scaling x in
                                            // projection space with a centring shift, or scaling x
                                            // in the model, where it applies to vertices before
                                            // the rotation.
                                            if (previewFeature.zoomOrLetterBox) {
                                                Matrix.scaleM(per, 0, canvasAspect / niceAspect, 1, 1);
                                                Matrix.translateM(per, 0, 0.5f * (niceAspect / canvasAspect - 1), 0, 0);
                                            } else {
                                                Matrix.scaleM(model, 0, niceAspect / canvasAspect, 1, 1);
                                            }
                                        } else {
                                            if (previewFeature.zoomOrLetterBox) {
                                                Matrix.scaleM(per, 0, 1 / niceAspect / canvasAspect, 1, 1);
                                                Matrix.translateM(per, 0, 0.5f * (niceAspect * canvasAspect - 1), 0, 0);
                                            } else {
                                                Matrix.scaleM(model, 0, 1 / canvasAspect / niceAspect, 1, 1);
                                            }
                                        }


                                    } else {
                                        if (previewFeature.zoomOrLetterBox) {
                                            Matrix.scaleM(per, 0, 1 / niceAspect / canvasAspect, 1, 1);
                                            Matrix.translateM(per, 0, 0.5f * (niceAspect * canvasAspect - 1), 0, 0);
                                        } else {
                                            Matrix.scaleM(model, 0, 1 / canvasAspect / niceAspect, 1, 1);
                                        }

                                        // The 180-degree turn and the mirror apply only when
                                        // enableRotation is off; flip turns about the y axis,
                                        // mirroring the picture left to right.
                                        if (previewFeature.rorate180) {
                                            Matrix.rotateM(model, 0, 180, 0, 0, 1);
                                        }

                                        if (previewFeature.flip) {
                                            Matrix.rotateM(model, 0, 180, 0, 1, 0);
                                        }
                                    }

                                } else {
                                    Matrix.setIdentityM(model, 0);
                                    Matrix.setIdentityM(per, 0);
                                    // Column-major entries 5 and 13 are the y scale and y
                                    // translation, so per maps y to 1 − y, flipping the picture
                                    // vertically within 0..1.
                                    per[5] = -per[5];
                                    per[13] = 1 - per[13];
                                    float niceAspect = width * 1.0f / height;

                                    if (previewFeature.enableRotation) {
                                        Matrix.rotateM(model, 0, -previewFeature.rotation, 0, 0, 1);
                                        if (previewFeature.rotation == 90 || previewFeature.rotation == 270) {
                                            if (previewFeature.zoomOrLetterBox) {
                                                Matrix.scaleM(per, 0, 1 / niceAspect / canvasAspect, 1, 1);
                                                Matrix.translateM(per, 0, 0.5f * (niceAspect * canvasAspect - 1), 0, 0);
                                            } else {
                                                Matrix.scaleM(model, 0, 1 / niceAspect / canvasAspect, 1, 1);
                                            }
                                        } else {
                                            if (previewFeature.zoomOrLetterBox) {
                                                Matrix.scaleM(per, 0, canvasAspect / niceAspect, 1, 1);
                                                Matrix.translateM(per, 0, 0.5f * (niceAspect / canvasAspect - 1), 0, 0);
                                            } else {
                                                Matrix.scaleM(model, 0, niceAspect / canvasAspect, 1, 1);
                                            }
                                        }


                                    } else {
                                        if (previewFeature.zoomOrLetterBox) {
                                            // Scaling by s then translating by 0.5(1/s − 1) maps x
                                            // to s·x + 0.5(1 − s), keeping 0..1 centred on 0.5.
                                            // Example: a 1920x1080 video (1.778) on a 1080x1920
                                            // canvas (0.5625) gives s = 0.316, so 0..1 maps to
                                            // 0.342..0.658.
                                            Matrix.scaleM(per, 0, canvasAspect / niceAspect, 1, 1);
                                            Matrix.translateM(per, 0, 0.5f * (niceAspect / canvasAspect - 1), 0, 0);
                                        } else {
                                            // Without zoom the model is stretched in x by
                                            // niceAspect / canvasAspect, which is 3.16 for the
                                            // example above.
                                            Matrix.scaleM(model, 0, niceAspect / canvasAspect, 1, 1);
                                        }

                                        if (previewFeature.rorate180) {
                                            Matrix.rotateM(model, 0, 180, 0, 0, 1);
                                        }

                                        if (previewFeature.flip) {
                                            Matrix.rotateM(model, 0, 180, 0, 1, 0);
                                        }
                                    }
                                }
                            }
                        }, 1f);
                        // The overlay bitmap is uploaded into a new texture for every holder on
                        // every frame and released right after drawing.
                        if (previewFeature != null && previewFeature.bitmap != null) {
                            ImageTexture imageTexture = new ImageTexture();
                            imageTexture.create(previewFeature.bitmap);
                            float imageAspect = previewFeature.bitmap.getWidth() * 1.0f / previewFeature.bitmap.getHeight();
                            normalTextureRender.drawFrame(imageTexture.getTextureInfo(), new VmTextureRender.DrawFrameHandler() {
                                @Override
                                public void onBeforeSetVPMatrix(float[] model, float[] per) {
                                    Matrix.setIdentityM(model, 0);
                                    Matrix.setIdentityM(per, 0);
                                    per[5] = -per[5];
                                    per[13] = 1 - per[13];
                                    // Width is fixed at 0.1 while the y scale and y offset both
                                    // carry canvasAspect / imageAspect, so the overlay keeps the
                                    // bitmap's own proportions on any surface shape; z scale 0
                                    // flattens it.
                                    Matrix.translateM(model, 0, 0.8f, (0.2f * canvasAspect) / imageAspect - 1, 0);
                                    Matrix.scaleM(model, 0, 0.1f, (0.1f * canvasAspect) / imageAspect, 0);


                                }
                            }, 1f);
                            imageTexture.release();
                        }
                        eglSetup.swapBuffers(sh);
                    }


                    // Notifying after all holders are drawn lets the output thread move on to the
                    // next frame.
                    synchronized (renderLock) {
                        if (notifyWaiters) {
                            renderLock.notifyAll();
                        }
                    }
                    // The first frame drawn while seeking ends the seek; pullFrames sees SEEKED
                    // and stops.
                    synchronized (state) {
                        if (state.state == State.StateState.SEEKING) {
                            state.state = State.StateState.SEEKED;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized (renderLock) {
                        renderLock.notifyAll();
                    }
                    synchronized (state) {
                        if (state.state == State.StateState.SEEKING) {
                            state.state = State.StateState.SEEKED;
                        }
                    }
                }
            }
        });
    }

    /**
     * Holders are read on the GL thread each frame, but EGL surfaces are created only in
     * initDecoder, for the holders present then.
     */
    public void removeSurfaceHolder(SurfaceHolder sh) {
        surfaceHolders.remove(sh);
    }

    public void addSurfaceHolder(SurfaceHolder surfaceHolder) {
        surfaceHolders.add(surfaceHolder);
    }

    @Override
    public void prepare() {

    }

    @Override
    public void play(final boolean loop, boolean immediately, final long seekUs) {
        maxSampleTimeUs = 0;
        currentTimeUs = 0;
        if (videoFilePath == null) {
            return;
        }
        // play acts only from INIT: it enters PAUSE with no accumulated time and resumes at once
        // if immediately is true; otherwise output waits at the first renderable frame until
        // resume.
        synchronized (state) {
            if (state.state != State.StateState.INIT) {
                return;
            } else {
                state.state = State.StateState.PAUSE;
                lastPuaseDurarionUs = 0;
                if (immediately) {
                    resume();
                }
            }
        }

        // Setup runs on the GL thread; on success the input and output loops are posted to their
        // threads, and when pullFrames returns, teardown is posted back to the GL thread, which
        // resets to INIT so play or seek can run again.
        LooperThread.post(getGlThreadName(), new Runnable() {
            @Override
            public void run() {
                try {
                    initDecoder();
                } catch (Exception e) {
                    e.printStackTrace();
                    closeDecoder();
                    synchronized (state) {
                        state.state = State.StateState.INIT;
                    }
                    return;
                }
                LooperThread.post(getInputThreadName(), new Runnable() {
                    @Override
                    public void run() {
                        pushFrames(loop, seekUs);
                    }
                });
                LooperThread.post(getOutputThreadName(), new Runnable() {
                    @Override
                    public void run() {
                        pullFrames();
                        LooperThread.post(getGlThreadName(), new Runnable() {
                            @Override
                            public void run() {
                                closeDecoder();
                                synchronized (state) {
                                    state.state = State.StateState.INIT;
                                }
                            }
                        });
                    }
                });

            }
        });
    }

    public void setOnFrameAvailableListener(VmOnFrameAvailableListener onFrameAvailableListener) {
        this.onFrameAvailableListener = onFrameAvailableListener;
    }

    @Override
    public boolean isFrameReady() {
        return frameReady;
    }

    /**
     * @return return the codec output surface
     */
    public CodecOutputSurface getCodecOutputSurface() {
        return codecOutputSurface;
    }

    /**
     * Exposed so other code can synchronize on or notify the lock that pullFrames waits on.
     */
    public RenderLock getRenderLock() {
        return renderLock;
    }

    @Override
    public void stop(OnCompleListener onCompleListener) {
        // Only PLAYING or PAUSE can stop: PLAYED makes State.loop false so both worker loops end,
        // and notifyAll wakes an output thread held by pause.
        synchronized (state) {
            Log.i(TAG, String.format("::stop: %s,%s", onCompleListener, state.state));
            if (state.state == State.StateState.PLAYING || state.state == State.StateState.PAUSE) {
                state.state = State.StateState.PLAYED;
                state.notifyAll();
            }
        }
        // Stored for closeDecoder to call at teardown, replacing any listener from
        // setOnCompleListener; in other states nothing else changes.
        this.onCompleListener = onCompleListener;

    }

    @Override
    public void seek(final long seekUs) {
        if (videoFilePath == null) {
            return;
        }
        // seek runs a one-shot, non-looping session from INIT: frames before seekUs are decoded
        // but not drawn, the first frame at or after it is drawn without sleeping because its
        // computed wait is zero, and teardown returns to INIT.
        synchronized (state) {
            if (state.state != State.StateState.INIT) {
                return;
            } else {
                state.state = State.StateState.SEEKING;
            }
        }

        LooperThread.post(getGlThreadName(), new Runnable() {
            @Override
            public void run() {
                // Unlike play, this catch also covers posting the worker tasks.
                try {
                    initDecoder();
                    LooperThread.post(getInputThreadName(), new Runnable() {
                        @Override
                        public void run() {
                            pushFrames(false, seekUs);
                        }
                    });
                    LooperThread.post(getOutputThreadName(), new Runnable() {
                        @Override
                        public void run() {
                            pullFrames();
                            LooperThread.post(getGlThreadName(), new Runnable() {
                                @Override
                                public void run() {
                                    closeDecoder();
                                    synchronized (state) {
                                        state.state = State.StateState.INIT;
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    closeDecoder();
                    synchronized (state) {
                        state.state = State.StateState.INIT;
                    }
                }
            }
        });

    }

    public void setOnCompleListener(VmMediaPlayer.OnCompleListener onCompleListener) {
        this.onCompleListener = onCompleListener;
    }

    @Override
    public void resume() {
        synchronized (state) {
            // Only PAUSE moves to PLAYING; the resume time anchors currentPlayTimeUs and notifyAll
            // wakes the output thread's pause wait.
            if (state.state == State.StateState.PAUSE) {
                state.state = State.StateState.PLAYING;
                this.lastResumeTimeUs = System.nanoTime() / 1000;
                state.notifyAll();
            }
        }
    }

    @Override
    public void pause() {
        synchronized (state) {
            // Only PLAYING pauses: a pending delayed resume is cancelled so it cannot undo this
            // pause, and the play time so far is saved so the clock excludes the paused interval.
            if (state.state == State.StateState.PLAYING) {
                if (resumeAfter != null) {
                    LooperThread.getHandler(RESUME_AFTER).removeCallbacks(resumeAfter);
                }
                state.state = State.StateState.PAUSE;
                this.lastPuaseDurarionUs = currentPlayTimeUs();
            }
        }

    }

    @Override
    public TextureInfo getTextureInfo() {
        // Requires initDecoder to have created codecOutputSurface; a new TextureInfo is built on
        // each call.
        return new TextureInfo(codecOutputSurface.getTextureId(), VmTextureRender.TextureType.EXTERNAL, rotation, width, height);
    }

    @Override
    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public OnCurrentTimeUpdateListener getOnCurrentTimeUpdateListener() {
        return onCurrentTimeUpdateListener;
    }

    public void setOnCurrentTimeUpdateListener(OnCurrentTimeUpdateListener onCurrentTimeUpdateListener1) {
        this.onCurrentTimeUpdateListener = onCurrentTimeUpdateListener1;
    }

    public long getDurationMs() {
        return durationMs;
    }

    @Override
    public void resumeAfter(long delayNs) {
        // delayNs is cut to whole milliseconds for the handler, e.g. 1,500,000 ns becomes 1 ms;
        // the runnable clears its own reference before resuming, and resume does nothing unless
        // the state is PAUSE.
        resumeAfter = new Runnable() {
            @Override
            public void run() {
                resumeAfter = null;
                resume();
            }
        };
        LooperThread.getHandler(RESUME_AFTER).postDelayed(resumeAfter, delayNs / 1000000);
    }

    public boolean isLooped() {
        // True once a drawn frame's timestamp exceeds every raw sample time queued, which happens
        // after a looping wrap adds timeOff; e.g. a largest sample of 9,966,666 and a looped frame
        // at 9,999,999 gives true.
        return currentTimeUs > maxSampleTimeUs;
    }

    public VmMediaPlayerPreviewFeature getPreviewFeature() {
        return previewFeature;
    }

    public void setPreviewFeature(VmMediaPlayerPreviewFeature previewFeature1) {
        this.previewFeature = previewFeature1;
    }

    public interface OnCompleListener {
        void onComplete();
    }

    public interface VmOnFrameAvailableListener {

        /**
         * The return value decides whether the output thread is released after the draw; false
         * leaves it waiting on renderLock.
         */
        boolean OnFrameAvailable(VmMediaPlayer vmMediaPlayer);

    }

    /**
     * Used as the monitor for state transitions and for the output thread's pause wait.
     */
    public static class State {


        public enum StateState {
            INIT, PAUSE, PLAYING, PLAYED, SEEKING, SEEKED;
        }

        StateState state = StateState.INIT;

        /**
         * True while worker loops should continue: PLAYING, PAUSE and SEEKING; INIT, PLAYED and
         * SEEKED end them.
         */
        public boolean loop() {
            return state == StateState.PLAYING || state == StateState.SEEKING || state == StateState.PAUSE;
        }

    }

    /**
     * Empty class used only as a monitor shared by the output thread and the GL thread.
     */
    public static class RenderLock {
    }

}
