/*
 * Runs basic video recording inside the camera state machine. onCreateSessionSurfaces builds a
 * capture record and recorder data, opens the output file and its descriptor, and stores the
 * captured-video data on the FsmContext. It then asks CameraService to prepare the recorder, and
 * the listener answers through the same context with SET_SURFACE or ERROR. Streaming requests 1
 * and 2 read the recorder data from the mode bundle, while request 5 reads it from the
 * captured-video data, so onCreateSessionSurfaces must run before any request setup.
 * onCloseSessionSurfaces deletes the file and closes the descriptor.
 */
package com.motorola.camera.fsm.camera.modes;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.RecorderPrepareListener;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.SurfaceManager.SurfaceType;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper.ModeContext;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.record.VideoCaptureRecord;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureCaptureRequestRunnable;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.SizeUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * State machine mode which handles basic video recording
 */
public class VideoMode extends AbstractMode {
    private static final String TAG = VideoMode.class.getSimpleName();

    // This is the tolerance used when comparing values of two aspect ratios calculated
    // via the available preview sizes and picture sizes they are eligible or valid aspect ratios.
    private static final float RATIO_TOLERANCE = 0.03f;

    // Hold an ImageReader for capturing JPEG snapshots while video recording
    private ImageReader mJpegImageReader;

    /**
     * Holds the context and data of the pending prepareRecorder call. It is set only when empty
     * and cleared by the first callback, so each prepare yields at most one trigger.
     */
    private CreateSurfaceHolder mHolder;

