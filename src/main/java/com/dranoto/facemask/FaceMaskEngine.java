/*
 * Runs a face-mask camera engine: it feeds camera and capture frames to a native face tracker,
 * forwards surface, mask, capture and recording calls to a GL view, and keeps preview audio in
 * step with recording. Recording requests go into a queue that also serves as a lock; only the
 * request at its head records, and when one completes the next one is started from the recorder's
 * completion callback. Mask changes are applied on a named worker thread, and only the latest
 * request is applied. The call order is init first, then surface and frame calls, with pause and
 * resume toggling the shared resumed flag, and close last.
 */
package com.dranoto.facemask;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.Version;
import com.dranoto.facemask.item.FaceAction;
import com.dranoto.facemask.item.FrameFormat;
import com.dranoto.facemask.item.MaskType;
import com.dranoto.facemask.task.ResourceExtractor;
import com.dranoto.facemask.utils.ColorConverter;
import com.dranoto.facemask.utils.Log;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;

/**
 * Holds per-engine state (view, tracker, audio, parameters, recording queue). Native libraries
 * load in the static block when the class is first used.
 */
public class FaceMaskEngine {

    public interface CopyAssetCallBack {
        void onStart();

        void onComplete(int result);
    }

    public interface SurfaceCallBack {
        void surfaceCreated(SurfaceHolder holder);

        void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void surfaceDestroyed(SurfaceHolder holder);
    }


    public static final boolean SKIP_OPTIMIZATION = true;
    public static final int RESULT_EXTRACT_FAILED = -1;
    public static final int RESULT_EXTRACT_SUCCESS = 1;

    private static final String VERSION_TXT = "version.txt";
    private static final String TAG = FaceMaskEngine.class.getSimpleName();
    /**
     * Created with the engine, so it exists before init; every rendering, capture and recording
     * call ends up here.
     */
    private TrackerGLSurfaceView tGLView = new TrackerGLSurfaceView();
    private TrackerActivity trackerActivity;
    /**
     * Set by init and resume, cleared by pause. It makes pause and resume no-ops when repeated,
     * stops CameraThread from starting tracking after a pause, and blocks preview audio from
     * restarting after a recording while paused.
     */
    private boolean mIsActivityResumed = false;
    /**
     * Set by copyResources or, if still null, by init from its parameters; init never replaces a
     * context that was already set.
     */
    private Context context;
    private InitParameters initParameters;
    private ColorConverter colorConverter;
    /**
     * The most recently requested mask. setMask writes it and runnableSetMask reads it, both
     * holding the runnable's own monitor.
     */
    private MaskType lastMask = null;
    /**
     * Saved by captureImage and read by setCaptureFrame for the YUV frame size, so a YUV420
     * capture frame must come after captureImage.
     */
    private CaptureImageParameters captureImageParameters;
    /**
     * Stays null until init creates it, which is why each audio call checks for null first.
     */
    private AudioPlayer audioPlayer = null;
    private FaceMaskDrawCallBack drawCallBack;
    private InitParameters.FaceTrackingStateOffCallback faceTrackingStateOffCallback;
    /**
     * Created lazily on the first camera frame.
     */
    private FPSCalculator fpsCalculator;
    private static final boolean ENABLE_AUDIO_PLAYBACK = true;
    private SharedPreferences mPreference;

    /**
     * USER_* values record what the caller asked for; ENGINE_* values record how far the recorder
     * has got. Each Request holds one of each.
     */
    private enum RequestState {
        USER_INTI, USER_START_RECORED, USER_STOP_RECORD, USER_CANCEL_RECORD, ENGINE_INIT, ENGINE_RECORD_STARTED, ENGINE_GOT_FIRST_FRAME, ENGINE_RECORD_COMPLETED
    }

    /**
     * FIFO recording queue. Index 0 is the request that is recording or about to record. All reads
     * and writes lock on this list.
     */
    private List<Request> requests = new ArrayList<>();

