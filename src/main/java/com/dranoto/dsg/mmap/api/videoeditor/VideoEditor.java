/*
 * Wraps a native video editing engine behind a small state machine that decides when the timeline
 * must be rebuilt before output. Setter methods pass descriptors to native code under the instance
 * monitor and move the state to READLY. play, seek and save then build the timeline once if needed
 * and render, either to a caller's preview surface or to a file. saveEx runs its own export
 * pipeline: native playback feeds a texture encoder for video while a worker thread pulls PCM
 * frames for audio, and both write into one muxer, coordinated through shared arrays used as flags
 * and locks. playWithAudio runs a worker thread that streams audio frames to a callback once the
 * first video frame is swapped.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Process;
import android.util.Log;

import com.dranoto.dsg.mmap.api.muxer.AOSMediaMuxer;
import com.dranoto.dsg.mmap.api.muxer.MediaMuxerCallBack;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;
import com.dranoto.dsg.mmapcodec.MediaCodecCallBack;
import com.dranoto.dsg.mmapcodec.MediaCodecTextureEncoder;
import com.dranoto.dsg.sdk.Engine;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * VideoEditor.data class is a Data Type of Java interface to the native Video Editor. <br>
 * The call flow should be: <br>
 * <br>
 * Init-&gt;Set*****-&gt;Play/Seek/Save... <br>
 * <br>
 * The main responsibility of this class is to make sure all setting functions goes on in right order.
 *
 */

public class VideoEditor {
    private static final String TAG = VideoEditor.class.getCanonicalName();

    /**
     * Lifecycle states: init sets INITIALIZED, each set* call sets READLY, a timeline build sets
     * BUILT, and close returns to UN_INITIALIZED.
     */
    public enum State {
        UN_INITIALIZED, INITIALIZED, READLY, BUILT, PLAYING, SAVING
    }

    /**
     * Written only through the synchronized setState and appendCurrentSetState. It is read by
     * checkAndCallBuildTimeline, which runs inside invokeSynchronized and so holds the same
     * monitor.
     */
    private State           state                    = State.UN_INITIALIZED;
    /**
     * These flags are distinct powers of two, so one call to each setter adds its own bit to
     * currentSetState; for example, setMedia then setMusic gives 4 + 8 = 12.
     */
    private static final int SET_AUDIO_EFFECT        = 1;
    private static final int SET_EFFECT_SOUND        = 2;
    private static final int SET_MEDIA               = 4;
    private static final int SET_MUSIC               = 8;
    private static final int SET_VIDEO_EFFECT        = 16;
    private static final int SET_VIDEO_TRANSITION    = 32;
    /**
     * Capacity used by getNextAudioFrame when it must allocate its own parameter object.
     */
    private static final int AUDIO_BUFFER_SIZE       = 5120;
    private static final String AUDIO_PLAY_THREAD      = "AUDIO_PLAY_THREAD";
    private static final String AUDIO_RENDER_THREAD    = "AUDIO_RENDER_THREAD";
    /**
     * Byte size of the per-frame PCM array and direct buffer in both playWithAudio and saveEx.
     * Copying bufferSizeBytes out of the direct buffer throws BufferUnderflowException if that
     * count is larger than 5120.
     */
    private static int GET_AUDIO_BUFFER_SIZE      = 5120;
    private static int AUDIO_DROP_FRAME_INTERVAL  = 50;
    /**
     * Native result codes. save and saveEx accept only MV_OK, MV_PAUSED and MV_CANCEL and throw on
     * any other, and both audio loops stop on MV_EOF.
     */
    private static final int MV_OK              = 0;
    private static final int MV_PAUSED          = 12;
    private static final int MV_CANCEL          = 2;
    private static int MV_ERROR             = 1;
    private static int MV_TIMEOUT           = 3;
    private static int MV_OVERFLOW          = 4;
    private static int MV_UNDERFLOW         = 5;
    private static int MV_EOF               = 6;
    private static int MV_MEMORY_FAIL       = 7;
    private static int MV_NOT_ENOUGH_DATA   = 8;
    private static int MV_UNSUPPORTED       = 9;
    private static int MV_FILE_IO_ERROR     = 10;
    private static int MV_BAD_DATA_ERROR    = 11;
    private static int MV_NOT_FOUND         = 13;
    private        int maxEdlTime;
    /**
     * Passed as the ignore-FPS argument of nativePlay by play and playWithAudio; saveEx passes 1
     * instead.
     */
    private int        nIgnoreFPS     = 0;    //default off
    /**
     * A one-element array that is both the cancel flag and the lock guarding it. cancel sets it;
     * saveEx clears it at the start, then checks it once before video playback and on each audio
     * iteration.
     */
    private boolean[]  canceled = {false};
    private int        currentSetState = 0;
    private TimelineType lastTimelineType;
    /**
     * The last progress value seen by the listener wrapper in playWithAudio.
     */
    private float        currentPreviewProgress;

    /**
     * Synchronized so state changes are ordered with the native calls made through
     * invokeSynchronized, which takes the same monitor.
     */
    private synchronized void setState(State state) {
        this.state = state;
    }

