/*
 * Answers a camera session's capture calls: submit records single and burst requests in sCaptures,
 * numbers each sequence, and runs or posts one callback chain per request. Sessions with a
 * repeating request stay in sOpenSessions, where frame() resubmits them and repeatingRequests()
 * reads them. reset() clears those two collections, but not the frame or sequence counters.
 */
package stubs;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the camera device's capture session (not part of the app). Each capture, and the
 * first frame of each repeating request, is answered on the caller's handler as a device would:
 * capture started, a picture for each ImageReader target, then the completed result. Later frames
 * of a repeating request come with {@link #frame()}, which the host calls as frames go by.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    /** 30 frames a second. */
    private static final long FRAME_NS = 33_333_333L;

    /** Changed on the app's camera thread while the host's frames read it. */
    private static final Set<StandInCaptureSession> sOpenSessions =
            Collections.synchronizedSet(new LinkedHashSet<>());
    private static final List<CaptureRequest> sCaptures = new ArrayList<>();
    private static long sFrameNumber;
    private static int sSequenceId;

    @RealObject
    private CameraCaptureSessionImpl mSession;
    private volatile List<CaptureRequest> mRepeating = Collections.emptyList();
    private CaptureCallback mRepeatingCallback;
    private Handler mRepeatingHandler;

    @Implementation
    protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return submit(Collections.singletonList(request), callback, handler, false);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CaptureCallback callback,
            Handler handler) {
        return submit(requests, callback, handler, false);
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback,
            Handler handler) {
        return setRepeatingBurst(Collections.singletonList(request), callback, handler);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback callback,
            Handler handler) {
        mRepeating = new ArrayList<>(requests);
        mRepeatingCallback = callback;
        mRepeatingHandler = handler;
        sOpenSessions.add(this);
        return submit(mRepeating, callback, handler, true);
    }

    @Implementation
    protected void stopRepeating() {
        mRepeating = Collections.emptyList();
    }

    @Implementation
    protected void abortCaptures() {
        mRepeating = Collections.emptyList();
    }

    @Implementation
    @Override
    protected void close() {
        mRepeating = Collections.emptyList();
        sOpenSessions.remove(this);
        super.close();
    }

    /**
     * Delivers the next frame of every repeating request.
     */
    public static void frame() {
        List<StandInCaptureSession> sessions;
        synchronized (sOpenSessions) {
            sessions = new ArrayList<>(sOpenSessions);
        }
        for (StandInCaptureSession session : sessions) {
            List<CaptureRequest> repeating = session.mRepeating;
            if (!repeating.isEmpty()) {
                session.submit(repeating, session.mRepeatingCallback,
                        session.mRepeatingHandler, true);
            }
        }
    }

    /**
     * The requests that the open sessions repeat, as the device streams them.
     */
    public static List<CaptureRequest> repeatingRequests() {
        List<CaptureRequest> requests = new ArrayList<>();
        synchronized (sOpenSessions) {
            for (StandInCaptureSession session : sOpenSessions) {
                requests.addAll(session.mRepeating);
            }
        }
        return requests;
    }

    /**
     * Forgets the sessions and captures of an earlier run.
     */
    public static void reset() {
        sOpenSessions.clear();
        synchronized (sCaptures) {
            sCaptures.clear();
        }
    }

    /**
     * The single and burst requests the device was asked for since the start, oldest first (what
     * a still capture carried, such as its JPEG orientation).
     */
    public static List<CaptureRequest> captures() {
        synchronized (sCaptures) {
            return new ArrayList<>(sCaptures);
        }
    }

    private int submit(List<CaptureRequest> requests, CaptureCallback callback, Handler handler,
            boolean repeating) {
        final int sequenceId = ++sSequenceId;
        if (!repeating) {
            synchronized (sCaptures) {
                sCaptures.addAll(requests);
            }
        }
        Runnable answer = () -> {
            long lastFrame = 0;
            for (CaptureRequest request : requests) {
                lastFrame = ++sFrameNumber;
                long timestamp = lastFrame * FRAME_NS;
                if (callback != null) {
                    callback.onCaptureStarted(mSession, request, timestamp, lastFrame);
                }
                for (Surface target : request.getTargets()) {
                    StandInImage.deliver(target, timestamp);
                }
                if (callback != null) {
                    callback.onCaptureCompleted(mSession, request,
                            result(request, timestamp, sequenceId));
                }
            }
            // A repeating sequence never gets onCaptureSequenceCompleted or
            // onCaptureSequenceAborted here, even after stopRepeating or close. A real session
            // ends a repeating sequence with one of them.
            if (callback != null && !repeating) {
                callback.onCaptureSequenceCompleted(mSession, sequenceId, lastFrame);
            }
        };
        if (handler != null) {
            handler.post(answer);
        } else {
            // With a null handler the callbacks run at once, before capture returns. A real
            // session posts them to the calling thread's looper instead.
            answer.run();
        }
        return sequenceId;
    }

    /**
     * A converged exposure, and a focus that locks when a trigger asks for it.
     */
    private static TotalCaptureResult result(CaptureRequest request, long timestamp,
            int sequenceId) {
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        Boolean aeLock = request.get(CaptureRequest.CONTROL_AE_LOCK);
        int afState;
        // Focus locks on the frame that carries the trigger, with no scanning state before it,
        // unlike a real device.
        if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (afMode != null && (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        } else {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        }
        TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder()
                .setSequenceId(sequenceId)
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AE_STATE, Boolean.TRUE.equals(aeLock)
                        ? CaptureResult.CONTROL_AE_STATE_LOCKED
                        : CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.LENS_STATE, CaptureResult.LENS_STATE_STATIONARY)
                .set(CaptureResult.FLASH_STATE, CaptureResult.FLASH_STATE_READY);
        // The device reports the controls it ran with, as the request set them.
        echo(builder, request, CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE);
        echo(builder, request, CaptureRequest.CONTROL_AF_REGIONS, CaptureResult.CONTROL_AF_REGIONS);
        echo(builder, request, CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE);
        echo(builder, request, CaptureRequest.CONTROL_AE_LOCK, CaptureResult.CONTROL_AE_LOCK);
        echo(builder, request, CaptureRequest.CONTROL_AE_REGIONS, CaptureResult.CONTROL_AE_REGIONS);
        echo(builder, request, CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                CaptureResult.CONTROL_AE_TARGET_FPS_RANGE);
        echo(builder, request, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER);
        echo(builder, request, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        echo(builder, request, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                CaptureResult.CONTROL_AE_ANTIBANDING_MODE);
        return builder.build();
    }

    private static <T> void echo(TotalCaptureResultBuilder builder, CaptureRequest request,
            CaptureRequest.Key<T> requestKey, CaptureResult.Key<T> resultKey) {
        T value = request.get(requestKey);
        if (value != null) {
            builder.set(resultKey, value);
        }
    }
}