    // Queued recording request, tracking both the user's intent and the engine's progress.
    private class Request {
        /**
         * A new request has not yet been asked to start and has not yet been handed to the
         * recorder.
         */
        private RequestState user = RequestState.USER_INTI, engine = RequestState.ENGINE_INIT;
        private List<Request> requests;
        private FaceMaskEngine faceMaskEngine;
        private TrackerGLSurfaceView tGLView;
        private StartRecordParameters parameters;

        public Request(List<Request> requests, FaceMaskEngine faceMaskEngine, TrackerGLSurfaceView tGLView, StartRecordParameters parameters) {
            this.requests = requests;
            this.faceMaskEngine = faceMaskEngine;
            this.tGLView = tGLView;
            this.parameters = parameters;
        }

        /**
         * Repeating the current user state does nothing. A start request only records if this
         * request is at the head; otherwise it waits until setEngine starts it. A stop only acts
         * once the first frame has arrived, and an earlier stop is handled when
         * ENGINE_GOT_FIRST_FRAME is set. A cancel acts once recording has started; a request still
         * at ENGINE_INIT is removed in the next completion sweep instead.
         */
        public void setUser(RequestState user) {
            Log.d(TAG, "setUser: Varnek:"+user+" "+requests);
            if (this.user != user) {
                this.user = user;
                switch (this.user) {
                    case USER_START_RECORED:
                        synchronized (requests) {
                            if (requests.indexOf(this) ==0) {
                                faceMaskEngine.privateStartRecord(parameters, this);
                            }
                        }
                        break;
                    case USER_STOP_RECORD:
                        switch (this.engine) {
                            case ENGINE_GOT_FIRST_FRAME:
                                // The stop runs on a separate, uniquely named thread rather than
                                // the caller's thread, which may be holding the requests lock.
                                ThreadFactory.postOnce("STOP_RECORD_THREAD" + System.currentTimeMillis(), new Runnable() {
                                    @Override
                                    public void run() {
                                        tGLView.stopRecord();
                                    }});
                                break;
                        }
                        break;
                    case USER_CANCEL_RECORD:
                        switch (this.engine) {
                            case ENGINE_RECORD_STARTED:
                            case ENGINE_GOT_FIRST_FRAME:
                                tGLView.cancelRecord();
                                break;
                        }
                        break;
                }
            }
        }

        /**
         * Completion triggers a sweep. It removes requests that completed, and requests the
         * recorder never started that the user stopped or cancelled, then starts whatever is now
         * at the head. Example: [A completed, B init and cancelled, C init and started] becomes
         * [C], and C begins recording.
         */
        public void setEngine(RequestState engine) {
            Log.d(TAG, "setEngine: Varnek:"+engine+" "+requests);
            if (this.engine != null) {
                this.engine = engine;
                switch (this.engine) {
                    case ENGINE_RECORD_COMPLETED:
                        synchronized (requests) {
                            List<Request> requestToBeRemoved = new ArrayList<>();
                            for (int i = 0; i < requests.size(); i++) {
                                Request request = requests.get(i);
                                Log.d(TAG, "setEngine: Varnek ++++"+request);
                                switch (request.engine) {
                                    case ENGINE_INIT:
                                        switch (request.user) {
                                            case USER_STOP_RECORD:
                                            case USER_CANCEL_RECORD:
                                                requestToBeRemoved.add(request);
                                                break;
                                        }
                                        break;
                                    case ENGINE_RECORD_COMPLETED:
                                        requestToBeRemoved.add(request);
                                        break;
                                }
                            }
                            Log.d(TAG, "setEngine: Varnek ---- "+requestToBeRemoved);
                            requests.removeAll(requestToBeRemoved);
                            Log.d(TAG, "setEngine: Varnek --- "+requests);
                            if (!requests.isEmpty()) {
                                Request request = requests.get(0);
                                faceMaskEngine.privateStartRecord(request.parameters, request);
                            }
                        }
                        break;
                    // A stop or cancel that arrived before the first frame is carried out now, and
                    // a cancel also ends in stopRecord at this point.
                    case ENGINE_GOT_FIRST_FRAME:
                        switch (this.user) {
                            case USER_STOP_RECORD:
                            case USER_CANCEL_RECORD:
                                tGLView.stopRecord();
                                break;
                        }
                        break;
                }
            }
        }

