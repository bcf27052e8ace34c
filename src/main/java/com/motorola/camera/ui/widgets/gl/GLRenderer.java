package com.motorola.camera.ui.widgets.gl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.renderscript.RenderScript;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.IglCameraPreviewComponent;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer of {@link PreviewSurfaceView}: it owns the {@link TextureManager}, drives it from
 * the GL thread's callbacks and offers the GL components the services of {@link iRenderer}.
 * Events and state listeners go to the camera preview component.
 */
public class GLRenderer implements GLSurfaceView.Renderer, iRenderer {
    private static final String TAG = GLRenderer.class.getSimpleName();

    private final PreviewSurfaceView mView;
    private IglCameraPreviewComponent mPreviewComponent;
    private TextureManager mTextureManager;
    /**
     * Written on the GL thread and read from others. Each change replaces the Point instead of
     * writing into the old one, so a reader never sees half an update.
     */
    private volatile Point mSurfaceSize = new Point();
    /**
     * Set by a new context; its textures load once the surface's size is known, which some
     * components lay out from as they load.
     */
    private boolean mLoadPending;
    private RenderScript mRenderScript;

    /**
     * Work for the GL thread; it runs at the start of the next surface creation or frame, so
     * queued work also runs when those callbacks are made directly.
     */
    private final ConcurrentLinkedQueue<Runnable> mGlQueue = new ConcurrentLinkedQueue<>();

    /**
     * Components animating; the surface renders continuously while any is here.
     */
    private final Set<iGlComponent> mContinuousComponents =
            Collections.synchronizedSet(new HashSet<>());

    GLRenderer(PreviewSurfaceView view) {
        mView = view;
    }

    /**
     * Links the renderer to the preview component and builds the GL scene. The texture manager
     * listens to the state machine from now on; its components register once their textures load.
     */
    void setCameraPreviewComponent(IglCameraPreviewComponent component) {
        mPreviewComponent = component;
        // Only the first component builds the manager. Later calls only relink mPreviewComponent,
        // and the manager stays registered with the first component.
        if (mTextureManager == null) {
            mTextureManager = new TextureManager(this);
            component.registerStateChangeListener(mTextureManager);
        }
    }

    TextureManager getTextureManager() {
        return mTextureManager;
    }

    /**
     * Drops the textures with the GL context that the pause takes away. The work is queued, so it
     * runs on the GL thread before the next context loads them again.
     */
    void onPause() {
        // A local copy, so the queued work keeps the manager that existed at the pause.
        final TextureManager textureManager = mTextureManager;
        if (textureManager != null) {
            mGlQueue.add(textureManager::unloadTextures);
        }
    }

    /**
     * The preview now streams at the size its session was made with; the scene takes that size on
     * the GL thread, as it lays out the preview and the copies of it from there.
     */
    void onPreviewStarted() {
        runOnGlThread(() -> {
            // Skipped until onSurfaceChanged has given a size; until then x is 0.
            if (mTextureManager != null && mSurfaceSize.x > 0) {
                mTextureManager.onSurfaceChanged(new PreviewSize(mSurfaceSize.x, mSurfaceSize.y));
            }
        });
    }

    void onRotate(int orientation) {
        if (mTextureManager != null) {
            mTextureManager.onRotate(orientation);
        }
    }

    boolean onUiEvent(MotionEvent event) {
        return (mTextureManager != null) && mTextureManager.onUiEvent(event);
    }

    boolean onKeyEvent(int keyCode, KeyEvent event) {
        return (mTextureManager != null) && mTextureManager.onKeyEvent(keyCode, event);
    }

