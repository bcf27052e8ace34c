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
 * Round rectangle texture. Allow the definition of color / radius
 */
public class RoundedRectangleTexture extends Texture {

    /**
     * Four corners of a unit quad in triangle-strip order; only positions are stored, colors go in
     * mColors.
     */
    private static final float[] VERTICES_DATA = {
        -1.0f, -1.0f, 0.0f, // bottom left
        1.0f, -1.0f, 0.0f, // bottom right
        -1.0f, 1.0f, 0.0f, // top left
        1.0f, 1.0f, 0.0f // top right
    };

    private static final int MAX = 255;

    private static final int DATA_POSITION_SIZE = 3;
    private static final int COLOR_POSITION_SIZE = 4;

    private static final int VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Three floats of 4 bytes each make one 12-byte position.
     */
    private static final int VERTICES_DATA_STRIDE_BYTES = 12;
    /**
     * Room for 4 vertices times RGBA; the setColors loops therefore accept at most 4 colors.
     */
    private static final int COLOR_DATA_LENGTH = 16; // 0->F
    /**
     * Four floats of 4 bytes each make one 16-byte RGBA color.
     */
    private static final int COLOR_DATA_STRIDE_BYTES = 16;

    private int mVertexVbo = -1;
    /**
     * Entries are normalised to 0..1 in RGBA order, one group of four per vertex, matching the
     * VERTICES_DATA order.
     */
    private float[] mColors = new float[COLOR_DATA_LENGTH];
    private float mAspect = 1.0f;
    private float mRadius;
    private float[] mSize;
    private int mLineColor;
    private float mLineThickness;

    private boolean mHasDropShadow;
    private DropShadow mDropShadow;
    private float mDropShadowScale;

    /**
     * Create a rounded surface with color
     * @param renderer Associated renderer
     * @param colors Colors for the rounded
     * @param dropShadow Indicate if shadow should be displayed
     * @param normalizedRadius Radius normalized between 0-1
     */
    public RoundedRectangleTexture(final iRenderer renderer,
            final int[] colors, final boolean dropShadow,
            final float normalizedRadius) {
        super(renderer);
        setColors(colors);
        init(dropShadow);
        setRadius(normalizedRadius);
    }

    /**
     * @param renderer Associated renderer
     * @param color Uniform color of the rectangle
     * @param dropShadow Indicate if shadow should be displayed
     * @param normalizedRadius Radius normalized between 0-1
     */
    public RoundedRectangleTexture(final iRenderer renderer,
            final int color, final boolean dropShadow,
            final float normalizedRadius) {
        this(renderer, new int[] {
            color, color, color, color
        }, dropShadow, normalizedRadius);
    }

    public RoundedRectangleTexture(final iRenderer renderer,
            final int color1, final int color2, final boolean dropShadow,
            final float normalizedRadius) {
        // The colors alternate left and right, which gives a horizontal two-color gradient.
        this(renderer, new int[] {
            color1, color2, color1, color2
        }, dropShadow, normalizedRadius);
    }

