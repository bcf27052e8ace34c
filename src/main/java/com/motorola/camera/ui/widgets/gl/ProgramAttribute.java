package com.motorola.camera.ui.widgets.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One vertex attribute of a {@link Shader}. Its source (a VBO or a client-side float array) is
 * recorded by set() and handed to GL only when the shader pushes its attributes.
 */
public class ProgramAttribute {

    /**
     * The attributes the shaders declare, with their names in the GLSL sources.
     */
    public enum AttributeKey {
        POSITION("aPosition"),
        TEXTURE_COORD("aTextureCoord"),
        COLOR("aColor");

        final String mName;

        AttributeKey(String name) {
            mName = name;
        }
    }

    /**
     * This is -1 when the program lacks the attribute, as glGetAttribLocation reports; push and
     * disable then do nothing.
     */
    private final int mLocation;
    private boolean mIsSet;
    private int mSize;
    private int mType;
    private boolean mNormalized;
    private int mStride;
    private int mOffset;
    private int mVbo;
    private boolean mFromVbo;
    /**
     * Client-side data; it must outlive the draw call, so it is kept here and reused.
     */
    private FloatBuffer mData;

    ProgramAttribute(int location) {
        mLocation = location;
    }

    /**
     * Reads the attribute from a client-side array, copied now.
     */
    public void set(int size, int glType, boolean normalized, int strideBytes, float[] data) {
        // The buffer is reused across calls and grows only when the data outgrows it; it never
        // shrinks. It must be direct and in native order for GL to read it, at 4 bytes a float: 8
        // floats take 32 bytes.
        if (mData == null || mData.capacity() < data.length) {
            mData = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        mData.clear();
        // GL reads from the buffer's position, so it is rewound after the put.
        mData.put(data).position(0);
        setFormat(size, glType, normalized, strideBytes);
        mFromVbo = false;
    }

    /**
     * Reads the attribute from a VBO, starting offset bytes into it.
     */
    public void set(int size, int glType, boolean normalized, int strideBytes, int offset, int vbo) {
        setFormat(size, glType, normalized, strideBytes);
        // The offset is in bytes into the VBO, as glVertexAttribPointer takes it.
        mOffset = offset;
        mVbo = vbo;
        mFromVbo = true;
    }

    private void setFormat(int size, int glType, boolean normalized, int strideBytes) {
        mSize = size;
        mType = glType;
        mNormalized = normalized;
        mStride = strideBytes;
        mIsSet = true;
    }

    /**
     * Points GL at the recorded source; attributes the program lacks, or never set, are skipped.
     */
    void push() {
        // mIsSet is never cleared, so an attribute set once is pushed in every later draw with its
        // last source.
        if (mLocation < 0 || !mIsSet) {
            return;
        }
        GLES20.glEnableVertexAttribArray(mLocation);
        if (mFromVbo) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVbo);
            GLES20.glVertexAttribPointer(mLocation, mSize, mType, mNormalized, mStride, mOffset);
        } else {
            // A bound VBO would turn the client pointer into an offset.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glVertexAttribPointer(mLocation, mSize, mType, mNormalized, mStride, mData);
        }
    }

    void disable() {
        if (mLocation >= 0) {
            GLES20.glDisableVertexAttribArray(mLocation);
        }
    }
}
