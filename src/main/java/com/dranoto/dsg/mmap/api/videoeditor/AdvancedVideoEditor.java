/*
 * Drives a native video editing engine, held in a VideoEditor, from one dedicated Looper thread so
 * EGL setup, GL calls and frame swaps all happen on the thread that owns the context. Most public
 * calls wrap their work in an InvokableImpl, post it to that thread's Handler and block on the
 * handler's monitor until the result is set; save, pause, cancel and getNextAudioFrame call the
 * engine directly from the caller's thread. previewParam is shared with the swap callbacks,
 * initilized tracks routed failures, and playWithAudio runs a second thread that feeds audio once
 * the first video frame is shown.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmapcodec.MediaCodecTextureDecoderProxy;
import com.dranoto.dsg.mmapegl.EGLHelplerUtil;
import com.dranoto.dsg.sdk.Engine;

import java.nio.ByteBuffer;

public class AdvancedVideoEditor {
    /**
     * Sent as the first argument of onProgressUpdate: PRE_START before seek or play starts,
     * POST_START after each swapped frame, POST_END once play returns.
     */
    public static final int PROGRESS_STATE_PRE_START = -101;
    public static final int PROGRESS_STATE_POST_START = -102;
    public static final int PROGRESS_STATE_PRE_END = -103;
    public static final int PROGRESS_STATE_POST_END = -104;
    private static final String TAG = "com.dranoto.dsg.mmap.api.videoeditor.AdvancedVideoEditor";
    /**
     * No initializer, so it is 0; together with MV_PAUSED (12) it is the only status that leaves
     * initilized set.
     */
    private static int MV_OK;
    private static int MV_PAUSED = 12;
    private static final int INDEX_THREAD = 0;
    /**
     * Size in bytes (5 * 1024 = 5120) of the direct buffer getNextAudioFrame allocates when given
     * no param.
     */
    private static final int AUDIO_BUFFER_SIZE = 1024 * 5;
    private static int GET_AUDIO_BUFFER_SIZE = 1024 * 5;
    private static int AUDIO_DROP_FRAME_INTERVAL = 50;
    private boolean previewStoped;
    /**
     * Filled by the looper thread once its Looper is prepared and null until then; handlers[0]
     * also serves as the monitor for the caller and looper handoff.
     */
    private Handler[] handlers = new Handler[1];
    private VideoEditor videoEditor;
    private PreviewParam previewParam;
    /**
     * Last progress value the engine reported during playWithAudio.
     */
    private float currentPreviewProgress;
    /**
     * Guards audioStarted and previewStoped, which the play call and the audio thread use to start
     * and stop audio output.
     */
    private Object audioStartLock = new Object();
    private boolean audioStarted;
    private boolean initilized = false;
    public AdvancedVideoEditor() {
        // The looper thread starts without waiting, so the handler may not exist yet when the
        // first call arrives.
        new LooperThread(0).start();
        videoEditor = new VideoEditor(false);
    }

    // Runs the call on the looper thread and blocks until it has finished.
    private synchronized Object invokeSynchronized(InvokableImpl callable) {
        // Polls every 2 ms until the looper thread has created its handler.
        while (handlers[0] == null) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Message msg = Message.obtain();
        msg.obj = callable;
        // Holding the lock from sendMessage until wait matters because the looper's notifyAll
        // needs the same lock, so it cannot fire before this thread waits; without it the notify
        // could be missed and the caller would block forever.
        synchronized (handlers[0]) {
            try {
                handlers[0].sendMessage(msg);
                handlers[0].wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Read after wait has regained the lock that the looper thread took to notify, so the
        // value set there is visible.
        Object result = callable.getResult();
        if (result instanceof Integer) {
            Integer i = (Integer) result;
            Log.i(TAG,String.format("::invokeSynchronized: %d",i));
            // A status of 12 keeps initilized, any other value but 0 clears it, and results that
            // are not Integer, such as null, leave it unchanged.
            if (i != MV_OK && i != MV_PAUSED) {
                initilized = false;
            }
        }
        return result;
    }

    public void init() {
        Engine.getInstance().setSingleVideoMode(true);
        // Set before the native call so that a failing nativeInit status turns it back to false
        // through invokeSynchronized.
        initilized = true;
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                Engine.getInstance().setAdvancedMode(true);
                // EGL is set up on the looper thread, so the later glViewport and swap calls must
                // run there too.
                EGLHelplerUtil.getInstance().setUpEGL();
                return nativeInit();
            }
        });
    }

    public void close() {
        Engine.getInstance().setSingleVideoMode(false);
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                EGLHelplerUtil.getInstance().closeEGL();
                MediaCodecTextureDecoderProxy.closeAll();
                return nativeClose();
            }
        });
        // Quitting inside the handler lets this message finish and notify the caller before the
        // loop ends; after this, calls routed through invokeSynchronized need a new instance.
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                Looper.myLooper().quit();
                return null;
            }
        });
        // Cleared whatever status nativeClose returned.
        initilized = false;
    }

    public void attachSurface(final SurfaceHolder holder) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                EGLHelplerUtil.getInstance().createSurface(holder);
                int w = holder.getSurfaceFrame().width();
                int h = holder.getSurfaceFrame().height();
                Log.i(TAG, String.format("::attachSurface: %d,%d", w,h));
                GLES20.glViewport(0, 0, w , h);
                return null;
            }
        });
    }

    public void setMedia(final MediaDescriptor[] mediaDescriptors) {

        // Segment effects are registered on the caller's thread before native setup; a null array
        // skips the loop but null is still passed to nativeSetMedia.
        if (mediaDescriptors!=null){
            for(int i = 0 ; i < mediaDescriptors.length ; i++){
                MediaDescriptor mediaDescriptor = mediaDescriptors[i];
                videoEditor.checkAndAddSegmentEffect(mediaDescriptor);
            }
        }
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetMedia(mediaDescriptors);
            }
        });
    }

    public void setVideoEffects(final EffectsDescriptor[] descriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetVideoEffects(descriptors);
            }
        });
    }

    public void setVideoTransitions(final TransitionsDescriptor[] descriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetVideoTransitions(descriptors);
            }
        });
    }

    public void setMusic(final MusicDescriptor[] descriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetMusic(descriptors);
            }
        });
    }

    public void setEffectSounds(final MusicDescriptor[] descriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetEffectSounds(descriptors);
            }
        });
    }

    public void setAudioEffects(final AudioEffectsDescriptor[] audioEffectsDescriptors) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSetAudioEffects(audioEffectsDescriptors);
            }
        });
    }

    public void setPreviewParam(final PreviewParam previewParam) {
        // Stored before queuing because the swap callbacks in seek and playWithAudio read width
        // and height from this field.
        AdvancedVideoEditor.this.previewParam = previewParam;
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                // Only frameRate, width and height reach native code, copied into a fresh object
                // from the field as it stands when the looper runs this.
                PreviewParam pp = new PreviewParam();
                pp.frameRate = AdvancedVideoEditor.this.previewParam.frameRate;
                pp.height = AdvancedVideoEditor.this.previewParam.height;
                pp.width = AdvancedVideoEditor.this.previewParam.width;
                Log.i(TAG, String.format("::setPreviewParam: %d,%d", pp.width, pp.height));
                return nativeSetPreviewParam(pp);
            }
        });
    }

    public void save(SaveParam saveParam, OnProgressUpdateListener progressUpdateListener){
        // Runs on the caller's thread, so its status never touches initilized, and here only MV_OK
        // counts as success, 12 included as a failure.
        MediaCodecTextureDecoderProxy.clearCache();
        Integer i =nativeSave(saveParam,progressUpdateListener);
        if(i!=MV_OK){
            throw new RuntimeException("Video Editor save failed with error code:" + i);
        }
    }

    public void pause() {
        // Called directly because invokeSynchronized is synchronized and playWithAudio holds it
        // while nativePlay runs, so a queued pause or cancel would wait until playback ended.
        nativePause();
    }

    public void cancel() {
        nativeCancel();
    }

    public GetAudioParam getNextAudioFrame(GetAudioParam param){
        // With null a new param gets a 5120-byte direct buffer; the returned object can be passed
        // back in to reuse that buffer.
        if(param==null){
            param = new GetAudioParam();
            param.buffer = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE);
            param.bufferSizeBytes = AUDIO_BUFFER_SIZE;
        }

        nativeGetNextAudioFrame(param);
        return param;
    }

    public void getFrame(final int time, final int width, final int height, final ByteBuffer byteBuffer) {
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeGetFrame(time, width, height, byteBuffer);
            }
        });
    }

    public void seek(final int time,final PreviewSurface previewSurface,final OnProgressUpdateListener listener){
        if(listener!=null)listener.onProgressUpdate(PROGRESS_STATE_PRE_START, 0.0f);
        final PreviewSurface ps = new PreviewSurface() {
            @Override
            public void swap() {
                // The viewport is reset to the preview size on every swap; previewParam must
                // already be set by setPreviewParam or this throws NullPointerException.
                GLES20.glViewport(0, 0, previewParam.width, previewParam.height);
                EGLHelplerUtil.getInstance().swap();
                if (listener != null) {
                    listener.onProgressUpdate(PROGRESS_STATE_POST_START, 0.0f);
                }
            }

            @Override
            public void setUpEgl() {

            }

            @Override
            public void closeEgl() {

            }
        };
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                return nativeSeek(time, ps, listener);
            }
        });
    }

    public void playWithAudio(final int startTime,final OnProgressUpdateListener listener, final AudioOutCallback audioOutCallback) {
        if(listener!=null)listener.onProgressUpdate(PROGRESS_STATE_PRE_START, 0.0f);
        // Both flags are reset so each play holds audio back until its own first frame.
        previewStoped = false;
        audioStarted = false;
        // audio output, started once the first video frame is swapped
        if(audioOutCallback!=null){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Buffers are allocated once per play and reused for every audio frame.
                    byte[] audioBuffer = new byte[GET_AUDIO_BUFFER_SIZE];
                    GetAudioParam getAudioParam = new GetAudioParam();
                    getAudioParam.bufferSizeBytes = GET_AUDIO_BUFFER_SIZE;
                    getAudioParam.buffer = ByteBuffer.allocateDirect(GET_AUDIO_BUFFER_SIZE);

                    synchronized (audioStartLock){
                        try {
                            // The loop condition covers spurious wakeups and also lets the thread
                            // exit when playback ends before any frame is swapped.
                            while (!audioStarted && !previewStoped) {
                                audioStartLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    while (!previewStoped) {
                        // Rewinding makes each get read from position 0; the bufferSizeBytes left
                        // by the native call decides how many bytes are copied and must not exceed
                        // 5120, or get throws.
                        getAudioParam.buffer.rewind();
                        getNextAudioFrame(getAudioParam);
                        getAudioParam.buffer.get(audioBuffer, 0, getAudioParam.bufferSizeBytes);
                        if (audioOutCallback != null) {
                            audioOutCallback.onAudioFrameUpdate(audioBuffer, getAudioParam.bufferSizeBytes, getAudioParam.timeStampMsec);
                        }
                    }
                }
            }).start();
        }

        final OnProgressUpdateListener onProgressUpdateListener = new OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int i, float v) {
                currentPreviewProgress = v;
                if (listener != null) {
                    listener.onProgressUpdate(i, v);
                }
            }
        };

        final PreviewSurface previewSurface = new PreviewSurface() {
            @Override
            public void swap() {
                // The first swap releases the audio thread; later swaps set the same flag again
                // with no further effect.
                synchronized (audioStartLock) {
                    audioStarted = true;
                    audioStartLock.notifyAll();
                }
                GLES20.glViewport(0, 0, previewParam.width, previewParam.height);
                EGLHelplerUtil.getInstance().swap();
                if (listener != null) {
                    listener.onProgressUpdate(PROGRESS_STATE_POST_START, 0.0f);
                }
            }

            @Override
            public void setUpEgl() {
            }

            @Override
            public void closeEgl() {
            }
        };
        // Blocks until nativePlay returns at the end of playback or after pause or cancel;
        // meanwhile routed calls from other threads wait on the synchronized method.
        invokeSynchronized(new InvokableImpl() {
            @Override
            public Object invoke() {
                MediaCodecTextureDecoderProxy.clearCache();
                return nativePlay(startTime, previewSurface, onProgressUpdateListener);
            }
        });
        // Setting the stop flag under the lock wakes an audio thread that is still waiting and
        // ends its loop.
        synchronized (audioStartLock) {
            previewStoped = true;
            audioStartLock.notifyAll();
        }
        if(listener!=null)listener.onProgressUpdate(PROGRESS_STATE_POST_END, 0.0f);
    }

    private int nativeGetNextAudioFrame(GetAudioParam param) {
        return videoEditor.nativeGetNextAudioFrame(param);
    }

    private int nativeInit() {
        return videoEditor.nativeInit();
    }

    private int nativeClose() {
        return videoEditor.nativeClose();
    }

    private int nativeSetMedia(MediaDescriptor[] mediaDescriptors) {
        return videoEditor.nativeSetMedia(mediaDescriptors);
    }

    private int nativeSetVideoEffects(EffectsDescriptor[] descriptors) {
        return videoEditor.nativeSetVideoEffects(descriptors);
    }

    private int nativeSetVideoTransitions(TransitionsDescriptor[] descriptors) {
        return videoEditor.nativeSetVideoTransitions(descriptors);
    }

    private int nativeSetMusic(MusicDescriptor[] descriptors) {
        // The engine receives a fixed 0 as its second argument.
        return videoEditor.nativeSetMusic(descriptors, 0);
    }

    private int nativeSetEffectSounds(MusicDescriptor[] descriptors) {
        return videoEditor.nativeSetEffectSounds(descriptors);
    }

    private int nativeSetAudioEffects(AudioEffectsDescriptor[] descriptors) {
        return videoEditor.nativeSetAudioEffects(descriptors);
    }

    private int nativeSetPreviewParam(PreviewParam previewParam) {
        return videoEditor.nativeSetPreviewParam(previewParam);
    }

    private int nativePlay(int time,PreviewSurface previewSurface,OnProgressUpdateListener listener){
        // The engine receives a fixed 0 as its second argument.
        return videoEditor.nativePlay(time,0, previewSurface, listener);
    }

    private int nativeGetFrame(int time, int width, int height, ByteBuffer byteBuffer) {
        return videoEditor.nativeGetFrame(time, width, height, byteBuffer);
    }

    private int nativePause() {
        return videoEditor.nativePause();
    }

    private int nativeCancel() {
        return videoEditor.nativeCancel();
    }

    private int nativeSeek(int time,PreviewSurface previewSurface,OnProgressUpdateListener listener){
        return videoEditor.nativeSeek(time,previewSurface,listener);
    }

    private int nativeSave(SaveParam saveParam,OnProgressUpdateListener listener){
        return videoEditor.nativeSave(saveParam,listener);
    }

    /**
     * The result is set on the looper thread before it takes the handlers[0] lock to notify, and
     * read by the caller after it regains that lock.
     */
    private abstract static class InvokableImpl implements Invokable {
        private Object result;

        @Override
        public void setResult(Object result) {
            this.result = result;
        }

        @Override
        public Object getResult() {
            return result;
        }
    }

    private interface Invokable {

        void setResult(Object result);

        Object getResult();

        Object invoke();
    }

    /**
     * Its index selects the handlers slot; only 0 is ever passed, and the handler always notifies
     * on handlers[0].
     */
    private class LooperThread extends Thread {
        private int index;

        public LooperThread(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            Looper.prepare();

            // The no-argument Handler binds to the Looper just prepared on this thread, so every
            // message runs here.
            handlers[index] = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Invokable callable = (Invokable) msg.obj;
                    callable.setResult(callable.invoke());
                    synchronized (handlers[0]) {
                        handlers[0].notifyAll();
                    }
                }
            };

            Looper.loop();
        }
    }

    /**
     * True from init until close, or until a routed call returns an Integer other than 0 or 12.
     */
    public boolean isInitilized(){
        return initilized;
    }
}
