/*
 * Closes every open capture session one at a time, newest first. The first close is requested on
 * the calling thread. Each time a session reports closed, a CloseSessionListenerWrapper posts the
 * close of the next id to a dedicated HandlerThread, so the closes are chained rather than issued
 * together. After the last session closes, the mode setup's builders are cleared and the thread's
 * looper quits. An optional CloseSessionListener hears every close, and a CameraListener receives
 * each close call's result.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CloseSessionListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.CameraStatusStateMachine;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Runnable responsible for close capture sessions
 */
public class CloseCaptureSessionRunnable extends CameraRunnable implements CameraListener {

    private static final String TAG = CloseCaptureSessionRunnable.class.getSimpleName();
    /**
     * Name of the HandlerThread that runs the chained close calls.
     */
    private static final String CLOSE_SESSION_THREAD_NAME = "ClosCaptureSessionThread";

    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        super.run(state, fsmContext, data);
        // No per-session listener is given here; failures arrive in onError as an ERROR trigger
        // without a state.
        closeAllSessions(fsmContext, null, this);
    }

    @Override
    public void onComplete(Void e) {

    }

    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
    }

    static void closeAllSessions(FsmContext context, CloseSessionListener listener,
                                 CameraListener cameraListener) {
        stopAllPreviews(context, listener, cameraListener);
    }

    private static void stopAllPreviews(FsmContext context, CloseSessionListener listener,
                                        CameraListener cameraListener) {
        // close the preview in order
        CameraStatusStateMachine cameraStatusStateMachine
                = (CameraStatusStateMachine) context
                .getSubStateMachine(FsmContext.SubStateMachineType.CAMERA_STATUS);
        List<String> cameraIds = cameraStatusStateMachine.getOpenSessionCameraIds();
        // reverse list so that the last opened session gets closed first
        Collections.reverse(cameraIds);
        // A new thread is started on each call and is only stopped when the final session close
        // arrives.
        final HandlerThread closeSessionListenerThread = new HandlerThread(CLOSE_SESSION_THREAD_NAME);
        closeSessionListenerThread.start();
        final Handler closeSessionListenerHandler = new Handler(closeSessionListenerThread.getLooper());
        closeCameraSessions(context, cameraIds, listener, cameraListener, closeSessionListenerHandler);
    }

    private static void closeCameraSessions(FsmContext context,
                                            List<String> cameraIdList,
                                            CloseSessionListener closeSessionListener,
                                            CameraListener completeRunnable, Handler handler) {
        if (Util.DEBUG) {
            Log.d(TAG, "closeCameraSessions");
        }
        // The iterator is shared with the wrapper, which advances it after each close; it is the
        // only record of how far the chain has got.
        ListIterator<String> iterator = cameraIdList.listIterator();
        // With no open sessions, no close is requested and no listener is called.
        if (iterator.hasNext()) {
            String nextCamera = iterator.next();
            CloseSessionListener sessionListenerWrapper =
                    new CloseSessionListenerWrapper(context, iterator, closeSessionListener,
                            completeRunnable, handler);
            CameraService.closeCameraSession(nextCamera,
                    sessionListenerWrapper, completeRunnable);
        }
    }

    private static class CloseSessionListenerWrapper implements CloseSessionListener {
        private final ListIterator<String> mIterator;
        private final FsmContext mFsmContext;
        private final CloseSessionListener mCloseSessionListener;
        private final CameraListener mCameraListener;
        private final Handler mHandler;

        private CloseSessionListenerWrapper(FsmContext context, ListIterator<String> iterator,
                                    CloseSessionListener closeSessionListener,
                                    CameraListener cameraListener, Handler handler) {
            mIterator = iterator;
            mCloseSessionListener = closeSessionListener;
            mCameraListener = cameraListener;
            mHandler = handler;
            mFsmContext = context;
        }

        @Override
        public void onSessionClose() {
            // An exhausted iterator means the session that just closed was the last one.
            if (!mIterator.hasNext()) {
                mFsmContext.getModeSetup().clearBuilders();
                // quitSafely lets messages already posted run before the looper stops.
                mHandler.getLooper().quitSafely();
            } else {
                // Posting moves the next close off the thread that delivered this callback and
                // onto the dedicated thread.
                mHandler.post(() -> {
                    CameraService.closeCameraSession(mIterator.next(), CloseSessionListenerWrapper.this, mCameraListener);
                });
            }
            // The outer listener is told of every session close, after the next close has been
            // queued; CloseAppRunnable counts these calls on its latch.
            if (mCloseSessionListener != null) {
                mCloseSessionListener.onSessionClose();
            }
        }
    }
}
