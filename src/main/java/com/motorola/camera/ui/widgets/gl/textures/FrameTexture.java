package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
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
 * This class is able to draw a frame with optional drop shadow.
 */
public class FrameTexture extends Texture {
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    private static final int DATA_POSITION_SIZE = 3;
    private static final int COLOR_POSITION_SIZE = 4;
    /**
     * Float.SIZE / Byte.SIZE is 4 bytes per float, so one RGBA colour takes 16 bytes.
     */
    private static final int COLOR_DATA_STRIDE_BYTES = COLOR_POSITION_SIZE * Float.SIZE / Byte.SIZE;
    private static final int COLOR_DATA_LENGTH = COLOR_POSITION_SIZE * 4;

    private static final int VERTICES_DATA_STRIDE_BYTES =
            DATA_POSITION_SIZE * Float.SIZE / Byte.SIZE;
    /**
     * Unit quad in triangle-strip order; colour entries must follow the same corner order.
     */
    private static final float[] VERTICES_DATA = new float[] {
        // vertices coord
        -1.0f, -1.0f, 0.0f, // bottom left
        1.0f, -1.0f, 0.0f,  // bottom right
        -1.0f, 1.0f, 0.0f,  // top left
        1.0f, 1.0f, 0.0f,  // top right
    };

    private DropShadow mDropShadow;
    private boolean mHasDropShadow;
    /**
     * Colour arrays longer than four entries overflow this 16-float buffer.
     */
    private float[] mColors = new float[COLOR_DATA_LENGTH];
    /**
     * -1 marks no VBO allocated; unloadTexture relies on it to delete at most once.
     */
    private int mVertexVbo = -1;

    private float mDropShadowScale;

    /**
     * Creates an overlaid frame with the specified colors.
     *
     * @param renderer The renderer this texture will be used with.
     * @param colors The packed ARGB color for each corner. The colors
     * are listed in the following order: bottom-left, bottom-right, top-left, top-right.
     * @param hasDropShadow Whether or not to draw a drop shadow under the frame
     */
    public FrameTexture(iRenderer renderer, int[] colors, boolean hasDropShadow) {
        super(renderer);
        setColors(colors);
        init(hasDropShadow);
    }

    public FrameTexture(iRenderer renderer, GlToolBox.Color[] colors, boolean hasDropShadow) {
        super(renderer);
        setColors(colors);
        init(hasDropShadow);
    }

    /**
     * Creates an overlaid frame with the specified color.
     *
     * @param renderer The renderer this texture will be used with.
     * @param color The color to use in RGBA float format (0.0 - 1.0)
     * @param hasDropShadow Whether or not to draw a drop shadow under the frame
     */
    public FrameTexture(iRenderer renderer, GlToolBox.Color color, boolean hasDropShadow) {
        this(renderer, new GlToolBox.Color[] { color, color, color, color }, hasDropShadow);
    }

    private void init(boolean hasDropShadow) {
        setDropShadow(hasDropShadow);
        // The model matrix starts as identity so an untransformed frame fills the unit quad.
        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Set the color values of the textures, using the GlToolBox Color class.
     */
    private void setColors(GlToolBox.Color[] colors) {
        for (int i = 0; i < colors.length; i++) {
            mColors[i * COLOR_POSITION_SIZE + 0] = colors[i].mValue[0];
            mColors[i * COLOR_POSITION_SIZE + 1] = colors[i].mValue[1];
            mColors[i * COLOR_POSITION_SIZE + 2] = colors[i].mValue[2];
            mColors[i * COLOR_POSITION_SIZE + 3] = colors[i].mValue[3];
        }
    }

    public synchronized void setColors(int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            // Packed ARGB components are converted from 0-255 to the 0.0-1.0 range the shader
            // expects.
            mColors[i * COLOR_POSITION_SIZE + 0] = Color.red(colors[i]) / 255f;
            mColors[i * COLOR_POSITION_SIZE + 1] = Color.green(colors[i]) / 255f;
            mColors[i * COLOR_POSITION_SIZE + 2] = Color.blue(colors[i]) / 255f;
            mColors[i * COLOR_POSITION_SIZE + 3] = Color.alpha(colors[i]) / 255f;
        }
    }

    /**
     * Enables or disables the drop shadow for the surface.
     * @param dropShadow Should the drop shadow be enabled.
     */
    public void setDropShadow(boolean dropShadow) {
        mHasDropShadow = dropShadow;
        // Disabling keeps the old DropShadow object but stops it being drawn.
        if (mHasDropShadow) {
            mDropShadow = new DropShadow();
            // A 250 pixel radius gives a per-band scale of 1.004.
            mDropShadowScale = DropShadow.calculateScale(250);
        }
    }

    @Override
    public void loadTexture() {
        mVertexVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVertexVbo, VERTICES_DATA);
    }

    @Override
    public void unloadTexture() {
        if (mVertexVbo != -1) {
            GlToolBox.deleteVbo(mVertexVbo);
            mVertexVbo = -1;
        }
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Standard alpha blending is set for this draw only and restored by resetBlendFunc at the
        // end.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.FRAME_2);
        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(DATA_POSITION_SIZE, GLES20.GL_FLOAT,
                false, VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET, mVertexVbo);

        // The full model, view and projection matrix is built first because the shadow bands scale
        // from it before the frame uses it.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
        if (mHasDropShadow) {
            // The shadow is drawn before the frame so the frame covers it; it reuses the position
            // attribute already bound above.
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR).set(COLOR_POSITION_SIZE, GLES20.GL_FLOAT,
                    false, COLOR_DATA_STRIDE_BYTES, mColors);
        shader.pushAttributes();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds the vertex buffer so later client-side attribute arrays are not read as offsets
        // into it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        mRenderer.resetBlendFunc();

        // GL error checks run only on non-user builds.
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("FrameTexture.onDraw");
        }
    }
}
