/*
 * Renders into an offscreen framebuffer whose colour attachment is an RGBA texture and whose depth
 * attachment is a renderbuffer, then draws that texture as a full quad. setSize only records the
 * dimensions and raises mResize. The next draw rebuilds every GL object through resizeTexture,
 * which unloads and then loads them. loadTexture must create the texture and VBO, then the depth
 * buffer, then the framebuffer, because the framebuffer attaches the first two.
 * setResolutionFactor and setViewPort together limit rendering and sampling to a fraction of the
 * texture, and mShapeChange carries crop parameters to the shader.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Class that implements a GL FBO encapsulated in a texture
 */
public class OffScreenTexture extends Texture {

    private static final String TAG = OffScreenTexture.class.getSimpleName();

    /**
     * Interleaved position and UV data for the quad, created in createTexture and deleted in
     * unloadTexture.
     */
    protected int mVbo;

    private static final int POSITION_DATA_SIZE = 3;

    private static final int NORMAL_DATA_SIZE = 2;

    /**
     * Five floats of four bytes each give a 20-byte stride per vertex.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = (POSITION_DATA_SIZE + NORMAL_DATA_SIZE) * 4;

    private static final int VBO_POSITION_OFFSET = 0;

    /**
     * UVs start 12 bytes into each vertex, after the three position floats.
     */
    private static final int VBO_NORMAL_OFFSET = POSITION_DATA_SIZE * 4;

    /**
     * Raised by setSize and checked in draw to trigger a rebuild of all GL objects.
     */
    protected boolean mResize;
    /**
     * Fraction of the texture that is rendered into and sampled; 1 uses the whole texture.
     */
    protected float mResolutionFactor;
    /**
     * Shader SHAPE_CHANGE values: texture aspect, crop aspect, corner radius x, corner radius y;
     * all zero until a crop is set.
     */
    protected float[] mShapeChange;
    /**
     * Mask size in pixels; onDraw divides it by mWidth before passing it to the shader.
     */
    private float mAlphaMask;
    /**
     * Zero means no framebuffer exists, and draw then skips rendering.
     */
    private int mFb;
    private int mRenderTex;
    private int mDepthRb;
    private int mWidth;
    private int mHeight;