        @Override
        public String toString() {
            return "Request [user=" + user + ", engine=" + engine + "]";
        }
    }

    /**
     * Clamps the capture width to the view's maximum surface width and keeps the aspect ratio.
     * Example: 4000x3000 with a maximum of 2000 becomes 2000x1500.
     */
    public void captureImage(CaptureImageParameters parameters) {
        Log.i(TAG, "::captureImage:");

        captureImageParameters = parameters;

        int captureWidth = parameters.getCaptureWidth(), captureHeight = parameters.getCaptureHeight();

        int maxWidth = tGLView.getMaxSurfaceWidth();
        if (captureWidth > maxWidth) {
            // The integer cast truncates the scaled height, so 3000 * (2000/4001) gives 1499.
            parameters.setCaptureSize(maxWidth, (int)(captureHeight * ((double) maxWidth / captureWidth)));
        }
        Log.i(TAG, "::captureImage capture width= " + parameters.getCaptureWidth() + " height= " + parameters.getCaptureHeight());
        Log.i(TAG, "::captureImage camera frame width= " + parameters.getCameraFrameWidth() + " height= " + parameters.getCameraFrameHeight());
        tGLView.saveImage(parameters);
    }

    public boolean isCaptureReady() {
        Log.i(TAG, "::isCaptureReady:");
        return tGLView.isCaptureReady();
    }

    /**
     * Ignores a new start while the latest queued request is still starting or recording. After
     * the latest one has been stopped or cancelled, a new request joins the queue behind it.
     */
    public void startRecord(StartRecordParameters parameters) {
        Log.i(TAG, "::startRecord:");
        synchronized (requests) {
            if (!requests.isEmpty()) {
                Request lastRequest = requests.get(requests.size() - 1);
                switch (lastRequest.user) {
                    case USER_START_RECORED:
                    case USER_INTI:
                        return;
                }
            }
            Request request = new Request(requests, this, tGLView, parameters);
            requests.add(request);
            // Made under the lock, so it begins recording at once only if the queue was empty
            // before the add.
            request.setUser(RequestState.USER_START_RECORED);
        }
    }

    /**
     * Reads lastMask when it runs rather than when it is posted, so several quick setMask calls
     * apply only the last mask.
     */
    private Runnable runnableSetMask = new Runnable() {
        private MaskType maskType;

        @Override
        public void run() {
            synchronized (this) {
                maskType = lastMask;
            }
            privateSetMask(maskType);
        }
    };

