/*
 * Runs camera and media operations on one background thread. Each static method wraps its
 * arguments in a callable and posts it to a handler bound to that thread's looper. The handler
 * runs the callables one at a time in posting order, and each callable posts its result back for
 * the UI thread. Some methods also hand the callable the same handler, which is bound to the
 * camera thread. The service and its thread are created on the first call to any static method.
 */
package com.motorola.camera.device;

import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.device.callables.AddOrRemoveAvailabilityListenerCallable;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.device.callables.CameraCallable;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureRequestCallable;
import com.motorola.camera.device.callables.CaptureRequestListener;
import com.motorola.camera.device.callables.CloseCameraCallable;
import com.motorola.camera.device.callables.CloseCaptureSessionCallable;
import com.motorola.camera.device.callables.CloseSessionListener;
import com.motorola.camera.device.callables.CreateCaptureRequestCallable;
import com.motorola.camera.device.callables.CreateCaptureRequestListener;
import com.motorola.camera.device.callables.CreateCaptureRequestsCallable;
import com.motorola.camera.device.callables.CreateCaptureSessionCallable;
import com.motorola.camera.device.callables.CreateCaptureSessionListener;
import com.motorola.camera.device.callables.CreateReprocCaptureRequestCallable;
import com.motorola.camera.device.callables.GetCharacteristicsCallable;
import com.motorola.camera.device.callables.GetCharacteristicsListener;
import com.motorola.camera.device.callables.MediaPlayerCallable;
import com.motorola.camera.device.callables.MediaStatusListener;
import com.motorola.camera.device.callables.OpenCameraCallable;
import com.motorola.camera.device.callables.OpenCameraListener;
import com.motorola.camera.device.callables.RecorderPauseCallable;
import com.motorola.camera.device.callables.RecorderPrepareCallable;
import com.motorola.camera.device.callables.RecorderPrepareListener;
import com.motorola.camera.device.callables.RecorderStartCallable;
import com.motorola.camera.device.callables.RecorderStartListener;
import com.motorola.camera.device.callables.RecorderStopCallable;
import com.motorola.camera.device.callables.SetRepeatingBurstCallable;
import com.motorola.camera.device.callables.SetRepeatingRequestCallable;
import com.motorola.camera.device.callables.SetRepeatingRequestListener;
import com.motorola.camera.device.callables.StopRepeatingListener;
import com.motorola.camera.device.callables.StopRepeatingRequestCallable;
import com.motorola.camera.fsm.RequestWrapper;

import java.util.List;

/**
 * Manages the camera thread.
 */
public class CameraService {

    public static void closeCamera(String cameraId, CameraListener cameraListener) {
        getInstance().addCallable(new CloseCameraCallable(cameraId, cameraListener));
    }

    public static void getCameraCharacteristics(GetCharacteristicsListener getCharacteristicsListener) {
        getInstance().addCallable(new GetCharacteristicsCallable(getCharacteristicsListener));
    }

    /**
     * A null availabilityListener unregisters the callback that was registered earlier. The
     * service handler is passed so availability events arrive on the camera thread.
     */
    public static void addRemoveAvailabilityListener(CameraListener cameraListener,
            CameraManager.AvailabilityCallback availabilityListener) {
        getInstance().addCallable(new AddOrRemoveAvailabilityListenerCallable(cameraListener,
                availabilityListener, getInstance().getHandler()));
    }

    /**
     * Hands the callable the service handler, which is bound to the camera thread, so callbacks it
     * registers with that handler run there.
     */
    public static void openCamera(String cameraId, CameraListener cameraListener,
            OpenCameraListener openCameraListener) {
        getInstance().addCallable(new OpenCameraCallable(cameraId, cameraListener,
                openCameraListener, getInstance().getHandler()));
    }

    /**
     * Taken from the queue only after every callable posted earlier, such as an earlier
     * openCamera, has returned from run.
     */
    public static void createCameraSession(String cameraId, List<Surface> surfaces,
            CameraListener cameraListener, CreateCaptureSessionListener createCaptureListener) {
        getInstance().addCallable(new CreateCaptureSessionCallable(cameraId, surfaces,
                cameraListener, createCaptureListener, getInstance().getHandler()));
    }

    /**
     * Closing is queued, so it runs after any capture or repeating request posted before it.
     */
    public static void closeCameraSession(String cameraId, CloseSessionListener closeSessionListener,
            CameraListener cameraListener) {
        getInstance().addCallable(new CloseCaptureSessionCallable(cameraId,
                closeSessionListener, cameraListener));
    }

    public static void createCaptureRequests(String cameraId, List<RequestWrapper> requests,
            CameraListener cameraListener) {
        getInstance().addCallable(new CreateCaptureRequestsCallable(cameraId, requests, cameraListener));
    }

    public static void createCaptureRequest(String cameraId, int requestType,
            CreateCaptureRequestListener requestListener) {
        getInstance().addCallable(new CreateCaptureRequestCallable(cameraId, requestType,
                requestListener));
    }

