package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.ui.widgets.gl.collision.CollisionPolicy;
import com.motorola.camera.ui.widgets.gl.collision.NoCollisionPolicy;

import java.util.Collection;
import java.util.Collections;

/**
 * A base class to build UI components in OpenGL.
 * It provides common base methods used on rendering
 * textures, handling OpenGL specific logic and
 * other useful methods.
 */
public abstract class iGlComponent extends StateChangeListener {

    public enum TextureInitState {
        UNINITIALIZED,
        INITIALIZE,
        INITIALIZED;
    }

    /**
     * mNumFrames is 1 for a single capture and 0 for video or none.
     */
    public enum CaptureType {
        SINGLE(1),
        VIDEO(0),
        NONE(0);

        public int mNumFrames;

        private CaptureType(int numFrames) {
            mNumFrames = numFrames;
        }
    }

    ///////////////
    // Variables //
    ///////////////
    protected static final int BOTTOM_PADDING = 45;
    /**
     * Smallest float step above 1.0, for tolerant float comparisons.
     */
    protected static final float EPSILON = Math.ulp(1.0f);

    private static final NoCollisionPolicy NO_COLLISION_POLICY = new NoCollisionPolicy();

    protected final iTextureManager mTextureManager;
    protected final iRenderer mRenderer;
    protected CollisionPolicy mCollisionPolicy;
    /**
     * Volatile because the GL thread writes it while other threads read it.
     */
    protected volatile TextureInitState mTexInitState = TextureInitState.UNINITIALIZED;
    protected int mOrientation;
    protected Handler mHandler = new Handler();
    protected PreviewSize mViewSize, mPreviewSize;

    ///////////////////
    // Common State  //
    ///////////////////

    public iGlComponent(iTextureManager textureManager, iRenderer renderer) {
        mTextureManager = textureManager;
        mRenderer = renderer;
        mCollisionPolicy = NO_COLLISION_POLICY;
    }

    protected abstract String getTag();

    /**
     * Notifies the component of the device's orientation.
     */
    public void onRotate(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Loads all textures and other needed initialization
     * prior to onDraw() being called.
     * <p/>
     * NOTE: This method runs on the OpenGL thread and
     * must not be used for anything that should be
     * dispatched to the UI.
     */
    public void doLoadTextures() {
        if (Util.VERBOSE) {
            Log.v(getTag(), "doLoadTextures");
        }

        // Textures count as loaded only when the subclass returns true; a pending surface size is
        // then applied because onSurfaceChanged was skipped until now.
        if (loadTextures()) {
            mTexInitState = TextureInitState.INITIALIZED;

            if (mViewSize != null) {
                doSurfaceChanged(mViewSize, mPreviewSize);
            }
        }
    }

    /**
     * Loads any textures and other needed initialization
     * prior to onDraw() being called. Different from
     * {@link #doLoadTextures()} because this method will
     * run some time after the preview has started.
     * <p/>
     * NOTE: This method runs on the OpenGL thread and
     * must not be used for anything that should be
     * dispatched to the UI.
     */
    public void doLoadTexturesDeferred() {
        if (Util.VERBOSE) {
            Log.v(getTag(), "doLoadTexturesDeferred");
        }

        // Same as doLoadTextures but for loading done after preview starts.
        if (loadTexturesDeferred()) {
            mTexInitState = TextureInitState.INITIALIZED;

            if (mViewSize != null) {
                doSurfaceChanged(mViewSize, mPreviewSize);
            }
        }
    }

    public void doUnloadTextures() {
        unloadTextures();
        // Marked uninitialized before sizes are cleared so a concurrent surface change does not
        // reach onSurfaceChanged.
        mTexInitState = TextureInitState.UNINITIALIZED;

        /*
         * Clear the view size and preview size so no stale values are
         * used when rendering after the textures are loaded again.
         */
        mViewSize = null;
        mPreviewSize = null;
    }

    public TextureInitState getTextureInitState() {
        return mTexInitState;
    }

    /**
     * Only this component's parent should call this method
     */
    public void setTextureInitState(TextureInitState newState) {
        if (Util.DEBUG) {
            Log.d(getTag(), "setTextureInitState: " + newState);
        }
        mTexInitState = newState;
    }

    /**
     * Maps view pixels to -1..1 with y flipped, e.g. x = 540 in a 1080-wide viewport gives 0; the
     * origin offsets in viewPort[0] and [1] are ignored.
     */
    public static PointF getNormalizedTouchCoords(int[] viewPort, float x, float y) {
        x = ((x / viewPort[2]) * 2.0f - 1.0f);
        y = ((y / viewPort[3]) * 2.0f - 1.0f);

        y *= -1.0f;

        return new PointF(x, y);
    }

    ///////////////////
    // OpenGL-related
    ///////////////////
    protected boolean loadTextures() {
        // Default loads nothing, so the component stays uninitialized unless a subclass returns
        // true.
        return false;
    }

    protected boolean loadTexturesDeferred() {
        return false;
    }

    protected void unloadTextures() {
    }

    /**
     * The onPreDraw() method is responsible for updating state,
     * animations, position values, and everything that normally
     * wouldn't be updated in onDraw() or handled elsewhere on
     * the UI thread.
     * <p/>
     * A simple example would be that a scale animation takes
     * the time since the last frame, adjusts it for the overall
     * time of the animation and then applies a scale change to
     * the ViewState. This view state is then continuously updated
     * as the animation plays through a series of frames.
     * <p/>
     * NOTE: This method runs on the OpenGL thread and
     * must not be used for anything that should be
     * dispatched to the UI.
     */
    public abstract boolean onPreDraw(float[] vpMatrix, float[] stMatrix, float[] fboStMatrix);

    /**
     * Called to draw the texture into the OpenGL Framebuffer.
     * It can be seen as an extension of onDraw(). There
     * are a few cases where the same texture should be drawn
     * as part of onDraw() with a few modifications, as well
     * as having other classes make equivelent calls and only
     * render to certain parts of the screen.
     */
    public void onDrawFbo(float[] vpMatrix, float[] stMatrix, float[] fboStMatrix) {
    }

    /**
     * Called to draw the texture into the OpenGL Context.
     *
     * @param vpMatrix    ViewProjection Matrix used when
     *                    drawing the Vertices.
     * @param stMatrix    SurfaceTexture Matrix used in drawing
     *                    the texture externally to the GL Context
     * @param fboStMatrix SurfaceTexture Matrix
     *                    on which the texture is operating on prior to
     *                    calling onDraw().
     */
    public abstract void onDraw(float[] vpMatrix, float[] stMatrix, float[] fboStMatrix);

    public abstract void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize);

