package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Draws the outline of a rectangle.
 * @see RectWrapper
 */
public class RectangleTexture extends Texture {

    /**
     * Number of floats for the four corners, three coordinates each
     */
    private static final int VERTICES_LENGTH = 12; // 4 points
    /**
     * Line loop order of the four corners
     */
    private static final short[] DRAW_ORDER = {
            0, 1, 2, 3
    };

    protected float[] mVertices;

    private ShortBuffer mDrawOrder;

    private float[] mColor;

    private float mLineWidth;

    private RectWrapper mRect;

    private static final int DATA_POSITION_SIZE = 3;

    private static final int SHORT_SIZE_BYTES = 2;

    private static final int VERTICES_DATA_STRIDE_BYTES = DATA_POSITION_SIZE * 4;

    public RectangleTexture(iRenderer pRenderer, int pColor) {
        super(pRenderer);
        mVertices = new float[VERTICES_LENGTH];
        mColor = new float[4];
        mLineWidth = 1;
        // Init byte buffers and order arrays
        mDrawOrder = ByteBuffer.allocateDirect(DRAW_ORDER.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) mDrawOrder.put(DRAW_ORDER)).position(0);

        setColor(pColor);
        // Hidden until a rectangle is set by the caller.
        mVisible = false;
        Matrix.setIdentityM(mMMatrix, 0);
    }

    public RectangleTexture(iRenderer pRenderer, GlToolBox.Color pColor) {
        super(pRenderer);
        mVertices = new float[VERTICES_LENGTH];
        mColor = new float[4];
        mLineWidth = 1;
        // Init byte buffers and order arrays
        mDrawOrder = ByteBuffer.allocateDirect(DRAW_ORDER.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) mDrawOrder.put(DRAW_ORDER)).position(0);

        setColor(pColor);
        mVisible = false;
        Matrix.setIdentityM(mMMatrix, 0);
    }

    public synchronized void setColor(GlToolBox.Color pColor) {
        mColor[0] = pColor.mValue[0];
        mColor[1] = pColor.mValue[1];
        mColor[2] = pColor.mValue[2];
        mColor[3] = pColor.mValue[3];
    }

    public synchronized void setColor(int pColor) {
        mColor[0] = Color.red(pColor) / 255.0f;
        mColor[1] = Color.green(pColor) / 255.0f;
        mColor[2] = Color.blue(pColor) / 255.0f;
        mColor[3] = Color.alpha(pColor) / 255.0f;
    }

    public synchronized void setLineWidth(float pWidth) {
        mLineWidth = pWidth;
    }

    /**
     * Stores the rectangle and copies its corners into the vertices
     *
     * @param pRect the rect to be shown
     */
    public synchronized void setRect(RectWrapper pRect) {
        mRect = pRect;
        // Corners in order: left/top, left/bottom, right/bottom, right/top
        mVertices[0] = mVertices[3] = pRect.mRectF.left;
        mVertices[1] = mVertices[10] = pRect.mRectF.top;
        mVertices[4] = mVertices[7] = pRect.mRectF.bottom;
        mVertices[6] = mVertices[9] = pRect.mRectF.right;
    }

    @Override
    public synchronized RectWrapper getRect() {
        return mRect;
    }

    @Override
    public synchronized void loadTexture() {
    }

    /**
     * Draws the texture using {@link ShaderFactory.Shaders#FRAME_1} shader.
     * The source blending function is defined as {@link GLES20#GL_SRC_ALPHA}<br/>
     * The destination blending function is defined as {@link GLES20#GL_ONE_MINUS_SRC_ALPHA}<br/>
     * 
     * @param pView - iScene view matrix
     * @param pProjection - iScene projection matrix
     */
    @Override
    protected synchronized void onDraw(float[] pView, float[] pProjection) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("glBlendFunc");
        }
        final Shader lShader = ShaderFactory.getShader(ShaderFactory.Shaders.FRAME_1);
        lShader.use();
        lShader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(DATA_POSITION_SIZE,
                GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, mVertices);
        lShader.pushAttributes();
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, pView, pProjection);
        lShader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        lShader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        lShader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);
        // draw the color for each line
        GLES20.glLineWidth(mLineWidth);
        // A line loop closes the last corner back to the first, giving four edges.
        GLES20.glDrawElements(GLES20.GL_LINE_LOOP, DRAW_ORDER.length, GLES20.GL_UNSIGNED_SHORT,
                mDrawOrder);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("glDrawElements");
        }
    }

    @Override
    public void unloadTexture() {
    }
}