    /**
     * Reached from setUser or setEngine with the requests lock held. It marks the request started,
     * switches audio into record mode and pauses it, then starts the view's recorder with a
     * callback bound to this request. It needs init to have run, because audioPlayer is used
     * without a null check.
     */
    private void privateStartRecord(final StartRecordParameters parameters, final Request request) {
        request.setEngine(RequestState.ENGINE_RECORD_STARTED);
        if (ENABLE_AUDIO_PLAYBACK) {
            audioPlayer.setRecordState(true);
            audioPlayer.pause();
        }
        TimeLogger.log("FromStart", "StartRecord");
        Log.i(TAG, "::startRecord START!! >>> ");
        String directory = context.getFilesDir().getAbsolutePath();
        tGLView.startRecord(parameters.getOutputPath(),
                parameters.getOutputWidth(),
                parameters.getOutputHeight(),
                directory,
                parameters.getOrientation(),
                new TrackerGLSurfaceView.StartRecordCallBack() {
                    // Latest video timestamp reported by the recorder, in microseconds, taken from
                    // args[1].
                    long maxVideoTimeUs = 0;

                    @Override
                    public void onStartPitchShift() {
                        StartRecordParameters.CallBack callBack = parameters.getCallBack();
                        if (callBack != null) {
                            Log.i(TAG, "::startRecord onStartPitchShift. ");
                            callBack.onStartPitchShift();
                        }
                    }

                    @Override
                    public void onPitchShiftProgressUpdate(Object... args) {
                        StartRecordParameters.CallBack callBack = parameters.getCallBack();
                        if (callBack != null) {
                            Log.i(TAG, "::startRecord onPitchShiftProgressUpdate. ");
                            callBack.onPitchShiftProgressUpdate(args);
                        }
                    }

                    @Override
                    public void onProgressUpdate(final Object... args) {
                        // The duration check runs only when a max duration is set; first-frame
                        // detection runs for every video progress update.
                        switch ((String) args[0]) {
                            // For "video" updates args[1] must be a Long, because the cast would
                            // fail otherwise. Other update kinds only reach the client callback.
                            case "video":
                                maxVideoTimeUs = ((Long) args[1]);
                                Log.d(TAG, "onProgressUpdate Varnek:" + maxVideoTimeUs);
                                if (parameters.getMaxOutputDurationUs() > 0) {
                                    // The limit check runs off the callback thread because
                                    // stopping locks the request queue; the thread name carries
                                    // the timestamp, so it is quit right after the post.
                                    ThreadFactory.post("CHECK_FOR_MAX"+maxVideoTimeUs, new Runnable() {

                                        @Override
                                        public void run() {
                                            if (maxVideoTimeUs > parameters.getMaxOutputDurationUs()) {
                                                synchronized (requests) {
                                                    request.setUser(RequestState.USER_STOP_RECORD);
                                                }
                                            }
                                        }
                                    });
                                    ThreadFactory.postQuit("CHECK_FOR_MAX"+maxVideoTimeUs);
                                }

                                // Progress beyond 166666 µs counts as the first frame. For
                                // example, a 200000 update sets ENGINE_GOT_FIRST_FRAME, and every
                                // later update sets it again, which setEngine accepts.
                                if (maxVideoTimeUs > 166666L) {
                                    request.setEngine(RequestState.ENGINE_GOT_FIRST_FRAME);
                                }
                                break;
                        }

                        StartRecordParameters.CallBack callBack = parameters.getCallBack();
                        if (callBack != null) {
                            Log.i(TAG, "::startRecord onProgressUpdate. ");
                            callBack.onProgressUpdate(args);
                        }
                    }

                    @Override
                    public void onComplete(int result) {
                        // The queue is swept and the next request started before the client sees
                        // the completion, so isEmpty below reflects any recording that follows.
                        request.setEngine(RequestState.ENGINE_RECORD_COMPLETED);
                        StartRecordParameters.CallBack callBack = parameters.getCallBack();
                        if (callBack != null) {
                            Log.i(TAG, "::startRecord onComplete. ");
                            callBack.onComplete(result);
                        }

                        if (ENABLE_AUDIO_PLAYBACK) {
                            // Preview audio resumes only if the engine is resumed and no queued
                            // recording has started; after pause it stays off until resume.
                            synchronized (requests) {
                                if (audioPlayer != null && mIsActivityResumed && requests.isEmpty()) {
                                    audioPlayer.setRecordState(false);
                                    audioPlayer.start();
                                }
                            }
                        }
                    }
                },
                parameters.isEnablePitchShift(),
                parameters.getFileDescriptor());
    }

    /**
     * Stops only the most recently queued request; an empty queue does nothing.
     */
    public void stopRecord() {

        synchronized (requests) {
            if (!requests.isEmpty()) {
                Request request = requests.get(requests.size() - 1);
                request.setUser(RequestState.USER_STOP_RECORD);
            }
        }
    }

    /**
     * Like stopRecord, it targets only the last queued request, and whether the request is
     * cancelled at once or dropped later depends on its engine state.
     */
    public void cancelRecord() {
        synchronized (requests) {
            if (!requests.isEmpty()) {
                Request request = requests.get(requests.size() - 1);
                request.setUser(RequestState.USER_CANCEL_RECORD);
            }
        }
    }

