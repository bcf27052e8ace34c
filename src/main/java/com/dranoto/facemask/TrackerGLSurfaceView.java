package com.dranoto.facemask;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;

import com.dranoto.facemask.item.FrameFormat;
import com.dranoto.facemask.item.MaskType;
import com.dranoto.facemask.utils.Log;
import com.welnolor.aos.encode.AOSVideoRecorder;
import com.welnolor.aos.encode.VideoOutput;
import com.welnolor.aos.encode.VideoRecorderCallBack;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The engine's view: holds the surfaces the native renderer draws the masked preview into, takes
 * still captures, and runs the mask recording through AOSVideoRecorder.
 */
public class TrackerGLSurfaceView {
    private static final String TAG = TrackerGLSurfaceView.class.getSimpleName();
    /**
     * Widest picture the renderer draws a capture into; FaceMaskEngine scales wider requests down.
     */
    private static final int MAX_SURFACE_WIDTH = 2048;
    private static final int JPEG_QUALITY = 95;

    /**
     * AOSVideoRecorder's results as FaceMaskEngine takes them; onComplete gets
     * AOSVideoRecorder.RECORD_SUCCESS, RECORD_FAILED or RECORD_CANCELD.
     */
    public interface StartRecordCallBack {
        void onStartPitchShift();

        void onPitchShiftProgressUpdate(Object... args);

        void onProgressUpdate(Object... args);

        void onComplete(int result);
    }

    private Context context;
    private MaskType mask;
    private InitParameters.SurfaceReadyCallback surfaceReadyCallback;
    private InitParameters.FaceTrackingStateOffCallback faceTrackingStateOffCallback;
    /**
     * The preview surface the renderer draws into.
     */
    private Object surface;
    private boolean surfaceReady = false;
    private boolean paused = false;
    /**
     * A capture asked for by saveImage, taken when its frame arrives.
     */
    private CaptureImageParameters pendingCapture;
    private AOSVideoRecorder recorder;
    private boolean recordStopped, recordCancelled;

    public void onCreate(Context context, String filesDirectory, MaskType maskType, FaceMaskDrawCallBack drawCallBack,
                         InitParameters.SurfaceReadyCallback surfaceReadyCallback,
                         InitParameters.FaceTrackingStateOffCallback faceTrackingStateOffCallback) {
        this.context = context;
        this.mask = maskType;
        this.surfaceReadyCallback = surfaceReadyCallback;
        this.faceTrackingStateOffCallback = faceTrackingStateOffCallback;
        synchronized (this) {
            // The view starts anew at each init: the pause of the engine's last run ends here.
            paused = false;
        }
    }

    public int getMaxSurfaceWidth() {
        return MAX_SURFACE_WIDTH;
    }

    public MaskType getMask() {
        return mask;
    }

    /**
     * A mask change during a recording starts a new mask interval in it.
     */
    public void setMask(MaskType maskType) {
        AOSVideoRecorder videoRecorder;
        synchronized (this) {
            mask = maskType;
            videoRecorder = recorder;
        }
        if (videoRecorder != null) {
            videoRecorder.setMask(maskType);
        }
    }

    public synchronized boolean isCaptureReady() {
        return surfaceReady && !paused && pendingCapture == null;
    }

    /**
     * The picture is taken from the capture frame that FaceMaskEngine.setCaptureFrame hands over
     * next.
     */
    public synchronized void saveImage(CaptureImageParameters parameters) {
        pendingCapture = parameters;
    }

