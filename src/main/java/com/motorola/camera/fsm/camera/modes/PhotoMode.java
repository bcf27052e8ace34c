/*
 * Sets up a still-picture session. onCreateSessionSurfaces starts a background handler thread and
 * a fixed-size YUV reader registered as the CAPTURE surface, and returns a StreamRequest whose
 * aspect ratio comes from the picture size setting. Requests come in a master set and a secondary
 * set: the master targets PREVIEW and CAPTURE, the other SLV_PREVIEW and SLV_FULL_YUV. Streaming
 * requests get preview settings for ShotType.SINGLE, while capture requests get still settings for
 * the caller's shot type. onCloseSessionSurfaces closes whichever readers are open and quits the
 * background thread.
 */
package com.motorola.camera.fsm.camera.modes;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.ShotType;
import com.motorola.camera.StreamRequest;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.SizeUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * PhotoMode is a camera mode meant to capture pictures
 */
public class PhotoMode extends AbstractMode {
    private static final String TAG = "PhotoMode";
    private static final String BG_PROC_THREAD_NAME = "ReprocBgHandler";
    /**
     * Buffer count for both the JPEG and the YUV readers.
     */
    private static final int JPEG_BUFFER_CNT = 3;
    private static final int ZSL_BUFFER_CNT = 6;

    // Readers for various formats
    private ImageReader mJpegImageReader;
    private ImageReader mRawImageReader;
    private ImageReader mYuvImageReader;
    private ImageReader mYUV420ImageReader;
    /**
     * The thread, its handler and the callback are created and dropped together around one
     * session; mBgHandler forwards messages to mBgHandlerCallback when it is non-null.
     */
    private HandlerThread mBgHandlerThread;
    private Handler mBgHandler;
    private Handler.Callback mBgHandlerCallback;

    @Override
    public StreamRequest onCreateSessionSurfaces(FsmContext ctx) {
        if (Util.DEBUG) Log.d(TAG, "onCreateSessionSurfaces");

        // A new thread is started on every session creation; quitSafely in onCloseSessionSurfaces
        // ends it after the messages already due are handled.
        mBgHandlerThread = new HandlerThread(BG_PROC_THREAD_NAME);
        mBgHandlerThread.start();
        mBgHandler = new Handler(mBgHandlerThread.getLooper(), msg -> {
            if (mBgHandlerCallback != null) {
                return mBgHandlerCallback.handleMessage(msg);
            }
            // Returning true with no callback marks the message as handled, so the Handler's own
            // handleMessage is not called.
            return true;
        });

        // Only the YUV reader is set up here; it is announced as the CAPTURE surface through a
        // SET_SURFACE trigger.
        setupYUV420ImageReader(ctx);

        // The aspect ratio comes from the picture size setting, not from the 1280x960 reader,
        // though a 4:3 picture size matches it.
        return new StreamRequest(
                SizeUtility.getAspectRatio((Size) SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue()),
                null);
    }

    @Override
    public void onCloseSessionSurfaces(FsmContext context) {
      if (Util.DEBUG) Log.d(TAG, "onCloseSessionSurfaces");

      // Each reader is closed and nulled only if open; the thread is stopped last, and both the
      // thread and handler references are dropped.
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

      if (null != mBgHandlerThread) {
        mBgHandlerThread.quitSafely();
        mBgHandlerThread = null;
        mBgHandler = null;
      }
    }

    @Override
    protected void onCreateCaptureRequests(FsmContext context, List<RequestWrapper> requests,
                                           boolean isMaster) {
        // The master set passes first arguments 1, 2 and 3, the secondary set 6, 8 and 7; the
        // second argument is 1 except for 3 and 7, which get 2.
        if (isMaster) {
            requests.add(new RequestWrapper(1, 1, true));
            requests.add(new RequestWrapper(2, 1, true));
            requests.add(new RequestWrapper(3,
                                            2, true));
        } else {
            requests.add(new RequestWrapper(6, 1,
                                            false));
            requests.add(new RequestWrapper(8, 1,
                                            false));
            requests.add(new RequestWrapper(7,
                                            2, false));
        }
    }

    @Override
    public void onSetupStreamingRequests(FsmContext context, RequestWrapper request) {
        CaptureRequest.Builder builder = request.mBuilder;

        // mIsMaster picks the preview surface: PREVIEW for the master, SLV_PREVIEW otherwise.
        // Every streaming request then gets the same settings with ShotType.SINGLE, whatever shot
        // comes next.
        if (request.mIsMaster) {
            builder.addTarget(context.getSurfaceManager().getSurface(
                    SurfaceManager.SurfaceType.PREVIEW));
        } else {
            builder.addTarget(context.getSurfaceManager().getSurface(
                    SurfaceManager.SurfaceType.SLV_PREVIEW));
        }

        RequestBuilderHelper.setFocusMode(RequestBuilderHelper.ModeContext.PREVIEW, context,
                builder, ShotType.SINGLE);
        RequestBuilderHelper.setExposureWhiteBalance(RequestBuilderHelper.ModeContext.PREVIEW,
                context, builder, ShotType.SINGLE);
        RequestBuilderHelper.setNoiseReduction(RequestBuilderHelper.ModeContext.PREVIEW, context,
                builder, ShotType.SINGLE);
        RequestBuilderHelper.setEdgeMode(RequestBuilderHelper.ModeContext.PREVIEW, context,
                builder, ShotType.SINGLE);
        RequestBuilderHelper.setAeFpsRange(RequestBuilderHelper.ModeContext.PREVIEW,
                context, builder, ShotType.SINGLE);
        RequestBuilderHelper.setCdsMode(RequestBuilderHelper.ModeContext.PREVIEW,
                context, builder, ShotType.SINGLE);
    }

