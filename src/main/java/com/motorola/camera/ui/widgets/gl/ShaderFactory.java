package com.motorola.camera.ui.widgets.gl;

import android.content.res.Resources;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;

/**
 * Builds the GL programs from the GLSL sources in res/raw and hands them out by kind. They belong
 * to the GL context they were built in, so they are cleared when it goes away.
 */
public class ShaderFactory {
    private static final String TAG = ShaderFactory.class.getSimpleName();

    /**
     * Each program with its vertex and fragment source; shapes drawn on a plain quad share
     * shape_glvs, and the two frame programs share frame_glfs.
     */
    public enum Shaders {
        BITMAP(R.raw.bitmap_glvs, R.raw.bitmap_glfs),
        CAMERA_PREVIEW(R.raw.camera_preview_glvs, R.raw.camera_preview_glfs),
        CIRCLE(R.raw.shape_glvs, R.raw.circle_glfs),
        CURVED_PROGRESS(R.raw.curved_progress_glvs, R.raw.curved_progress_glfs),
        FRAME_1(R.raw.frame_1_glvs, R.raw.frame_glfs),
        FRAME_2(R.raw.frame_2_glvs, R.raw.frame_glfs),
        GRADIENT(R.raw.gradient_glvs, R.raw.gradient_glfs),
        ROUNDED_RECT(R.raw.shape_glvs, R.raw.rounded_rect_glfs);

        final int mVertexSource;
        final int mFragmentSource;

        Shaders(int vertexSource, int fragmentSource) {
            mVertexSource = vertexSource;
            mFragmentSource = fragmentSource;
        }
    }

    /**
     * The map is guarded by the class lock. sLoaded is volatile so isLoaded() can read it without
     * that lock.
     */
    private static final EnumMap<Shaders, Shader> sShaders = new EnumMap<>(Shaders.class);
    private static volatile boolean sLoaded;

    private ShaderFactory() {
    }

    public static synchronized Shader getShader(Shaders shader) {
        // This is null before loadShaders() or after clearShaders().
        return sShaders.get(shader);
    }

    /**
     * Builds every program; runs on the GL thread with a current context. Does nothing when they
     * are already built.
     */
    public static synchronized void loadShaders() {
        if (sLoaded) {
            return;
        }
        Resources res = ARselfieApp.getInstance().getResources();
        // Programs are built in declaration order. If one fails to compile or link, its exception
        // leaves loadShaders() with sLoaded still false, and the next call builds every program
        // again.
        for (Shaders shader : Shaders.values()) {
            sShaders.put(shader, new Shader(shader.name(),
                    readSource(res, shader.mVertexSource), readSource(res, shader.mFragmentSource)));
        }
        sLoaded = true;
        if (Util.DEBUG) {
            Log.d(TAG, "shaders loaded");
        }
    }

    /**
     * release() deletes each program through GL, so this runs on the GL thread while the context
     * is still current.
     */
    public static synchronized void clearShaders() {
        for (Shader shader : sShaders.values()) {
            shader.release();
        }
        sShaders.clear();
        sLoaded = false;
    }

    public static boolean isLoaded() {
        return sLoaded;
    }

    private static String readSource(Resources res, int rawId) {
        // The stream's length isn't known ahead, so it is read in 1 KB chunks. The stream is
        // closed on every path, and the source is decoded as UTF-8.
        try (InputStream in = res.openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The IOException is wrapped unchecked, so loadShaders() fails with it.
            throw new RuntimeException("Could not read shader source " + res.getResourceEntryName(rawId), e);
        }
    }
}