    /**
     * Called after each set* native call. It records the flag and moves any initialized state to
     * READLY, so the next play, seek or save rebuilds the timeline. UN_INITIALIZED throws a
     * RuntimeException, while INITIALIZED, BUILT and PLAYING fall through to the same assignment
     * as READLY.
     */
    private synchronized void appendCurrentSetState(int setFlag) {
        currentSetState += setFlag;
        switch (state) {
            case UN_INITIALIZED:
                throw new RuntimeException("Set****** called before initiliziing");
            case INITIALIZED:
                // If Preview was not preparing, How to check the set function was
                // before PreviewPreparing or not?
                // Currently, ignore
            case BUILT: // After previewPreparing, if call Set****** functions, Preview is needed to do next time
            case PLAYING:
            case READLY:
            default:
                state = State.READLY;
        }
    }

    /**
     * Invokes the given #Invokable#invoke() function, ensuring thread saftey.
     *
     * @param invokable the #Invokable to call.
     */
    private synchronized Object invokeSynchronized(Invokable invokable) {
        // Runs the callback while holding this instance's monitor, so native calls routed here
        // never overlap, and returns whatever the callback returns (boxed native int results).
        // Java monitors are reentrant, so callbacks may call setState and may be reached from the
        // synchronized playWithAudio without deadlock.
        return invokable.invoke();
    }

    private interface Invokable {
        Object invoke();
    }


    public VideoEditor() {
    }

