package com.motorola.camera.ui.widgets.gl;

import android.opengl.GLES20;

/**
 * One uniform of a {@link Shader}. Values of uniforms the program lacks are dropped.
 */
public class ProgramUniform {

    /**
     * The uniforms the shaders declare, with their names in the GLSL sources.
     */
    public enum UniformKey {
        MVP_MATRIX("uMVPMatrix"),
        ST_MATRIX("uSTMatrix"),
        OPACITY("uOpacity"),
        OPACITY_FROM("uOpacityFrom"),
        ALPHA("uAlpha"),
        TEXTURE("uTexture"),
        MASK("uMask"),
        COLOR_CHANGE("uColorChange"),
        SHAPE_CHANGE("uShapeChange"),
        COLOR("uColor"),
        COLOR_BG("uColorBg"),
        COLOR_FG("uColorFg"),
        INVERT("uInvert"),
        DIAGONAL("uDiagonal"),
        FACTOR("uFactor"),
        RADII("uRadii"),
        ANGLES("uAngles"),
        RADIUS("uRadius"),
        SIZE("uSize");

        final String mName;

        UniformKey(String name) {
            mName = name;
        }
    }

    /**
     * This is -1 when the program lacks the uniform, as glGetUniformLocation reports; every set()
     * then does nothing.
     */
    private final int mLocation;

    ProgramUniform(int location) {
        mLocation = location;
    }

    /**
     * glUniform writes to the program in use, so these calls belong after Shader.use().
     */
    void set(float value) {
        if (mLocation >= 0) {
            GLES20.glUniform1f(mLocation, value);
        }
    }

    void set(int value) {
        if (mLocation >= 0) {
            GLES20.glUniform1i(mLocation, value);
        }
    }

    /**
     * The array's length picks the GLSL type: 16 floats are a mat4, 1 to 4 a float or vector.
     */
    void set(float[] value) {
        if (mLocation < 0) {
            return;
        }
        // Lengths 0, 5 to 15 and above 16 throw. The count of 1 sets a single value, not an array.
        switch (value.length) {
            case 1:
                GLES20.glUniform1fv(mLocation, 1, value, 0);
                break;
            case 2:
                GLES20.glUniform2fv(mLocation, 1, value, 0);
                break;
            case 3:
                GLES20.glUniform3fv(mLocation, 1, value, 0);
                break;
            case 4:
                GLES20.glUniform4fv(mLocation, 1, value, 0);
                break;
            case 16:
                // ES 2 requires transpose to be false, so the matrix must already be column-major.
                GLES20.glUniformMatrix4fv(mLocation, 1, false, value, 0);
                break;
            default:
                throw new IllegalArgumentException("No uniform type holds " + value.length + " floats");
        }
    }
}
