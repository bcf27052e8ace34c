/*
 * Blends two players into one offscreen 2D texture on the GL thread and hands it to the mixer as a
 * single frame. prepare builds the renderer once, rebuilds the target when the first player's size
 * changes, then draws both frames into it. getTextureInfo reports that target. Its id, size and
 * rotation are zero until prepare has run once. Play control goes to both players, and the frame
 * is ready only when both are.
 */
package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.opengl.GLES20;

/**
 * A cross-fade of two players: prepare draws the first player's frame, and the second's over it
 * at the factor's opacity, into a texture of its own that the mixer lays out like any frame.
 */
public class VmTransitionFrame implements VmFrame {
    private final VmMediaPlayer mFrom;
    private final VmMediaPlayer mTo;
    /**
     * Volatile so a factor set off the GL thread is seen by the next prepare.
     */
    private volatile float mFactor;
    private VmTextureRender mRender;
    private int mFramebuffer;
    private int mTextureId;
    private int mWidth;
    private int mHeight;
    private int mRotation;

    public VmTransitionFrame(VmMediaPlayer from, VmMediaPlayer to) {
        mFrom = from;
        mTo = to;
    }

    /**
     * 0 shows only the first player, 1 only the second.
     */
    public void setFactor(float factor) {
        mFactor = factor;
    }

    /**
     * Runs on the GL thread; the caller sets the viewport again afterwards.
     */
    @Override
    public void prepare() {
        TextureInfo from = mFrom.getTextureInfo();
        TextureInfo to = mTo.getTextureInfo();
        // Created lazily here because GL objects can only be made on the thread that owns the
        // context.
        if (mRender == null) {
            mRender = new VmTextureRender(VmTextureRender.TextureType.EXTERNAL);
            mRender.validate();
        }
        // Only the first player's size decides the target. For example, going from 1280x720 to
        // 1920x1080 frees the old texture and framebuffer and makes new ones.
        if (mFramebuffer == 0 || mWidth != from.width || mHeight != from.height) {
            createTarget(from.width, from.height);
        }
        // Copied so getTextureInfo reports the first player's rotation for the blended texture.
        mRotation = from.rotation;

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        // Cleared first, so a factor of 0 leaves exactly the first frame and 1 draws the second
        // fully over it.
        VmTextureRender.clearFrame();
        mRender.drawFrame(from, null, 1.0f);
        mRender.drawFrame(to, null, mFactor);
        // Restores the default framebuffer so later drawing no longer lands in the target. The
        // viewport is still the target's size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * The blend is drawn at the first player's size, into a texture bound to a framebuffer.
     */
    private void createTarget(int width, int height) {
        // Frees the previous pair before making new ones, so resizing does not leak GL objects.
        if (mFramebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTextureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        // Null data allocates storage without uploading pixels. Contents stay undefined until
        // prepare clears and draws.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // No mipmaps are made, so GLES 2 needs non-mipmap filters and clamped wrapping for the
        // texture to be complete, including at non-power-of-two sizes.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glGenFramebuffers(1, ids, 0);
        mFramebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTextureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Stored only after creation, so the size check in prepare compares against what was
        // actually built.
        mWidth = width;
        mHeight = height;
    }

    @Override
    public boolean isFrameReady() {
        return mFrom.isFrameReady() && mTo.isFrameReady();
    }

    @Override
    public void resume() {
        mFrom.resume();
        mTo.resume();
    }

    @Override
    public void pause() {
        mFrom.pause();
        mTo.pause();
    }

    @Override
    public void resumeAfter(long delayNs) {
        mFrom.resumeAfter(delayNs);
        mTo.resumeAfter(delayNs);
    }

    @Override
    public TextureInfo getTextureInfo() {
        // NORMAL because the target is a regular 2D texture, not an external one like the players'
        // frames.
        return new TextureInfo(mTextureId, VmTextureRender.TextureType.NORMAL, mRotation, mWidth, mHeight);
    }
}