    protected final boolean isTexInitialized() {
        return TextureInitState.INITIALIZED == mTexInitState;
    }

    /**
     * The sizes are always stored so they can be replayed once textures load; the callback fires
     * only when initialized.
     */
    protected void doSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        mViewSize = viewSize;
        mPreviewSize = previewSize;

        if (isTexInitialized()) {
            onSurfaceChanged(viewSize, previewSize);
        }
    }

    //////////////////////////////////
    // Callbacks/Lifecycle Listeners
    //////////////////////////////////
    /**
     * Called when a UI event occurs such as a touch event.
     *
     * @param ev generic motion event
     */
    public boolean onUiEvent(MotionEvent ev) {
        return false;
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> stateChangeEvent) {
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return Collections.emptyList();
    }

    ///////////////////////
    // Collision Detection
    ///////////////////////
    protected void setCollisionPolicy(CollisionPolicy collisionPolicy) {
        mCollisionPolicy = collisionPolicy;
    }

    protected boolean checkCollision(Collection<TextureManager.DrawOrder> drawOrders, RectWrapper objectRectWrapper) {
        boolean collision = false;
        // Every component is checked with no early exit, so each gets its collision callback even
        // after a hit.
        for (TextureManager.DrawOrder order : drawOrders) {
            iGlComponent comp = mTextureManager.getComponent(order);
            collision |= comp.onCollisionCheck(this, objectRectWrapper);
        }
        return collision;
    }

    public boolean onCollisionCheck(iGlComponent collider, RectWrapper collisionRect) {
        boolean collided = false;
        // Components without loaded textures never report a collision.
        if (isTexInitialized()) {
            if (mCollisionPolicy != null) {
                collided = mCollisionPolicy.onCollisionCheck(collider, collisionRect);
            }
        }
        return collided;
    }

    /////////////////
    // Layout Data //
    /////////////////
    public PointF getLayoutSize() {
        return new PointF();
    }

    public Vector3F getPosition() {
        return new Vector3F();
    }

    public RectWrapper getLayoutRect() {
        RectWrapper out;
        PointF s = getLayoutSize();
        Vector3F position = getPosition();

        // The rect is centered on the position, with top above bottom (y grows upward), e.g. size
        // 10 by 4 at (0,0) gives left -5, top 2, right 5, bottom -2.
        out = new RectWrapper(position.x - (s.x / 2f), position.y + (s.y / 2f),
                position.x + (s.x / 2f), position.y - (s.y / 2f));

        return out;
    }

    /**
     * Provides TSB padding logic to all of the components.
     *
     * @return the y offset to be used in positioning UI element.
     * It will be 0 when there is no soft TSB.
     */
    public float getTsbOffset() {
        // Uses the nav bar height as the offset only when the soft bar is present.
        return ARselfieApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;
    }
}
