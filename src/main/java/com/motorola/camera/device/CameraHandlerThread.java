/*
 * Provides the background thread on which camera and media work runs, together with the state that
 * work shares. Each thread owns one CameraData. Callables running on it reach that object by
 * casting the current thread, so the device, sessions, recorder and player stored there are
 * reached through the thread that owns them.
 */
package com.motorola.camera.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.NonNull;

import com.motorola.camera.device.callables.CloseSessionListener;
import com.motorola.camera.device.callables.StopRepeatingListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The camera thread responsible for handling camera operations.
 */
public final class CameraHandlerThread extends HandlerThread {

    /**
     * Per-camera handles, kept in the map below and keyed by camera id.
     */
    public static final class CameraInfo {
        public CameraDevice mCameraDevice;
        public CameraCaptureSession mCaptureSession;
        public CameraCharacteristics mCameraCharacteristics;

        public CloseSessionListener mCloseSessionListener;
        public StopRepeatingListener mStopRepeatingListener;
    }

    public static final class CameraData {
        public CameraManager mCameraManager;
        public CameraManager.AvailabilityCallback mAvailabilityCallback;
        public int mDisplayOrientation;
        /**
         * Insertion-ordered, so iteration follows the order cameras were added.
         */
        public Map<String, CameraInfo> mCameraInfoMap = new LinkedHashMap<>();
        public boolean mCameraError = false;
        public MediaRecorder mRecorder;
        public MediaPlayer mPlayer;

        private CameraData() {}
    }

    private final CameraData mCameraData = new CameraData();

    public CameraHandlerThread() {
        // Named after the class and run at foreground priority.
        super(CameraHandlerThread.class.getSimpleName(), Process.THREAD_PRIORITY_FOREGROUND);
    }

    @NonNull
    public CameraData getCameraData() {
        return mCameraData;
    }
}
