package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Where a face sits in a picture: position in percent of the size, rotation in degrees and scale in
 * percent; isFaceFound is 1 when a face was found.
 */
public class FaceDescriptor {
    /**
     * An int, not a boolean; only 1 means a face was found.
     */
    public int isFaceFound;
    public float facePositionX;
    public float facePositionY;
    public float faceRotationDegZ;
    public float faceScale;
}
