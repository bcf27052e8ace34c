package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Draws a circular progress texture between a start angle and an end angle.
 */
public class ProgressTexture extends Texture {

    public static final float MAX_PROGRESS = 1.0f;

    public static final float DEFAULT_PROGRESS = 0.0f;

    /**
     * GL Vertex buffer object vertices VBO relative position. They are not the final vertices
     * values and they will be moved and scaled using the MVP matrix.
     */
    private float[] mVertices = {
            -0.5f, 0.5f, 0.0f, //
            -0.5f, -0.5f, 0.0f, //
            0f, 0.5f, 0.0f, //
            0f, -0.5f, 0.0f, //
            0f, 0.5f, 0.0f, //
            0f, -0.5f, 0.0f, //
            0.5f, 0.5f, 0.0f, //
            0.5f, -0.5f, 0.0f, //
    };

    /**
     * Represents the region of the ring that has already been progressed. It is passed to the
     * shader as a factor.
     */
    private float mProgress;

    /**
     * Defines the size of the inner and outer radius of the circle started from the center of the
     * GL rectangle. <br/>
     */
    private float[] mRadii;

    /**
     * Defines the start and the end angle of progress, both in degrees.
     */
    private float[] mAngles;

    /**
     * determines if we are going to use a background color or not.
     */
    private boolean mIsTransparent;

    /**
     * Whether the vertices have to be uploaded to the VBO again before drawing
     */
    private volatile boolean mDirty;

    private int mVertexVbo = -1;

    private float[] mForegroundColor;

    private float[] mBackgroundColor;

    /**
     * Constructs a drawable progress texture.
     *
     * @param pForegroundColor - The color of the progressed part
     * @param pBackgroundColor - The background color, transparent when 0
     */
    public ProgressTexture(iRenderer pRenderer, int pForegroundColor, int pBackgroundColor) {
        super(pRenderer);

        mForegroundColor = new float[4];
        mBackgroundColor = new float[4];
        setColors(pForegroundColor, pBackgroundColor);

        // Only a fully transparent color value of 0 switches to additive blending.
        if (pBackgroundColor == Color.TRANSPARENT) {
            mIsTransparent = true;
        }
        mRadii = new float[2];
        // The outer radius is twice the inner, 0.25 and 0.5, and 0.5 reaches the square edge.
        mRadii[0] = 0.25f;
        mRadii[1] = mRadii[0] * 2;
        mAngles = new float[2];
        mAngles[0] = 0.0f;
        // The default arc is half a circle.
        mAngles[1] = 180.0f;
    }

    public void setColors(int pForegroundColor, int pBackgroundColor) {
        // Color conversion
        mForegroundColor[0] = Color.red(pForegroundColor) / 255.0f;
        mForegroundColor[1] = Color.green(pForegroundColor) / 255.0f;
        mForegroundColor[2] = Color.blue(pForegroundColor) / 255.0f;
        mForegroundColor[3] = Color.alpha(pForegroundColor) / 255.0f;

        mBackgroundColor[0] = Color.red(pBackgroundColor) / 255.0f;
        mBackgroundColor[1] = Color.green(pBackgroundColor) / 255.0f;
        mBackgroundColor[2] = Color.blue(pBackgroundColor) / 255.0f;
        mBackgroundColor[3] = Color.alpha(pBackgroundColor) / 255.0f;
    }

