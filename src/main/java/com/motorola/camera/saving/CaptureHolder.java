package com.motorola.camera.saving;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import com.motorola.camera.fsm.camera.record.SequenceIdentifier;

import java.nio.ByteBuffer;

/**
 * One capture's parts as they arrive: the request, its result and the image, paired by the
 * sensor timestamp.
 */
public class CaptureHolder {
    public SequenceIdentifier mSeqId;
    public CaptureRequest mRequest;
    public TotalCaptureResult mResult;
    public Image mImage;
    /**
     * A RAW_PRIVATE frame of the same capture, kept apart from mImage.
     */
    public Image mRawImage;
    public long mSensorTimestamp;
    /**
     * Wall clock time of the capture, in ms.
     */
    public long mCaptureTimestamp;
    public int mDataSize;

    /**
     * @return the bytes of the image's planes, or 0 without an image
     */
    public int getDataSize() {
        // Counted from the planes' remaining bytes, so a buffer that has already been read counts
        // less. The result is not stored in mDataSize.
        int size = 0;
        if (mImage != null) {
            for (Image.Plane plane : mImage.getPlanes()) {
                size += plane.getBuffer().remaining();
            }
        }
        return size;
    }

    /**
     * @return the image's first plane (the whole of a JPEG), or null without an image
     */
    public ByteBuffer getImageData() {
        // The buffer belongs to the image and is valid only until the image is closed.
        return mImage != null ? mImage.getPlanes()[0].getBuffer() : null;
    }

    public Image getImage() {
        return mImage;
    }

    @Override
    public String toString() {
        return "CaptureHolder{seqId=" + mSeqId + ", timestamp=" + mSensorTimestamp
                + ", image=" + (mImage != null) + ", raw=" + (mRawImage != null)
                + ", result=" + (mResult != null) + ", size=" + mDataSize + "}";
    }
}