    ////////////////////////////////
    // GLSurfaceView.Renderer
    ////////////////////////////////

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceCreated");
        }
        // Runs before the context is marked valid, so an unload queued by onPause finishes first.
        runGlQueue();
        if (mTextureManager == null) {
            return;
        }
        // A new context: whatever was loaded into the last one is gone.
        mTextureManager.setValidContext(true);
        // Textures wait for onSurfaceChanged, where the size becomes known.
        mLoadPending = true;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
        }
        runGlQueue();
        // A new Point, not a write into the old one, to match the volatile read.
        mSurfaceSize = new Point(width, height);
        // Read by the UI's gestures and by the masks list's layout.
        SettingsManager.set(SettingsManager.SURFACE_SIZE, new Point(width, height));
        GLES20.glViewport(0, 0, width, height);
        if (mTextureManager == null) {
            return;
        }
        mTextureManager.setViewPort(new int[] { 0, 0, width, height });
        // The size goes to the manager before loadTextures, so components that load see it.
        mTextureManager.onSurfaceChanged(new PreviewSize(width, height));
        // Only the first size change after a new context loads textures; later changes only lay
        // the scene out again.
        if (mLoadPending) {
            mLoadPending = false;
            mTextureManager.loadTextures();
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Queued work runs before the frame is drawn, so the requestRender in runOnGlThread is
        // what makes it run.
        runGlQueue();
        if (mTextureManager != null) {
            mTextureManager.onDraw();
        }
    }

    private void runGlQueue() {
        Runnable runnable;
        // Drains until the queue is empty, including work that the runnables queue while they run.
        while ((runnable = mGlQueue.poll()) != null) {
            runnable.run();
        }
    }

    ////////////////////////////////
    // iRenderer
    ////////////////////////////////

    @Override
    public void playHaptic(int hapticType) {
        // Posted, so the feedback runs on the view's thread whatever thread calls this.
        mView.post(() -> mView.performHapticFeedback(hapticType));
    }

    @Override
    public void requestRenderSurface() {
        mView.requestRender();
    }

    @Override
    public void requestRenderContinuesly(iGlComponent component) {
        mContinuousComponents.add(component);
        mView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public void requestRenderWhenDirty(iGlComponent component) {
        mContinuousComponents.remove(component);
        // The mode returns to WHEN_DIRTY only when no other component is still animating.
        if (mContinuousComponents.isEmpty()) {
            mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        // One more frame shows where the component's animation ended.
        mView.requestRender();
    }

    @Override
    public Context getActivity() {
        return mView.getContext();
    }

    @Override
    public float getSurfaceDensity() {
        return mView.getResources().getDisplayMetrics().density;
    }

    @Override
    public ResourceTexture.DPI getSurfaceDpi() {
        return ResourceTexture.DPI.getDpi(mView.getResources().getDisplayMetrics().densityDpi);
    }

    @Override
    public Point getSurfaceSize() {
        // A copy, so callers cannot change the renderer's size.
        return new Point(mSurfaceSize);
    }

    /**
     * The display's full size, which the surface can grow to.
     */
    @Override
    public Point getMaxSurfaceSize() {
        Point size = new Point();
        WindowManager windowManager =
                (WindowManager) mView.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * Null while the texture manager builds its components; textures then load their sprites
     * later.
     */
    @Override
    public iTextureAtlas getTextureAtlas() {
        return (mTextureManager != null) ? mTextureManager.getTextureAtlas() : null;
    }

    @Override
    public void resetBlendFunc() {
        mTextureManager.resetBlendFunc();
    }

    /**
     * The version of the context PreviewSurfaceView asks for.
     */
    @Override
    public double getGlesVersion() {
        return GLES_20;
    }

    @Override
    public synchronized RenderScript getRenderScript() {
        // Synchronized, so calls from several threads create a single instance.
        if (mRenderScript == null) {
            mRenderScript = RenderScript.create(mView.getContext());
        }
        return mRenderScript;
    }

    /**
     * The soft bar's offset for content that does not fill the screen: none on an ultra wide
     * (18:9) screen or for a 16:9 preview, which fill it anyway.
     */
    @Override
    public float getYOffsetIfNotWideScreen() {
        Size previewSize = (Size) SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
        return getTsbOffsetIfNotWideScreen(new PreviewSize(previewSize));
    }

    @Override
    public float getTsbOffsetIfNotWideScreen() {
        // A large screen gets no offset.
        return ARselfieApp.getInstance().isLargeScreen() ? 0f : getTsbOffsetBasedOnOrientation().y;
    }

    @Override
    public float getTsbOffsetIfNotWideScreen(PreviewSize previewSize) {
        // A 16:9 preview gets no offset before the screen is checked at all.
        if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.HD_WIDESCREEN)) {
            return 0f;
        }
        return getTsbOffsetIfNotWideScreen();
    }

    /**
     * The soft bar lies along the bottom of a portrait display, so its height is a y offset; on
     * a landscape display it lies along a side, and its width is an x offset.
     */
    @Override
    public PointF getTsbOffsetBasedOnOrientation() {
        PointF navBar = getNavBarSize();
        int rotation = ARselfieApp.getInstance().getRotation();
        // A quarter turn puts the soft bar on a side, so only its width counts.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return new PointF(navBar.x, 0f);
        }
        return new PointF(0f, navBar.y);
    }

    @Override
    public PointF getNavBarSize() {
        ARselfieApp app = ARselfieApp.getInstance();
        if (!app.hasSoftTSB()) {
            // Without a soft bar, the size is (0, 0).
            return new PointF();
        }
        Point navBar = app.getNavBarSize();
        return new PointF(navBar.x, navBar.y);
    }

    @Override
    public void setScreenBrightness(float brightness) {
        // Only an Activity has a window whose brightness can be set; any other context is ignored.
        if (mView.getContext() instanceof Activity) {
            final Activity activity = (Activity) mView.getContext();
            // The window's attributes are changed on the UI thread, not the calling thread.
            activity.runOnUiThread(() -> {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.screenBrightness = brightness;
                activity.getWindow().setAttributes(params);
            });
        }
    }

    @Override
    public float getScreenBrightness() {
        if (mView.getContext() instanceof Activity) {
            return ((Activity) mView.getContext()).getWindow().getAttributes().screenBrightness;
        }
        // BRIGHTNESS_OVERRIDE_NONE means no override is set.
        return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    }

    @Override
    public void runOnGlThread(Runnable runnable) {
        // The work is queued before the render request, so the requested frame runs it. In
        // WHEN_DIRTY mode nothing else would drain the queue.
        mGlQueue.add(runnable);
        mView.requestRender();
    }

    /**
     * Hands a surface of the preview textures to the state machine.
     */
    @Override
    public void setSurface(SurfaceManager.SurfaceHolder surface) {
        // Needs setCameraPreviewComponent to have run; this and the calls below go straight to the
        // preview component.
        mPreviewComponent.setSurface(surface);
    }

    ////////////////////////////////
    // EventListener
    ////////////////////////////////

    @Override
    public void registerStateChangeListener(StateChangeListener listener) {
        mPreviewComponent.registerStateChangeListener(listener);
    }

    @Override
    public void registerStateChangeListener(StateChangeListener[] listeners) {
        mPreviewComponent.registerStateChangeListener(listeners);
    }

    @Override
    public void unregisterStateChangeListener(StateChangeListener listener) {
        mPreviewComponent.unregisterStateChangeListener(listener);
    }

    @Override
    public void unregisterStateChangeListener(StateChangeListener[] listeners) {
        mPreviewComponent.unregisterStateChangeListener(listeners);
    }

    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo launchRequestInfo) {
        mPreviewComponent.startActivity(launchRequestInfo);
    }

    @Override
    public void checkPermission(int requestCode) {
        mPreviewComponent.checkPermission(requestCode);
    }

    @Override
    public void displayLicensesDialog() {
        mPreviewComponent.displayLicensesDialog();
    }

    @Override
    public boolean dispatchEvent(Trigger trigger) {
        return mPreviewComponent.dispatchEvent(trigger);
    }
}
