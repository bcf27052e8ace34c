package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A bitmap uploaded to a plain 2D texture, for overlays drawn with the NORMAL renderer.
 */
public class ImageTexture {
    private int mTextureId;
    private int mWidth;
    private int mHeight;

    public ImageTexture() {
    }

    /**
     * Runs on the GL thread with a context current.
     */
    public void create(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
    }

    /**
     * Deletes the texture; runs on the GL thread that created it.
     */
    public void release() {
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }

    public TextureInfo getTextureInfo() {
        return new TextureInfo(mTextureId, VmTextureRender.TextureType.NORMAL, 0, mWidth, mHeight);
    }
}
