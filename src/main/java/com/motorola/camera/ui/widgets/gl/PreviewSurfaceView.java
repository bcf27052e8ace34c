package com.motorola.camera.ui.widgets.gl;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.ui.uicomponents.GlCameraPreviewComponent;

/**
 * The GL surface of the camera screen (R.id.preview_surface): its {@link GLRenderer} draws the
 * preview and the GL UI, and this view passes it the camera preview component's calls.
 */
public class PreviewSurfaceView extends GLSurfaceView {

    private final GLRenderer mRenderer;

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ES 2 is needed because Shader builds its programs with GLES20.
        setEGLContextClientVersion(2);
        mRenderer = new GLRenderer(this);
        setRenderer(mRenderer);
        // Frames are drawn on request; animating components switch to continuous rendering.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * The renderer, whose callbacks the GL thread calls.
     */
    public GLRenderer getRenderer() {
        return mRenderer;
    }

    public void setCameraPreviewComponent(GlCameraPreviewComponent component) {
        mRenderer.setCameraPreviewComponent(component);
    }

    /**
     * The camera streams into the preview texture now: the scene takes the preview's size and a
     * frame is drawn.
     */
    public void onPreviewStarted() {
        mRenderer.onPreviewStarted();
    }

    @Override
    public void onPause() {
        // The renderer is told first, while the GL thread still runs; super.onPause then pauses
        // that thread and may release the EGL context.
        mRenderer.onPause();
        super.onPause();
    }

    public void onRotate(int orientation) {
        mRenderer.onRotate(orientation);
    }

    public boolean onUiEvent(MotionEvent event) {
        return mRenderer.onUiEvent(event);
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return mRenderer.onKeyEvent(keyCode, event);
    }

    /**
     * The surface's size over the view's, by which touches on the view scale to the surface; 1
     * until both are known.
     */
    public float getUIScaleFactor() {
        Point surfaceSize = mRenderer.getSurfaceSize();
        // Before layout either width can be 0, and dividing would give infinity or NaN. For
        // example, a surface 1080 wide on a view 1440 wide gives 0.75.
        if (surfaceSize.x == 0 || getWidth() == 0) {
            return 1f;
        }
        return (float) surfaceSize.x / getWidth();
    }
}
