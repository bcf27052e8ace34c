/*
 * Sets up a camera session in which preview, still capture and video recording run side by side.
 * onCreateSessionSurfaces builds a YUV capture reader, the recorder data and an output file,
 * stores them in the mode bundle and the FsmContext, then asks CameraService to prepare the
 * recorder. The recorder surface arrives later through mRecorderPrepareListener, which posts it to
 * the state machine as the VIDEO surface. Streaming and capture request setup then read that
 * stored recorder data, so onCreateSessionSurfaces must run before them. onCloseSessionSurfaces
 * releases the readers, the stored file and its descriptor.
 */
package com.motorola.camera.fsm.camera.modes;

import android.graphics.ImageFormat;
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
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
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
 * Camera mode that sets up preview, still capture and video recording
 * surfaces together.
 */
public class OneMode extends AbstractMode {
    private static final String TAG = "OneMode";
    /**
     * Buffer count of 3 used for the readers built here and for the request wrappers whose first
     * arguments are 1, 2 and 5.
     */
    private static final int JPEG_BUFFER_CNT = 3;

    // Readers for various formats
    private ImageReader mJpegImageReader;
    /**
     * These readers, along with mJpegImageReader, are each closed and nulled in
     * onCloseSessionSurfaces only when non-null, so a reader that was never opened is simply
     * skipped there.
     */
    private ImageReader mRawImageReader;
    private ImageReader mYuvImageReader;
    private ImageReader mYUV420ImageReader;
    /**
     * Set in onCreateSessionSurfaces just before prepareRecorder and cleared by the listener's
     * first onComplete or onError, so a callback that arrives with no holder pending does nothing.
     */
    private CreateSurfaceHolder mHolder;

    /**
     * Keeps the context and recorder data until the recorder surface is ready.
     */
    private static class CreateSurfaceHolder {
        final FsmContext mFsmContext;
        final MediaRecorderData mData;

        private CreateSurfaceHolder(FsmContext context, MediaRecorderData mediaRecorderData) {
            mFsmContext = context;
            mData = mediaRecorderData;
        }
    }