    /**
     * Creates the vertex buffer object and uploads the vertices
     */
    @Override
    public synchronized void loadTexture() {
        // Create buffers
        // Create a VertexBuffer Object
        mVertexVbo = GlToolBox.generateVbo();
        // Send VBOs data to the GPU
        GlToolBox.setVboFloats(mVertexVbo, mVertices);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("setVboFloats");
        }
    }

    @Override
    public void unloadTexture() {
        // -1 marks no VBO, so unloading twice does nothing.
        if (mVertexVbo != -1) {
            GlToolBox.deleteVbo(mVertexVbo);
            mVertexVbo = -1;
        }
    }

    /**
     * Draws the texture using the {@link ShaderFactory.Shaders#CURVED_PROGRESS} shader.
     * <ul>
     * <li>The source blending function will be defined as {@link GLES20#GL_SRC_ALPHA}</li>
     * <li>The destination blending function will be defined as {@link GLES20#GL_ONE} for a
     * transparent texture {@link #mIsTransparent}, otherwise as
     * {@link GLES20#GL_ONE_MINUS_SRC_ALPHA}</li>
     * </ul>
     *
     * @param pView - iScene view matrix
     * @param pProjection - iScene projection matrix
     */
    @Override
    protected synchronized void onDraw(float[] pView, float[] pProjection) {
        // mDirty is cleared only after the upload so vertices changed from another thread are
        // pushed before drawing.
        if (mDirty) {
            GlToolBox.setVboFloats(mVertexVbo, mVertices);
            mDirty = false;
        }
        if (mIsTransparent) {
            // Additive blending adds the ring onto what is behind it when there is no background.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        // Select the progress shader
        final Shader lShader = ShaderFactory.getShader(ShaderFactory.Shaders.CURVED_PROGRESS);
        lShader.use();
        // Set position attribute from the buffer
        lShader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(VERTICE_SIZE, GLES20.GL_FLOAT,
                false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET, mVertexVbo);

        // Rebuild and push transformation matrix to shader
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, pView, pProjection);
        lShader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);

        // Put exported uniform to shader
        lShader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        lShader.setUniformValue(ProgramUniform.UniformKey.COLOR_FG, mForegroundColor);
        lShader.setUniformValue(ProgramUniform.UniformKey.COLOR_BG, mBackgroundColor);
        lShader.setUniformValue(ProgramUniform.UniformKey.RADII, mRadii);
        lShader.setUniformValue(ProgramUniform.UniformKey.ANGLES, mAngles);
        lShader.setUniformValue(ProgramUniform.UniformKey.FACTOR, mProgress);
        lShader.pushAttributes();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 8);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("glDrawArrays");
        }
    }

    /**
     * Returns the texture width depending on its displayed size
     *
     * @return Texture Width in gl units
     */
    @Override
    public float getScaledWidth() {
        float lScale = 1;
        // The size is the product of up to three scale stages, with an unset stage counting as 1.
        for (int i = 0; i < 3; i++) {
            lScale *= null != mScales[i] ? mScales[i].x : 1;
        }
        return lScale;
    }

    /**
     * Returns the texture height depending on its displayed size
     *
     * @return Texture Height in gl units
     */
    @Override
    public float getScaledHeight() {
        float lScale = 1;
        for (int i = 0; i < 3; i++) {
            lScale *= null != mScales[i] ? mScales[i].y : 1;
        }
        return lScale;
    }

    @Override
    public PointF getLayoutSize() {
        return new PointF(getScaledWidth(), getScaledHeight());
    }

    /**
     * Get the current progress represented in the texture
     */
    public synchronized float getProgress() {
        return mProgress;
    }

    /**
     * Sets the progress as given, without clamping.
     *
     * @param pProgress - Normally a value between {@link #DEFAULT_PROGRESS} and {@link #MAX_PROGRESS}
     */
    public synchronized void setProgress(float pProgress) {
        mProgress = pProgress;
    }

    /**
     * Only the first two values of each array are copied; shorter arrays throw.
     */
    public synchronized void setProgressAttr(float[] pAngles, float[] pRadii) {
        System.arraycopy(pAngles, 0, mAngles, 0, 2);
        System.arraycopy(pRadii, 0, mRadii, 0, 2);
    }

    /**
     * Returns a copy of the start and end angles
     */
    public synchronized float[] getAngles() {
        float[] lList = new float[2];
        System.arraycopy(mAngles, 0, lList, 0, 2);
        return lList;
    }

    /**
     * Returns a copy of the {@link #mRadii} array
     */
    public synchronized float[] getRadii() {
        float[] lList = new float[2];
        System.arraycopy(mRadii, 0, lList, 0, 2);
        return lList;
    }

    /**
     * Number of position components per vertex
     */
    private static final int VERTICE_SIZE = 3;

    /**
     * Vertice data offset used to get the position attribute from mVboFloat
     */
    private static final int VERTICES_DATA_POS_OFFSET = 0;

    /**
     * Byte stride between consecutive vertices
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = VERTICE_SIZE * 4;
}
