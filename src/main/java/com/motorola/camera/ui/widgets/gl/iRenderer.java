package com.motorola.camera.ui.widgets.gl;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.renderscript.RenderScript;

import com.motorola.camera.EventListener;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

/**
 * Rendering services offered to the GL components.
 */
public interface iRenderer extends EventListener {
    /**
     * Version constants are compared against getGlesVersion.
     */
    public final static double GLES_20 = 2.0f;
    public final static double GLES_30 = 3.0f;

    /**
     * Fixed texture units so each kind of texture keeps its own binding and they do not overwrite
     * each other.
     */
    public final static int BITMAP_TEXTURE = GLES20.GL_TEXTURE0;
    public final static int PREVIEW_TEXTURE = GLES20.GL_TEXTURE1;
    public final static int ATLAS_TEXTURE = GLES20.GL_TEXTURE2;
    public final static int YUV_Y_TEXTURE = GLES20.GL_TEXTURE3;
    public final static int YUV_UV_TEXTURE = GLES20.GL_TEXTURE4;
    public final static int OFFSCREEN_TEXTURE = GLES20.GL_TEXTURE5;


    public void playHaptic(int hapticType);

    public void requestRenderSurface();

    // Render if marked continuously.
    public void requestRenderContinuesly(iGlComponent component);

    // Stop render if this is the only component marked continuously.
    public void requestRenderWhenDirty(iGlComponent component);

    public Context getActivity();

    public float getSurfaceDensity();

    public ResourceTexture.DPI getSurfaceDpi();

    public Point getSurfaceSize();

    public Point getMaxSurfaceSize();

    public iTextureAtlas getTextureAtlas();

    public void resetBlendFunc();

    public double getGlesVersion();

    public RenderScript getRenderScript();

    /**
     * @return the top-status-bar offset only if is in landscape - ie, "if" NOT on
     * a wide-screen.
     */
    public float getYOffsetIfNotWideScreen();

    /**
     * The top-status-bar offset only if is in portrait - ie, "if" NOT on a wide-screen.
     * If invoked for ultra wide-screens, zero (0) is returned.
     *
     * @return float - the top-status-bar offset only if is in portrait - ie,
     * "if" NOT on a wide-screen.
     */
    public float getTsbOffsetIfNotWideScreen();

    public float getTsbOffsetIfNotWideScreen(PreviewSize previewSize);

    /**
     * If in landscape, returns the top-status-bar offset as the y-value;
     * else, in portrait, returns the top-status-bar offset as the x-value.
     */
    public PointF getTsbOffsetBasedOnOrientation();

    /**
     * @return a {@code new} copy of the navigation bar size, where
     * navigation bar <em>height</em> as the y-value, or 0, if no navigation
     * bar and <em>width</em> as the x-value, or 0 if no navigation bar.
     */
    public PointF getNavBarSize();

    public void setScreenBrightness(float brightness);

    public float getScreenBrightness();

    /**
     * Posts work to the GL thread, where GL calls must run.
     */
    public void runOnGlThread(Runnable runnable);

    public void setSurface(SurfaceManager.SurfaceHolder surface);

}