    /**
     * Initializes the VideoEditor.data instance. <br>
     * This method should be called before calling any other VideoEditor.data method.
     *
     */
    public void init() {
        // The native init runs under the monitor and its result is ignored.
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                return nativeInit();
            }
        });
        // After init, at least one set* call or buildTimeline is needed, because
        // checkAndCallBuildTimeline refuses INITIALIZED.
        setState(State.INITIALIZED);
        currentSetState = 0;
    }


    /**
     * Close the VideoEditor.data instance. <br>
     * Call this method when you not use this SDK, released all resources, also will stop the preview if during preview. <br>
     * After closed, all the settings will be lost.
     *
     */
    public void close() {
        // Runs native close under the monitor. Returning to UN_INITIALIZED makes each later set*
        // call throw until init is called again.
        invokeSynchronized(new Invokable() {
            @Override
            public Object invoke() {
                return nativeClose();
            }
        });
        setState(State.UN_INITIALIZED);
        currentSetState = 0;
    }

    native int nativeInit();

    native int nativeClose();

    /**
     * Sets {@link MediaDescriptor} list for VideoEditor.data engine Media maybe picture or video clip
     *
     * @param mediaDescriptors The list of {@link MediaDescriptor}
     */
    public void setMedia(final MediaDescriptor[] mediaDescriptors) {

        // maxEdlTime ends as the largest edlInterval.endTimeMSec over all descriptors, or 0 for a
        // null array or when no descriptor has an interval; for example, intervals ending at 3000
        // and 5000 ms give 5000.
        maxEdlTime = 0;
        // The engine's face map is rebuilt from scratch on each call, so faces from an earlier
        // setMedia call do not carry over, and a null array leaves it empty. Each element of a
        // non-null array must itself be non-null.
        Engine.getInstance().getFaceDescriptorMap().clear();
        if (mediaDescriptors != null) {
            for (int i = 0; i < mediaDescriptors.length; i++ ) {
                Engine.getInstance().getFaceDescriptorMap().put(mediaDescriptors[i].mediaPath, mediaDescriptors[i].faceDesc);
                // The original face descriptor stays in the engine map under the media path. The
                // descriptor sent to native code gets either a fresh FaceDescriptor marked
                // isFaceFound = 1 or null.
                if (mediaDescriptors[i].faceDesc != null) {
                    mediaDescriptors[i].faceDesc = null;
                    mediaDescriptors[i].faceDesc = new FaceDescriptor();
                    mediaDescriptors[i].faceDesc.isFaceFound = 1;
                } else {
                    mediaDescriptors[i].faceDesc = null;
                }
            }

            // A second pass runs after the face swap. Each descriptor may gain a default crop
            // effect here, before it is registered and sent to native code, so the registry and
            // the engine see the same effects.
            for (MediaDescriptor mediaDescriptor : mediaDescriptors) {
                checkAndAddSegmentEffect(mediaDescriptor);

                if (mediaDescriptor.edlInterval != null && maxEdlTime < mediaDescriptor.edlInterval.endTimeMSec) {
                    maxEdlTime = mediaDescriptor.edlInterval.endTimeMSec;
                }
            }
            // Registration happens only for a non-null array, yet nativeSetMedia still receives
            // null in that case and the state still moves to READLY.
            MediaRegistry.getInstance().register(mediaDescriptors);
        }
        invokeSynchronized(new Invokable() {
            @Override
            public Object invoke() {
                return nativeSetMedia(mediaDescriptors);
            }
        });
        appendCurrentSetState(SET_MEDIA);
    }

    void checkAndAddSegmentEffect(MediaDescriptor mediaDescriptor) {
        // A default crop effect is added only when the descriptor has no segment effects and has
        // at least one non-empty caption, color filter or image overlay. && binds tighter than ||,
        // so each null check pairs with its own length check. Descriptors that already carry
        // effects, or have none of the three, are left unchanged.
        if (mediaDescriptor.segEffects == null || mediaDescriptor.segEffects.length <= 0) {
            if (mediaDescriptor.captionText != null && mediaDescriptor.captionText.length > 0
                || mediaDescriptor.colorFilter != null && mediaDescriptor.colorFilter.length > 0
                || mediaDescriptor.imageOverlay != null && mediaDescriptor.imageOverlay.length > 0) {
                EffectsDescriptor effectsDescriptor = new EffectsDescriptor();
                effectsDescriptor.effectID = EffectID.E_MVVE_CROP_EFFECT;
                // The effect shares the media's interval object, so it covers the same time range,
                // and it is null when the media has none.
                effectsDescriptor.edlInterval = mediaDescriptor.edlInterval;
                // There are four parameters, each with one animation segment at time 0: corner
                // positions X0 and Y0 set to 0, and X3 and Y3 set to 100.
                effectsDescriptor.paramList = new EffectParam[4];

                effectsDescriptor.paramList[0] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosX0.ordinal(), 1, new AnimSeg[]{new AnimSeg()});
                effectsDescriptor.paramList[0].seg[0].time = 0;
                effectsDescriptor.paramList[0].seg[0].value = 0;
                effectsDescriptor.paramList[1] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosY0.ordinal(), 1, new AnimSeg[]{new AnimSeg()});
                effectsDescriptor.paramList[1].seg[0].time = 0;
                effectsDescriptor.paramList[1].seg[0].value = 0;
                effectsDescriptor.paramList[2] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosX3.ordinal(), 1, new AnimSeg[]{new AnimSeg()});
                effectsDescriptor.paramList[2].seg[0].time = 0;
                effectsDescriptor.paramList[2].seg[0].value = 100;
                effectsDescriptor.paramList[3] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosY3.ordinal(), 1, new AnimSeg[]{new AnimSeg()});
                effectsDescriptor.paramList[3].seg[0].time = 0;
                effectsDescriptor.paramList[3].seg[0].value = 100;

                mediaDescriptor.segEffects = new EffectsDescriptor[]{effectsDescriptor};
            }
        }
    }

    native int nativeSetMedia(MediaDescriptor[] mediaDescriptors);


    /**
     * Sets all {@link EffectsDescriptor} list for VideoEditor.data engine
     * Video Edit effect is the function we call "Video" picture edit function.
     *
     * @param descriptors The list of {@link EffectsDescriptor}
     */
    public void setVideoEffects(final EffectsDescriptor[] descriptors) {
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                return nativeSetVideoEffects(descriptors);
            }
        });
        // Like each set* method here, this moves the state to READLY whatever the native call
        // returned, because that result is discarded.
        appendCurrentSetState(SET_VIDEO_EFFECT);
    }

    native int nativeSetVideoEffects(EffectsDescriptor[] descriptors);


    /**
     * Sets {@link TransitionsDescriptor} list for VideoEditor.data engine
     *
     * @param descriptors The list of {@link TransitionsDescriptor}
     */
    public void setVideoTransitions(final TransitionsDescriptor[] descriptors) {
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                return nativeSetVideoTransitions(descriptors);
            }
        });
        appendCurrentSetState(SET_VIDEO_TRANSITION);
    }

    native int nativeSetVideoTransitions(TransitionsDescriptor[] descriptors);

    /**
     * Sets {@link MusicDescriptor} list for VideoEditor.data engine
     *
     * @param descriptors The list of {@link MusicDescriptor}
     */
    public void setMusic(final MusicDescriptor[] descriptors) {
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                // Passes 0 as the loop flag, the same as the boolean overload with false.
                return nativeSetMusic(descriptors, 0);
            }
        });
        appendCurrentSetState(SET_MUSIC);
    }


    native int nativeSetMusic(MusicDescriptor[] descriptors, final int loopMusic);

    public void setMusic(final MusicDescriptor[] descriptors, final boolean loopMusic) {
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                // Maps true to 1 and false to 0 for the native loop argument.
                return nativeSetMusic(descriptors, loopMusic ? 1 : 0);
            }
        });
        appendCurrentSetState(SET_MUSIC);
    }

    /**
     * Sets "effect sound" list for VideoEditor.data engine. "effect sound" are the sounds information <br>
     * which is played in the start or end of each {@link MediaDescriptor}
     *
     * @param descriptors The list of {@link MusicDescriptor}
     */
    public void setEffectSounds(final MusicDescriptor[] descriptors) {
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                return nativeSetEffectSounds(descriptors);
            }
        });
        appendCurrentSetState(SET_EFFECT_SOUND);
    }

    native int nativeSetEffectSounds(MusicDescriptor[] descriptors);


    /**
     * Sets all {@link AudioEffectsDescriptor} list for VideoEditor.data engine
     * Audio Effect actually is "Video" audio or music effect. <br>
     * Such as the volume of video or music maybe between 0 to 100
     *
     * @param audioEffectsDescriptors The list of {@link AudioEffectsDescriptor}
     */
    public void setAudioEffects(final AudioEffectsDescriptor[] audioEffectsDescriptors) {
        invokeSynchronized(new Invokable() {
            @Override
            public Object invoke() {
                return nativeSetAudioEffects(audioEffectsDescriptors);
            }
        });
        appendCurrentSetState(SET_AUDIO_EFFECT);
    }

    native int nativeSetAudioEffects(AudioEffectsDescriptor[] audioEffectsDescriptors);

    /**
     * Sets {@link PreviewParam} for VideoEditor.data engine
     *
     * @param previewParam
     */
    public void setPreviewParam(final PreviewParam previewParam) {
        invokeSynchronized(new Invokable() {
            @Override
            public Object invoke() {
                return nativeSetPreviewParam(previewParam);
            }
        });
        // Unlike the set* methods, this leaves the state alone, so changing only preview
        // parameters does not trigger a rebuild on the next play. The param is registered with
        // MediaRegistry after the native call.
        MediaRegistry.getInstance().register(previewParam);
    }

    native int nativeSetPreviewParam(PreviewParam previewParam);

    /**
     * Play the preview from start position until the end. The timeline is built first if parameters were changed.
     *
     * @param startTime Specifies the position to start the preview.
     * @param surface   Receives the output result of the video editor based on the given OpenGL ES 2.0 State
     * @param listener  Receives the preview status like PROGRESS, CANCEL and ERROR.
     */
    public void play(final int startTime, final PreviewSurface surface, final OnProgressUpdateListener listener) {
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {

                    // The engine switch, the build and the start of playback all happen inside one
                    // monitor hold, so no setter can change parameters between build and play. The
                    // native result is discarded.
                    Engine.getInstance().setPreviewEx(true);
                    checkAndCallBuildTimeline();
                    return nativePlay(startTime, nIgnoreFPS, surface, listener);

            }
        });

    }

    /**
     * All callers run inside invokeSynchronized, so the monitor is already held. It throws unless
     * init and at least one setter or buildTimeline came first. A READLY state builds with the
     * manual timeline type and becomes BUILT, so repeated play or seek calls without new settings
     * reuse the existing timeline; READLY falls into default, which only breaks.
     */
    private void checkAndCallBuildTimeline() {
        switch (state) {
            case UN_INITIALIZED:
                throw new RuntimeException("called without initilizing");
            case INITIALIZED:
                throw new RuntimeException("called before setting parameters");
            case READLY: {
                nativeBuildTimeline(TimelineType.E_MVVE_TIMELINE_MANUAL);
                setState(State.BUILT);
            }
            default:
                break;
        }
    }

    native int nativePlay(int startTime, int ignoreFPS, final PreviewSurface renderCallback, final OnProgressUpdateListener nativePreviewListener);

    /**
     * Plays the preview and delivers the audio frames to the given callback.
     *
     * @param startTime
     * @param surface
     * @param listener
     * @param audioOutCallback
     */
    public synchronized void playWithAudio(final int startTime, final PreviewSurface surface, final OnProgressUpdateListener listener, final AudioOutCallback audioOutCallback) {
        //audio thread should wait while video thread was paused which would block witing surface swap.
        class PreviewStatusLock {
            /**
             * Lock for the hand-off between the first swapped video frame and the audio thread.
             * audioStarted is set by swap, and previewStoped is set once native playback returns.
             */
            private Object audioStartLock = new Object();
            private boolean previewStoped;
            private boolean audioStarted;
        }
        final PreviewStatusLock previewStatusLock = new PreviewStatusLock();
        previewStatusLock.previewStoped = false;
        // With a null callback no audio thread is posted and only video plays.
        if (audioOutCallback != null) {
            ThreadFactory.post(AUDIO_PLAY_THREAD, new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "playWithAudio::run: 00");
                    Log.i(TAG, String.format("::run: getPriority=%d %d", Process.myTid(), Process.getThreadPriority(Process.myTid())));
                    // -20 is the lowest nice value Android accepts, which gives this thread the
                    // highest scheduling priority.
                    Process.setThreadPriority(-20);
                    Log.i(TAG, String.format("::run: getPriority=%d %d", Process.myTid(), Process.getThreadPriority(Process.myTid())));
                    // Every iteration reuses one byte array and one direct buffer of
                    // GET_AUDIO_BUFFER_SIZE bytes. The callback receives the same array each time,
                    // so data it keeps past the call has to be copied.
                    byte[] audioBuffer = new byte[GET_AUDIO_BUFFER_SIZE];
                    GetAudioParam getAudioParam = new GetAudioParam();
                    getAudioParam.bufferSizeBytes = GET_AUDIO_BUFFER_SIZE;
                    getAudioParam.buffer = ByteBuffer.allocateDirect(GET_AUDIO_BUFFER_SIZE);

                    // Blocks until the first video frame is swapped or playback has ended, so
                    // audio starts in step with video. The loop re-checks both flags in case of
                    // spurious wakeups; an interrupt only prints the trace and moves on to the
                    // frame loop.
                    synchronized (previewStatusLock.audioStartLock) {
                        try {
                            while (!previewStatusLock.audioStarted && !previewStatusLock.previewStoped) {
                                previewStatusLock.audioStartLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, "playWithAudio::run: 01");
                    while (!previewStatusLock.previewStoped) {
                        Log.d(TAG, "playWithAudio::run: 02");

                        // Rewinding puts the position at 0 before each fill, so the copy below
                        // reads from the start.
                        getAudioParam.buffer.rewind();
                        getNextAudioFrame(getAudioParam);

                        // Stops on end of stream or any other non-OK code in returnMsg; the int
                        // returned by the native call is not consulted here. For example, a
                        // returnMsg of 6 (MV_EOF) logs the EOF line and leaves.
                        if (getAudioParam.returnMsg == MV_EOF) {
                            Log.i(TAG, String.format("playWithAudio EOF reached, %d", getAudioParam.returnMsg));
                            break;
                        } else if (getAudioParam.returnMsg != MV_OK) {
                            Log.i(TAG, String.format("playWithAudio failed. result = %d", getAudioParam.returnMsg));
                            break;
                        }
                        // Copies exactly bufferSizeBytes bytes; if that is more than remains in
                        // the direct buffer, get throws BufferUnderflowException.
                        getAudioParam.buffer.get(audioBuffer, 0, getAudioParam.bufferSizeBytes);
                        if (audioOutCallback != null) {
                            audioOutCallback.onAudioFrameUpdate(audioBuffer, getAudioParam.bufferSizeBytes, getAudioParam.timeStampMsec);
                        }
                        Log.d(TAG, "playWithAudio::run: 03");
                    }
                    // The thread is quit both here and by the caller after playback, whichever
                    // comes first.
                    ThreadFactory.quit(AUDIO_PLAY_THREAD);
                    Log.d(TAG, "playWithAudio::run: 04");
                }
            });
        }
        // Wraps the caller's listener to record progress in currentPreviewProgress; a null
        // listener is allowed.
        OnProgressUpdateListener nativePreviewListener = new OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int state, float progress) {
                currentPreviewProgress = progress;
                if (listener != null) {
                    listener.onProgressUpdate(state, progress);
                }
            }
        };

        // Wraps the caller's surface. Each swap first releases the waiting audio thread and then
        // forwards, so audio starts even when the surface is null.
        final PreviewSurface previewSurface = new PreviewSurface() {
            @Override
            public void swap() {
                synchronized (previewStatusLock.audioStartLock) {
                    previewStatusLock.audioStarted = true;
                    previewStatusLock.audioStartLock.notifyAll();
                }
                if (surface != null) {
                    surface.swap();
                }
            }

            @Override
            public void setUpEgl() {
                if (surface != null) {
                    surface.setUpEgl();
                }
            }

            @Override
            public void closeEgl() {
                if (surface != null) {
                    surface.closeEgl();
                }
            }
        };

        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {

                // Native playback runs under the monitor this synchronized method already holds;
                // reentrancy lets invokeSynchronized and setState take it again.
                Engine.getInstance().setPreviewEx(true);

                checkAndCallBuildTimeline();
                return nativePlay(startTime, nIgnoreFPS, previewSurface, nativePreviewListener);

            }
        });
        // Once native play returns, this flags the stop and wakes a thread still waiting for its
        // first frame. That thread then skips its frame loop, and a running loop ends at its next
        // check.
        previewStatusLock.previewStoped = true;
        synchronized (previewStatusLock.audioStartLock) {
            previewStatusLock.audioStartLock.notifyAll();
        }
        ThreadFactory.quit(AUDIO_PLAY_THREAD);
    }

    public void getFrame(final int time, final int width, final int height, final ByteBuffer rgba) {
        // Fills the caller's rgba buffer with the frame at the given time and size. It neither
        // checks nor changes the state, so no timeline build happens here, and the native result
        // is discarded.
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                return nativeGetFrame(time, width, height, rgba);
            }
        });
    }
    native int nativeGetFrame(final int time, final int width, final int height, final ByteBuffer rgba);

    public void pause() {
        // Calls native code directly without the monitor, so it does not wait for a play, seek or
        // save that holds it.
        nativePause();
    }

    native int nativePause();


    public void cancel() {
        Log.i(TAG, String.format("::cancel: %s", "+"));
        // The flag is set before notifying native code and stays set until the next saveEx clears
        // it. Skipping the instance monitor lets this run while saveEx holds that monitor.
        synchronized (canceled) {
            canceled[0] = true;
        }
        nativeCancel();
        Log.i(TAG, String.format("::cancel: %s", "-"));
    }

    native int nativeCancel();


    /**
     * Seek the preview to the target position.
     *
     * @param time     Specifies the position to seek the preview.
     * @param surface  Receives the output result of the video editor based on the given OpenGL ES 2.0 state.
     * @param listener Receives the preview status like PROGRESS, CANCEL and ERROR.
     */
    public void seek(final int time, final PreviewSurface surface, final OnProgressUpdateListener listener) {

        invokeSynchronized(new Invokable() {
            @Override
            public Object invoke() {
                // Follows the same sequence as play: preview mode, build if READLY, then native
                // seek, all in one monitor hold; the seek result is discarded.
                Engine.getInstance().setPreviewEx(true);
                checkAndCallBuildTimeline();


                return nativeSeek(time, surface, listener);
            }
        });
    }

    native int nativeSeek(int time, PreviewSurface surface, OnProgressUpdateListener listener);


    public void save(final SaveParam saveParam, final OnProgressUpdateListener listener) {
        Integer res = (Integer) invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                // Export runs in non-preview mode after the timeline is built if needed.
                Engine.getInstance().setPreviewEx(false);
                checkAndCallBuildTimeline();
                return nativeSave(saveParam, listener);
            }
        });
        // The result is unboxed. MV_OK, MV_PAUSED and MV_CANCEL return normally, and any other
        // code, for example 7, throws a RuntimeException that carries it.
        if (res != MV_OK && res != MV_PAUSED && res != MV_CANCEL) {
            throw new RuntimeException("Video Editor save failed with error code:" + res);
        }
    }


    native int nativeSave(SaveParam saveParam, OnProgressUpdateListener progressUpdateListener);

    public void saveEx(final SaveParam saveParam, final OnProgressUpdateListener listener) {
        Log.i(TAG, String.format("::saveEx: %s", "+"));
        // Clears any cancel left from an earlier call, so only a cancel made during this save
        // stops it.
        synchronized (canceled) {
            canceled[0] = false;
        }

        // Everything below runs under the monitor, including the wait for the muxer to finish, so
        // other synchronized calls block until the file is complete; pause and cancel stay
        // callable.
        Integer res = (Integer) invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                // Unlike save, this skips checkAndCallBuildTimeline, so it renders whatever
                // timeline the native side currently holds.
                Engine.getInstance().setPreviewEx(false);
                // Shared status, always accessed with ints as the lock. [0] becomes 0 when the
                // muxer completes. [1] is -10 before any frame, -1 once a frame has been encoded,
                // and then nativePlay's result. [2] is the last audio read result and is only
                // logged.
                final int[] ints = {-10, -10, -10};
                final GetDurationParam durationParam = new GetDurationParam();
                // The duration in milliseconds scales progress and cuts the audio track.
                nativeGetTimelineDuration(durationParam);
                Log.i(TAG, String.format("::invoke: duration=%d", durationParam.duration));
                // Passes enableOutput true and enableMuxAV false; muxing is done here in Java by
                // aosMediaMuxer.
                nativeSetAudioOutProperties(true, false);
                final AOSMediaMuxer aosMediaMuxer = new AOSMediaMuxer();
                aosMediaMuxer.prepare(3, saveParam.savePath, new MediaMuxerCallBack() {

                    private long currentVideoProgressUs;
                    private long currentAudioProgressUs;

                    @Override
                    public void onProgressUpdate(Object... param) {
                        Log.i(TAG, String.format("::onProgressUpdate: %s", Arrays.toString(param)));
                        // param[0] names the track and param[1] carries its progress as a Long in
                        // microseconds.
                        if ("video".equals(param[0])) {
                            currentVideoProgressUs = (Long) param[1];
                        }
                        if ("audio".equals(param[0])) {
                            currentAudioProgressUs = (Long) param[1];
                        }
                        if (listener != null) {
                            // Weights video by 90 and audio by 10 against the duration converted
                            // from ms to µs, capped at 100. Example: a duration of 10000 ms, video
                            // at 5,000,000 µs and audio at 10,000,000 µs give 45 + 10 = 55.
                            listener.onProgressUpdate(0, Math.min(100, (currentVideoProgressUs * 90) / (float) (durationParam.duration * 1000L) + (currentAudioProgressUs * 10) / (float) (durationParam.duration * 1000L)));
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // Releases the final wait loop below.
                        synchronized (ints) {
                            ints[0] = 0;
                            ints.notifyAll();
                        }
                    }
                });

                MediaCodecTextureEncoder.getInstance().init(saveParam, new MediaCodecCallBack() {
                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        Log.i(TAG, String.format("::onOutputBufferAvailable: video %d", info.flags));
                        // Each encoded video buffer goes straight into the muxer with the codec's
                        // current output format.
                        aosMediaMuxer.writeVideoSampleData(codec.getOutputFormat(), codec.getOutputBuffer(index), info);
                    }
                });

                ThreadFactory.post(AUDIO_RENDER_THREAD, new Runnable() {
                    @Override
                    public void run() {
                        // AAC ("audio/mp4a-latm") at 44100 Hz, stereo, 128000 bit/s. The fixed
                        // two-byte buffer is set as csd-0, and this format is passed with each
                        // audio write.
                        MediaFormat audioMediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
                        audioMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{0x12, 0x10});
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        audioMediaFormat.setByteBuffer("csd-0", byteBuffer);
                        MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

                        byte[] audioBuffer = new byte[GET_AUDIO_BUFFER_SIZE];
                        GetAudioParam getAudioParam = new GetAudioParam();
                        getAudioParam.bufferSizeBytes = GET_AUDIO_BUFFER_SIZE;
                        getAudioParam.buffer = ByteBuffer.allocateDirect(GET_AUDIO_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);

                        AUDIO:
                        while (true) {
                            // Waits while ints[1] is -10, with continue re-checking after each
                            // wake. -1 (video running) and 0 (video finished with MV_OK) let audio
                            // go on. Any other value, such as MV_CANCEL when a cancel came before
                            // playback, writes an empty end-of-stream sample and ends the track.
                            synchronized (ints) {
                                // wait until video rendering has started or finished
                                if (ints[1] == -10) {
                                    try {
                                        ints.wait();
                                    } catch (InterruptedException e) {
                                    }
                                    continue;
                                }
                                if (ints[1] == -1 || ints[1] == 0) {
                                } else {
                                    Log.i(TAG, String.format("::run: %s %s", "00", "audio end"));
                                    audioBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                    audioBufferInfo.offset = 0;
                                    audioBufferInfo.size = 0;
                                    audioBufferInfo.presentationTimeUs = 0L;
                                    aosMediaMuxer.writeAudioSampleData(audioMediaFormat, null, audioBufferInfo);
                                    break AUDIO;
                                }
                            }
                            // A cancel seen here ends the track the same way; it is checked once
                            // per frame.
                            synchronized (canceled) {
                                if (canceled[0]) {
                                    Log.i(TAG, String.format("::run: %s %s", "01", "audio end"));
                                    audioBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                    audioBufferInfo.offset = 0;
                                    audioBufferInfo.size = 0;
                                    audioBufferInfo.presentationTimeUs = 0L;
                                    aosMediaMuxer.writeAudioSampleData(audioMediaFormat, null, audioBufferInfo);
                                    break AUDIO;
                                }
                            }

                            // Before each native fill, the buffer is rewound and set to
                            // little-endian order.
                            getAudioParam.buffer.rewind();
                            getAudioParam.buffer.order(ByteOrder.LITTLE_ENDIAN);
                            int i = nativeGetNextAudioFrame(getAudioParam);
                            // The copy happens before i is examined.
                            getAudioParam.buffer.get(audioBuffer, 0, getAudioParam.bufferSizeBytes);
                            Log.i(TAG, String.format("::run: %d, %d", i, getAudioParam.timeStampMsec));
                            synchronized (ints) {
                                // Publishes the read result for the log line in the final wait
                                // loop.
                                ints[2] = i;
                                ints.notifyAll();
                            }
                            // The track ends at MV_EOF, or when the timestamp passes the duration
                            // (both in ms). For example, with a duration of 10000, a frame stamped
                            // 10023 ends the track and that frame is not written.
                            if (i == MV_EOF || getAudioParam.timeStampMsec > durationParam.duration) {
                                Log.i(TAG, String.format("::run: %s %s", "02", "audio end"));
                                audioBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                audioBufferInfo.offset = 0;
                                audioBufferInfo.size = 0;
                                audioBufferInfo.presentationTimeUs = 0L;
                                aosMediaMuxer.writeAudioSampleData(audioMediaFormat, null, audioBufferInfo);
                                break;
                            } else if (i == MV_OK) {
                                audioBufferInfo.flags = 0;
                                audioBufferInfo.offset = 0;
                                audioBufferInfo.size = getAudioParam.bufferSizeBytes;
                                // Milliseconds become microseconds, for example 40 ms becomes
                                // 40000 µs. A new wrapper over audioBuffer is made for each write.
                                audioBufferInfo.presentationTimeUs = getAudioParam.timeStampMsec * 1000L;
                                Log.i(TAG, String.format("run: EncodeFrame - Java size(%d), time(%d)",
                                    getAudioParam.bufferSizeBytes, getAudioParam.timeStampMsec));
                                aosMediaMuxer.writeAudioSampleData(audioMediaFormat, ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN), audioBufferInfo);
                            } else {
                                // Any other result leaves the loop.
                                break;
                            }

                        }

                        ThreadFactory.quit(AUDIO_RENDER_THREAD);
                    }
                });

                boolean b;
                synchronized (canceled) {
                    Log.i(TAG, String.format("::invoke: %s %s", "00", Arrays.toString(canceled)));
                    // Read under the lock. If a cancel already arrived, playback is skipped and j
                    // becomes MV_CANCEL.
                    b = !canceled[0];
                }
                final int j;
                if (b) {
                    // Renders from 0 with ignoreFPS 1. Each swap hands the frame to the encoder
                    // and then sets ints[1] = -1, which releases the audio worker. The progress
                    // listener is empty because progress comes from the muxer callback.
                    j = nativePlay(0, 1, new PreviewSurface() {
                        @Override
                        public void swap() {
                            Log.d(TAG, "nativePlay:swap:++");
                            MediaCodecTextureEncoder.getInstance().swap();
                            synchronized (ints) {
                                ints[1] = -1;
                                ints.notifyAll();
                            }
                            Log.d(TAG, "nativePlay:swap:--");
                        }

                        @Override
                        public void setUpEgl() {

                        }

                        @Override
                        public void closeEgl() {

                        }
                    }, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int state, float progress) {
                        }
                    });
                } else {
                    j = MV_CANCEL;
                }
                synchronized (ints) {
                    // Publishes the final video result. MV_OK lets the audio worker keep draining
                    // until EOF; any other value makes it end the track.
                    ints[1] = j;
                    ints.notifyAll();
                }

                // Tells the encoder no more frames will come, so it can flush its remaining
                // output.
                MediaCodecTextureEncoder.getInstance().signalEndOfInputStream();

                Log.i(TAG, String.format("::invoke: %s", "saveEx---"));
                VIDEO:
                while (true) {
                    synchronized (ints) {
                        Log.i(TAG, String.format("::invoke: %s", Arrays.toString(ints)));
                        if (ints[0] == 0) {
                            break VIDEO;
                        }
                        try {
                            ints.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                Log.i(TAG, String.format("::invoke: %s", "saveEx--"));
                synchronized (ints) {
                    // Any result other than MV_OK, cancel included, deletes the output file at
                    // savePath.
                    if (ints[1] != MV_OK) {
                        boolean delete = new File(saveParam.savePath).delete();
                        Log.i(TAG, String.format("::invoke: delete=%b", delete));
                    }
                }
                if (listener != null) {
                    // The final report sends state 0 at 100, then a status: 1 for MV_OK, 3 for
                    // MV_CANCEL, and 2 for error codes.
                    listener.onProgressUpdate(0, 100);
                    switch (ints[1]) {
                        case MV_OK:
                            listener.onProgressUpdate(1, 100);
                            break;
                        case MV_CANCEL:
                            listener.onProgressUpdate(3, 100);
                            break;
                        case MV_PAUSED:
                            listener.onProgressUpdate(4, 100);
                        default:
                            listener.onProgressUpdate(2, 100);
                            break;
                    }
                }
                Log.i(TAG, String.format("::invoke: %s", "saveEx-"));
                // Returns the play result, which the caller checks as save does.
                return j;


            }
        });
        // Uses the same acceptance rule as save. An error code throws only after the pipeline has
        // finished and the file has been deleted.
        if (res != MV_OK && res != MV_PAUSED && res != MV_CANCEL) {
            Log.i(TAG, String.format("::saveEx: %s", "--"));
            throw new RuntimeException("Video Editor save failed with error code:" + res);
        }
        Log.i(TAG, String.format("::saveEx: %s", "-"));
    }

    native int nativeSetAudioOutProperties(boolean enableOutput, boolean enableMuxAV);

    native int nativeGetTimelineDuration(GetDurationParam durationParam);

    /**
     * Gets the next pcm block of the current timeline position into the given {@link GetAudioParam}.
     * If it is null, a new one with a direct buffer is allocated.
     *
     * @return {@link GetAudioParam} with pcm byte buffer, timeStampMsec is the capture time of current sample.
     */
    public GetAudioParam getNextAudioFrame(GetAudioParam getAudioParam) {
        // A null argument gets a new param with a 5120-byte little-endian direct buffer; an
        // existing param is reused with its buffer as it is.
        if (getAudioParam == null) {
            getAudioParam = new GetAudioParam();
            getAudioParam.buffer = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            getAudioParam.bufferSizeBytes = AUDIO_BUFFER_SIZE;
        }
        // The native return value is discarded; callers read returnMsg and timeStampMsec from the
        // returned object.
        nativeGetNextAudioFrame(getAudioParam);
        return getAudioParam;
    }

    native int nativeGetNextAudioFrame(GetAudioParam getAudioParam);


    /**
     * Use barAnalyzer for each medias.
     *
     * @param useBarAnalyzer value passed to the native engine.
     */
    public void useBarAnalyzer(final int useBarAnalyzer) {
        // Passes the value under the monitor without changing the state.
        invokeSynchronized(new Invokable() {
            @Override
            public Object invoke() {
                return nativeUseBarAnalyzer(useBarAnalyzer);
            }
        });
    }

    native int nativeUseBarAnalyzer(int useBarAnalyzer);


    /**
     * Sets the maximum duration for the produced result.
     *
     * @param nMaxDranotoDuration
     */
    public void setMaxDranotoDuration(final int nMaxDranotoDuration) {
        // Passes the limit under the monitor without changing the state, so it does not by itself
        // trigger a rebuild.
        invokeSynchronized(new Invokable() {
            @Override
            public Object invoke() {
                return nativeSetMaxDranotoDuration(nMaxDranotoDuration);
            }
        });
    }

    native int nativeSetMaxDranotoDuration(int nMaxDranotoDuration);

    /**
     * must call this when user change not change through video editor API.
     * eg,
     * VideoEditor.setVideoEffects(...)
     * VideoEditor.setMeida(...)
     * VideoEditor.setMusic(...)
     * VideoEditor.setTheme(...)
     * .....
     * <if user change meida's colorfilter or adjustParam>
     * VideoEditor.buildTimeline(...) ----> must call before play or seek or save.
     * VideoEditor.play(...) or VideoEditor.save(...)
     *
     */
    public void buildTimeline(final TimelineType timelineType) {
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                // Builds with the caller's type under the monitor.
                return nativeBuildTimeline(timelineType);
            }
        });
        lastTimelineType = timelineType;
        // Sets BUILT whatever the previous state was, so the next play, seek or save skips the
        // automatic manual-type build.
        setState(State.BUILT);
    }

    native int nativeBuildTimeline(TimelineType timelineType);


    private void setTextEffects(final EffectsDescriptor[] descriptors) {
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                return nativeSetTextEffects(descriptors);
            }
        });
    }

    native int nativeSetTextEffects(EffectsDescriptor[] descriptors);

    public void setTheme(Theme theme) {
        // Leaves the state alone, so a theme change alone does not trigger an automatic rebuild.
        invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                return nativeSetTheme(theme);
            }
        });
    }

    native int nativeSetTheme(Theme theme);


    public void setTemplate(Template template) {
        // Calls native code directly without the monitor or a state change; the result is
        // discarded.
        nativeSetTemplate(template);
    }

    native int nativeSetTemplate(Template template);

    public TemplateSlotDesc[] getTemplateSlotList() {
        // Calls native code directly without the monitor.
        return nativeGetTemplateSlotList();
    }

    native TemplateSlotDesc[] nativeGetTemplateSlotList();


    public long getTemplateDuration() {
        // Calls native code directly without the monitor.
        return nativeGetTemplateDuration();
    }

    native long nativeGetTemplateDuration();


    public long getTimelineDuration() {
        // A fresh param is filled by native code each call without the monitor; saveEx treats this
        // same duration as milliseconds.
        GetDurationParam durationParam = new GetDurationParam();
        nativeGetTimelineDuration(durationParam);
        return durationParam.duration;
    }

    public boolean isNeedToInit() {
        // The native boolean is boxed by invoke and unboxed by this cast.
        return (Boolean) invokeSynchronized(new Invokable() {

            @Override
            public Object invoke() {
                return nativeIsNeedToInit();
            }
        });
    }

    native boolean nativeIsNeedToInit();


    /**
     * Re-set media voice for VideoEditor.data engine
     *
     * @param descriptors The list of {@link MediaDescriptor}
     */
    public void updateMediaVolumes(final MediaDescriptor[] descriptors) {
        // Calls native code directly without the monitor or a state change, so volume updates do
        // not force a timeline rebuild.
        nativeUpdateMediaVolumes(descriptors);
    }

    native int nativeUpdateMediaVolumes(MediaDescriptor[] descriptors);

    /**
     * Re-set music voice for VideoEditor.data engine
     *
     * @param descriptors The list of {@link MusicDescriptor}
     */
    public void updateMusicVolumes(final MusicDescriptor[] descriptors) {
        nativeUpdateMusicVolumes(descriptors);
    }

    native int nativeUpdateMusicVolumes(MusicDescriptor[] descriptors);


     /**
      * The parameter is ignored; this produces the same initial state as the public constructor.
      */
     VideoEditor(boolean mustReflection) {
    }
}
