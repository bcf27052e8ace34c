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
 * Draws a filled circle or arc on a unit quad; the CIRCLE shader cuts out the circle using RADIUS
 * and ANGLES.
 */
public class CircleTexture extends Texture{
    /**
     * Four corners in triangle-strip order, spanning -1..1, to match RADIUS 1 in onDraw.
     */
    private static final float[] VERTICES_DATA = new float[]{
            -1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f
    };
    private static final int VERTICES_DATA_POS_OFFSET = 0;
    private static final int VERTICES_DATA_STRIDE_BYTES = 3 * 4;
    /**
     * Four RGBA colors, one per vertex: 4 * 4 = 16 floats.
     */
    private static final int COLOR_DATA_LENGTH = 4 * 4;
    private static final int COLOR_DATA_STRIDE_BYTES = 4 * 4;
    private static final int DATA_POSITION_SIZE = 3;
    private static final int COLOR_POSITION_SIZE = 4;

    private DropShadow mDropShadow;
    private float mDropShadowScale;
    private boolean mHasDropShadow;
    private float[] mColors;
    private float[] mAngles;
    private int mVertexVbo;

    /**
     * Constructor for this CircleTexture.
     *
     * @param renderer Rendering manager instance.
     * @param colors Colors of the current filter.
     * @param enableDropShadow Add drop shadow ot filter rendering.
     */
    public CircleTexture(iRenderer renderer, int[] colors, boolean enableDropShadow){
        super(renderer);
        mColors = new float[COLOR_DATA_LENGTH];
        // Defaults to the full circle, from 0 to 360 degrees.
        mAngles = new float[]{0, 360};
        mVertexVbo = -1;
        setColors(colors);
        init(enableDropShadow);
    }

    /**
     *
     * @param renderer Rendering manager instance.
     * @param colors Colors of the current filter.
     * @param enableDropShadow Add drop shadow ot filter rendering.
     */
    public CircleTexture(iRenderer renderer, GlToolBox.Color[] colors, boolean enableDropShadow){
        super(renderer);
        mColors = new float[COLOR_DATA_LENGTH];
        mAngles = new float[]{0, 360};
        mVertexVbo = -1;
        setColors(colors);
        init(enableDropShadow);
    }

    /**
     * Constructor for this CircleTexture using a single color.
     * @param renderer Rendering manager instance.
     * @param color Color of the current filter.
     * @param enableDropShadow Add drop shadow ot filter rendering.
     */
    public CircleTexture(iRenderer renderer, GlToolBox.Color color, boolean enableDropShadow){
        // The same color is repeated for all four vertices so the fill is uniform.
        this(renderer, new GlToolBox.Color[]{ color, color, color, color, }, enableDropShadow);
    }

    /**
     * Initialize local variables and matricies.
     * @param enableDropShadow Add drop shadow ot filter rendering.
     */
    private void init(boolean enableDropShadow){
        setDropShadow(enableDropShadow);
        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Set angles to display a portion of this circle.
     * @param startAngle Angle to start drawing the circle from.
     * @param endAngle Angle to stop drawing the circle from.
     */
    public void setAngles(float startAngle, float endAngle){
        mAngles = new float[]{startAngle, endAngle};
    }

    /**
     * Set the color using GLToolBox.Color type which store the colors in float numbers.
     *
     * @param color Array of colors of this texture.
     */
    private void setColors(GlToolBox.Color[] color){
        // Expects at most four colors, since mColors holds 16 floats. A fifth color would index
        // past the array, and fewer than four leave the remaining vertices at their earlier
        // values.
        for(int i = 0; i < color.length; i += 1){
            mColors[i * 4] = color[i].mValue[0];
            mColors[i * 4 + 1] = color[i].mValue[1];
            mColors[i * 4 + 2] = color[i].mValue[2];
            mColors[i * 4 + 3] = color[i].mValue[3];
        }
    }

    /**
     * Set the color using int[] color.
     *
     * @param color Array of colors of this texture.
     */
    public synchronized void setColors(int[] color){
        for(int i = 0; i < color.length; i += 1){
            // Each 0..255 channel is normalized to 0..1 for the shader; for example, 128 becomes
            // about 0.502.
            mColors[i * 4] = Color.red(color[i]) / 255.0f;
            mColors[i * 4 + 1] = Color.green(color[i]) / 255.0f;
            mColors[i * 4 + 2] = Color.blue(color[i]) / 255.0f;
            mColors[i * 4 + 3] = Color.alpha(color[i]) / 255.0f;
        }
    }

    /**
     * Set drop shadow behind this circle.
     *
     * @param value True to display a drop shadow.
     */
    public void setDropShadow(boolean value){
        mHasDropShadow = value;
        if(mHasDropShadow) {
            mDropShadow = new DropShadow();
            // The shadow object and its scale are created only when enabled. Passing false keeps
            // any shadow object already created, but it will not be drawn.
            mDropShadowScale = DropShadow.calculateScale(250f);
        }
    }

    /**
     * Load the vertex information of this texture on the GPU.
     */
    @Override
    public void loadTexture() {
        mVertexVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVertexVbo, VERTICES_DATA);
    }

    /**
     * Release the vertex information of this texture on the GPU.
     */
    @Override
    public void unloadTexture() {
        if (mVertexVbo != -1) {
            GlToolBox.deleteVbo(mVertexVbo);
            mVertexVbo = -1;
        }
    }

    /**
     * Draw the current filter.
     *
     * @param viewMatrix View matrix.
     * @param projectionMatrix Projection matrix.
     */
    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Standard alpha blending for the circle's soft edge; it is restored via resetBlendFunc
        // after the draw.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.CIRCLE);
        shader.use();

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION)
                .set(DATA_POSITION_SIZE, GLES20.GL_FLOAT, false,
                        VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET, mVertexVbo);

        // The MVP matrix is computed before the shadow draw because the shadow uses the same
        // matrix.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
        if(mHasDropShadow){
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.RADIUS, 1f);
        shader.setUniformValue(ProgramUniform.UniformKey.ANGLES, mAngles);

        // Colors are passed straight from the client array instead of a VBO, with one RGBA per
        // vertex.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR).set(COLOR_POSITION_SIZE,
                GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);
        shader.pushAttributes();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds the VBO so later client-array attributes in other textures are not read as
        // buffer offsets.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        mRenderer.resetBlendFunc();

        if (!Util.USER_BUILD) { GlToolBox.checkGlError("CircleTexture.onDraw"); }
    }
}
