/*
 * Draws a unit quad filled by the GRADIENT shader with a color and five direction flags.
 * loadTexture uploads the quad to a VBO, and onProgramSetup binds it as the position attribute.
 * onRender sets the matrix, opacity, color and flag uniforms and draws, then onPostDraw unbinds
 * the array buffer. The DIRECTION enum supplies the flags, and each flag is sent to the shader as
 * 0.0 or 1.0.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class GradientTexture extends BatchDrawTexture {

    /**
     * RGBA color with each component in 0..1.
     */
    private float[] mColor = new float[4];

    private static final int DATA_POSITION_SIZE = 3;
    /**
     * 3 floats of 4 bytes each per vertex.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = 12;
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Triangle-strip order (0,0), (1,0), (0,1), (1,1), which gives two triangles covering the unit
     * square.
     */
    private static final float[] VERTICES_DATA = {
            //X, Y, Z,
            0.0f, 0.0f, 0.0f,
            1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
    };

    private int mVertexVbo;
    private DIRECTION mDirection;

    public GradientTexture(iRenderer renderer, int color, DIRECTION direction) {
        super(renderer);
        setColor(color);
        mDirection =  direction;
    }

    public GradientTexture(iRenderer renderer, GlToolBox.Color color, DIRECTION direction) {
        super(renderer);
        setColor(color);
        mDirection =  direction;
    }

    private void setColor(GlToolBox.Color color) {
        System.arraycopy(color.mValue, 0, mColor, 0, 4);
    }

    private void setColor(int color) {
        // Converts 0..255 channels to 0..1. For example, 0x80FF0000 gives r=1, g=0, b=0 and
        // a=128/255 ≈ 0.502.
        mColor[0] = Color.red(color) / 255.f;
        mColor[1] = Color.green(color) / 255.f;
        mColor[2] = Color.blue(color) / 255.f;
        mColor[3] = Color.alpha(color) / 255.f;
    }

    public void setDirection(DIRECTION direction) {
        mDirection = direction;
    }

    @Override
    public void loadTexture() {
        mVertexVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVertexVbo, VERTICES_DATA);
    }

    @Override
    public void unloadTexture() {
        // Zero means no buffer exists, so repeated or early unloads do nothing.
        if(mVertexVbo != 0) {
            GlToolBox.deleteVbo(mVertexVbo);
            mVertexVbo = 0;
        }
    }

    @Override
    public Shader onProgramSetup() {
        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.GRADIENT);
        shader.use();

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(
                DATA_POSITION_SIZE,
                GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET,
                mVertexVbo);

        shader.pushAttributes();

        return shader;
    }

    @Override
    public void onRender(Shader shader, float[] view, float[] projection) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, view, projection);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);

        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, mColor);
        shader.setUniformValue(ProgramUniform.UniformKey.DIAGONAL, mDirection.mDiagonal?1.0f:0.0f);
        shader.setUniformValue(ProgramUniform.UniformKey.INVERT,
                new float[]{ mDirection.mInvertX?1.0f:0.0f, mDirection.mInvertY?1.0f:0.0f });
        shader.setUniformValue(ProgramUniform.UniformKey.FACTOR,
                new float[]{ mDirection.mXFactor?1.0f:0.0f, mDirection.mYFactor?1.0f:0.0f });

        // Draws 12 / 3 = 4 vertices as one strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, VERTICES_DATA_POS_OFFSET,
                VERTICES_DATA.length / DATA_POSITION_SIZE);
    }

    @Override
    public void onPostDraw(Shader shader) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public boolean onPreDraw() {
        return true;
    }


    /**
     * Each constant fixes five flags that onRender passes to the shader as 0/1 uniforms: diagonal,
     * invert on X and Y, and a factor on X and Y.
     */
    public enum DIRECTION {
        DOWN_RIGHT(true, true, false, false, false),
        DOWN(false, false, false, false, true),
        DOWN_LEFT(true, false, false, false, false),
        LEFT(false, false, false, true, false),
        UP_LEFT(true, false, true, false, false),
        UP(false, false, true, false, true),
        UP_RIGHT(true, true, true, false, false),
        RIGHT(false, true, false, true, false);

        boolean mDiagonal;
        boolean mInvertX;
        boolean mInvertY;
        boolean mXFactor;
        boolean mYFactor;

        DIRECTION(boolean diagonal, boolean invertX, boolean invertY,
                  boolean xFactor, boolean yFactor) {
            mDiagonal = diagonal;
            mInvertX = invertX;
            mInvertY = invertY;
            mXFactor = xFactor;
            mYFactor = yFactor;
        }
    }
}