    /**
     * Four corners in triangle-strip order with UVs from 0 to 1; indices 8, 14, 18 and 19 are
     * exactly the UV components equal to 1.
     */
    static final float[] VERTICES_DATA = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0f, 0f, 1.0f, -1.0f, 0, 1f, 0f, -1.0f, 1.0f, 0, 0f, 1f, 1.0f, 1.0f, 0, 1f, 1f
    };

    public OffScreenTexture(iRenderer renderer) {
        super(renderer);
        mResolutionFactor = 1.0f;
        mResize = false;
        mShapeChange = new float[4];
        mAlphaMask = 0f;

        Matrix.setIdentityM(mMMatrix, 0);
    }

    public int getFb() {
        return mFb;
    }

    public void setSize(Point size) {
        setSize(size.x, size.y);
    }

    /**
     * Only stores the size; GL objects are rebuilt lazily on the next draw. It is synchronized
     * against loadTexture, which reads mWidth and mHeight.
     */
    public synchronized void setSize(int w, int h) {
        mResize = true;
        mWidth = w;
        mHeight = h;
        if (Util.VERBOSE) {
            Log.v(TAG, "Setting size:" + w + "x" + h + " for {" + this.hashCode() + "}");
        }
    }

    public Point getSize() {
        return new Point(mWidth, mHeight);
    }

    /**
     * Use this to set the layer mask size, will be in its corresponding texture dimension
     */
    public void setAlphaMask(float aMask) {
        mAlphaMask = aMask;
    }

    public void setResolutionFactor(float factor) {
        mResolutionFactor = factor;

        // Works on a copy so the static array keeps its UV values of 1 between calls.
        float[] verteciesData = new float[VERTICES_DATA.length];
        System.arraycopy(VERTICES_DATA, 0, verteciesData, 0, VERTICES_DATA.length);

        // The resolution factor is always passed as a UV coordinate
        verteciesData[19] = verteciesData[18] = //
        verteciesData[14] = verteciesData[8] = mResolutionFactor;

        // Writes into mVbo, so the VBO must already exist; createTexture calls this right after
        // generating it, which also reapplies the factor after each rebuild. With factor 0.5, UVs
        // then span 0 to 0.5 on each axis, a quarter of the texture area.
        GlToolBox.setVboFloats(mVbo, verteciesData);
    }

    public void setViewPort() {
        // Matches the sampled UV region, e.g. size 1000x800 at factor 0.5 gives a 500x400
        // viewport.
        GLES20.glViewport(0, 0, (int) (getSize().x * mResolutionFactor),
                (int) (getSize().y * mResolutionFactor));
    }

    @Override
    public synchronized void loadTexture() {
        // With a zero dimension nothing is created, mFb stays 0 and draw renders nothing; mResize
        // stays set, and resizeTexture clears it.
        if (mWidth == 0 || mHeight == 0) {
            return;
        }
        // The order matters: createFrameBuffer attaches the texture and renderbuffer made by the
        // two previous calls.
        createTexture();
        createDepthBuffer();
        createFrameBuffer();
        mResize = false;
    }

    @Override
    public void unloadTexture() {
        // A zero texture handle means nothing was loaded, so there is nothing to delete.
        if (mRenderTex == 0) {
            return;
        }
        GlToolBox.deleteFbo(mFb);
        GlToolBox.deleteTexture(mRenderTex);
        GlToolBox.deleteVbo(mVbo);
        GlToolBox.deleteRenderBuffer(mDepthRb);

        // Resetting the handles makes draw skip rendering and makes a repeated unload return
        // early.
        mFb = 0;
        mDepthRb = 0;
        mRenderTex = 0;
        mVbo = 0;
    }

    /**
     * Called before drawing the texture. If the size has changed the FBO is recreated with the
     * new size.
     */
    public void resizeTexture() {
        if (!mResize) {
            return;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "resizing FBO " + this);
        }
        // Old objects are released before objects of the new size are created.
        unloadTexture();
        loadTexture();
        // Also cleared here because loadTexture returns early on a zero size without clearing it,
        // which would otherwise retry on every frame.
        mResize = false;
    }

    @Override
    public void draw(float[] pView, float[] pProjection) {
        if (mResize) {
            resizeTexture();
        }
        // Nothing is drawn until a framebuffer exists.
        if (mFb != 0) {
            super.draw(pView, pProjection);
        }
    }

    /**
     * Draws the texture using the default {@link ShaderFactory.Shaders#BITMAP} shader.
     * <ul>
     * <li>The source blending function will be defined as {@link GLES20#GL_ONE}</li>
     * <li>The destination blending function will be defined as {@link GLES20#GL_ONE_MINUS_SRC_ALPHA}</li>
     * </ul>
     * 
     * @param pView - iScene view matrix
     * @param pProjection - iScene projection matrix
     */
    @Override
    protected synchronized void onDraw(float[] pView, float[] pProjection) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Source colours are added unscaled, and the destination is scaled by one minus the source
        // alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        final Shader lShader = ShaderFactory.getShader(ShaderFactory.Shaders.BITMAP);
        lShader.use();
        // Unit 5 matches the TEXTURE uniform value set below and the unit used in createTexture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRenderTex);
        lShader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(POSITION_DATA_SIZE,
                GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VBO_POSITION_OFFSET, mVbo);
        lShader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(NORMAL_DATA_SIZE,
                GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, VBO_NORMAL_OFFSET, mVbo);

        lShader.pushAttributes();
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, pView, pProjection);
        lShader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        lShader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        // Converts the pixel mask to a fraction of the width, e.g. 100 over a width of 400 gives
        // 0.25.
        lShader.setUniformValue(ProgramUniform.UniformKey.OPACITY_FROM, mAlphaMask / mWidth);
        // The MASK sampler is pointed at unit 0.
        lShader.setUniformValue(ProgramUniform.UniformKey.MASK, 0);
        lShader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 5);
        lShader.setUniformValue(ProgramUniform.UniformKey.SHAPE_CHANGE, mShapeChange);
        // Four strip vertices form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds the VBO so later attribute setup with client-side arrays does not read offsets
        // from it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("glDrawArrays");
        }
    }

    @Override
    public void setDisplayOrientation(int pOrientationDegrees) {
        super.setDisplayOrientation(pOrientationDegrees);
        // Reapplies the prescale from the current size after the orientation change.
        setViewScale();
    }

    @Override
    public String toString() {
        return TAG + "(" + hashCode() + "){" + super.toString() + " size:" + mWidth + "x" + mHeight
                + " mResize:" + mResize + "}";
    }

    /**
     * To compress the texture into the FBO
     */
    public void setViewScale() {
        // Scale towards center and no rotation
        setPreScale(mWidth / 2f, mHeight / 2f, 1);
    }

    /**
     * A square crop whose corner radius is half its side gives a circle.
     */
    public void setCircleCrop() {
        setRoundedRectangleCrop(1f, 1f, 0.5f);
    }

    /**
     * Crop with width:height of aAspect:1 and square corners.
     */
    public void setAspectRatioCrop(float aAspect) {
        setRoundedRectangleCrop(aAspect, 1, 0);
    }

    /**
     * Stores the texture aspect ratio, the crop aspect ratio and the corner radii in gl units
     * for the shader.
     */
    public void setRoundedRectangleCrop(float w, float h, float corner) {
        // These stay zero when mHeight or h is not positive, so the shader then receives all
        // zeros.
        float mTextureAspectRatio = 0;
        float mAspectRatio = 0;
        float rx = 0;
        float ry = 0;

        if (mHeight > 0 && h > 0) {

            // For example, 1600x1200 gives 1.333.
            mTextureAspectRatio = (float) mWidth / (float) mHeight;

            // The display aspect ratio is the innermost GL rectangle that will be displayed
            // that's why it is affecting the crop region location
            mAspectRatio = w / h;

            // dSize is the crop rectangle fitted inside the texture, in units where the texture
            // height is 1. With a 4:3 texture and a circle crop, the crop aspect of 1 is below
            // 1.333, so dSize becomes (1,1). The radii are then 0.5 / 1 * 2 = 1 on each axis,
            // doubled because GL spans 2 units.
            if (corner > 0) {
                PointF dSize = new PointF(mTextureAspectRatio, 1);
                if (mAspectRatio > mTextureAspectRatio)
                    dSize.y = dSize.x / mAspectRatio;
                if (mAspectRatio < mTextureAspectRatio)
                    dSize.x = dSize.y * mAspectRatio;

                rx = corner / w * (2 * dSize.x);
                ry = corner / h * (2 * dSize.y);
            }
        }
        // Written even when the guard fails, so an invalid crop clears a previous one.
        mShapeChange[0] = mTextureAspectRatio;
        mShapeChange[1] = mAspectRatio;
        mShapeChange[2] = rx;
        mShapeChange[3] = ry;
    }

    /**
     * Creates the texture the FBO renders into
     */
    private void createTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        mRenderTex = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
        // Null data allocates full-size storage without uploading pixels, whatever the resolution
        // factor.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlToolBox.checkGlError("glTexParameter mRenderTex in " + TAG);
        // Create buffers
        // Create a VertexBuffer Object
        mVbo = GlToolBox.generateVbo();
        setResolutionFactor(mResolutionFactor);
    }

    /**
     * Create the depth buffer
     */
    private void createDepthBuffer() {
        // Same dimensions as the colour texture, since a GLES 2 framebuffer with attachments of
        // different sizes is incomplete.
        mDepthRb = GlToolBox.generateRenderBuffer(mWidth, mHeight);
    }

    /**
     * Create the FBO
     */
    private void createFrameBuffer() {
        mFb = GlToolBox.generateFbo();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFb);
        GlToolBox.checkGlError("Binding frame buffer in " + TAG);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mRenderTex, 0);
        GlToolBox.checkGlError("Attaching texture in " + TAG);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, mDepthRb);
        GlToolBox.checkGlError("Attaching depth buffer in " + TAG);

        // An incomplete framebuffer is only logged; mFb stays non-zero, so draw still proceeds.
        int fstatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (fstatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "Failed to create FBO: " + fstatus);
        } else {
            if (Util.VERBOSE) {
                Log.v(TAG, "Successfully created FBO {" + this.hashCode() + "}");
            }
        }
        // Rebinds the default framebuffer so the following rendering does not go into this one.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

}
