package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.opengl.GLES20;

import com.dranoto.dsg.mmas.api.advancevideomixer.VmTextureRender;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a decoder's external texture for grabbed frames; the frame effects set its vertices
 * (rotation) and its fragment shader (colour order). GL calls must run on the context's thread.
 */
public class ExternalTextureRender {
    /**
     * Bytes per float, used to size the direct vertex buffer.
     */
    private static final int FLOAT_SIZE_BYTES = 4;

    /**
     * uSTMatrix moves texture coordinates only; positions pass through untouched.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    // Plain copy in RGBA order; the effects' shaders use the same varying and sampler names.
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private FloatBuffer mTriangleVertices;
    private int mProgram;

    /**
     * Only builds the vertex buffer; no GL call happens before surfaceCreated.
     */
    public ExternalTextureRender() {
        changeTriangleVerticesData(null);
    }

    /**
     * Replaces the vertex data; null restores the upright frame.
     */
    public void changeTriangleVerticesData(float[] verticesData) {
        float[] data = verticesData != null ? verticesData
                : VerticesDataConstants.TRIANGLE_VERTICES_DATA;
        // A direct buffer in native byte order, as GL vertex arrays must be read from native
        // memory.
        mTriangleVertices = ByteBuffer.allocateDirect(data.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound to 0 after put, so drawing reads from the first vertex.
        mTriangleVertices.put(data).position(0);
    }

    /**
     * (Re)builds the program in the current context with the given fragment shader, or the plain
     * RGBA copy for null. Throws when GL can't compile or link it.
     */
    public void surfaceCreated(GL10 unused, String fragmentShader) {
        // Deletes the previous program so rebuilding with another shader doesn't leave it behind.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
        }
        mProgram = VmTextureRender.createProgram(VERTEX_SHADER,
                fragmentShader != null ? fragmentShader : FRAGMENT_SHADER);
        // 0 is never a valid GL program name, so it marks a failed build; mProgram stays 0 after
        // the throw.
        if (mProgram == 0) {
            throw new RuntimeException("failed creating program");
        }
    }
}
