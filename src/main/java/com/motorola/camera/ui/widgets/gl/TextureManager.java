package com.motorola.camera.ui.widgets.gl;

import android.opengl.GLES20;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRoll;
import com.motorola.camera.ui.widgets.gl.textureatlas.TextureAtlasComponent;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.Flags;

import java.util.Collection;
import java.util.Collections;

/**
 * The texture manager owns the GL components and drives their texture loading, pre-draw,
 * FBO drawing and drawing from the renderer's onDraw() call (GL thread).
 * It listens for FSM state changes and dispatches UI and key events to its components,
 * top-most component first.
 */
@SuppressWarnings("Convert2Lambda")
public class TextureManager extends StateChangeListener implements iTextureManager {
   private static final String TAG = TextureManager.class.getSimpleName();
   private static final boolean DRAW_PERFORMANCE_LOGGING = false;

    private PreviewSize mViewSize; //view width, height
    private PreviewSize mPreviewSize; //preview width, height
    private int[] mViewPort; //x, y, width, height used to configure the viewport

    /**
     * Drawing order of the components: components are drawn in the order of this enum
     */
    public enum DrawOrder {
        CAMERA_PREVIEW,
        TEXTURE_ATLAS,  //An atlas of all our images
        POST_CAPTURE,
        PHOTO_ROLL,
        CAMERA_SWITCH,
        SHUTTER_INDICATOR,
        RECORDING_COUNTER,
        RECORDING_INDICATOR,
        TIMER_COUNTDOWN,
        NAV_BAR_BACKGROUND,
        MODES_SLIDER,
        SHUTTER_BUTTON,
        GALLERY_THUMBNAIL,
        SETTING_CONTROLS,
        TIMER_CANCEL,
        PICTURE_REVIEW,
        ROTATE_INDICATOR,
        FACE_MASK_LOCAL,
        HELP_TOOLTIPS
    }

    /**
     * flags gating the deferred loading
     */
    private static enum Flag {
        PREVIEW_STARTED_FLG,
        ATLAS_LOADED_FLG,
        CONTEXT_VALID, //texture manager has been setup with a valid context

    }
    /**
     * internal flags for conditional rendering
     */
    private Flags<Flag> mFlags;
    /**
     * Items in the texture manager to draw
     */
    private iGlComponent[] mComponents = new iGlComponent[DrawOrder.values().length]; //mComponents led by the order listed in DrawOrder
    /**
     * A copy of mComponents with only the initialized components that want to be drawn this frame
     */
    private iGlComponent[] mDrawComponents = new iGlComponent[DrawOrder.values().length];
    private Matrices mMatrices;
    private float[] mVMatrix; //view matrix
    private Vector3F mViewMatrixOffset;
    private iRenderer mRenderer;


    /**
     * Every slot whose DrawOrder entry is not assigned here stays null, so each loop over
     * mComponents must skip nulls.
     */
    public TextureManager(iRenderer renderer) {
        mMatrices = new Matrices();
        mVMatrix = new float[16];
        mViewMatrixOffset = new Vector3F();
        mFlags =  new Flags<Flag>(Flag.class);
        mRenderer = renderer;

        mComponents[DrawOrder.CAMERA_PREVIEW.ordinal()] = new CameraPreview(this, mRenderer); //preview of camera
        mComponents[DrawOrder.TEXTURE_ATLAS.ordinal()] = new TextureAtlasComponent(this, mRenderer); //asset atlas
        mComponents[DrawOrder.POST_CAPTURE.ordinal()] = new PostCapture(this, mRenderer);
        mComponents[DrawOrder.PHOTO_ROLL.ordinal()] = new PhotoRoll(this, mRenderer);
        mComponents[DrawOrder.SHUTTER_INDICATOR.ordinal()] = new ShutterComponent(this, mRenderer);
        mComponents[DrawOrder.RECORDING_COUNTER.ordinal()] = new RecordingCounter(this, mRenderer);
        mComponents[DrawOrder.RECORDING_INDICATOR.ordinal()] = new RecordingIndicator(this, mRenderer);
        mComponents[DrawOrder.TIMER_COUNTDOWN.ordinal()] = new TimerCountdown(this, mRenderer);
        mComponents[DrawOrder.NAV_BAR_BACKGROUND.ordinal()] = new NavBarBackground(this, mRenderer);
        mComponents[DrawOrder.MODES_SLIDER.ordinal()] = new ModeSliderComponent(this, mRenderer);
        mComponents[DrawOrder.CAMERA_SWITCH.ordinal()] = new CameraSwitch(this, mRenderer);
        mComponents[DrawOrder.SHUTTER_BUTTON.ordinal()] = new ShutterButton(this, mRenderer);
        mComponents[DrawOrder.GALLERY_THUMBNAIL.ordinal()] = new GalleryThumbnail(this, mRenderer);
        mComponents[DrawOrder.SETTING_CONTROLS.ordinal()] = new SettingTopBar(this, mRenderer);
        mComponents[DrawOrder.TIMER_CANCEL.ordinal()] = new TimerCancelButton(this, mRenderer);
        mComponents[DrawOrder.PICTURE_REVIEW.ordinal()] = new PostCaptureReview(this, mRenderer);
        mComponents[DrawOrder.FACE_MASK_LOCAL.ordinal()] = new LocalMasksList(this, mRenderer);
        mComponents[DrawOrder.HELP_TOOLTIPS.ordinal()] = new HelpTooltips(this, mRenderer);

    }

