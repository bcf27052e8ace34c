/*
 * Wraps one face-mask rendering engine for the camera app. Most engine calls are funnelled through
 * MotFaceMaskService, so they run one after another on a single background thread, in the order
 * the static methods were called. A caller typically stores a mask, copies assets with an
 * Activity, initializes, attaches a surface and feeds preview frames. Still captures pass a frame
 * through setCaptureFrame and are triggered by captureImage, and videos go through startRecord and
 * stopRecord. State shared across calls lives on the singleton: the mask, the Activity used for
 * content-resolver work, readiness flags set from engine callbacks, the face-action listener and
 * the video being recorded. Finished photos and videos are handed to the app's saving services.
 */
package com.motorola.camera.facemask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsManager;
import com.dranoto.facemask.CaptureImageParameters;
import com.dranoto.facemask.FaceMaskEngine;
import com.dranoto.facemask.InitParameters;
import com.dranoto.facemask.StartRecordParameters;
import com.dranoto.facemask.item.FaceAction;
import com.dranoto.facemask.item.FrameFormat;
import com.dranoto.facemask.item.MaskType;
import com.dranoto.facemask.task.ResourceExtractor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class MotFaceMask {
    private static final String TAG = MotFaceMask.class.getSimpleName();
    /**
     * Recording limit in microseconds (10 s), passed to the engine as its maximum output duration.
     */
    private static final long MAX_DURATION_US = 10000000;
    /**
     * Shorter limit (7.5 s) checked in the record progress callback. Once a video timestamp passes
     * it, recording is stopped, so clips end before the engine's 10 s cap.
     */
    private static final long MAX_DURATION_US_MOT = 7500000;
    /** Record status success. */
    private static final int RECORD_STATUS_COMPLETED = 1;
    /** Record status failed. */
    private static final int RECORD_STATUS_FAILED = -1;
    /** Record status canceled. */
    private static final int RECORD_STATUS_CANCELED = -2;
    /**
     * Recorded video is square, 720 by 720, whatever the camera frame size.
     */
    public static final int VIDEO_OUTPUT_WIDTH = 720;
    public static final int VIDEO_OUTPUT_HEIGHT = 720;
    /**
     * Sizes used when building the still-capture parameters in captureImage.
     */
    public static final int CAPTURE_IMAGE_WIDTH = 1280;
    public static final int CAPTURE_IMAGE_HEIGHT = 960;
    /**
     * Preview frame size. init passes the same 640 by 480 to the engine as literals, so the two
     * must change together.
     */
    public static final int CAMERA_FRAME_WIDTH = 640;
    public static final int CAMERA_FRAME_HEIGHT = 480;
    /**
     * Maps display rotation (Surface.ROTATION_*) to a degree offset used by getOrientation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Mask chosen by setMask. init reads it when its posted task runs, and close clears it.
     */
    private MaskType mMask;
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Created once with the singleton and reused across init/close cycles; close does not replace
     * it.
     */
    private FaceMaskEngine mFaceMaskEngine;
    /**
     * Set only by the first copyAsset call; later calls keep the first Activity. startRecord and
     * the record completion callback use its content resolver.
     */
    private Activity mActivity = null;
    /**
     * Set true by the engine's surface-ready callback and reset by close.
     */
    private boolean mIsSurfaceReady = false;
    /**
     * Set true on the service thread only after engine.init returns. setMask uses it to decide
     * whether to forward the mask.
     */
    private boolean mIsInitialized = false;
    /**
     * Single listener: addActionListener replaces any previous one, and null turns forwarding off.
     */
    private FaceActionListener mActionListener = null;
    private static final boolean ENABLE_PITCH_SHIFT = true;
    /**
     * Video being recorded. startRecord sets it, the completion callback reads it, and it is
     * cleared only on successful completion.
     */
    private CapturedVideoData mCurrentVideoData = null;
    private static MotFaceMask sInstance;

    private MotFaceMask() {
        mFaceMaskEngine = new FaceMaskEngine();
    }

    /**
     * Lazily creates the singleton. It is synchronized so that concurrent first calls still create
     * one instance.
     */
    public static synchronized MotFaceMask getInstance() {
        if (sInstance == null) {
            sInstance = new MotFaceMask();
        }
        return sInstance;
    }

    public boolean isSurfaceReady() {
        return mIsSurfaceReady;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public static MaskType getMask() {
        return getInstance().mMask;
    }

    /**
     * Stores the mask at once. If the engine is not yet initialized, nothing is posted, and a
     * queued init picks the mask up through getMask when its task runs. Once initialized, the
     * change is forwarded on the service thread, behind any tasks already queued.
     */
    public static void setMask(final MaskType mask) {
        getInstance().mMask = mask;
        if (!getInstance().isInitialized()) {
            return;
        }

        MotFaceMaskService.postRunnable(new Runnable() {
            @Override
            public void run() {
                getInstance().mFaceMaskEngine.setMask(mask);
            }
        });
    }

    /**
     * Combines the current camera's sensor orientation with the display rotation. Example: sensor
     * 270 with ROTATION_0 gives (270 + 270 + 90) % 360 = 270, and sensor 270 with ROTATION_90
     * gives (270 + 270 + 0) % 360 = 180. An unmapped rotation reads as 0 from the SparseIntArray.
     */
    private int getOrientation() {
        int sensorOrientation = SettingsManager.getCharacteristics(SettingsManager.getCurrentCameraId())
                .get(CameraCharacteristics.SENSOR_ORIENTATION);
        int deviceOrientaion = ARselfieApp.getInstance().getRotation();

        return (sensorOrientation + 270 + ORIENTATIONS.get(deviceOrientaion)) % 360;
    }

    /**
     * Records the Activity only if none is stored yet. Then, on the service thread, it extracts
     * the engine's resources and sets engine logging: debug level in debug builds, errors only
     * otherwise. Extraction outcomes are only logged, so callers get no result back.
     */
    public static void copyAsset(final Activity context) {
        if (getInstance().mActivity == null) {
            getInstance().mActivity = context;
        }
        MotFaceMaskService.postRunnable(new Runnable() {
            @Override
            public void run() {
                getInstance().mFaceMaskEngine.copyResources(context, null, new ResourceExtractor.OnProgressUpdateListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "copyResources onSuccess.");
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "copyResources onError.");
                    }

                    @Override
                    public void onStart(boolean isFinished) {
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "copyResources onComplete.");
                    }

                    @Override
                    public void onProgress(float v) {
                    }
                });

                int logLevel = Util.DEBUG ?
                        Log.DEBUG : Log.ERROR;
                getInstance().mFaceMaskEngine.setLogLevel(logLevel);
                getInstance().mFaceMaskEngine.setShowLogs(true);
            }
        });
    }

    /**
     * Builds the engine's start-up parameters on the service thread, so the camera id, orientation
     * and mask are read when the task runs, not when init is called. The callbacks it registers
     * set mIsSurfaceReady, forward face actions to the listener and log tracking loss.
     */
    public static void init() {
        if (Util.DEBUG) {
            Log.d(TAG, "FaceMaskEngine init");
        }

        MotFaceMaskService.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The front-camera flag comes from comparing the current camera id with the front
                // camera id.
                boolean isFrontCamera = SettingsManager.getCurrentCameraId()
                        .equals(SettingsManager.getFrontCamera());
                int orientation = MotFaceMask.getInstance().getOrientation();

                InitParameters initParameters = new InitParameters()
                        .setContext(ARselfieApp.getInstance().getApplicationContext())
                        .setCamera(isFrontCamera, orientation, 640, 480)
                        .setMaskType(MotFaceMask.getMask())
                        .setSurfaceReadyCallback(new InitParameters.SurfaceReadyCallback() {
                            @Override
                            public void onSurfaceReady() {
                                if (Util.DEBUG) {
                                    Log.d(TAG, "Face mask engine - onSurfaceReady");
                                }
                                // Stays true until close resets it.
                                getInstance().mIsSurfaceReady = true;
                            }
                        })
                        .setFaceActionCallback(new InitParameters.FaceActionCallback() {
                            @Override
                            public void onFaceAction(FaceAction action) {
                                if (Util.DEBUG) {
                                    Log.d(TAG, "onFaceAction action = " + action.toString());
                                }
                                // The listener is read at callback time, so one added after init
                                // still receives actions.
                                if (getInstance().mActionListener != null) {
                                    getInstance().mActionListener.onFaceAction(action);
                                }
                            }
                        })
                        .setFaceTrackingStateOffCallback(new InitParameters.FaceTrackingStateOffCallback() {

                            @Override
                            public void onFaceTrackingStateOff() {
                                if (Util.DEBUG) {
                                    Log.d(TAG, "onFaceTrackingStateOff");
                                }
                            }
                        });
                getInstance().mFaceMaskEngine.init(initParameters);

                // Set only after init returns, so setMask calls made while init is still queued
                // only store the mask.
                getInstance().mIsInitialized = true;
            }
        });
    }

    /**
     * Posts surfaceCreated and surfaceChanged in one task, so the engine always sees them in that
     * order for the same surface.
     */
    public static void setUpSurface(final Surface surface, final int imageFormat, final int width, final int height) {
        MotFaceMaskService.postRunnable(new Runnable() {
            @Override
            public void run() {
                getInstance().mFaceMaskEngine.surfaceCreated(surface);
                getInstance().mFaceMaskEngine.surfaceChanged(surface, imageFormat, width, height);
            }
        });
    }

    /**
     * A null surface is accepted and ignored when the task runs.
     */
    public static void surfaceDestroyed(final Surface surface) {
        MotFaceMaskService.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (surface != null) {
                    getInstance().mFaceMaskEngine.surfaceDestroyed(surface);
                }
            }
        });
    }

    /**
     * Hands over the same array reference later, on the service thread. The caller must not modify
     * the array until the task has run.
     */
    public static void setCameraFrame(final byte[] frame, final FrameFormat frameFormat) {
        MotFaceMaskService.postRunnable(new Runnable() {
            @Override
            public void run() {
                getInstance().mFaceMaskEngine.setCameraFrame(frame, frameFormat);
            }
        });
    }

    /**
     * On the service thread, creates the output file for the record and, if the engine reports
     * capture ready, asks it to render the masked still into that Uri. If file creation throws,
     * the error text goes into the record's shot bundle and a null Uri is still passed on. If the
     * engine is not ready, nothing is captured and the record stays registered.
     */
    public static void captureImage(final ImageCaptureRecord record) {
        MotFaceMaskService.postRunnable(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;

                try {
                    uri = Storage.createFile(record.mStorageLocation, record.mFileName);
                } catch (IOException e) {
                    record.mShotBundle.putString("error_message", e.getMessage());
                }

                if (Util.DEBUG) {
                    Log.d(TAG, "FaceMask capture path is " + uri);
                }

                if (getInstance().mFaceMaskEngine.isCaptureReady()) {
                    final Uri finalUri = uri;
                    getInstance().mFaceMaskEngine.captureImage(new CaptureImageParameters()
                            .setOutputPath(uri)
                            .setCaptureSize(CAPTURE_IMAGE_HEIGHT, CAPTURE_IMAGE_HEIGHT)
                            .setCameraFrameSize(CAPTURE_IMAGE_WIDTH, CAPTURE_IMAGE_HEIGHT)
                            .setCallBack(new CaptureImageParameters.CallBack() {
                                    @Override
                                    public void onComplete(Bitmap image) {
                                        if (Util.DEBUG) {
                                            Log.d(TAG, "FaceMask captureImage onComplete.");
                                        }
                                        // Saving happens only for a non-null bitmap. The Holder
                                        // takes its size from the record's first capture holder,
                                        // so that list must not be empty.
                                        if (image != null && record != null) {
                                            SaveImageService.saveImage(new Holder(record.mSeqId,
                                                    record.mCaptureHolders.get(0).mDataSize,
                                                    finalUri, record));
                                            // Removes the record after handing it to
                                            // SaveImageService, so ImageCaptureManager no longer
                                            // tracks it.
                                            ImageCaptureManager.removeCaptureRecord(record.mSeqId);
                                            // Recycle the bitmap immediately to free up memory
                                            image.recycle();
                                        }
                                    }
                            }));
                }
            }
        });
    }

    /**
     * Converts the record's first captured Image into one NV21 byte array and hands it to the
     * engine on the service thread. A null Image is skipped without any signal.
     */
    public static void setCaptureFrame(final ImageCaptureRecord record) {
        MotFaceMaskService.postRunnable(new Runnable() {
            @Override
            public void run() {
                Image nv21Image = record.mCaptureHolders.get(0).getImage();

                if (nv21Image != null) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "saveFaceMaskImage: image size is" + nv21Image.getWidth() + "*" + nv21Image.getHeight());
                    }

                    // Planes are Y, U, V in that order. The loop below takes every second U byte,
                    // which matches chroma planes with a pixel stride of 2.
                    Image.Plane[] planes = nv21Image.getPlanes();

                    ByteBuffer imageY = planes[0].getBuffer();
                    ByteBuffer imageU = planes[1].getBuffer();
                    ByteBuffer imageV = planes[2].getBuffer();

                    int pYCount = imageY.capacity();
                    int pUVCount = imageV.capacity();
                    int pUCount = imageU.capacity();

                    // NV21 is a full Y plane followed by interleaved V/U chroma of half that size.
                    // Example: 640 by 480 gives pYCount 307200 and an array of 460800 bytes.
                    final byte[] frameData = new byte[pYCount + pYCount / 2];
                    imageY.get(frameData, 0, pYCount);
                    // Copies the whole V buffer right after Y; with a pixel stride of 2, its even
                    // bytes land on the V slots. pUVCount must fit in the pYCount / 2 bytes left,
                    // or the get throws.
                    imageV.get(frameData, pYCount, pUVCount);

                    // Writes U bytes at indices 0, 2, 4, ... into the odd offsets after Y, so the
                    // chroma area reads V, U, V, U. For example, i = 0 sets frameData[pYCount +
                    // 1]. Absolute get(i) does not move the U buffer's position.
                    for (int i = 0; i < pUCount; i += 2) {
                        frameData[pYCount + i + 1] = imageU.get(i);
                    }

                    // The bulk gets advanced the Y and V positions. Rewinding leaves the Image's
                    // buffers at their start for any later reader.
                    imageY.rewind();
                    imageU.rewind();
                    imageV.rewind();

                    // This frame goes to the engine through setCaptureFrame, not the preview path
                    // used by setCameraFrame.
                    getInstance().mFaceMaskEngine.setCaptureFrame(frameData, FrameFormat.FRAME_FORMAT_NV21);
                }
            }
        });
    }

    /**
     * Bundle passed to SaveImageService.saveImage: the sequence id, the data size from the first
     * capture holder, the output Uri and the record itself. Fields are set once in the constructor
     * and only read afterwards.
     */
    public static class Holder {
        private ImageCaptureRecord mImageCaptureRecord;
        private SequenceIdentifier mSeqId;
        private int mSize;
        private Uri mUri;

        Holder(
                SequenceIdentifier id,
                int size,
                Uri uri,
                ImageCaptureRecord record
        ) {
            mSeqId = id;
            mSize = size;
            mUri = uri;
            mImageCaptureRecord = record;
        }

        public int getDataSize() {
            return mSize;
        }

        public SequenceIdentifier getSeqId() {
            return mSeqId;
        }

        public Uri getUri() {
            return mUri;
        }

        public ImageCaptureRecord getCaptureRecord() {
            return mImageCaptureRecord;
        }
    }

    /**
     * On the service thread, returns without recording if the engine is not capture ready.
     * Otherwise it stores the video data and starts a square recording to the resolved path of the
     * video's stored Uri. When the storage setting equals 2, a writable descriptor is also opened
     * through the stored Activity's content resolver, so copyAsset must have run first. In every
     * other case, and when opening fails, fd stays 0.
     */
    public static void startRecord(final CapturedVideoData videoData) {
        MotFaceMaskService.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mFaceMaskEngine.isCaptureReady()) {
                    return;
                }

                getInstance().mCurrentVideoData = videoData;

                final Uri uri = videoData.getStoredUri();
                final String path = Storage.getPath(uri);

                if (Util.DEBUG) {
                    Log.d(TAG, "StartRecord of face mask, path is " + path);
                }

                int fd = 0;
                ParcelFileDescriptor parcelFileDescriptor = null;

                if (((Integer)SettingsManager.get(SettingsManager.STORAGE).getValue()).intValue()
                        == 2) {
                    try {
                        parcelFileDescriptor = getInstance().mActivity
                                .getContentResolver().openFileDescriptor(uri, "w");
                        if (parcelFileDescriptor != null) {
                            fd = parcelFileDescriptor.getFd();
                            if (Util.DEBUG) {
                                Log.d(TAG, "startRecord nativeFileDescriptor = " + fd);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "file not found: " + uri);
                        }
                    }
                }

                // Kept in a final local so the completion callback can close it whatever the
                // status.
                ParcelFileDescriptor finalParcelFileDescriptor = parcelFileDescriptor;
                StartRecordParameters mStartRecordParams = new StartRecordParameters()
                        .setOutputPath(path)
                        .setFileDescriptor(fd)
                        .setOutputSize(VIDEO_OUTPUT_WIDTH, VIDEO_OUTPUT_HEIGHT)
                        .setOrientation(0)
                        .setEnablePitchShift(ENABLE_PITCH_SHIFT)
                        .setMaxOutputDurationUs(MAX_DURATION_US)
                        .setCallBack(new StartRecordParameters.CallBack() {
                            // objects[0] is the stream type and objects[1] the presentation time
                            // in microseconds. A video timestamp past MAX_DURATION_US_MOT stops
                            // recording directly on the engine from this callback's thread; audio
                            // updates are ignored.
                            @Override
                            public void onProgressUpdate(Object... objects) {
                                String type = (String)objects[0];
                                long presentationTimeUs = (long) objects[1];

                                if (Util.DEBUG) {
                                    Log.d(TAG, "startRecord onProgressUpdate: presentationTimeUs is" + presentationTimeUs);
                                }


                                switch (type) {
                                case "video":
                                    if (presentationTimeUs > MAX_DURATION_US_MOT) {
                                        getInstance().mFaceMaskEngine.stopRecord();
                                    }
                                    break;
                                case "audio":
                                    break;
                                }
                            }

                            @Override
                            public void onPitchShiftProgressUpdate(Object... objects) {
                            }

                            // Success updates MediaStore with values built from the current video
                            // data and then clears that data. On failure or cancel, if the file
                            // exists, it is deleted along with the MediaStore row whose DATA
                            // equals the path. Any other status only closes the descriptor, which
                            // is closed last in every case.
                            @Override
                            public void onComplete(int status) {
                                if (Util.DEBUG) {
                                    Log.d(TAG, "startRecord onComplete: " + status);
                                }

                                File outputFile = new File(path);

                                if (status == RECORD_STATUS_COMPLETED) {
                                    // Uses the shared field set at the start of this recording
                                    // rather than the captured argument.
                                    final Uri uri = getInstance().mCurrentVideoData.getStoredUri();
                                    if (uri != null) {
                                        SaveImageService.updateMediaStoreAsync(getInstance()
                                                        .mCurrentVideoData.getCaptureRecord(),
                                                VideoHelper.createContentValues(getInstance().mCurrentVideoData));
                                    }
                                    getInstance().mCurrentVideoData = null;
                                } else if (status == RECORD_STATUS_FAILED) {
                                    if (outputFile != null && outputFile.exists()) {
                                        Log.i(TAG, "startRecord onComplete failed! remove outputPath: " + path);
                                        outputFile.delete();
                                        final String where = MediaStore.Video.Media.DATA + "=?";
                                        getInstance().mActivity.getContentResolver().delete(
                                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where,
                                                new String[] {path});
                                    }
                                } else if (status == RECORD_STATUS_CANCELED) {
                                    if (outputFile != null && outputFile.exists()) {
                                        Log.i(TAG, "startRecord onComplete canceled! remove outputPath: "
                                                + path);
                                        outputFile.delete();
                                        final String where = MediaStore.Video.Media.DATA + "=?";
                                        getInstance().mActivity.getContentResolver().delete(
                                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where,
                                                new String[] {path});
                                    }
                                }
                                if (finalParcelFileDescriptor != null) {
                                    try {
                                        finalParcelFileDescriptor.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onStartPitchShift() {
                            }
                        });
                getInstance().mFaceMaskEngine.startRecord(mStartRecordParams);
            }
        });
    }

    /**
     * Queued behind any pending tasks, so a recording start that was already posted runs before
     * this stop.
     */
    public static void stopRecord() {
        MotFaceMaskService.postRunnable(() -> getInstance().mFaceMaskEngine.stopRecord());
    }

    /**
     * resume and pause are forwarded to the engine in call order on the service thread.
     */
    public static void resume() {
        MotFaceMaskService.postRunnable(() -> getInstance().mFaceMaskEngine.resume());
    }

    public static void pause() {
        MotFaceMaskService.postRunnable(() -> getInstance().mFaceMaskEngine.pause());
    }


    /**
     * Clears the mask and both flags at once on the caller's thread, so setMask stops forwarding
     * immediately. The engine itself closes later, after the tasks queued before it. The engine
     * object is kept, so init can run again.
     */
    public static void close() {
        if (Util.DEBUG) {
            Log.d(TAG, "Close face mask engine");
        }
        getInstance().mMask = null;
        getInstance().mIsInitialized = false;
        getInstance().mIsSurfaceReady = false;
        MotFaceMaskService.postRunnable(() -> getInstance().mFaceMaskEngine.close());
    }

    /**
     * Replaces any previous listener; passing null stops face actions from being forwarded.
     */
    public static void addActionListener(FaceActionListener listener) {
        getInstance().mActionListener = listener;
    }

    public interface FaceActionListener {
        void onFaceAction(FaceAction action);
    }

    /**
     * Returns null for a null context instead of calling MaskType.
     */
    public static List<MaskType> getInbuiltMasks(Context context) {
        if (context == null) {
            return null;
        }
        return MaskType.getInbuiltMasks(context);
    }
}