    /**
     * Pauses audio and the view, then stops the native tracker. The flag is cleared first, so a
     * CameraThread still initialising will not start tracking.
     */
    public void pause() {
        Log.i(TAG, "::pause: START");
        if (!mIsActivityResumed) {
            Log.d(TAG, "::pause: END engine already paused");
            return;
        }
        mIsActivityResumed = false;
        if (ENABLE_AUDIO_PLAYBACK) {
            if (audioPlayer != null) {
                audioPlayer.pause();
            }
        }
        tGLView.pause();

        TrackerActivity.TrackerStop();
        Log.i(TAG, "::pause: END ");
    }

    /**
     * restart resumes the view and launches a fresh CameraThread. The audio player then goes back
     * to preview mode and reloads the view's current mask.
     */
    public void resume() {
        Log.i(TAG, "::resume: START");
        if (mIsActivityResumed) {
            Log.d(TAG, "::resume: END engine already started");
            return;
        }
        mIsActivityResumed = true;
        restart();
        if (ENABLE_AUDIO_PLAYBACK) {
            if (audioPlayer != null) {
                audioPlayer.setRecordState(false);
                Log.d(TAG, "::resume: start audio player");
                audioPlayer.setMask(context, tGLView.getMask());
            }
        }
        tGLView.startCallback();
        Log.i(TAG, "::resume: END");
    }