    // Registered listener for media recorder creation
    private final RecorderPrepareListener mRecorderPrepareListener = new RecorderPrepareListener() {
        @Override
        public void onComplete(Surface recordingSurface) {
            if (null != mHolder) {
                mHolder.mFsmContext.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE,
                    new SurfaceManager.SurfaceHolder(
                        SurfaceType.VIDEO,
                        recordingSurface,
                        mHolder.mData.mVideoFrameSize,
                        0)));

                mHolder = null;
            }
        }

        @Override
        public void onError(Exception e) {
            if (null != mHolder) {
                mHolder.mFsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR));
                mHolder = null;
            }
        }
    };

    /**
     * Keeps the FsmContext and MediaRecorderData from prepare time for the asynchronous listener.
     */
    private static class CreateSurfaceHolder {
        final FsmContext mFsmContext;
        final MediaRecorderData mData;

        private CreateSurfaceHolder(FsmContext fsmContext, MediaRecorderData data) {
            mFsmContext = fsmContext;
            mData = data;
        }
    }

    /**
     * The request setup methods below switch on these ids, so adding or renumbering a request
     * needs matching cases there.
     */
    @Override
    protected void onCreateCaptureRequests(FsmContext fsmContext, List<RequestWrapper> pendingRequests, boolean streamingSupported) {
        // Request ids 1, 2 and 5, all built from the record template
        pendingRequests.add(new RequestWrapper(1, CameraDevice.TEMPLATE_RECORD, streamingSupported));
        pendingRequests.add(new RequestWrapper(2, CameraDevice.TEMPLATE_RECORD, streamingSupported));
        pendingRequests.add(new RequestWrapper(5, CameraDevice.TEMPLATE_RECORD, streamingSupported));
    }

    @Override
    public Collection<SurfaceType> onSurfaceTypesRequired() {
        List<SurfaceType> surfaceTypes = new ArrayList<>();
        surfaceTypes.add(SurfaceType.PREVIEW);
        surfaceTypes.add(SurfaceType.VIDEO);

        return surfaceTypes;
    }

    /**
     * Low storage is only logged; setup continues regardless.
     */
    @Override
    public StreamRequest onCreateSessionSurfaces(FsmContext fsmContext) {
        //Make Sure Storage space is good or not
        if(!Storage.hasSufficientSpaceFor(ShotType.VIDEO)) {
            Log.e(TAG, "Storage space is too low, video recording may not work properly");
        }

        CaptureRecord captureRecord = new VideoCaptureRecord(ConfigureCaptureRequestRunnable.getNewCaptureSequenceId(),
                                                            fsmContext.getBundle(FsmContext.BundleType.VIDEO));
        // populateCaptureRecord must run before the record's fields are copied into the recorder
        // data below.
        captureRecord.populateCaptureRecord();

        // Starts from the current mode's recorder defaults, then takes the record's orientation
        // and location, the storage limit on file size, and a duration of 0.
        MediaRecorderData data = VideoHelper.getMediaRecorderDataForCurrentMode();
        data.mOrientation = captureRecord.mOrientation;
        data.mLocation = captureRecord.mGpsLocation;
        data.mMaxFileSize = Storage.getMaxVideoFileSize();
        data.mVideoDuration = 0;

        // Save data to the mode bundle for the streaming requests.
        getModeBundle().putParcelable("recorderData", data);

        Uri storageUri = captureRecord.mExtraOutput;

        // If extra output was not handed to us, get a new file
        if (null == storageUri) {
            try {
                storageUri = Storage.createFile(captureRecord.mStorageLocation, captureRecord.mFileName);
            }
            catch (IOException e) {
                // On a file-creation failure, the exception message travels with ERROR under
                // "error_message". The method then returns early, so no captured-video data is
                // stored and no recorder is prepared.
                Bundle messageBundle = new Bundle(1);
                messageBundle.putString("error_message", e.getMessage());
                fsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR, messageBundle));
                return new StreamRequest(SizeUtility.getAspectRatio(data.mVideoFrameSize), null);
            }
        }

        CapturedVideoData capturedData = new CapturedVideoData(captureRecord, data, new RecordingTime());
        capturedData.setStoredUri(storageUri);
        // The recorder writes through this descriptor. If it cannot be opened, the new file is
        // removed and ERROR is sent.
        captureRecord.mFileDescriptor = Storage.getFileDescriptor(storageUri);

        if (null == captureRecord.mFileDescriptor) {
            Storage.removeFile(storageUri);
            fsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR));
        }

        // Request 5 and video captures read the recorder data from here, and
        // onCloseSessionSurfaces uses it for cleanup.
        fsmContext.setCapturedVideoData(capturedData);

        // Save a class instance to hold the current FsmContext and MediaRecorder Data
        if (null == mHolder) {
            mHolder = new CreateSurfaceHolder(fsmContext, data);
        }

        // Preparation completes asynchronously in mRecorderPrepareListener, so mHolder has to be
        // set before this call.
        CameraService.prepareRecorder(data, captureRecord.mFileDescriptor, mRecorderPrepareListener);

        //taking care of stream request
        Size size = data.mVideoFrameSize;
        return new StreamRequest(SizeUtility.getAspectRatio(size), null);
    }

    /**
     * Configures only two pairings: a VIDEO_SNAPSHOT on request 3 becomes a JPEG snapshot, and a
     * VIDEO capture on request 5 uses the current captured video's recorder data. Any other
     * pairing leaves the builder unchanged.
     */
    @Override
    public void onSetupCaptureRequest(FsmContext fsmContext, RequestWrapper requestWrapper, ShotType captureType) {
        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        if (ShotType.VIDEO_SNAPSHOT == captureType && requestWrapper.mId == 3) {
            this.setSnapshotBuilder(ModeContext.CAPTURE, fsmContext, builder);
        }
        else if (ShotType.VIDEO == captureType && requestWrapper.mId == 5) {
            final CapturedVideoData capturedVideoData = fsmContext.getCapturedVideoData();

            this.setBuilder(ModeContext.CAPTURE, fsmContext, builder, capturedVideoData.getMediaRecorderData());
        }
    }

    /**
     * Requests 1 and 2 use the PREVIEW context with the bundle's recorder data. Request 5 uses the
     * CAPTURE context with the data stored on the FsmContext. Other ids are left alone.
     */
    @Override
    public void onSetupStreamingRequests(FsmContext fsmContext, RequestWrapper requestWrapper) {
        CaptureRequest.Builder builder = requestWrapper.mBuilder;

        switch (requestWrapper.mId) {
            case 1:
            case 2:
                builder.addTarget(fsmContext.getSurfaceManager().getSurface(SurfaceType.PREVIEW));

                MediaRecorderData recorderData = (MediaRecorderData) getModeBundle().getParcelable("recorderData");

                this.setBuilder(ModeContext.PREVIEW, fsmContext, builder, recorderData);
                break;
            case 5:
                final CapturedVideoData capturedVideoData = fsmContext.getCapturedVideoData();

                this.setBuilder(ModeContext.CAPTURE, fsmContext, builder,
                    capturedVideoData.getMediaRecorderData());
                break;
        }

    }

    @Override
    public void onSetup(FsmContext fsmContext) {
    }

    @Override
    public void onTeardown(FsmContext fsmContext) {
    }

    /**
     * Closes the snapshot reader if one exists. It then deletes the file at the stored URI, closes
     * the descriptor quietly, and clears the URI and the context's captured-video data.
     */
    @Override
    public void onCloseSessionSurfaces(FsmContext fsmContext) {
        if (null != mJpegImageReader) {
            mJpegImageReader.close();
            mJpegImageReader = null;
        }

        CapturedVideoData capturedVideoData = fsmContext.getCapturedVideoData();
        if (null != capturedVideoData) {
            Uri fileUri = capturedVideoData.getStoredUri();
            Storage.removeFile(fileUri);

            capturedVideoData.setStoredUri(null);
            CaptureRecord record = capturedVideoData.getCaptureRecord();
            Util.closeSilently(record.mFileDescriptor);
            record.mFileDescriptor = null;
            fsmContext.setCapturedVideoData(null);
        }
    }

    /**
     * Private helper method that sets up the capture request builder for a JPEG snapshot
     * taken while video recording.
     *
     */
    private static void setSnapshotBuilder(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder) {
        // Reuses the capture record that ImageCaptureManager holds under the VIDEO bundle's
        // SEQ_ID. Tagging the request with that id lets the capture result be matched back to this
        // record.
        Bundle videoBundle = fsmContext.getBundle(FsmContext.BundleType.VIDEO);
        SequenceIdentifier sequenceId = videoBundle.getParcelable("SEQ_ID");
        CaptureRecord captureRecord = ImageCaptureManager.getCaptureRecord(sequenceId);
        final ShotType shotType  = ShotType.VIDEO_SNAPSHOT;
        SurfaceManager surfaceManager = fsmContext.getSurfaceManager();

        builder.addTarget(surfaceManager.getSurface(SurfaceType.CAPTURE));
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT);
        builder.setTag(sequenceId);
        builder.set(CaptureRequest.JPEG_ORIENTATION, captureRecord.mOrientation);

        // In the CAPTURE context, edge and noise reduction try the high-quality modes first. Flash
        // follows the TORCH setting, as it does while recording.
        RequestBuilderHelper.setJpegThumbnailSize(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setJpegQuality(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setLocation(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setEdgeMode(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setNoiseReduction(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setAeFpsRange(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setVideoFlash(modeContext, fsmContext, builder, shotType);
        RequestBuilderHelper.setCdsMode(modeContext, fsmContext, builder, shotType);
    }

    /**
     * Targets the video and preview surfaces with the video-record intent. AE is forced on after
     * focus is applied. The frame-rate range comes from the recorder data rather than the
     * AE_FPS_RANGE setting, and the ISO and exposure priority keys get null.
     */
    private void setBuilder(ModeContext modeContext, FsmContext fsmContext, CaptureRequest.Builder builder, MediaRecorderData data) {
        final ShotType shotType = ShotType.VIDEO;

        builder.addTarget(fsmContext.getSurfaceManager().getSurface(SurfaceType.VIDEO));
        builder.addTarget(fsmContext.getSurfaceManager().getSurface(SurfaceType.PREVIEW));
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);

        RequestBuilderHelper.setFocusMode(modeContext, fsmContext, builder, shotType);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        RequestBuilderHelper.setVideoFlash(modeContext, fsmContext, builder, shotType);
        setVideoFlip(builder, data);

        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, data.mVideoFrameRateRecord);

        RequestBuilderHelper.setIsoExpAuto(ModeContext.CAPTURE, fsmContext, builder, shotType);

        RequestBuilderHelper.setCdsMode(ModeContext.PREVIEW, fsmContext, builder, shotType);
    }

    private Size getSnapshotSize(Size videoSize) {
        Size snapshotSize = videoSize;
        for (Size size :
                SettingsManager.getJpegPictureSizes(SettingsManager.getCurrentCameraId())) {
            // Find the largest area that matches the  aspect ratio of the
            //video frame.  Scroll all supported picture sizes because we might have
            //non standard aspect ratios.
            if (SizeUtility.getArea(videoSize) < SizeUtility.getArea(size) && (Math.abs(SizeUtility.getAspectRatio(videoSize) -
                    SizeUtility.getAspectRatio(size))<= RATIO_TOLERANCE)) {
                snapshotSize = size;
            }
        }
        return snapshotSize;
    }


    /**
     * Private helper method that sets the video flip key on the capture request builder
     * according to the recording orientation and records the result in the media recorder data.
     *
     * @param builder capture request builder
     * @param data media recorder data
     */
    private static void setVideoFlip(CaptureRequest.Builder builder, MediaRecorderData data) {
        // At 180 degrees the key gets 3 and mVideoFlip stores safeSet's result. At any other
        // orientation the key gets 0 and mVideoFlip is false. Without the key, neither the builder
        // nor mVideoFlip changes.
        if (180 == data.mOrientation && CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY != null) {
            data.mVideoFlip = CustomKeyHelper.safeSet(builder, CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY, 3);
        } else if (CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY != null) {
            CustomKeyHelper.safeSet(builder, CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY, 0);
            data.mVideoFlip = false;
        }
    }
}