    @Override
    public void onSetupCaptureRequest(FsmContext context, RequestWrapper request, ShotType shotType) {
        CaptureRequest.Builder builder = request.mBuilder;

        // Master captures go to the CAPTURE surface and secondary ones to SLV_FULL_YUV.
        if (request.mIsMaster) {
            builder.addTarget(context.getSurfaceManager().getSurface(
                    SurfaceManager.SurfaceType.CAPTURE));
        } else {
            builder.addTarget(context.getSurfaceManager().getSurface(
                    SurfaceManager.SurfaceType.SLV_FULL_YUV));
        }

        // These use the CAPTURE context and the caller's shot type, so exposure, noise reduction,
        // focus, quality and fps can vary from one shot to the next.
        RequestBuilderHelper.setExposureWhiteBalance(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, shotType);

        RequestBuilderHelper.setNoiseReduction(RequestBuilderHelper.ModeContext.CAPTURE, context,
                builder, shotType);
        RequestBuilderHelper.setEdgeMode(RequestBuilderHelper.ModeContext.CAPTURE, context,
                builder, shotType);
        RequestBuilderHelper.setLocation(RequestBuilderHelper.ModeContext.CAPTURE, context,
                builder, shotType);
        RequestBuilderHelper.setJpegThumbnailSize(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, shotType);
        RequestBuilderHelper.setFocusMode(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, shotType);
        RequestBuilderHelper.setJpegQuality(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, shotType);
        RequestBuilderHelper.setStillFlip(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, shotType);
        RequestBuilderHelper.setAeFpsRange(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, shotType);
        RequestBuilderHelper.setCdsMode(RequestBuilderHelper.ModeContext.CAPTURE,
                context, builder, shotType);
    }

    @Override
    public Collection<SurfaceManager.SurfaceType> onSurfaceTypesRequired() {
        // Only PREVIEW and CAPTURE are requested; no VIDEO surface is needed here.
        List<SurfaceManager.SurfaceType> types = new ArrayList<>();
        types.add(SurfaceManager.SurfaceType.PREVIEW);
        types.add(SurfaceManager.SurfaceType.CAPTURE);
        if (Util.DEBUG) Log.d(TAG, "getAllRequiredSurfaceTypes result:" + types);
        return types;
    }

    @Override
    public int getPreviewFullFrameSkipCount(String id) {
        // Returns AbstractMode's count for the given id unchanged.
        return super.getPreviewFullFrameSkipCount(id);
    }

    /**
     * Setup listeners and buffers used by camera 2 jpeg capture pipeline
     * @param ctx {@code FsmContext} object used to send
     *             {@code SurfaceManager.SurfaceType.CAPTURE} through
     *             {@code FSM} back to {@code SurfaceManager}
     */
    private void setupJpegImageReader(FsmContext ctx) {
        // The reader's dimensions follow the picture size setting at the time of the call, so a
        // later change to that setting needs a new reader.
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

    private void setupYUV420ImageReader(FsmContext ctx) {
        // Fixed 1280x960 (4:3), independent of the picture size setting.
        Size s = new Size(1280, 960);
        if (Util.DEBUG)
            Log.d(TAG, "setupYUV420ImageReader -> creating ImageReader of size " + s);

        mYUV420ImageReader = ImageReader.newInstance(s.getWidth(), s.getHeight(), ImageFormat.YUV_420_888, JPEG_BUFFER_CNT);
        mYUV420ImageReader.setOnImageAvailableListener(ImageCaptureManager.getImageAvailableListener(),
                ImageCaptureManager.getHandler());

        SurfaceManager.SurfaceHolder holder = new SurfaceManager.SurfaceHolder(SurfaceManager.SurfaceType.CAPTURE,
                mYUV420ImageReader.getSurface(), s, ImageFormat.YUV_420_888);
        // Sent as the CAPTURE surface, which the master capture requests target through
        // SurfaceManager.
        ctx.sendTrigger(new Trigger(Trigger.Event.SET_SURFACE, holder));
    }

    @Override
    public void onSetup(FsmContext context) {
    }

    @Override
    public void onTeardown(FsmContext context) {
    }
}