    /**
     * Brings CameraService's asynchronous recorder preparation back into the state machine; each
     * callback consumes mHolder, so at most one trigger is sent per pending holder.
     */
    private final RecorderPrepareListener mRecorderPrepareListener = new RecorderPrepareListener() {
        @Override
        public void onComplete(Surface surface) {
            if (null == mHolder) {
                return;
            }
            // The recorder surface is wrapped with format 0, where the reader holders pass an
            // ImageFormat constant, and with the frame size from the recorder data held since
            // onCreateSessionSurfaces.
            SurfaceManager.SurfaceHolder videoHolder = new SurfaceManager.SurfaceHolder(
                    SurfaceManager.SurfaceType.VIDEO, surface, mHolder.mData.mVideoFrameSize, 0);
            mHolder.mFsmContext.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE, videoHolder));
            mHolder = null;
        }

        @Override
        public void onError(Exception exc) {
            if (null == mHolder) {
                return;
            }
            // A failure to prepare the recorder becomes a plain ERROR trigger with no message
            // bundle.
            mHolder.mFsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR));
            mHolder = null;
        }
    };

    @Override
    protected void onSetup(FsmContext context) {
    }

    @Override
    protected void onTeardown(FsmContext context) {

    }

    @Override
    protected void onCreateCaptureRequests(FsmContext context, List<RequestWrapper> requests,
                                           boolean isMaster) {

        // The wrappers with first arguments 1, 2 and 5 get 3 buffers and the one with 3 gets 2;
        // isMaster is passed through unchanged for all four.
        requests.add(new RequestWrapper(1, JPEG_BUFFER_CNT, isMaster));
        requests.add(new RequestWrapper(2, JPEG_BUFFER_CNT, isMaster));
        requests.add(new RequestWrapper(3, 2, isMaster));
        requests.add(new RequestWrapper(5, JPEG_BUFFER_CNT, isMaster));
    }

    @Override
    protected void onSetupStreamingRequests(FsmContext context, RequestWrapper request) {
        CaptureRequest.Builder builder = request.mBuilder;

        // Ids 1 and 2 read the recorder data that onCreateSessionSurfaces put in the mode bundle;
        // id 5 reads the FsmContext's captured video data; any other id, such as 3, gets no
        // targets or settings here.
        switch(request.mId) {
            case 1:
            case 2:
                builder.addTarget(context.getSurfaceManager().getSurface(SurfaceManager.SurfaceType.PREVIEW));
                MediaRecorderData recorderData = (MediaRecorderData) getModeBundle().getParcelable("recorderData");
                // setBuilder also targets VIDEO, and because the PREVIEW context is passed it adds
                // noise reduction and edge mode too.
                setBuilder(RequestBuilderHelper.ModeContext.PREVIEW, context, builder, recorderData);
                break;
            case 5:
                setBuilder(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, context.getCapturedVideoData().getMediaRecorderData());
                break;
        }
    }

    @Override
    protected void onSetupCaptureRequest(FsmContext context, RequestWrapper request,
					 ShotType shotType) {
        CaptureRequest.Builder builder = request.mBuilder;

        // Only a VIDEO shot on request 5 takes the video path in CAPTURE context; every other
        // case, including a VIDEO shot on another id, is set up as a still aimed at the CAPTURE
        // surface.
        if(ShotType.VIDEO == shotType && request.mId == 5){
            setBuilder(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, context.getCapturedVideoData().getMediaRecorderData());
        }else{
            builder.addTarget(context.getSurfaceManager().getSurface(SurfaceManager.SurfaceType.CAPTURE));

            // The caller's shotType is passed to each helper, whereas the video path fixes
            // ShotType.VIDEO.
            RequestBuilderHelper.setExposureWhiteBalance(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
            RequestBuilderHelper.setNoiseReduction(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
            RequestBuilderHelper.setEdgeMode(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
            RequestBuilderHelper.setLocation(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
            RequestBuilderHelper.setJpegThumbnailSize(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
            RequestBuilderHelper.setFocusMode(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
            RequestBuilderHelper.setJpegQuality(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
            RequestBuilderHelper.setStillFlip(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
            RequestBuilderHelper.setAeFpsRange(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
            RequestBuilderHelper.setCdsMode(RequestBuilderHelper.ModeContext.CAPTURE, context, builder, shotType);
        }

    }

    @Override
    protected StreamRequest onCreateSessionSurfaces(FsmContext ctx) {
        if (Util.DEBUG) Log.d(TAG, "onCreateSessionSurfaces");

        // The YUV reader comes first, so its CAPTURE surface trigger is sent even if file creation
        // below fails and returns early.
        setupYUV420ImageReader(ctx);

       // Low storage is only logged; setup carries on.
       if (!Storage.hasSufficientSpaceFor(ShotType.VIDEO)) {
		   Log.e(TAG, "Storage space is too low, video recording may not work properly");
       }

        // The capture record supplies the orientation, location, storage location, file name and
        // any preset output URI from the VIDEO bundle; those values are copied into the recorder
        // data below.
        CaptureRecord captureRecord =
                new VideoCaptureRecord(
                        ConfigureCaptureRequestRunnable.getVideoNewCaptureSequenceId(),
                        ctx.getBundle(FsmContext.BundleType.VIDEO));
        captureRecord.populateCaptureRecord();

       MediaRecorderData mediaRecorderData =
                VideoHelper.getMediaRecorderDataForCurrentMode();

        mediaRecorderData.mOrientation = captureRecord.mOrientation;
        mediaRecorderData.mLocation = captureRecord.mGpsLocation;
        mediaRecorderData.mMaxFileSize = Storage.getMaxVideoFileSize();
        mediaRecorderData.mVideoDuration = 0;

        // Stored under "recorderData" so that onSetupStreamingRequests can read it back for
        // requests 1 and 2.
        getModeBundle().putParcelable("recorderData", mediaRecorderData);

         Uri uri = captureRecord.mExtraOutput;

        // A preset URI from mExtraOutput is used as is; otherwise a file is created from the
        // record's storage location and file name.
        if (null == uri) {
           // need to create uri for MediaRecorder

            try {
                uri = Storage.createFile(captureRecord.mStorageLocation, captureRecord.mFileName);
            } catch (IOException e) {
                // The ERROR trigger carries the exception message under "error_message". The early
                // return stores no captured video data, prepares no recorder, and takes its aspect
                // ratio from the video frame size rather than the picture size.
                Bundle errorMsg = new Bundle(1);
                errorMsg.putString("error_message", e.getMessage());
                ctx.sendTrigger(new Trigger(Trigger.Event.ERROR, errorMsg));
                return new StreamRequest(SizeUtility.getAspectRatio(mediaRecorderData.mVideoFrameSize),
                                         null);
            }
        }

        CapturedVideoData capturedVideoData = new CapturedVideoData(captureRecord,
                mediaRecorderData, new RecordingTime());
        capturedVideoData.setStoredUri(uri);
        // The recorder writes to this descriptor; when it is null, the URI is passed to
        // Storage.removeFile and an ERROR trigger is sent.
        captureRecord.mFileDescriptor = Storage.getFileDescriptor(uri);

        if (null == captureRecord.mFileDescriptor) {
            Storage.removeFile(uri);
            ctx.sendTrigger(new Trigger(Trigger.Event.ERROR));
        }

        ctx.setCapturedVideoData(capturedVideoData);

        // An existing pending holder is kept, so the listener uses the context and data it was
        // created with.
        if (null == mHolder) {
            mHolder = new CreateSurfaceHolder(ctx, mediaRecorderData);
        }

        // Completion is asynchronous: mRecorderPrepareListener later sends the VIDEO surface or an
        // ERROR.
        CameraService.prepareRecorder(mediaRecorderData, captureRecord.mFileDescriptor, mRecorderPrepareListener);

        // The session aspect ratio follows the picture size setting; for example, 4000x3000 and
        // the 1280x960 YUV reader are both 4:3.
        return new StreamRequest(
                SizeUtility.getAspectRatio((Size) SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue()),
                null);
    }

    @Override
    protected void onCloseSessionSurfaces(FsmContext context) {
      if (Util.DEBUG) Log.d(TAG, "onCloseSessionSurfaces");

      if (null != mJpegImageReader) {
        mJpegImageReader.close();
        mJpegImageReader = null;
      }

      if (null != mYUV420ImageReader) {
        mYUV420ImageReader.close();
        mYUV420ImageReader = null;
      }

      if (null != mRawImageReader) {
        mRawImageReader.close();
        mRawImageReader = null;
      }

      if (null != mYuvImageReader) {
        mYuvImageReader.close();
        mYuvImageReader = null;
      }

      // Captured video data exists only once onCreateSessionSurfaces has passed file creation; its
      // URI goes to Storage.removeFile and the descriptor is closed before the context's reference
      // is cleared.
      CapturedVideoData capturedVideoData = context.getCapturedVideoData();
      if (null != capturedVideoData) {
        Storage.removeFile(capturedVideoData.getStoredUri());
        capturedVideoData.setStoredUri(null);

        CaptureRecord captureRecord = capturedVideoData.getCaptureRecord();
        Util.closeSilently(captureRecord.mFileDescriptor);
        captureRecord.mFileDescriptor = null;
        context.setCapturedVideoData(null);
      }
    }

    @Override
    protected Collection<SurfaceManager.SurfaceType> onSurfaceTypesRequired() {
        // VIDEO is listed with PREVIEW and CAPTURE; its surface comes from the recorder listener,
        // not from a reader.
        List<SurfaceManager.SurfaceType> types = new ArrayList<SurfaceManager.SurfaceType>();
        types.add(SurfaceManager.SurfaceType.PREVIEW);
        types.add(SurfaceManager.SurfaceType.CAPTURE);
        types.add(SurfaceManager.SurfaceType.VIDEO);

        if (Util.DEBUG) Log.d(TAG, "getAllRequiredSurfaceTypes result:" + types);
        return types;
    }

    /**
     * Sizes a JPEG reader from the picture size setting, routes its images to
     * ImageCaptureManager's listener on that manager's handler, and announces the reader as the
     * CAPTURE surface through a SET_SURFACE trigger.
     */
    private void setupJpegImageReader(FsmContext ctx) {
        Size s = (Size) SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();

        if (Util.DEBUG) Log.d(TAG, "setupJpegImageReader -> creating ImageReader of size " + s);

        mJpegImageReader = ImageReader.newInstance(s.getWidth(), s.getHeight(),
                ImageFormat.JPEG, JPEG_BUFFER_CNT);
        mJpegImageReader.setOnImageAvailableListener(ImageCaptureManager.getImageAvailableListener(),
                ImageCaptureManager.getHandler());

        SurfaceManager.SurfaceHolder holder = new SurfaceManager.SurfaceHolder(SurfaceManager.SurfaceType.CAPTURE,
                mJpegImageReader.getSurface(), s, ImageFormat.JPEG);
        ctx.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE, holder));
    }

    private void setupYUV420ImageReader(FsmContext ctx){

      // Fixed 1280x960 (4:3), independent of the picture size setting.
      Size s = new Size(1280, 960);

      if (Util.DEBUG) Log.d(TAG, "setupYUV420ImageReader -> creating ImageReader of size " + s);

      mYUV420ImageReader = ImageReader.newInstance(s.getWidth(), s.getHeight(), ImageFormat.YUV_420_888, JPEG_BUFFER_CNT);
      mYUV420ImageReader.setOnImageAvailableListener(ImageCaptureManager.getImageAvailableListener(),
                         ImageCaptureManager.getHandler());

      SurfaceManager.SurfaceHolder holder = new SurfaceManager.SurfaceHolder(SurfaceManager.SurfaceType.CAPTURE,
                                               mYUV420ImageReader.getSurface(), s, ImageFormat.YUV_420_888);
      ctx.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE, holder));
    }

    /**
     * Shared setup for video-style requests: targets VIDEO and PREVIEW, sets the video-record
     * intent, applies focus, exposure, flash and flip, then fixes the AE fps range to the
     * recorder's record range. ISO/exposure always uses the CAPTURE context and CDS always uses
     * PREVIEW, whatever context is passed in; noise reduction and edge mode are set only for
     * PREVIEW.
     */
    private void setBuilder(RequestBuilderHelper.ModeContext context, FsmContext ctx, CaptureRequest.Builder builder, MediaRecorderData data) {
        builder.addTarget(ctx.getSurfaceManager().getSurface(SurfaceManager.SurfaceType.VIDEO));
        builder.addTarget(ctx.getSurfaceManager().getSurface(SurfaceManager.SurfaceType.PREVIEW));

        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);

        RequestBuilderHelper.setFocusMode(context, ctx, builder, ShotType.VIDEO);
        RequestBuilderHelper.setExposureWhiteBalance(context, ctx, builder, ShotType.VIDEO);
        RequestBuilderHelper.setVideoFlash(context, ctx, builder, ShotType.VIDEO);

        // Reads data.mOrientation, which onCreateSessionSurfaces copied from the capture record,
        // and writes the outcome back into data.mVideoFlip.
        setVideoFlip(builder, data);

        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, data.mVideoFrameRateRecord);

        RequestBuilderHelper.setIsoExpAuto(RequestBuilderHelper.ModeContext.CAPTURE, ctx, builder, ShotType.VIDEO);
        RequestBuilderHelper.setCdsMode(RequestBuilderHelper.ModeContext.PREVIEW, ctx, builder, ShotType.VIDEO);

        if(RequestBuilderHelper.ModeContext.PREVIEW == context){
            RequestBuilderHelper.setNoiseReduction(context, ctx, builder, ShotType.VIDEO);
            RequestBuilderHelper.setEdgeMode(context, ctx, builder, ShotType.VIDEO);
        }
    }

    /**
     * When CONTROL_VIDEO_FLIP_KEY is null, neither branch runs, so the builder is untouched and
     * mVideoFlip keeps its previous value; orientation 180 stores safeSet's result, and any other
     * orientation stores false.
     */
    private static void setVideoFlip(CaptureRequest.Builder builder, MediaRecorderData data) {
      // 3 flips both axes for upside-down recording, 0 disables flipping
      if (data.mOrientation == 180 && CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY != null) {
        data.mVideoFlip = CustomKeyHelper.safeSet(builder, CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY,
                                                     3);
      } else if (CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY != null) {
        CustomKeyHelper.safeSet(builder, CustomKeyHelper.CONTROL_VIDEO_FLIP_KEY, 0);
        data.mVideoFlip = false;
      }
    }
}
