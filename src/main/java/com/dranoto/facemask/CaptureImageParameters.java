/*
 * Collects the settings for one image capture in a chainable builder: an output Uri, a completion
 * callback that receives the resulting Bitmap, the capture size and the camera frame size. Every
 * setter returns this, so calls can be chained in any order.
 */
package com.dranoto.facemask;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Implementing the constants interface only makes its shared constants visible here without
 * qualification.
 */
public class CaptureImageParameters implements FaceMaskEngineConstants {
    /**
     * The Uri and the callback stay null until they are set, and nothing here checks them.
     */
    private Uri outputPathUri = null;
    private CallBack callBack = null;
    private int captureWidth = 720;
    private int captureHeight = 720;
    private int cameraFrameWidth = 320;
    private int cameraFrameHeight = 240;

    public int getCameraFrameHeight() {
        return cameraFrameHeight;
    }

    public int getCameraFrameWidth() {
        return cameraFrameWidth;
    }

    public CaptureImageParameters setCameraFrameSize(int w, int h) {
        cameraFrameWidth = w;
        cameraFrameHeight = h;
        return this;
    }

    public Uri getOutputPathUri() {
        return outputPathUri;
    }

    public CaptureImageParameters setOutputPath(Uri outputPathUri) {
        this.outputPathUri = outputPathUri;
        return this;
    }

    public CallBack getCallBack() {
        return callBack;
    }

    public CaptureImageParameters setCallBack(CallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public CaptureImageParameters setCaptureSize(int w, int h) {
        this.captureWidth = w;
        this.captureHeight = h;
        return this;
    }

    public int getCaptureWidth() {
        return captureWidth;
    }

    public int getCaptureHeight() {
        return captureHeight;
    }

    public interface CallBack {
        void onComplete(Bitmap bmp);
    }
}