    private void init(final boolean dropShadow) {
        setDropShadow(dropShadow);

        // Setup our modelMatrix.
        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * @param radiusPx radius relative to view height in pixels
     */
    public void setAbsoluteRadius(final float radiusPx) {
        // The factor of 2 converts the pixel radius to the -1..1 space; e.g. 10 px on a 100 px
        // high view gives 0.2.
        setRadius(radiusPx * 2 / getScaledHeight());
    }

    /**
     * Set line parameters
     * @param color color of the line
     * @param thickness thickness value between 0-1
     */
    public void setLine(final int color, final float thickness) {
        mLineThickness = thickness;
        mLineColor = color;
    }

    /**
     * @param radius for corners normalized between 0-1
     */
    public void setRadius(final float radius) {
        // The radius is clamped to 0..1; mSize is the inner half-extent left after the corners,
        // with X corrected by aspect so the corners stay round, e.g. aspect 0.5 and radius 0.2
        // give {0.9, 0.8}.
        mRadius = Math.max(0, Math.min(radius, 1));
        mSize = new float[] {
                1 - (mAspect * mRadius),
                1 - mRadius
        };
    }

    /**
     * See {@link View}.{{@link #setPreScale(float,float,float).
     *
     */
    @Override
    public void setPreScale(final float sx, final float sy, final float sz) {
        super.setPreScale(sx, sy, sz);
        handleSetScale();
    }

    /**
     * See {@link View}.{{@link #setPostScale(float,float,float).
     *
     */
    @Override
    public void setPostScale(final float sx, final float sy, final float sz) {
        super.setPostScale(sx, sy, sz);
        handleSetScale();
    }

    /**
     * See {@link View}.{{@link #setScale(float, float, float).
     *
     */
    @Override
    public void setScale(final float sx, final float sy, final float sz) {
        super.setScale(sx, sy, sz);
        handleSetScale();
    }

    /*
     * Handle all set scale methods
     */
    private void handleSetScale() {
        // Skipping a zero width avoids dividing by zero; the previous aspect is kept.
        if (getScaledWidth() > 0) {
            mAspect = getScaledHeight() / getScaledWidth();
        }
        // Recalculate rectangle data
        setRadius(mRadius);
    }

    private void setColors(final GlToolBox.Color[] colors) {
        for (int i = 0; i < colors.length; i++) {
            mColors[i * 4] = colors[i].mValue[0];
            mColors[(i * 4) + 1] = colors[i].mValue[1];
            mColors[(i * 4) + 2] = colors[i].mValue[2];
            mColors[(i * 4) + 3] = colors[i].mValue[3];
        }
    }

    /**
     * Set array colors for the rectangle surface
     * @param colors Must be representing in ARGB value
     */
    public synchronized void setColors(final int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            mColors[i * 4] = Color.red(colors[i]) / (float) MAX;
            mColors[(i * 4) + 1] = Color.green(colors[i]) / (float) MAX;
            mColors[(i * 4) + 2] = Color.blue(colors[i]) / (float) MAX;
            mColors[(i * 4) +3] = Color.alpha(colors[i]) / (float) MAX;
        }
    }

    /**
     * @param dropShadow Activate the display of shadow behind rectangle
     */
    public void setDropShadow(final boolean dropShadow) {
        mHasDropShadow = dropShadow;
        if (mHasDropShadow) {
            mDropShadow = new DropShadow();
            // The shadow object and scale are created only when enabled; turning it off keeps the
            // old instance but it is no longer drawn.
            mDropShadowScale = DropShadow.calculateScale(250.0f);
        }
    }

    @Override
    public void loadTexture() {
        // -1 marks "no VBO" for unloadTexture; loading twice without an unload replaces the
        // handle.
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
    protected void onDraw(final float [] viewMatrix,
            final float [] projectionMatrix) {
        // Reset the MVP matrix.
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Set the correct blending function
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);

        final Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.ROUNDED_RECT);
        shader.use();

        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(
                DATA_POSITION_SIZE, GLES20.GL_FLOAT, false,
                VERTICES_DATA_STRIDE_BYTES, VERTICES_DATA_POS_OFFSET,
                mVertexVbo);

        // The MVP must be computed before the shadow pass, which reads it.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);

        if (mHasDropShadow) {
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.SIZE, mSize);

        // Extract color from line color
        final float[] colorRgba = new  float[] {
                Color.red(mLineColor) / (float) MAX,
                Color.green(mLineColor)  / (float) MAX,
                Color.blue(mLineColor)  / (float) MAX,
                Color.alpha(mLineColor)  / (float) MAX,
        };
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, colorRgba);
        shader.setUniformValue(ProgramUniform.UniformKey.FACTOR, mLineThickness);

        // The colors go directly from the client array instead of a VBO.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR).set(
                COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false,
                COLOR_DATA_STRIDE_BYTES, mColors);
        shader.pushAttributes();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The array buffer is unbound so later client-array draws don't read from this VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Restore global gl state
        mRenderer.resetBlendFunc();

        if (!Util.USER_BUILD)
            GlToolBox.checkGlError("CircleTexture.onDraw");
    }
}
