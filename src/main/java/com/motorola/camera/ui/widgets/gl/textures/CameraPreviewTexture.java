/*
 * Wraps a camera preview stream in an external OES GL texture and draws it through a replaceable
 * viewfinder texture. loadTexture generates the texture ID, and initSurface builds a
 * SurfaceTexture on that ID, hands its Surface to the renderer, and receives frame callbacks on a
 * dedicated handler thread, so loadTexture must run before initSurface. onFrameAvailable marks a
 * pending frame and asks for a render. onDraw then latches the frame, copies its transform matrix
 * and passes that matrix with the model-view matrix to the viewfinder. Sizes, alpha, orientation
 * and gestures are forwarded to the current viewfinder, and state is guarded by the object monitor
 * because the callback thread, the draw path and other callers all touch it.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.DefaultViewfinder;
import com.motorola.camera.ui.widgets.gl.textures.viewfinders.ViewfinderTexture;

public class CameraPreviewTexture extends Texture implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = CameraPreviewTexture.class.getSimpleName();
    /**
     * -1 means no GL texture has been generated, and unloadTexture deletes only when the value
     * differs from it.
     */
    private int mTextureID = -1;
    private SurfaceTexture mSurfaceTex = null;
    /**
     * mEnabled gates both render requests from onFrameAvailable and frame latching in onDraw;
     * mClosing only blocks latching.
     */
    private boolean mEnabled, mClosing;
    protected final SurfaceManager.SurfaceType mSurfaceType;
    /**
     * Set on the frame callback thread and cleared by onDraw after updateTexImage; it also lets
     * setEnabled request a redraw for frames that arrived while disabled.
     */
    private boolean mUpdateAvailable;
    protected boolean mMono;

    /**
     * Owns the Looper that delivers onFrameAvailable; it is created by initSurface and quit by
     * releaseSurface.
     */
    protected HandlerThread mCameraUpdateThread;
    protected Handler mHandler;

    /**
     * Frame-rate measurement state: frames counted since mStartTime, which first marks
     * construction time.
     */
    private boolean mFrameTimeEnable;
    private int mFrameCount = 0;
    private long mStartTime = System.nanoTime();

    /**
     * Latest SurfaceTexture transform, identity until the first frame is latched.
     */
    protected float[] mSTMatrix = new float[16];
    private iTextureManager mTextureManager;
    protected Surface mSurface;
    protected Size mSurfaceSize;

    private PreviewSize mViewSize;
    private PreviewSize mPreviewSize;

    private int mViewfinderSetting;
    private ViewfinderTexture mViewfinderTexture;
    /**
     * Viewfinder replaced by setViewfinderSetting; checkViewfinderLoad unloads it inside the draw
     * calls rather than in the setter's caller.
     */
    private ViewfinderTexture mViewfinderTextureToUnload;
    private iGlComponent mComponent;

    /**
     * Construct a new instance of GLDrawable texture.
     *
     * @param renderer Rendering manager instance.
     * @param surfaceType The SurfaceType of the surface held by this texture.
     * @param textureManager {@link iTextureManager}
     */
    public CameraPreviewTexture(@NonNull iRenderer renderer,
                                @NonNull SurfaceManager.SurfaceType surfaceType,
                                @NonNull iTextureManager textureManager){
        // Delegates with no GL component.
        this(renderer, surfaceType, textureManager, null);
    }

    public CameraPreviewTexture(@NonNull iRenderer renderer,
        @NonNull SurfaceManager.SurfaceType surfaceType,
        @NonNull iTextureManager textureManager,
        @Nullable iGlComponent component) {
        super(renderer);
        Matrix.setIdentityM(mSTMatrix, 0);
        Matrix.setIdentityM(mMMatrix, 0);
        mSurfaceType = surfaceType;
        mTextureManager = textureManager;
        mComponent = component;
        mViewfinderSetting = 0;
        mViewfinderTexture = new DefaultViewfinder(mRenderer, mComponent);
    }

    /**
     * Copy constructor that shares the texture ID and texture manager but not the SurfaceTexture,
     * thread or Surface. With mSurfaceTex null, the copy's onDraw never latches frames and only
     * rebinds mTextureID, except for MINI_PREVIEW.
     */
    public CameraPreviewTexture(CameraPreviewTexture original,
                                @Nullable iGlComponent component) {
        super(original);
        mTextureID = original.mTextureID;
        mEnabled = original.mEnabled;
        mClosing = original.mClosing;
        mMono = original.mMono;
        mSurfaceType = original.mSurfaceType;
        // Copies the values so later transform updates on either instance do not alias the other's
        // matrix.
        System.arraycopy(original.mSTMatrix, 0, mSTMatrix, 0, original.mSTMatrix.length);
        mTextureManager = original.mTextureManager;
        mComponent = component;
        if (original.mViewSize != null) mViewSize = new PreviewSize(original.mViewSize.width, original.mViewSize.height);
        if (original.mPreviewSize != null) mPreviewSize = new PreviewSize(original.mPreviewSize.width, original.mPreviewSize.height);
        // mViewfinderSetting is still 0 here, so the zero branch runs: mViewfinderTexture is null,
        // so nothing is queued for unloading, and a fresh viewfinder gets the copied sizes, mAlpha
        // and mDisplayOrientation.
        setViewfinderSetting(mViewfinderSetting);
    }
    /**
     * Enable updating the texture on the GL thread.
     *
     * @param enabled Enable updating the texture image of this drawable when onFrameAvailable is
     *                triggered.
     */
    public synchronized void setEnabled(boolean enabled) {
        if (Util.DEBUG) Log.d(TAG, "setEnabled: " + enabled + " for " + this);
        mEnabled = enabled;

        //  If the surface is enabled again, but there were new frames available, request re-draw.
        if (mEnabled && mUpdateAvailable) {
            mRenderer.requestRenderSurface();
        }
    }

    public synchronized boolean isEnabled(){
        return mEnabled;
    }

    public synchronized void setClosing(boolean closing){
        mClosing = closing;
    }

    public synchronized boolean isClosing(){
        return mClosing;
    }

    @Override
    public synchronized void setDisplayOrientation(int degree) {
        super.setDisplayOrientation(degree);
        // Forwards the value after the base class has stored it.
        mViewfinderTexture.setDisplayOrientation(mDisplayOrientation);
    }

    @Override
    public synchronized void setAlpha(float value) {
        super.setAlpha(value);
        mViewfinderTexture.setAlpha(mAlpha);
    }

    public synchronized void setVerticesData(float[] data){
        mViewfinderTexture.setVerticesData(data);
    }

    public synchronized void reportFps(boolean enable){
        mFrameTimeEnable = enable;
    }

    /**
     * Set the Size of crop sensor, view and preview.
     * @param view Size of crop sensor in true size.
     * @param preview Size of preview.
     */
    @Override
    public synchronized void setSizes(PreviewSize view, PreviewSize preview) {
        mViewSize = view;
        mPreviewSize = preview;
        mViewfinderTexture.setSizes(mViewSize, mPreviewSize);
        // The viewfinder derives its preview scale from these sizes, and that scale becomes this
        // texture's post scale.
        setPostScale(mViewfinderTexture.getPreviewScale());
    }

    /**
     * Get the texture ID handled by this texture.
     *
     * @return Texture ID value.
     */
    public synchronized int getTextureId() {
        return mTextureID;
    }

    /**
     * Get the most recent transformation matrix for this texture.
     *
     * @param dest Destination matrix.
     * @param offset Offset on destination matrix.
     */
    public synchronized void getTextureMatrix(float dest[], int offset){
        // Always copies 16 floats, so dest needs room for 16 values starting at offset.
        System.arraycopy(mSTMatrix, 0, dest, offset, 16);
    }

    /**
     * Load texture into OpenGL surface and create empty buffer for rendering to frame buffer.
     */
    @Override
    public synchronized void loadTexture() {
        // Texture unit 1 is selected before generating; onDraw selects the same unit before
        // latching or binding.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        mTextureID = GlToolBox.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mViewfinderTexture.loadTexture();
    }

    /**
     * Release this texture and its GPU resources.
     */
    @Override
    public synchronized void unloadTexture() {
        // The SurfaceTexture built on this texture ID is released before the ID itself is deleted.
        releaseSurface();

        if (mTextureID != -1){
            GlToolBox.deleteTexture(mTextureID);
            mTextureID = -1;
        }
        mViewfinderTexture.unloadTexture();
        mSurfaceSize = null;
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        mViewfinderTexture.onPreDraw(viewMatrix, projectionMatrix);
    }

    /**
     * Draw method for this texture.
     *
     * @param viewMatrix View matrix.
     * @param projectionMatrix Projection matrix.
     */
    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Reset first, then overwritten below with model times view; projection is passed
        // separately to the viewfinder.
        Matrix.setIdentityM(mMvpMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Latches only when enabled, not closing, a new frame is pending and a surface exists;
        // otherwise the existing texture is rebound so the last frame is drawn again, except for
        // MINI_PREVIEW.
        if (mEnabled && !mClosing && mUpdateAvailable && (mSurfaceTex != null)) {
            mSurfaceTex.updateTexImage();
            getTransformMatrix();

            if (mFrameTimeEnable) {
                mFrameCount++;
                double nanoSecsToSec = 1000000000.0;
                long endTime = System.nanoTime();
                // Example: 30 frames over exactly 1.0 s gives frameTimeMs = 1000 / 30 ≈ 33.3, and
                // the notification carries round(1000 / 33.3) = 30 before the window restarts.
                double duration = ( endTime - mStartTime ) / nanoSecsToSec;
                if (duration >= 1) {
                    double frameTimeMs = duration * 1000.0 / mFrameCount;
                    if (Util.VERBOSE) {
                        Log.v(TAG, "ms / frame: " + frameTimeMs + " - fps: " + 1000.0 / frameTimeMs);
                    }
                    Notifier.getInstance().notify(Notifier.TYPE.VIEWFINDER_FRAME_RATE,
                            Math.round(1000 / (float) frameTimeMs));
                    mFrameCount = 0;
                    mStartTime = endTime;
                }
            }
            // Cleared so later draws skip updateTexImage until onFrameAvailable reports another
            // frame.
            mUpdateAvailable = false;
        } else {
            if (mSurfaceType != SurfaceManager.SurfaceType.MINI_PREVIEW) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
            }
        }

        // Runs on each draw path so a queued old viewfinder is unloaded and a new one is loaded
        // before use.
        checkViewfinderLoad();
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        // Passes the newest matrix, or the previous one when no frame was latched this draw.
        mViewfinderTexture.setSTMatrix(mSTMatrix);
        mViewfinderTexture.draw(mMvpMatrix, projectionMatrix);
    }

    public synchronized void drawToOffscreen(float[] viewMatrix, float[] projectionMatrix) {
        checkViewfinderLoad();
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mViewfinderTexture.drawToOffscreen(mMvpMatrix, projectionMatrix);
    }

    /**
     * Callback on the camera update thread when a new frame is available to be rendered, request
     * draw call to be made on next loop of rendering.
     *
     * @param surfaceTexture Instance of SurfaceTexture calling the callback.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        boolean shouldRequestRender;
        // The flag write and the enabled read happen under one lock; the render request is made
        // outside it.
        synchronized (this) {
            mUpdateAvailable = true;
            shouldRequestRender = mEnabled;
        }
        /**
        * Ignore this event if no surfaces are using it, they must re-request to draw the surface.
        */
        if (shouldRequestRender) {
            // Frames while disabled do not request a render; setEnabled(true) requests it later if
            // a frame is still pending.
            mRenderer.requestRenderSurface();
        }
    }

    /**
     * Initialize fullscreen texture, this method can take redundant calls.
     * @param mono Whether Preview Texture is full screen or mini.
     */
    public synchronized void initSurface(boolean mono) {
        // Makes repeated calls possible: an existing thread and surface are released before new
        // ones are built.
        if(mCameraUpdateThread != null) releaseSurface();

        Size size = SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
        if (Util.DEBUG) Log.d(TAG, "initSurface " + size + " for " + this);

        mMono = mono;
        // Creating a workable surface
        mCameraUpdateThread = new HandlerThread(TAG + mSurfaceType);
        mCameraUpdateThread.start();
        mHandler = new Handler(mCameraUpdateThread.getLooper());

        // Depends on mTextureID from loadTexture; the buffer size comes from the PREVIEW_SIZE
        // setting.
        mSurfaceTex = new SurfaceTexture(mTextureID);
        mSurfaceTex.setDefaultBufferSize(size.getWidth(), size.getHeight());
        //Sets this texture as the frame available listener to update from it.
        mSurfaceTex.setOnFrameAvailableListener(this, mHandler);
        mSurface = new Surface(mSurfaceTex);
        // Drops any pending flag so the new surface starts with no frame to latch.
        mUpdateAvailable = false;
        // Passes ImageFormat.PRIVATE as the format for the new surface.
        onSurfaceReady(size, mSurface, ImageFormat.PRIVATE);
    }

    public synchronized void applyManualSensorTransform(boolean enable, String cameraId) {
        Vector3F preScale = null;
        Rotation preRotation = null;
        // When enabled, the pre-rotation is the sensor orientation around -Z, and back-facing
        // lenses also flip Y with scale (1, -1, 1). When disabled, both are set to null.
        if (enable) {
            int sensorOrientationDegree = SettingsManager.getCameraCharacteristic(
                    cameraId, CameraCharacteristics.SENSOR_ORIENTATION);
            preRotation = new Rotation(sensorOrientationDegree, 0, 0, -1);
            if (CameraCharacteristics.LENS_FACING_BACK ==
                    SettingsManager.getCameraCharacteristic(
                            cameraId, CameraCharacteristics.LENS_FACING)) {
                preScale = new Vector3F(1, -1, 1);
            }
        }
        setPreScale(preScale);
        setPreRotation(preRotation);
        if (Util.DEBUG) Log.d(TAG, String.format(
                "enable:%s cameraId:%s preScale:%s preRotation:%s",
                enable, cameraId, preScale, preRotation));
    }

    /**
     * Release the surface of this preview texture and its update thread.
     */
    protected synchronized void releaseSurface(){
        if(mSurfaceTex != null){
            mSurfaceTex.release();
            // quitSafely lets messages already queued on the callback thread finish before the
            // looper stops.
            mCameraUpdateThread.quitSafely();

            mCameraUpdateThread = null;
            mHandler = null;
            mSurfaceTex = null;
            mSurface = null;
            // Tells the renderer this surface type no longer has a surface, passing null surface
            // and size and format 0.
            mRenderer.setSurface(new SurfaceManager.SurfaceHolder(mSurfaceType,null,null,0));
        }
    }

    /**
     * Not synchronized itself; both callers, onDraw and drawToOffscreen, hold the monitor.
     */
    protected void checkViewfinderLoad() {
        if (mViewfinderTextureToUnload != null) {
            mViewfinderTextureToUnload.unloadTexture();
            mViewfinderTextureToUnload = null;
        }
        // New viewfinders from setViewfinderSetting are loaded lazily here on first draw.
        if (!mViewfinderTexture.isLoaded()) {
            mViewfinderTexture.loadTexture();
        }
    }

    public synchronized void setViewfinderSetting(int viewfinderSetting){
        // A setting of 0 rebuilds even when unchanged. Every rebuild creates a DefaultViewfinder,
        // and the old one is unloaded on the next draw.
        if (mViewfinderSetting != viewfinderSetting || viewfinderSetting == 0) {
            mViewfinderTextureToUnload  = mViewfinderTexture;
            mViewfinderSetting = viewfinderSetting;
            mViewfinderTexture = new DefaultViewfinder(mRenderer, mComponent);
            // Sizes are applied only when both are known; otherwise setSizes supplies them later.
            if (mViewSize != null && mPreviewSize != null) {
                mViewfinderTexture.setSizes(mViewSize, mPreviewSize);
                setPostScale(mViewfinderTexture.getPreviewScale());
            }
            mViewfinderTexture.setAlpha(mAlpha);
            mViewfinderTexture.setDisplayOrientation(mDisplayOrientation);
        }
    }

    public synchronized float getPreviewOffset() {
        return mViewfinderTexture.getPreviewOffset();
    }

    public synchronized boolean hasHighlight() {
        return mViewfinderTexture.hasHighlight();
    }

    public synchronized boolean canTakeUiEvent(){
        return mViewfinderTexture.canTakeUiEvent();
    }

    public synchronized boolean shouldProcessUiEventStream(float x, float y) {
        return mViewfinderTexture.shouldProcessUiEventStream(x, y);
    }

    public synchronized boolean onScroll(float distanceX, float distanceY) {
        return mViewfinderTexture.onScroll(distanceX, distanceY);
    }

    public synchronized boolean onFling(float velocityX, float velocityY) {
        return mViewfinderTexture.onFling(velocityX, velocityY);
    }

    public synchronized boolean onDoubleTap() {
        return mViewfinderTexture.onDoubleTap();
    }

    public synchronized boolean onScale(float factor) {
        return mViewfinderTexture.onScale(factor);
    }

    public synchronized void resetPosition() {
        mViewfinderTexture.resetPosition();
    }

    public void onInitStartPreviewEnter() {
        mViewfinderTexture.onInitStartPreviewEnter();
    }

    public void onInitStartPreviewExit() {
        mViewfinderTexture.onInitStartPreviewExit();
    }

    public void onViewfinderTooltipShow() {
        mViewfinderTexture.onViewfinderTooltipShow();
    }

    public void onViewfinderTooltipHide() {
        mViewfinderTexture.onViewfinderTooltipHide();
    }

    /**
     * Method to pull the current transform matrix calculated for this texture.
     */
    protected void getTransformMatrix() {
        mSurfaceTex.getTransformMatrix(mSTMatrix);
        // Only the PREVIEW surface type publishes its matrix to the texture manager.
        if (mSurfaceType == SurfaceManager.SurfaceType.PREVIEW) {
            mTextureManager.setCameraPreviewSTMatrix(mSTMatrix);
        }
    }

    /**
     * Sends the created surface to the renderer.
     * Can be overwritten to do a different action.
     *
     * @param size Requested size for the surface.
     * @param surface Surface to be used.
     * @param format Surface format.
     */
    protected void onSurfaceReady(Size size, Surface surface, int format) {
        // Subclasses may override this to use the surface differently instead of registering it
        // with the renderer.
        mRenderer.setSurface(new SurfaceManager.SurfaceHolder(mSurfaceType, surface, size, format));
    }

    @Override
    public String toString(){
        return CameraPreviewTexture.class.getSimpleName() + "(" +
            "TexID:" + mTextureID + ", " +
            "Enabled:" + mEnabled + ", " +
            "Type: " + mSurfaceType + ")";
    }

}