    private long mWorstTime;
    private long mAverageTime;
    private int mSampleCount;

    public synchronized void onDraw() {

        if (!ShaderFactory.isLoaded()) {
            return;
        }

        //Handle the deferred loading for components marked with
        //iGlComponent.TextureInitState.INITIALIZE
        for (iGlComponent component : mComponents) {
            // Deferred loads run here, on the GL thread, because the component must have a current
            // GL context to create textures.
            if ((component != null) && (iGlComponent.TextureInitState.INITIALIZE == component.mTexInitState)) {
                component.doLoadTexturesDeferred();
            }
        }

        final float[] vMatrix = getViewMatrix();
        final float[] mvpCamera = getCameraProjectionMatrix();
        final float[] mvpHud = getHudProjectionMatrix();

        //pre-draw preps where logic may be performed but no actual drawing takes place
        for (int i = 0; i < mComponents.length; i++) {
            // The slot is cleared every frame so a component that declined to draw last frame is
            // not drawn again from a stale entry.
            mDrawComponents[i] = null;
            if ((mComponents[i] != null)
                    && (iGlComponent.TextureInitState.INITIALIZED == mComponents[i].mTexInitState)) {
                // onPreDraw returning false keeps the component out of both the FBO pass and the
                // display pass for this frame only.
                mDrawComponents[i] = (mComponents[i].onPreDraw(vMatrix, mvpCamera, mvpHud)) ? mComponents[i] : null;
            }
        }

        // Fires once after the first frame that ran the deferred loads; the trigger goes out
        // through the app runnable rather than straight from the GL thread.
        if(mDeferredLoading) {
            mDeferredLoading = false;
            ARselfieApp.getInstance().postRunnable(new Runnable(){
                @Override
                public void run() {
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.LOADING_COMPLETE));
            }});
        }

        //draw the FBO components
        for (iGlComponent component : mDrawComponents) {
            if ((component != null)
                    && (iGlComponent.TextureInitState.INITIALIZED == component.mTexInitState)) {
                // All FBO passes run before the default framebuffer is bound, so their output is
                // ready when the display pass samples it.
                component.onDrawFbo(vMatrix, mvpCamera, mvpHud);
            }
        }

        //bind the default framebuffer for drawing to the display
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // Depth is cleared along with color so depth values from the previous frame cannot hide
        // components drawn this frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        //configure view port before drawing
        if (mViewPort != null) {
            // A null viewport leaves whatever viewport the FBO passes last set.
            GLES20.glViewport(mViewPort[0], mViewPort[1], mViewPort[2], mViewPort[3]);
        }

        // Components may change the blend function while drawing; it is reset so the display pass
        // starts from premultiplied alpha.
        resetBlendFunc();

        for (iGlComponent component : mDrawComponents) {
            if ((component != null)
                    && (iGlComponent.TextureInitState.INITIALIZED == component.mTexInitState)) {
                component.onDraw(vMatrix, mvpCamera, mvpHud);
            }
        }
    }

    public synchronized void loadTextures() {
        if (Util.DEBUG) {
            Log.d(TAG, "loadTextures flags: " + mFlags);
        }

        // Without a valid context no shaders or textures can be created, so loading is skipped
        // until setValidContext(true).
        if (!mFlags.contains(Flag.CONTEXT_VALID)) {
            return;
        }

        ShaderFactory.loadShaders();

        //set up the components with textures
        for (iGlComponent component : mComponents) {
            if (component != null) {
                component.doLoadTextures();
            }
        }

        //posted so that the listeners are registered on the main thread
        mHandler.post(() -> {
            // Components register as state listeners only after their textures load, so state
            // callbacks never reach an unloaded component.
            mRenderer.registerStateChangeListener(mComponents);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED));
        });
    }

    public synchronized void unloadTextures() {
        for (iGlComponent component : mComponents) {
            if (component != null) {
                component.doUnloadTextures();
            }
        }

        //posted so that the listeners are unregistered on the main thread
        mHandler.post(() -> mRenderer.unregisterStateChangeListener(mComponents));

        // Sizes and flags are reset so the next onSurfaceChanged updates every component and
        // deferred loading waits for preview and atlas again.
        ShaderFactory.clearShaders();
        mViewSize = null;
        mPreviewSize = null;
        mFlags.clear();
    }

    public synchronized void onRotate(int orientation) {
        for (iGlComponent component : mComponents) {
            if (component != null) {
                component.onRotate(orientation);
            }
        }
    }

    /**
     * called when the surface changes; if view and preview sizes are unchanged only the preview
     * related components are updated, otherwise all components
     */
    public synchronized void onSurfaceChanged(final PreviewSize surfaceSize) {
        //collect the current preview size setting
        final PreviewSize previewSize = new PreviewSize((Size) SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());

        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceChanged: " + surfaceSize + " previewSize:" + previewSize);
        }

        // A surface change with equal sizes still reaches the preview-based components, which may
        // need to rebind to the new surface.
        if (surfaceSize.equals(mViewSize) && previewSize.equals(mPreviewSize)) {
            mComponents[DrawOrder.CAMERA_PREVIEW.ordinal()].doSurfaceChanged(surfaceSize, previewSize);
            mComponents[DrawOrder.POST_CAPTURE.ordinal()].doSurfaceChanged(surfaceSize, previewSize);
            mComponents[DrawOrder.PICTURE_REVIEW.ordinal()].doSurfaceChanged(surfaceSize, previewSize);
            return;
        }
        mViewSize = surfaceSize;
        mPreviewSize = previewSize;

        for (iGlComponent component : mComponents) {
            if (component != null) {
                component.doSurfaceChanged(surfaceSize, previewSize);
            }
        }
    }

    /**
     * listens for FSM state changes; marks the preview as started once the camera init
     * use case enters the repeating state
     * @param stateChange the FSM state change object
     */
    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> stateChange) {
        if (stateChange.isEntering(CameraModeSwitch.MODE_SET_REPEATING_KEY)) {
            if(CameraModeSwitch.isUseCase(stateChange.getContext(), Constants.UseCase.CAMERA_INIT)) {
                // Preview start is one of the three gates for deferred loading; only the
                // CAMERA_INIT use case sets it.
                mFlags.add(Flag.PREVIEW_STARTED_FLG);
                //the texture may not have been loaded yet, need to check, and perhaps set a load
                checkDeferredLoading();
            }
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return Collections.singletonList(CameraModeSwitch.MODE_SET_REPEATING_KEY);
    }


    @Override
    public float[] getCameraProjectionMatrix() {
        // A null projection falls through to the perspective matrices.
        return mMatrices.get(mProjection == Projection.ORTHO ? Matrices.Type.CAMERA_ORTHO : Matrices.Type.CAMERA_PERSPECTIVE);
    }

    @Override
    public float[] getHudProjectionMatrix() {
        return mMatrices.get(mProjection == Projection.ORTHO ? Matrices.Type.HUD_ORTHO : Matrices.Type.HUD_PERSPECTIVE);
    }

    @Override
    public float[] getViewMatrix() {
        return mVMatrix;
    }

    @Override
    public void setViewMatrix(float[] viewMatrix) {
        // The values are copied into the existing array, so references from getViewMatrix stay
        // current; the input must hold at most 16 floats.
        System.arraycopy(viewMatrix, 0, mVMatrix, 0, viewMatrix.length);
    }

    @Override
    public void setProjectionMatrices(Matrices matrices) {
        mMatrices = matrices;
    }

    @Override
    public float[] getCameraPreviewSTMatrix() {
        return mMatrices.get(Matrices.Type.CAMERA_PREVIEW_ST);
    }

    @Override
    public void setCameraPreviewSTMatrix(float[] stMatrix) {
        mMatrices.set(Matrices.Type.CAMERA_PREVIEW_ST, stMatrix);
    }

    @Override
    public int[] getViewPort() {
        return mViewPort;
    }

    @Override
    public void setViewPort(int[] viewport) {
        mViewPort = viewport;
    }

    private Projection mProjection;
    @Override
    public void setProjection(Projection projection) {
        if (Util.DEBUG) {
            Log.d(TAG, "Switching projection: " + projection);
        }

        mProjection = projection;
    }

    @Override
    public Vector3F getViewMatrixOffsetFromOrigin() {
        return mViewMatrixOffset;
    }

    @Override
    public void setViewMatrixOffsetFromOrigin(Vector3F offset) {
        mViewMatrixOffset = offset;
        // The offset is applied to the preview's origin view matrix rather than the current one,
        // so repeated calls do not add up.
        final float[] vMatrixOrigin = CameraPreview.getViewMatrixOrigin();
        Texture.translate(vMatrixOrigin, offset.x, offset.y, offset.z);
        setViewMatrix(vMatrixOrigin);
    }

    @Override
    public iGlComponent getComponent(DrawOrder drawOrderEnum) {
        return mComponents[drawOrderEnum.ordinal()];
    }

    @Override
    public iTextureAtlas getTextureAtlas() {
        return (iTextureAtlas)mComponents[DrawOrder.TEXTURE_ATLAS.ordinal()];
    }

    @Override
    public void resetBlendFunc() {
        //premultiplied alpha blending
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }


    /**
     ******************************************************************
     *
     * Setting up event driven conditions
     *
     ******************************************************************
     */
    private Handler mHandler = new Handler();
    private boolean mDeferredLoading;

    @Override
    public void atlasLoaded() {
        if (Util.DEBUG) {
            Log.d(TAG, "Atlas loaded");
        }

        mFlags.add(Flag.ATLAS_LOADED_FLG);
        checkDeferredLoading();
    }

    private void checkDeferredLoading() {
        // Loading starts only when all three flags are set; this is called from both the atlas and
        // preview callbacks because either may arrive last.
        if (mFlags.contains(Flag.CONTEXT_VALID)
            && mFlags.contains(Flag.PREVIEW_STARTED_FLG)
            && mFlags.contains(Flag.ATLAS_LOADED_FLG)) {
            //mark the uninitialized components for deferred loading and request a render
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This locks the TextureManager, so it excludes onDraw and the other
                    // synchronized methods.
                    synchronized (TextureManager.this) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "INITIALIZE for deferred loading");
                        }

                        // Only UNINITIALIZED components are marked, so components already loaded
                        // or pending are not loaded twice.
                        mDeferredLoading = true;
                        for (iGlComponent component : mComponents) {
                            if ((component != null)
                                && (iGlComponent.TextureInitState.UNINITIALIZED == component.mTexInitState)) {
                                component.setTextureInitState(iGlComponent.TextureInitState.INITIALIZE);
                            }
                        }
                        mRenderer.requestRenderSurface();
                    }
                }
            });
        }
    }

    public boolean onUiEvent(MotionEvent event) {
        // mViewSize is null before the first surface change and after unloadTextures; events are
        // not handled then.
        if(mViewSize == null) {
            return false;
        }

        boolean consumed = false;
        // The event is converted into GL world coordinates; this converted event is the one
        // recycled below.
        event = GlToolBox.convertToGlWorldCoords(event, mViewSize);

        if (Util.VERBOSE) {
            Log.v(TAG, "onUiEvent " + event);
        }

        //dispatch from the top-most component down until one consumes the event
        for (int i = mComponents.length - 1; i >= 0; i--) {
            // Components whose textures are not INITIALIZED never receive input, even if they are
            // present.
            if ((mComponents[i] != null)
                    && (iGlComponent.TextureInitState.INITIALIZED == mComponents[i].mTexInitState)) {
                consumed = mComponents[i].onUiEvent(event);
                if (consumed) {
                    break;
                }
            }
        }
        event.recycle();
        return consumed;
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {

        if (mViewSize == null) {
            return false;
        }

        boolean handled = false;

        if (Util.VERBOSE) {
            Log.v(TAG, "onKeyEvent " + event);
        }

        // Keys are offered top-most first, like touch events, and the first component that handles
        // one stops the dispatch.
        for (int i = mComponents.length - 1; i >= 0; i--) {
            if ((mComponents[i] != null)
                    && (iGlComponent.TextureInitState.INITIALIZED == mComponents[i].mTexInitState)) {
                handled = mComponents[i].onKeyEvent(keyCode, event);
                if (handled) {
                    break;
                }
            }
        }
        return handled;
    }

    public void setValidContext(boolean validContext) {
        // Clearing this flag blocks loadTextures and deferred loading until a valid context is set
        // again.
        mFlags.addOrRemoveIf(validContext, Flag.CONTEXT_VALID);
    }
}
