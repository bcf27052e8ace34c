package com.motorola.camera.ui.widgets.gl;

import android.opengl.GLES20;
import android.util.Log;

import com.motorola.camera.Util;

import java.util.EnumMap;

/**
 * A linked GL program with the locations of its attributes and uniforms. It must be created and
 * used on the GL thread.
 */
public class Shader {
    private static final String TAG = Shader.class.getSimpleName();

    /**
     * The shader last made current; its attribute arrays are switched off when another takes
     * over, so no stale client pointer stays enabled.
     */
    private static Shader sCurrent;

    private final String mName;
    private final int mProgram;
    private final EnumMap<ProgramAttribute.AttributeKey, ProgramAttribute> mAttributes =
            new EnumMap<>(ProgramAttribute.AttributeKey.class);
    private final EnumMap<ProgramUniform.UniformKey, ProgramUniform> mUniforms =
            new EnumMap<>(ProgramUniform.UniformKey.class);

    Shader(String name, String vertexSource, String fragmentSource) {
        // This is set before compile() runs, because its error message names the shader.
        mName = name;
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are flagged for deletion; GL frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // Deleting the program also frees the two shaders flagged for deletion above.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(mProgram);
            GLES20.glDeleteProgram(mProgram);
            throw new RuntimeException("Could not link shader " + name + ": " + log);
        }

        // Every key gets an entry, even when its location is -1, so the lookups below never return
        // null.
        for (ProgramAttribute.AttributeKey key : ProgramAttribute.AttributeKey.values()) {
            mAttributes.put(key, new ProgramAttribute(GLES20.glGetAttribLocation(mProgram, key.mName)));
        }
        for (ProgramUniform.UniformKey key : ProgramUniform.UniformKey.values()) {
            mUniforms.put(key, new ProgramUniform(GLES20.glGetUniformLocation(mProgram, key.mName)));
        }
        GlToolBox.checkGlError("Shader " + name);
    }

    private int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + mName + ": " + log);
        }
        return shader;
    }

    public void use() {
        // Enabled attribute arrays belong to the context, not to a program. The previous shader's
        // arrays would otherwise stay enabled under the new one.
        if (sCurrent != null && sCurrent != this) {
            for (ProgramAttribute attribute : sCurrent.mAttributes.values()) {
                attribute.disable();
            }
        }
        sCurrent = this;
        GLES20.glUseProgram(mProgram);
    }

    /**
     * Never null: an attribute the program lacks accepts values and ignores them.
     */
    public ProgramAttribute getProgramAttribute(ProgramAttribute.AttributeKey key) {
        return mAttributes.get(key);
    }

    /**
     * Hands every attribute set so far to GL; call it after the last set() before drawing.
     */
    public void pushAttributes() {
        // These are pushed with the buffer binding each one sets, so a VBO attribute followed by a
        // client-side one leaves buffer 0 bound.
        for (ProgramAttribute attribute : mAttributes.values()) {
            attribute.push();
        }
    }

    /**
     * The value goes to the program in use, so call use() first.
     */
    public void setUniformValue(ProgramUniform.UniformKey key, float value) {
        mUniforms.get(key).set(value);
    }

    public void setUniformValue(ProgramUniform.UniformKey key, int value) {
        mUniforms.get(key).set(value);
    }

    public void setUniformValue(ProgramUniform.UniformKey key, float[] value) {
        mUniforms.get(key).set(value);
    }

    void release() {
        // A later use() then won't disable the arrays of a deleted program.
        if (sCurrent == this) {
            sCurrent = null;
        }
        GLES20.glDeleteProgram(mProgram);
        if (Util.VERBOSE) {
            Log.v(TAG, "released " + mName);
        }
    }
}
