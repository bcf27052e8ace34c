/*
 * Creates an external OES texture and ties it to a SurfaceTexture and a Surface, so whatever
 * renders into getSurface() ends up in the texture named by getTextureId(). setUp must run first,
 * on a thread with a current GL context, because it calls GL directly. release then clears the
 * active flag and tears both objects down.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import javax.microedition.khronos.opengles.GL10;

public class CodecOutputSurface {
    private static final String TAG = "com.dranoto.dsg.videoframegenerator.CodecOutputSurface";

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int textureId;
    private boolean active;

    public CodecOutputSurface() {
    }

    public void setUp(SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener) {

        int[] textures = new int[1];

        // Generate texture for the video frame
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        checkGlError("glBindTexture mTextureID");

        // No mipmapping on external textures
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Clamp to edge is the only option
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // One check after the four parameter calls catches an error from any of them, because
        // glGetError reports errors recorded since its last call.
        checkGlError("glTexParameter");
        // The SurfaceTexture is built on the texture just configured, and new frames land in that
        // texture only when updateTexImage is called on this object.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
        surface = new Surface(surfaceTexture);
        active = true;
    }


    /**
     * Checks for glError.
     */
    public void checkGlError(String op) {
        int error;
        // The throw ends the loop on the first error, so only one queued error is logged and
        // reported.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }


    public int getTextureId() {
        return textureId;
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * True from setUp until release, so a frame that arrives after release can be ignored.
     */
    public boolean isActive() {
        return active;
    }

    public void release() {
        active = false;
        // Needs setUp to have run first, because both objects are null before it.
        surfaceTexture.detachFromGLContext();
        surfaceTexture.release();
        surface.release();
    }
}
