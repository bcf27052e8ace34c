package com.motorola.camera.ui.widgets.gl.textures;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;

import java.util.Arrays;

/**
 * Draws a soft shadow as DROP_SHADOW_BANDS black quads, each scaled a step larger and fainter than
 * the last.
 */
public class DropShadow {
    private static final int DROP_SHADOW_BANDS = 5;
    private static final int COLOR_POSITION_SIZE = 4;
    private static final int FLOAT_SIZE_BYTES = 4;
    private static final int COLOR_DATA_STRIDE_BYTES = COLOR_POSITION_SIZE * FLOAT_SIZE_BYTES;
    /**
     * Four RGBA colours, one per quad corner, giving 16 floats.
     */
    private static final int COLOR_DATA_LENGTH = COLOR_POSITION_SIZE * 4;

    private float[][] mDropShadowBuffers;

    public DropShadow() {
        loadColours();
    }

    /**
     * Generates the buffers for a number of shaded rectangles.
     */
    private void loadColours() {
        float[] mDropShadowBlackWide = new float[] {
                0.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };
        mDropShadowBuffers = new float[DROP_SHADOW_BANDS][];
        for (int i = 0; i < DROP_SHADOW_BANDS; i++) {
            // Alpha falls linearly per band: 0.1, 0.08, 0.06, 0.04, 0.02 for five bands.
            float alpha = (1f - ((float) i / DROP_SHADOW_BANDS)) * .1f;
            mDropShadowBlackWide[3] = alpha;
            mDropShadowBlackWide[7] = alpha;
            mDropShadowBlackWide[11] = alpha;
            mDropShadowBlackWide[15] = alpha;
            // The array is copied because the same scratch array is overwritten for the next band.
            mDropShadowBuffers[i] = Arrays.copyOf(mDropShadowBlackWide, COLOR_DATA_LENGTH);
        }
    }

    /**
     * Calculates the scale applied to each drop shadow band.
     *
     * @param dropShadowPixelRadius The size of the drop shadow in pixels.
     * @return The scale the drop shadow should rendered.
     */
    static float calculateScale(float dropShadowPixelRadius) {
        // Per-band scale factor, e.g. radius 250 gives 1.004; a radius of 0 gives infinity.
        return 1.0f / dropShadowPixelRadius + 1;
    }

    /**
     * Draws a drop shadow.
     * @param shader
     *                  Shader program to use to draw the shape.
     * @param transformMatrix
     *                  Matrix to apply to the object.
     * @param xOffset
     *                  Scale applied per band on the x axis.
     *                  Calculated using calculateScale()
     * @param yOffset
     *                  Scale applied per band on the y axis.
     *                  Calculated using calculateScale()
     */
    void drawDropShadow(Shader shader, float[] transformMatrix,
            float xOffset, float yOffset) {
        // Cloned so the caller's matrix is not changed by the scaling below.
        float[] dropShadowMatrix = transformMatrix.clone();
        for (int i = 0; i < DROP_SHADOW_BANDS; i++) {
            // Scaling accumulates, so band i is scaled by the factor to the power i+1 and the
            // faintest band is the largest.
            Matrix.scaleM(dropShadowMatrix, 0, xOffset, yOffset, 1);
            shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX,
                    dropShadowMatrix);
            shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR)
                .set(COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false,
                        COLOR_DATA_STRIDE_BYTES, mDropShadowBuffers[i]);
            shader.pushAttributes();
            // Draws whatever vertex position attribute is already bound; the caller must bind a
            // four-vertex quad first.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
