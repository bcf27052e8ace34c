/*
 * Decodes the video track of a file with MediaCodec in asynchronous mode. Frames are rendered onto
 * a surface slot of the GL surface view, and each requested timestamp is answered with a texture
 * id. init sets up the extractor and decoder, runs the callbacks on a looper thread of their own,
 * and spins until the first frame at or after the start time is held or the stream ends.
 * getNextFrame and the output callback hand frames over through this object's monitor: the caller
 * sets the requested time and state, the callback renders a matching frame and waits until the
 * caller has latched it into the texture. closeCodec raises a flag that lets a blocked callback
 * return, then releases the decoder, the extractor and the looper thread.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoeditor.MediaRegistry;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.studio.view.MmsaGLSurfaceView;
import com.dranoto.util.TimeLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecAysnTextureDecoder extends Codec implements CodecConstants {
    private static final String TAG = "com.dranoto.dsg.mmapcodec.MediaCodecAysnTextureDecoder";
    /**
     * INIT means no frame has been requested since init. GET_NEXT_IN means a getNextFrame call is
     * waiting for a frame at or after currentRequestUs. GET_NEXT_OUT means the last frame was
     * latched, and the callback holds back any frame at or beyond nextExpectedRequestUs until the
     * next call.
     */
    private static enum RequestState {
        INIT, GET_NEXT_IN, GET_NEXT_OUT
    }

    private static final String ASYN_DECODER_THREAD = "ASYN_DECODER_THREAD";
    private int surfaceIndex;
    private MediaFormat videoFormat;
    private MediaExtractor mediaExtractor;
    private MediaCodec decoder;
    private String mimeType;
    /**
     * currentRequestUs is the time the caller asked for; nextExpectedRequestUs adds the registry
     * interval to it. For example, a start seek of 2000 gives 2,000,000, and with an interval of
     * 33,333 the next expected time is 2,033,333.
     */
    private long currentRequestUs, nextExpectedRequestUs;
    private RequestState requestState;
    /**
     * frameCountToWait counts frames the callback has rendered to the surface. getNextFrame copies
     * it into frameCountUpdated once the texture is latched, and the callback blocks while
     * frameCountUpdated is smaller.
     */
    private long frameCountUpdated = 0;
    private long frameCountToWait = 0;
    /**
     * Starts at -1 so no request at time 0 or later counts as satisfied before a frame has been
     * rendered.
     */
    private long currentOutTimeUs = -1;
    private CodecInitParams codecInitParams;
    private boolean endOfFileReached = false;
    private long lastFrameTimeUs = -1;
    /**
     * Set by the callback once it parks the first matching frame in INIT; init's spin loop exits
     * on it.
     */
    private boolean waitingForFirstFrame = false;
    private boolean decoderClosed = false;

    @Override
    public CodecInitParams init(CodecInitParams param) {
        Log.i(TAG, String.format("::init: %s %d", "+", param.mFrameRate));
        try {
            codecInitParams = param;
            // mStartSeek is multiplied by 1000 to get the microsecond unit used by the extractor
            // and by presentationTimeUs.
            currentRequestUs = param.mStartSeek * 1000L;
            long interval = MediaRegistry.getInstance().getIntervalAt((int)param.mSourceId,
                    currentRequestUs, param.mFrameRate);
            nextExpectedRequestUs = currentRequestUs + interval;
            requestState = RequestState.INIT;
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(param.mFileName);
            int trackIndex = 0;
            int trackCount = mediaExtractor.getTrackCount();
            // Selects the first track whose MIME type contains "video" and stops searching there.
            for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                videoFormat = mediaExtractor.getTrackFormat(trackIndex);
                mimeType = videoFormat.getString(MediaFormat.KEY_MIME);
                if (mimeType.contains("video")) {
                    mediaExtractor.selectTrack(trackIndex);
                    break;
                }
            }
            // Seeking to the previous sync sample makes decoding begin on a keyframe. Frames
            // before the requested time are then decoded but dropped by the output callback.
            mediaExtractor.seekTo(currentRequestUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            surfaceIndex = Engine.getInstance().getMmsaGLSurfaceView().getNextIndex();
            decoder = MediaCodec.createDecoderByType(mimeType);
            decoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    Log.i(TAG, String.format("::onInputBufferAvailable: %d", index));
                    ByteBuffer inputBuffer = codec.getInputBuffer(index);
                    // readSampleData returns a negative value once no samples remain. Any length
                    // that is not positive queues an empty buffer flagged end of stream instead of
                    // sample data.
                    int length = mediaExtractor.readSampleData(inputBuffer, 0);
                    if(length > 0){
                        codec.queueInputBuffer(index, 0, length,
                                mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags());
                    } else {
                        decoder.queueInputBuffer(index,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    mediaExtractor.advance();
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    Log.i(TAG, String.format("::onOutputBufferAvailable: +++ %d %d %d %s",
                            info.presentationTimeUs, currentRequestUs, nextExpectedRequestUs,
                            requestState));
                    RequestState state;
                    // State and the end-of-stream flag are read under the lock. The switch below
                    // then acts on this snapshot, not on the live field.
                    synchronized (MediaCodecAysnTextureDecoder.this) {
                        if (decoderClosed) {
                            return;
                        }
                        state = requestState;
                        lastFrameTimeUs = info.presentationTimeUs;
                        // Recomputed from every output buffer; notifyAll wakes init or
                        // getNextFrame so they can see that the stream has ended.
                        endOfFileReached = ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        if (endOfFileReached) {
                            MediaCodecAysnTextureDecoder.this.notifyAll();
                        }
                    }
                    switch (state) {
                        case INIT:
                            // The first frame at or after the start is held: waitingForFirstFrame
                            // releases init, and the wait lasts until getNextFrame switches to
                            // GET_NEXT_IN and notifies. The same buffer is then dispatched again
                            // so the new state handles it. Earlier frames are released without
                            // rendering.
                            if (info.presentationTimeUs >= currentRequestUs) {
                                synchronized (MediaCodecAysnTextureDecoder.this) {
                                    try {
                                        waitingForFirstFrame = true;
                                        MediaCodecAysnTextureDecoder.this.wait();
                                    } catch (InterruptedException e) {
                                    }
                                }
                                onOutputBufferAvailable(codec, index, info);
                            } else {
                                codec.releaseOutputBuffer(index, false);
                            }
                            break;
                        case GET_NEXT_IN:
                            if (info.presentationTimeUs >= currentRequestUs) {
                                TimeLogger.start();
                                // Passing true renders the buffer to the configured surface;
                                // frameCountToWait records that one more frame is due there.
                                codec.releaseOutputBuffer(index, true);
                                frameCountToWait++;
                                MmsaGLSurfaceView mmsaGLSurfaceView =
                                        Engine.getInstance().getMmsaGLSurfaceView();
                                SurfaceTexture surfaceTexture = mmsaGLSurfaceView.getSurfaceTexture(surfaceIndex);
                                // Wait until the rendered frame has reached the surface texture
                                while (true) {
                                    synchronized (surfaceTexture) {
                                        // Waits on the SurfaceTexture monitor until the surface
                                        // view's frame count for this slot catches up with the
                                        // frames rendered here. Only then is the frame ready to be
                                        // latched.
                                        if (mmsaGLSurfaceView.mSurfaceFrameCount[surfaceIndex] >= frameCountToWait) {
                                            break;
                                        }
                                        try {
                                            surfaceTexture.wait();
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }
                                // The time is published before notifyAll, so the loop in
                                // getNextFrame can see that its request is met.
                                currentOutTimeUs = info.presentationTimeUs;
                                synchronized (MediaCodecAysnTextureDecoder.this) {
                                    MediaCodecAysnTextureDecoder.this.notifyAll();
                                }
                                TimeLogger.logTime("GOT FRAME--");
                                // Wait until getNextFrame has consumed the frame
                                while (true) {
                                    synchronized (MediaCodecAysnTextureDecoder.this) {
                                        // Blocking here keeps the decoder from rendering another
                                        // frame into the surface before getNextFrame has called
                                        // updateTexImage. The decoderClosed check lets closeCodec
                                        // end the wait.
                                        if (frameCountUpdated >= frameCountToWait || decoderClosed) {
                                            break;
                                        }
                                        try {
                                            MediaCodecAysnTextureDecoder.this.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                codec.releaseOutputBuffer(index, false);
                            }
                            break;
                        case GET_NEXT_OUT:
                            // Frames earlier than nextExpectedRequestUs are dropped, and a frame
                            // at or after it is held for the next request. With the numbers above,
                            // a frame at 2,016,000 is released and one at 2,033,333 is kept.
                            if (info.presentationTimeUs >= nextExpectedRequestUs) {
                                synchronized (MediaCodecAysnTextureDecoder.this) {
                                    try {
                                        Log.i(TAG, String.format("::onOutputBufferAvailable: %s %s", "+",
                                                requestState));
                                        // The state is checked again under the lock, because
                                        // getNextFrame may already have switched it since the
                                        // snapshot. Waiting in that case would miss its
                                        // notification.
                                        if (MediaCodecAysnTextureDecoder.this.requestState
                                                == RequestState.GET_NEXT_OUT) {
                                            Log.i(TAG, String.format("::onOutputBufferAvailable: %s", "++"));
                                            MediaCodecAysnTextureDecoder.this.wait();
                                            Log.i(TAG, String.format("::onOutputBufferAvailable: %s", "--"));
                                        }
                                        Log.i(TAG, String.format("::onOutputBufferAvailable: %s", "-"));
                                    } catch (InterruptedException e) {
                                    }
                                }
                                onOutputBufferAvailable(codec, index, info);
                            } else {
                                codec.releaseOutputBuffer(index, false);
                            }
                            break;
                    }
                    Log.i(TAG, String.format("::onOutputBufferAvailable: --- %d %d %d %s",
                            info.presentationTimeUs, currentRequestUs, nextExpectedRequestUs,
                            requestState));
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    Log.e(TAG, "::onError", e);
                    synchronized (MediaCodecAysnTextureDecoder.this) {
                        endOfFileReached = true;
                        MediaCodecAysnTextureDecoder.this.notifyAll();
                    }
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    Log.i(TAG, String.format("::onOutputFormatChanged: ", ""));
                }
            }, LooperThread.getHandler(ASYN_DECODER_THREAD + hashCode()));
            Surface s = Engine.getInstance().getMmsaGLSurfaceView().getSurface(surfaceIndex);
            // Configuring with a surface makes output buffers render to it, not to byte buffers
            // readable here.
            decoder.configure(videoFormat, s, null, 0);
            decoder.start();
            // Spin until the first requested frame is ready or the stream has ended
            while (true) {
                synchronized (MediaCodecAysnTextureDecoder.this) {
                    if (endOfFileReached || waitingForFirstFrame) {
                        break;
                    }
                }
            }
            param.mCodecStatus = EMvCodecStatus.MV_CS_OK;
        } catch (IOException e) {
            param.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;
            e.printStackTrace();
        }
        Log.i(TAG, String.format("::init: %s", "-"));
        return param;
    }

    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams param) {
        // The whole call holds the monitor. The wait below releases it, so the callback can take
        // the lock and render meanwhile.
        synchronized (MediaCodecAysnTextureDecoder.this) {
            long t1 = System.currentTimeMillis();
            Log.i(TAG, String.format("::getNextFrame: +++ %d %d", currentRequestUs,
                    nextExpectedRequestUs, param.mInTimeStamp));
            synchronized (MediaCodecAysnTextureDecoder.this) {
                requestState = RequestState.GET_NEXT_IN;
                // mInTimeStamp is compared directly with presentationTimeUs, so it is taken as
                // microseconds.
                currentRequestUs = param.mInTimeStamp;
                long interval = MediaRegistry.getInstance().getIntervalAt((int)codecInitParams.mSourceId,
                        currentRequestUs, codecInitParams.mFrameRate);
                nextExpectedRequestUs = currentRequestUs + interval;
                // Wakes a callback parked in INIT or GET_NEXT_OUT, so the held frame is handled
                // again under GET_NEXT_IN.
                MediaCodecAysnTextureDecoder.this.notifyAll();
                if (endOfFileReached) {
                    param.mLastFrame = 1;
                    param.mDecodeStatus = EMvCodecStatus.MV_CS_EOF;
                    return param;
                }
            }
            Log.i(TAG, String.format("::getNextFrame: ++- %d %d",
                    currentRequestUs, nextExpectedRequestUs));
            while (true) {
                synchronized (MediaCodecAysnTextureDecoder.this) {
                    // The call waits until the callback has rendered a frame whose timestamp is at
                    // or after the requested time, or until the stream has ended.
                    if (currentOutTimeUs >= currentRequestUs || endOfFileReached) {
                        break;
                    }
                    try {
                        MediaCodecAysnTextureDecoder.this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, String.format("::getNextFrame: ++-+ %d %d %d",
                        currentRequestUs, nextExpectedRequestUs, currentOutTimeUs));
            }
            // The loop also ends on end of stream. In that case, if no frame reached the request,
            // the call reports end of file.
            if (currentOutTimeUs < currentRequestUs) {
                param.mLastFrame = 1;
                param.mDecodeStatus = EMvCodecStatus.MV_CS_EOF;
                return param;
            }
            MmsaGLSurfaceView mmsaGLSurfaceView =
                    Engine.getInstance().getMmsaGLSurfaceView();
            SurfaceTexture surfaceTexture = mmsaGLSurfaceView.getSurfaceTexture(surfaceIndex);
            // updateTexImage latches the newest rendered frame into the texture. SurfaceTexture
            // requires this call on the thread that owns its GL context.
            surfaceTexture.updateTexImage();
            param.mOutTextureId = mmsaGLSurfaceView.getTextureId(surfaceIndex);
            param.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
            param.mOutTimeStamp = currentOutTimeUs;
            synchronized (this) {
                // Matching the counts releases the callback's second wait. GET_NEXT_OUT makes it
                // hold the next frame at or beyond nextExpectedRequestUs.
                frameCountUpdated = frameCountToWait;
                requestState = RequestState.GET_NEXT_OUT;
                MediaCodecAysnTextureDecoder.this.notifyAll();
            }
            param.mLastFrame = 0;
            Log.i(TAG, String.format("::getNextFrame: TimeTaken = %d %d",
                    (System.currentTimeMillis() - t1), param.mInTimeStamp));
            return param;
        }
    }

    @Override
    public void closeCodec() {
        Log.i(TAG, String.format("::closeCodec: 00 %s", "+"));
        synchronized (this) {
            // The flag and notifyAll come before the release. A callback waiting for the frame to
            // be consumed leaves its loop, and later output buffers return at once.
            decoderClosed = true;
            this.notifyAll();
        }
        Engine.getInstance().getMmsaGLSurfaceView().onCloseDecoder(surfaceIndex);
        // The decoder is released before the extractor its input callback reads from. The looper
        // thread is quit last.
        decoder.release();
        mediaExtractor.release();
        LooperThread.quit(ASYN_DECODER_THREAD + hashCode());
        Log.i(TAG, String.format("::closeCodec: %s", "-"));
    }
}