    public static void createReprocCaptureRequest(String cameraId, TotalCaptureResult inputResult,
            CreateCaptureRequestListener requestListener) {
        getInstance().addCallable(new CreateReprocCaptureRequestCallable(cameraId, inputResult,
                requestListener));
    }

    /**
     * Also receives the service handler, like capture, so callbacks registered with it run on the
     * camera thread.
     */
    public static void setRepeatingRequest(String cameraId, CaptureRequest captureRequest,
            CameraListener cameraListener, SetRepeatingRequestListener setRepeatingListener) {
        getInstance().addCallable(new SetRepeatingRequestCallable(cameraId, captureRequest,
                cameraListener, setRepeatingListener, getInstance().getHandler()));
    }

    public static void setRepeatingBurst(String cameraId, List<CaptureRequest> requests,
            CameraListener cameraListener, SetRepeatingRequestListener setRepeatingListener) {
        getInstance().addCallable(new SetRepeatingBurstCallable(cameraId, requests,
                cameraListener, setRepeatingListener, getInstance().getHandler()));
    }

    /**
     * Same as the three-argument form, with no stop listener.
     */
    public static void stopRepeatingRequest(String cameraId, CameraListener cameraListener) {
        stopRepeatingRequest(cameraId, null, cameraListener);
    }

    /**
     * stopRepeatingListener may be null, as the two-argument form passes.
     */
    public static void stopRepeatingRequest(String cameraId,
            StopRepeatingListener stopRepeatingListener, CameraListener cameraListener) {
        getInstance().addCallable(new StopRepeatingRequestCallable(cameraId,
                stopRepeatingListener, cameraListener));
    }

    /**
     * The session must already exist when this callable runs; otherwise the camera listener gets
     * an error.
     */
    public static void capture(String cameraId, CaptureRequest captureRequest,
            CameraListener cameraListener, CaptureRequestListener captureRequestListener) {
        getInstance().addCallable(new CaptureRequestCallable(cameraId, captureRequest,
                cameraListener, captureRequestListener, getInstance().getHandler()));
    }

    /**
     * Queued like every other call, so prepare, start, pause and stop run in the order they were
     * requested.
     */
    public static void prepareRecorder(MediaRecorderData mediaRecorderData, ParcelFileDescriptor pfd,
                                       RecorderPrepareListener recorderPrepareListener) {
        getInstance().addCallable(new RecorderPrepareCallable(mediaRecorderData, pfd, recorderPrepareListener));
    }

    public static void startRecorder(MediaStatusListener mediaStatusListener,
                                     RecorderStartListener recorderStartListener) {
        getInstance().addCallable(new RecorderStartCallable(mediaStatusListener, recorderStartListener));
    }

    /**
     * The listener is typed to receive a Long result.
     */
    public static void pauseRecorder(boolean pause, CallableListener<Long> callableListener) {
        getInstance().addCallable(new RecorderPauseCallable(pause, callableListener));
    }

    public static void stopRecorder(CallableListener<Long> callableListener) {
        getInstance().addCallable(new RecorderStopCallable(callableListener));
    }

    /**
     * Media playback is queued on the same thread as camera work.
     */
    public static void playTone(MediaStatusListener mediaStatusListener,
                                CameraListener callableListener) {
        getInstance().addCallable(new MediaPlayerCallable(mediaStatusListener, callableListener));
    }

    /**
     * The same handler that runs the callables, so callables given it can have callbacks delivered
     * on the camera thread.
     */
    private Handler getHandler() {
        return mServiceHandler;
    }

    /**
     * Each message carries the callable as its object; sendMessage appends it to the handler's
     * queue, so calls keep their order.
     */
    private void addCallable(final CameraCallable callable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(DEFAULT_MSG_TYPE, callable));
    }

    private CameraService() {
        CameraHandlerThread handlerThread = new CameraHandlerThread();
        // The thread must be started before getLooper, which waits for a started thread to create
        // its looper.
        handlerThread.start();
        mServiceHandler = new Handler(handlerThread.getLooper(),
                message -> {
                    ((CameraCallable) message.obj).run();
                    // Returning true marks the message handled, so Handler.handleMessage is not
                    // called.
                    return true;
                }
        );
    }

    private static CameraService getInstance() {
        return LazyLoader.INSTANCE;
    }

    /**
     * Holder class. The JVM initialises it, and so creates the service and its thread, on the
     * first getInstance call, and class initialisation makes this thread-safe.
     */
    private static final class LazyLoader {
        private static final CameraService INSTANCE = new CameraService();
    }

    /**
     * Written once in the constructor and read by every static method.
     */
    private volatile Handler mServiceHandler;

    /**
     * Only one message type is used; the handler callback does not check it.
     */
    private static final int DEFAULT_MSG_TYPE = 1;
}
