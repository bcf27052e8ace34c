package com.dranoto.dsg.mmap.api.videoframegenerator;

/**
 * Vertex data (X, Y, Z, U, V per corner, as a strip: bottom-left, bottom-right, top-left,
 * top-right) that draws a frame upright or turned by a quarter, half or three quarters.
 */
public interface VerticesDataConstants {
    /**
     * Stride of 5 floats (20 bytes): position at offset 0, texture coordinate at offset 3.
     */
    float[] TRIANGLE_VERTICES_DATA = {
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };

    // Each turn moves every corner's texture coordinate on to the next corner.
    float[] TRIANGLE_VERTICES_DATA_ROTATE_90 = {
            -1.0f, -1.0f, 0, 1.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 1.f,
            -1.0f, 1.0f, 0, 0.f, 0.f,
            1.0f, 1.0f, 0, 0.f, 1.f,
    };

    /**
     * Half turn: each corner takes the texture coordinate of the opposite corner.
     */
    float[] TRIANGLE_VERTICES_DATA_ROTATE_180 = {
            -1.0f, -1.0f, 0, 1.f, 1.f,
            1.0f, -1.0f, 0, 0.f, 1.f,
            -1.0f, 1.0f, 0, 1.f, 0.f,
            1.0f, 1.0f, 0, 0.f, 0.f,
    };

    float[] TRIANGLE_VERTICES_DATA_ROTATE_270 = {
            -1.0f, -1.0f, 0, 0.f, 1.f,
            1.0f, -1.0f, 0, 0.f, 0.f,
            -1.0f, 1.0f, 0, 1.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 0.f,
    };
}