    /**
     * Stops the latest recording first. Failures closing the view or the audio player are printed
     * and ignored so later steps still run. The SET_MASK worker thread is quit last.
     */
    public void close() {
        Log.i(TAG, "::close: START");
        stopRecord();
        if (tGLView != null) {
            try {
                tGLView.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (ENABLE_AUDIO_PLAYBACK) {
            if (audioPlayer != null) {
                try {
                    audioPlayer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        TrackerActivity.TrackerStop();
        Log.i(TAG, String.format("::close: END"));
        ThreadFactory.postQuit("SET_MASK");
    }

    /**
     * Each call starts a new CameraThread, which stops and reinitialises the tracker before
     * tracking resumes.
     */
    public void restart() {
        logBuildVersion(context);
        if (tGLView != null) {
            tGLView.resume();
        }
        startCamThread();
    }

    /**
     * The order matters. Callbacks are built before the view is created. The first onAction(0) and
     * onSwap run while audioPlayer is still null, so only the client's action callback gets
     * FaceAction index 0. The resumed flag is set before the camera thread so tracking starts, and
     * the audio player exists before setMask posts its work.
     */
    public void init(final InitParameters parameters) {
        TimeLogger.start("FromStart");
        initParameters = parameters;
        Log.d(TAG, "init: context:  " + context);
        if (context == null) {
            context = parameters.getContext();
        }
        logBuildVersion(context);
        trackerActivity = new TrackerActivity(context);
        TimeLogger.log("FromStart", "init01");
        drawCallBack = new FaceMaskDrawCallBack() {
            @Override
            public void onAction(int actionType) {
                if (ENABLE_AUDIO_PLAYBACK) {
                    if (audioPlayer != null) {
                        audioPlayer.onAction(actionType);
                    }
                }
                InitParameters.FaceActionCallback callback = parameters.getFaceActionCallback();
                if (callback != null) {
                    // actionType is used as a FaceAction ordinal, so it must be within the enum's
                    // range or the array lookup throws.
                    FaceAction action = FaceAction.values()[actionType];
                    Log.d(TAG, "onFaceAction actionType = " + action);
                    callback.onFaceAction(action);
                }
            }

            @Override
            public void onSwap() {
                if (ENABLE_AUDIO_PLAYBACK) {
                    if (audioPlayer == null) return;
                    audioPlayer.onSwap();
                }
            }
        };

        // Wraps the client's callback so it is looked up each time, which means a null client
        // callback is simply skipped.
        faceTrackingStateOffCallback = new InitParameters.FaceTrackingStateOffCallback() {
            @Override
            public void onFaceTrackingStateOff() {
                InitParameters.FaceTrackingStateOffCallback callback = parameters.getFaceTrackingStateOffCallback();
                if (callback != null)  callback.onFaceTrackingStateOff();
            }
        };

        drawCallBack.onAction(0);
        drawCallBack.onSwap();

        tGLView.onCreate(context,
                context.getFilesDir().getAbsolutePath(),
                parameters.getMaskType(),
                drawCallBack,
                new InitParameters.SurfaceReadyCallback() {
                    @Override
                    public void onSurfaceReady() {
                        InitParameters.SurfaceReadyCallback surfaceReadyCallback = parameters.getSurfaceReadyCallback();
                        if (surfaceReadyCallback != null) {
                            TimeLogger.logOnce("FromStart", "onSurfaceReady", "onSurfaceReady");
                            surfaceReadyCallback.onSurfaceReady();
                        }
                    }
                },
                faceTrackingStateOffCallback);
        TimeLogger.log("FromStart", "init02");
        mIsActivityResumed = true;
        startCamThread();
        TimeLogger.log("FromStart", "init03");
        if (ENABLE_AUDIO_PLAYBACK) {
            audioPlayer = new AudioPlayer();
        }
        TimeLogger.log("FromStart", "init04");
        // Applied later on the SET_MASK thread, where both the view and the new audio player
        // receive the mask.
        setMask(initParameters.getMaskType());
        TimeLogger.log("FromStart", "init05");
    }

    /**
     * Flip is 1 for the front camera and 0 for the rear. With add at 0, both branches reduce the
     * rotation modulo 360; for example 450 becomes 90 for either camera.
     */
    private void startCamThread() {
        Thread tCamThread;
        boolean isFrontCamera = initParameters.isFrontCamera();
        int add = 0, rotation = initParameters.getOrientation();
        if (isFrontCamera) { //Front Camera
            tCamThread = new Thread(new CameraThread(initParameters.getCameraFrameWidth(), initParameters.getCameraFrameHeight(), 1, (add + rotation) % 360));
        } else { //Rear Camera
            tCamThread = new Thread(new CameraThread(initParameters.getCameraFrameWidth(), initParameters.getCameraFrameHeight(), 0, (rotation - add + 360) % 360));
        }
        tCamThread.start();
    }

    /**
     * Stores the mask under the runnable's lock, then removes any pending post before posting
     * again, so at most one application is queued and it uses the newest mask.
     */
    public void setMask(MaskType maskType) {
        Log.i(TAG, "::setMask: type = " + maskType.getIndex());
        synchronized (runnableSetMask) {
            lastMask = maskType;
        }
        ThreadFactory.removeCallbacks("SET_MASK", runnableSetMask);
        ThreadFactory.post("SET_MASK", runnableSetMask);
    }

    public void privateSetMask(MaskType maskType) {
        tGLView.setMask(maskType);
        if (ENABLE_AUDIO_PLAYBACK) {
            if (audioPlayer != null) {
                audioPlayer.setMask(context, maskType);
            }
        }
    }

    /**
     * YUV420 frames are converted to RGB at the init frame size and sent tagged as RGB; other
     * formats pass through. The format goes to the native side as an enum ordinal, so
     * FrameFormat's declaration order matters.
     */
    public void setCameraFrame(byte[] data, FrameFormat format) {
        if (fpsCalculator == null) {
            fpsCalculator = new FPSCalculator("setCameraFrame");
        }
        fpsCalculator.onInvoked();

        long time = System.currentTimeMillis();
        if (format == FrameFormat.FRAME_FORMAT_YUV420) {
            if (colorConverter == null) {
                colorConverter = new ColorConverter();
            }
            data = colorConverter.convert(initParameters.getCameraFrameWidth(), initParameters.getCameraFrameHeight(), data);
            TrackerActivity.WriteFrameCamera(data, FrameFormat.FRAME_FORMAT_RGB.ordinal());
        } else {
            TrackerActivity.WriteFrameCamera(data, format.ordinal());
        }
    }

    /**
     * Same conversion as setCameraFrame, but it uses the frame size saved by captureImage. The
     * view is given the converted data and the format it is now in.
     */
    public void setCaptureFrame(byte[] data, FrameFormat format) {
        Log.i(TAG, "::setCaptureFrame: format=" + format);
        if (format == FrameFormat.FRAME_FORMAT_YUV420) {
            if (colorConverter == null) {
                colorConverter = new ColorConverter();
            }
            data = colorConverter.convert(captureImageParameters.getCameraFrameWidth(), captureImageParameters.getCameraFrameHeight(), data);
            TrackerActivity.WriteFrameCapture(data, FrameFormat.FRAME_FORMAT_RGB.ordinal());
        } else {
            TrackerActivity.WriteFrameCapture(data, format.ordinal());
        }
        // The view answers the pending captureImage once its frame is in.
        tGLView.onCaptureFrame(data,
                format == FrameFormat.FRAME_FORMAT_YUV420 ? FrameFormat.FRAME_FORMAT_RGB : format);
    }

    /**
     * Rate figures and status come straight from the native tracker.
     */
    public static float GetFps() {
        return TrackerActivity.GetFps();
    }

    public static float GetDisplayFps() {
        return TrackerActivity.GetDisplayFps();
    }

    public static String GetStatus() {
        return TrackerActivity.GetStatus();
    }

    /**
     * Runs once per start or restart. It stops any running tracker, initialises it from files
     * under the app's trackerdata directory, sets frame size, rotation and flip, and begins
     * tracking only if the engine is still resumed.
     */
    private final class CameraThread implements Runnable {
        private int cameraFrameWidth, cameraFrameHeight, cameraOrientation, cameraFlip;

        protected CameraThread(int cameraFrameWidth, int cameraFrameHeight, int cameraFlip, int cameraOrientation) {
            this.cameraFrameWidth = cameraFrameWidth;
            this.cameraFrameHeight = cameraFrameHeight;
            this.cameraOrientation = cameraOrientation;
            this.cameraFlip = cameraFlip;
        }

        @Override
        public void run() {
            Log.i(TAG, "::CameraThread: Start Tracking: camera width= " + cameraFrameWidth + " camera height= " + cameraFrameHeight);
            Log.i(TAG, "::CameraThread: orientation= " + cameraOrientation);
            TrackerActivity.setLogLevel(Log.getLogLevel());
            TrackerActivity.TrackerStop();
            // Tracker files are read from the directory that resource extraction fills, so
            // extraction must finish before the camera thread runs.
            String trackerDataDirectory = context.getFilesDir().getAbsolutePath() + "/" + "trackerdata/";
            trackerActivity.TrackerInit(trackerDataDirectory + "YOUR_LICENSE_KEY.vlc",
                    trackerDataDirectory + "Facial Features Tracker.cfg",
                    trackerDataDirectory + "uv_mapping.obj");
            TrackerActivity.setParameters(cameraFrameWidth, cameraFrameHeight, cameraOrientation, cameraFlip);
            if (mIsActivityResumed) {
                TrackerActivity.TrackFromCam();
            }
        }
    }

    static {
        // Runs once when the class loads. If a library is missing, loading throws and the class
        // cannot be used.
        System.loadLibrary("mmap_jni_fp");
        Log.i(TAG, "::library: mmap_jni_fp loaded");
        System.loadLibrary("opencv_java3");
        OpenCVLoader.initDebug();
    }

    /**
     * Compares version.txt bundled beside this class with the copy in destFolder. It returns true
     * when the copy is missing, the contents differ, or reading throws IOException.
     */
    public boolean isNeedToExtract(Application app, File destFolder) {
        InputStream assetsInputStream;
        FileInputStream filesInputStream;
        try {
            assetsInputStream = getClass().getResourceAsStream(VERSION_TXT);
            String assetsVersion = readVersion(new InputStreamReader(assetsInputStream));
            Log.i(TAG, "::copyAssetSync::isNeedToExtract:: assetsVersion(new): " + assetsVersion);
            assetsInputStream.close();

            File versionFile = new File(destFolder, VERSION_TXT);
            if (!versionFile.exists()) {
                return true;
            }

            filesInputStream = new FileInputStream(versionFile);
            String filesVersion = readVersion(new InputStreamReader(filesInputStream));
            Log.i(TAG, "::copyAssetSync::isNeedToExtract:: filesVersion(current): " + filesVersion);
            filesInputStream.close();
            // Exact comparison: whitespace or line-ending differences also trigger extraction.
            return !assetsVersion.equals(filesVersion);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Reads the whole stream in 64-char chunks and returns it untrimmed; an empty stream gives an
     * empty string.
     */
    private static String readVersion(InputStreamReader reader) throws IOException {
        char[] buffer = new char[64];
        StringBuilder version = new StringBuilder();
        int num;

        while ((num = reader.read(buffer)) > 0) {
            version.append(buffer, 0, num);
        }
        return version.toString();
    }

    /**
     * Overwrites destFolder's version.txt with the bundled one. Afterwards isNeedToExtract returns
     * false for as long as the bundled file is unchanged. IO errors are printed and swallowed.
     */
    public void copyVersionFile(Application app, File destFolder) {

        InputStream in;
        FileOutputStream out;
        try {
            in = getClass().getResourceAsStream(VERSION_TXT);
            File versionFile = new File(destFolder, VERSION_TXT);
            out = new FileOutputStream(versionFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void surfaceCreated(Object surfaceHolder) {
        Log.i(TAG, "::surfaceCreated: " + surfaceHolder);
        TimeLogger.log("FromStart", "surfaceCreated");
        tGLView.surfaceCreated(surfaceHolder);
    }

    /**
     * Adds the camera frame size from initParameters, so init must run before the surface changes.
     */
    public void surfaceChanged(Object surfaceHolder, int format, int width, int height) {
        Log.i(TAG, "::surfaceChanged:" + surfaceHolder);
        TimeLogger.log("FromStart", "surfaceChanged");
        tGLView.surfaceChanged(surfaceHolder, format, width, height, initParameters.getCameraFrameWidth(), initParameters.getCameraFrameHeight());
    }

    public void surfaceDestroyed(Object surfaceHolder) {
        Log.i(TAG, "::surfaceDestroyed:" + surfaceHolder);
        TimeLogger.log("FromStart", "surfaceDestroyed");
        tGLView.surfaceDestroyed(surfaceHolder);
    }

    /**
     * Returns null until setPreferences has been called.
     */
    public SharedPreferences getPreferences() {
        return mPreference;
    }

    public void setPreferences(Context context) {
        mPreference = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Logs the app's version name with SDK versions; any failure is only printed, so logging never
     * stops init or restart.
     */
    public static void logBuildVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            Log.i(TAG, "::logBuildVersion CAMERA_APK: " + version + ", FP_SDK: 20190603_0310PM, MAMS_SDK: " + Version.MAMS_JAR_VERSION);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLogLevel(int logLevel) {
        Log.setLogLevel(logLevel);
    }

    public void setShowLogs(boolean showLogs) {
        Log.showLogs(showLogs);
    }

    /**
     * Records the context so a later init keeps it, then starts asynchronous extraction;
     * completion is reported through the given listener.
     */
    public void copyResources(Context context, ResourceExtractor.CancelHandler cancelHandler, ResourceExtractor.OnProgressUpdateListener onProgressUpdateListener) {
        Log.i(TAG, "::copyResources: >> copyResourcesAsync");
        this.context = context;
        ResourceExtractor.copyResourcesAsync(context, cancelHandler, onProgressUpdateListener);
    }

    /**
     * An "ASSET" mask path is resolved under the app's files directory; any other type uses the
     * path as given. The native check returns an int, and any positive value means supported.
     */
    public static boolean isMaskSupported(Context context, MaskType maskType) {
        Log.i(TAG, "::isMaskSupported: index = " + maskType.getIndex());
        String themeDirectory;
        if (maskType.getType().equals("ASSET")) {
            themeDirectory = context.getFilesDir().getAbsolutePath() + "/" + maskType.getMaskPath() + "/";
        } else {
            themeDirectory = maskType.getMaskPath() + "/";
        }
        Log.i(TAG, "::isMaskSupported: themeDirectory:" + themeDirectory);
        String item = "theme.mv";
        int isSupported = TrackerActivity.isThemeSupported(maskType.getIndex(), item, themeDirectory);
        return isSupported > 0;
    }
}
