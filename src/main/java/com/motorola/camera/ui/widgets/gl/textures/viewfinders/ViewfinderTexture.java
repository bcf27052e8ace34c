package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * <pre>
 *    ViewfinderTexture is the base class for Camera Preview Textures that will be rendered
 *    in the GL Layer.
 * </pre>
 */
public abstract class ViewfinderTexture extends Texture {

    /**
     * Vertex layout shared by subclasses: 3 position floats then 2 texture floats, 4 bytes per
     * float.
     */
    protected static final int VERTEX_POSITION_SIZE = 3;
    protected static final int VERTEX_POSITION_OFFSET_BYTES = 0;
    protected static final int VERTEX_TEXCOORD_SIZE = 2;
    /**
     * Example: 3 * 4 = 12 bytes to the texture coordinate, and 12 + 2 * 4 = 20 bytes per vertex.
     */
    protected static final int VERTEX_TEXCOORD_OFFSET_BYTES = VERTEX_POSITION_SIZE * 4;
    protected static final int VERTEX_STRIDE_BYTES = VERTEX_TEXCOORD_OFFSET_BYTES
        + VERTEX_TEXCOORD_SIZE * 4;

    protected boolean mIsLoaded;
    /**
     * Starts all zeros; stays so until setSTMatrix is called.
     */
    protected float[] mSTMatrix = new float[16];

    /**
     * Null until a subclass assigns it, for example in setSizes.
     */
    protected Vector3F mPreviewScale;
    protected iGlComponent mComponent;

    public ViewfinderTexture(iRenderer renderer, iGlComponent component) {
        super(renderer);

        mComponent = component;
        // The model matrix starts as identity so the quad is drawn untransformed until moved.
        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Load the texture stuff here
     */
    @Override
    public void loadTexture() {
        // Subclasses that allocate GL resources should call this through super so isLoaded stays
        // in step.
        mIsLoaded = true;
    }

    /**
     * Unload the texture stuff here
     */
    @Override
    public void unloadTexture() {
        // Cleared even if a subclass later fails to release its own resources.
        mIsLoaded = false;
    }

    /**
     * @return true if it was loaded already, false otherwise.
     */
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Vertical offset of the preview in GL units; zero unless a subclass overrides it.
     */
    public float getPreviewOffset() {
        return 0;
    }

    /**
     * Ignored by default; subclasses that own vertex buffers override it.
     */
    public void setVerticesData(float[] data) {}

    /**
     * @return the scale of this previewTexture.
     */
    public Vector3F getPreviewScale() {
        return mPreviewScale;
    }

    /**
     * Updates the previewTexture matrix to match the one from the SurfaceTexture.getTransformationMatrix(float[]);
     * @param stMatrix the transformation matrix
     */
    public void setSTMatrix(float[] stMatrix) {
        // The source array must hold at least 16 floats; the values are copied so later changes to
        // the caller's array have no effect.
        System.arraycopy(stMatrix, 0, mSTMatrix, 0, 16);
    }

    /**
     * Draws this texture for offscreen rendering, the same way as the default draw.
     *
     * @param vm the view matrix.
     * @param pm the projection matrix.
     */
    public void drawToOffscreen(float[] vm, float[] pm) {
        // Offscreen rendering shares the regular draw path unless a subclass overrides it.
        draw(vm, pm);
    }

    /**
     * Return true if this viewfinder can take an UI event stream. An UI event stream is a series of one or
     * flow of events that start by UI_EVENT_DOWN, and ends with UI_EVENT_CANCEL or UI_EVENT_UP. This
     * means the user has his finger usually down or sometimes just an UI_EVENT_UP.
     *
     * @return true if it can (default false).
     */
    public boolean canTakeUiEvent() {
        // When this returns false, shouldProcessUiEventStream and the gesture callbacks are not
        // expected to get events.
        return false;
    }

    /**
     * if an event is an ACTION_DOWN and should be processed by this
     * Viewfinder Texture because the user started a drag on it.
     * @param x the uiOrientedX
     * @param y the uiOrientedY
     * @return true it should (default false).
     */
    public boolean shouldProcessUiEventStream(float x, float y) {
        return false;
    }

    /**
     * Called on entering the init start preview state.
     */
    public void onInitStartPreviewEnter() {
        // Empty default
    }

    /**
     * Called on exiting the init start preview state.
     */
    public void onInitStartPreviewExit() {
        // Empty default
    }

    /**
     * Called when the scale between fingers change.
     * <p> Regarding logic from the base class Texture, the scroll and scale events cannot be fired
     * at the same time. For example: if the user has scrolled 30 pixels, and now is scaling this
     * scroll gesture still not send because only a single gesture event will be triggered per touch
     * event.
     *
     * @param factor  the factor related to the original scale.
     * @return true if it were properly handled, false otherwise
     */
    public boolean onScale(float factor) {
        return false;
    }

    /**
     * Called when a double tap is done.
     * @return true if handled (default false).
     */
    public boolean onDoubleTap() {
        return false;
    }

    /**
     * Called when scroll the preview in specific directions.
     * <p> Regarding logic from the base class Texture, the scroll and scale events cannot be fired
     * at the same time. For example: if the user has scrolled 30 pixels, and now is scaling this
     * scroll gesture still not send because only a single gesture event will be triggered per touch
     * event.
     *
     * @param distanceX the horizontal distance of scroll
     * @param distanceY the vertical distance of scroll
     * @return true if it were properly handled, false otherwise
     */
    public boolean onScroll(float distanceX, float distanceY) {
        // empty by default
        return false;
    }

    /**
     * Called when the user perform a fling gesture on the GL surface
     * @param velocityX in pixels/second. ([-inf, inf]).
     * @param velocityY in pixels/second. ([-inf, inf]).
     * @return true if consumed the event, false otherwise.
     */
    public boolean onFling(float velocityX, float velocityY) {
        // No fling by default.
        return false;
    }

    /**
     * Called when the user resets the zoom to collapsed state. It should reset its
     * positions, rotation, scaling.
     */
    public void resetPosition() {
        // Default no reset.
    }

    /**
     * @return true if this texture has some highlighted objects that are shown, false otherwise.
     */
    public boolean hasHighlight() {
        return false;
    }

    /**
     * Hides any tooltip being showed by this viewfinder.
     */
    public void onViewfinderTooltipHide() {
        // Empty default
    }

    /**
     * Show any tooltips that need to be showed by this viewfinder.
     */
    public void onViewfinderTooltipShow() {
        // Empty default
    }
}
