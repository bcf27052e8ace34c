/*
 * Carries the setup for a masking session: context, chosen mask type, camera facing, orientation
 * and frame size, plus three listener callbacks for surface readiness, detected face actions and
 * loss of face tracking. Setters that return this can be chained. Values are only stored and never
 * validated, so callers must supply a context and a frame size themselves.
 */
package com.dranoto.facemask;

import android.content.Context;

import com.dranoto.facemask.item.FaceAction;
import com.dranoto.facemask.item.MaskType;

public class InitParameters {
    private Context context;
    private MaskType maskType = null;
    /**
     * The defaults are the front camera at orientation 0, and the frame width and height stay 0
     * until setCamera or their own setters run.
     */
    private boolean frontCamera = true;
    private int orientation = 0;
    private int cameraFrameWidth;
    private int cameraFrameHeight;
    private SurfaceReadyCallback surfaceReadyCallback;
    private FaceActionCallback faceActionCallback;
    /**
     * Read and written through the StateOff accessors, despite the shorter field name.
     */
    private FaceTrackingStateOffCallback faceTrackingOffCallback;

    public Context getContext() {
        return context;
    }

    public InitParameters setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Sets facing, orientation and frame size together, overwriting any values from
     * setCameraFrameWidth or setCameraFrameHeight.
     */
    public InitParameters setCamera(boolean frontCamera, int orientation, int camWidth, int camHeight) {
        this.frontCamera = frontCamera;
        this.orientation = orientation;
        this.cameraFrameWidth = camWidth;
        this.cameraFrameHeight = camHeight;
        return this;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public int getOrientation() {
        return orientation;
    }

    public MaskType getMaskType() {
        return maskType;
    }

    public InitParameters setMaskType(MaskType maskType) {
        this.maskType = maskType;
        return this;
    }

    public int getCameraFrameWidth() {
        return cameraFrameWidth;
    }

    /**
     * Unlike most setters here, this returns void, so it cannot sit inside a chain.
     */
    public void setCameraFrameWidth(int cameraFrameWidth) {
        this.cameraFrameWidth = cameraFrameWidth;
    }

    public int getCameraFrameHeight() {
        return cameraFrameHeight;
    }

    public void setCameraFrameHeight(int cameraFrameHeight) {
        this.cameraFrameHeight = cameraFrameHeight;
    }

    public SurfaceReadyCallback getSurfaceReadyCallback() {
        return surfaceReadyCallback;
    }

    public InitParameters setSurfaceReadyCallback(SurfaceReadyCallback surfaceReadyCallback) {
        this.surfaceReadyCallback = surfaceReadyCallback;
        return this;
    }

    public FaceActionCallback getFaceActionCallback() {
        return faceActionCallback;
    }

    public InitParameters setFaceActionCallback(FaceActionCallback faceActionCallback) {
        this.faceActionCallback = faceActionCallback;
        return this;
    }

    public FaceTrackingStateOffCallback getFaceTrackingStateOffCallback() {
        return faceTrackingOffCallback;
    }

    public InitParameters setFaceTrackingStateOffCallback(FaceTrackingStateOffCallback faceTrackingOffCallback) {
        this.faceTrackingOffCallback = faceTrackingOffCallback;
        return this;
    }

    /**
     * Each callback interface has a single method, so a lambda can implement it.
     */
    public interface FaceTrackingStateOffCallback {
        void onFaceTrackingStateOff();
    }

    public interface SurfaceReadyCallback {
        void onSurfaceReady();
    }

    public interface FaceActionCallback {
        void onFaceAction(FaceAction action);
    }
}
