package com.motorola.camera.ui.widgets.gl;

import android.opengl.Matrix;

import java.util.EnumMap;

/**
 * Class containing a number of matrices.
 */
public class Matrices
{
    /**
     * A collection of matrices.
     */
    public enum Type
    {
        /**
         * Perspective projection with the size of the camera frames.
         */
        CAMERA_PERSPECTIVE,

        /**
         * Orthographic projection with the size of the camera frames.
         */
        CAMERA_ORTHO,

        /**
         * Perspective projection with the size of the view (surface).
         */
        HUD_PERSPECTIVE,

        /**
         * Orthographic projection with the size of the view (surface).
         */
        HUD_ORTHO,

        /**
         * Surface texture transformation matrix.
         */
        CAMERA_PREVIEW_ST,
    }

    /**
     * Holds one 4x4 column-major matrix (16 floats) per Type.
     */
    private EnumMap<Type, float[]> mTypeMap;

    /**
     * Creates a new set of matrices.  Each one
     * will have the identity matrix.
     */
    public Matrices()
    {
        mTypeMap = new EnumMap<>(Type.class);
        // Every Type gets its own array, so get never returns null before set is called.
        for (Type type : Type.values()) {
            float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            mTypeMap.put(type, matrix);
        }
    }

    /**
     * Creates an exact copy of another set of matrices.
     */
    public Matrices(Matrices matrices)
    {
        mTypeMap = new EnumMap<>(Type.class);
        for (Type type : Type.values()) {
            float[] matrix = new float[16];
            // Deep copy: later changes to the source arrays do not affect this set.
            System.arraycopy(matrices.get(type), 0, matrix, 0, 16);
            mTypeMap.put(type, matrix);
        }
    }

    /**
     * Gets the specified matrix from the set.
     * These can be retrieved to be used in
     * drawing, but should not be changed.
     */
    public float[] get(Type type)
    {
        return mTypeMap.get(type);
    }

    /**
     * Sets the specified matrix.
     * The array is stored by reference, not copied.
     */
    public void set(Type type, float[] matrix)
    {
        // Passing null stores null, which later makes get return null and the copy constructor
        // throw.
        mTypeMap.put(type, matrix);
    }
}