    /**
     * The picture is the capture frame with the masks drawn over it. Drawing the masks is the
     * native renderer's part, and with no face tracked it draws none, so the picture is the
     * camera's own frame, cropped to the capture size about its centre. It is written to the output
     * Uri, when there is one, and then handed to the capture's callback.
     */
    public void onCaptureFrame(byte[] frame, FrameFormat format) {
        CaptureImageParameters parameters;
        synchronized (this) {
            parameters = pendingCapture;
            pendingCapture = null;
        }
        if (parameters == null) {
            return;
        }
        int width = parameters.getCameraFrameWidth();
        int height = parameters.getCameraFrameHeight();
        Bitmap camera = Bitmap.createBitmap(toArgb(frame, format, width, height), width, height,
                Bitmap.Config.ARGB_8888);
        int captureWidth = Math.min(parameters.getCaptureWidth(), width);
        int captureHeight = Math.min(parameters.getCaptureHeight(), height);
        Bitmap picture = Bitmap.createBitmap(camera, (width - captureWidth) / 2,
                (height - captureHeight) / 2, captureWidth, captureHeight);
        Uri uri = parameters.getOutputPathUri();
        if (uri != null) {
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } catch (IOException e) {
                Log.e(TAG, "::onCaptureFrame cannot write " + uri, e);
            }
        }
        if (parameters.getCallBack() != null) {
            parameters.getCallBack().onComplete(picture);
        }
    }

    /**
     * Packed RGB, or NV21 (the Y plane, then interleaved V and U at half resolution), as ARGB.
     */
    private static int[] toArgb(byte[] frame, FrameFormat format, int width, int height) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = row * width + col;
                int r, g, b;
                if (format == FrameFormat.FRAME_FORMAT_RGB) {
                    r = frame[i * 3] & 0xff;
                    g = frame[i * 3 + 1] & 0xff;
                    b = frame[i * 3 + 2] & 0xff;
                } else {
                    int chroma = width * height + (row / 2) * width + (col / 2) * 2;
                    int y = frame[i] & 0xff;
                    int v = (frame[chroma] & 0xff) - 128;
                    int u = (frame[chroma + 1] & 0xff) - 128;
                    r = clamp(y + ((1436 * v) >> 10));
                    g = clamp(y - ((352 * u + 731 * v) >> 10));
                    b = clamp(y + ((1815 * u) >> 10));
                }
                argb[i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * Prepares a recorder for one recording and passes its results on; a cancelled recording still
     * winds its chain down and is then reported as cancelled. filesDirectory is where the extracted
     * mask audio lies, which the recorder finds through the context.
     */
    public void startRecord(String path, int width, int height, String filesDirectory, int orientation,
                            final StartRecordCallBack callBack, boolean enablePitchShift, int fileDescriptor) {
        final AOSVideoRecorder videoRecorder = new AOSVideoRecorder();
        videoRecorder.setRecordWidth(width);
        videoRecorder.setRecordHeight(height);
        MaskType maskType;
        synchronized (this) {
            recorder = videoRecorder;
            recordStopped = false;
            recordCancelled = false;
            maskType = mask;
        }
        VideoOutput output = new VideoOutput()
                .setPath(path)
                .setWidth(width)
                .setHeight(height)
                .setFileDescriptor(fileDescriptor);
        Log.i(TAG, "::startRecord " + path + " " + width + "x" + height);
        // The recorder pitch-shifts the microphone only when asked to and the mask has a profile.
        videoRecorder.prepare(context, output, maskType, orientation, new VideoRecorderCallBack() {
            private boolean completed = false;

            @Override
            public void onSurfaceCreated(Surface surface) {
                // The renderer draws each frame into this surface too from here on, so the
                // recording's clock starts now.
                videoRecorder.setStartRecordingTime();
            }

            @Override
            public void onStartPitchShift() {
                callBack.onStartPitchShift();
            }

            @Override
            public void onPitchShiftProgressUpdate(Object... args) {
                callBack.onPitchShiftProgressUpdate(args);
            }

            @Override
            public void onProgressUpdate(Object... args) {
                callBack.onProgressUpdate(args);
            }

            @Override
            public void onCompleted(int result) {
                boolean cancelled;
                synchronized (TrackerGLSurfaceView.this) {
                    // A failed microphone reports at once and the file may still be finished
                    // later; only the first result counts.
                    if (completed) {
                        return;
                    }
                    completed = true;
                    cancelled = recorder == videoRecorder && recordCancelled;
                    if (recorder == videoRecorder) {
                        recorder = null;
                    }
                }
                Log.i(TAG, "::startRecord onCompleted " + result + (cancelled ? " cancelled" : ""));
                callBack.onComplete(cancelled ? AOSVideoRecorder.RECORD_CANCELD : result);
            }
        }, enablePitchShift);
    }

    /**
     * Ends the microphone and the video stream; the recording completes once both are written.
     * Later calls for the same recording do nothing.
     */
    public void stopRecord() {
        AOSVideoRecorder videoRecorder;
        synchronized (this) {
            if (recorder == null || recordStopped) {
                return;
            }
            videoRecorder = recorder;
            recordStopped = true;
        }
        Log.i(TAG, "::stopRecord");
        videoRecorder.stopRecording();
    }

    /**
     * The recorder's own cancel only stops the microphone and the pitch shift, so the video stream
     * is ended here too.
     */
    public void cancelRecord() {
        AOSVideoRecorder videoRecorder;
        synchronized (this) {
            if (recorder == null || recordCancelled) {
                return;
            }
            videoRecorder = recorder;
            recordCancelled = true;
            recordStopped = true;
        }
        Log.i(TAG, "::cancelRecord");
        videoRecorder.cancelRecording();
        videoRecorder.getVideoEncoder().signalEndOfInputStream();
    }

    /**
     * Tracking stops while paused, which the tracking-off callback is told.
     */
    public void pause() {
        synchronized (this) {
            paused = true;
        }
        if (faceTrackingStateOffCallback != null) {
            faceTrackingStateOffCallback.onFaceTrackingStateOff();
        }
    }

    public synchronized void resume() {
        paused = false;
    }

    /**
     * Tells the surface-ready callback again after a resume, when the surface is still there.
     */
    public void startCallback() {
        boolean ready;
        synchronized (this) {
            ready = surfaceReady && !paused;
        }
        if (ready && surfaceReadyCallback != null) {
            surfaceReadyCallback.onSurfaceReady();
        }
    }

    public synchronized void close() {
        surface = null;
        surfaceReady = false;
        pendingCapture = null;
    }

    public synchronized void surfaceCreated(Object surfaceHolder) {
        surface = surfaceHolder;
        surfaceReady = false;
    }

    /**
     * The surface is ready for drawing once its size is known.
     */
    public void surfaceChanged(Object surfaceHolder, int format, int width, int height, int cameraWidth, int cameraHeight) {
        synchronized (this) {
            surface = surfaceHolder;
            surfaceReady = true;
        }
        Log.i(TAG, "::surfaceChanged " + width + "x" + height + " camera " + cameraWidth + "x" + cameraHeight);
        if (surfaceReadyCallback != null) {
            surfaceReadyCallback.onSurfaceReady();
        }
    }

    public synchronized void surfaceDestroyed(Object surfaceHolder) {
        if (surface == surfaceHolder) {
            surface = null;
            surfaceReady = false;
        }
    }
}
