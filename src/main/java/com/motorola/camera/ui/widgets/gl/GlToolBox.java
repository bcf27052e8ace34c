package com.motorola.camera.ui.widgets.gl;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL object helpers and the mapping between view coordinates (origin at the top left, y down) and
 * GL world coordinates (origin at the surface's centre, y up, one unit per pixel).
 */
public class GlToolBox {
    private static final String TAG = GlToolBox.class.getSimpleName();

    /**
     * An RGBA colour with float channels from 0 to 1.
     */
    public static class Color {
        public static final Color WHITE = new Color(1f, 1f, 1f, 1f);
        public static final Color BLUE = new Color(0f, 0f, 1f, 1f);
        public static final Color GREEN = new Color(0f, 1f, 0f, 1f);
        /**
         * The app's theme colour.
         */
        public static final Color PRIMARY =
                fromArgb(ARselfieApp.getInstance().getColor(R.color.app_theme));

        public float[] mValue;

        private Color(float red, float green, float blue, float alpha) {
            mValue = new float[] { red, green, blue, alpha };
        }

        private static Color fromArgb(int argb) {
            // Each 0..255 channel becomes 0..1: 255 gives 1f, 0 gives 0f.
            return new Color(android.graphics.Color.red(argb) / 255f,
                    android.graphics.Color.green(argb) / 255f,
                    android.graphics.Color.blue(argb) / 255f,
                    android.graphics.Color.alpha(argb) / 255f);
        }
    }

    private GlToolBox() {
    }

    /**
     * Logs every queued GL error, tagged with the operation that preceded it.
     */
    public static void checkGlError(String op) {
        int error;
        // Each glGetError call clears one error, so the loop logs all the queued errors, not just
        // the first.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }

    public static int generateVbo() {
        int[] vbo = new int[1];
        GLES20.glGenBuffers(1, vbo, 0);
        return vbo[0];
    }

    /**
     * Replaces the buffer's contents with the floats.
     */
    public static void setVboFloats(int vbo, float[] data) {
        // 4 bytes per float, in a direct buffer of native order, as GL reads it: 12 floats take 48
        // bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end; it is reset so GL reads from the start.
        buffer.put(data).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, buffer,
                GLES20.GL_STATIC_DRAW);
        // Unbinding keeps later buffer calls from writing into this VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public static void deleteVbo(int vbo) {
        GLES20.glDeleteBuffers(1, new int[] { vbo }, 0);
    }

    /**
     * Creates a texture for the target (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES), bound to the
     * active unit, filtered linearly and clamped at the edges.
     */
    public static int generateTexture(int target) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(target, texture[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("generateTexture");
        return texture[0];
    }

    public static void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[] { texture }, 0);
    }

    public static int generateFbo() {
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        return fbo[0];
    }

    public static void deleteFbo(int fbo) {
        GLES20.glDeleteFramebuffers(1, new int[] { fbo }, 0);
    }

    /**
     * Creates a depth render buffer of the given size, for an FBO's depth attachment.
     */
    public static int generateRenderBuffer(int width, int height) {
        int[] renderBuffer = new int[1];
        GLES20.glGenRenderbuffers(1, renderBuffer, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffer[0]);
        // A 16-bit depth buffer.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
                width, height);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        checkGlError("generateRenderBuffer");
        return renderBuffer[0];
    }

    public static void deleteRenderBuffer(int renderBuffer) {
        GLES20.glDeleteRenderbuffers(1, new int[] { renderBuffer }, 0);
    }

    /**
     * Returns a copy of the event in world coordinates of a surface of the given size; the caller
     * recycles it. For a 1080x1920 surface, the view point (0, 0) becomes (-540, 960).
     */
    public static MotionEvent convertToGlWorldCoords(MotionEvent event, PreviewSize surfaceSize) {
        Matrix toWorld = new Matrix();
        // The flip comes first, then the shift: (x, y) becomes (x - w/2, h/2 - y). The centre of a
        // 1080x1920 surface, (540, 960), becomes (0, 0).
        toWorld.setScale(1f, -1f);
        toWorld.postTranslate(-surfaceSize.width / 2f, surfaceSize.height / 2f);
        // A copy; the caller's event is left as it was.
        MotionEvent worldEvent = MotionEvent.obtain(event);
        worldEvent.transform(toWorld);
        return worldEvent;
    }

    /**
     * The view point (x, y) in world coordinates of a surface of the given size; z is kept.
     */
    public static Vector3F convertToWorldCoords(Vector3F point, PreviewSize surfaceSize) {
        // The same mapping as convertToGlWorldCoords, for a single point.
        return new Vector3F(point.x - surfaceSize.width / 2f,
                surfaceSize.height / 2f - point.y, point.z);
    }

    /**
     * Unprojects the view point (x, y) at depth z (0 near, 1 far) through the view and projection
     * matrices and the viewport; returns the world point as x, y, z.
     */
    public static float[] mapTouchToWorldCoords(float x, float y, float z, float[] view,
            float[] proj, int[] viewport) {
        float[] out = new float[4];
        // The viewport's y grows upward from its bottom, the view's downward from its top.
        GLU.gluUnProject(x, viewport[1] + viewport[3] - y, z, view, 0, proj, 0, viewport, 0, out, 0);
        // A w of 0 leaves the point as it is instead of dividing by zero.
        if (out[3] != 0f) {
            out[0] /= out[3];
            out[1] /= out[3];
            out[2] /= out[3];
        }
        // w is dropped from the result.
        return new float[] { out[0], out[1], out[2] };
    }
}
