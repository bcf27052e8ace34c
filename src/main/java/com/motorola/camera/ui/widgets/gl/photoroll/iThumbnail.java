/*
 * Photo-roll entry contract: ThumbnailManager keys loads by getCameraData's uri and delivers the
 * decoded bitmap through setBitmap.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.graphics.Bitmap;

import com.motorola.camera.CameraData;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;

public interface iThumbnail {
    void setBitmap(Bitmap bitmap, ThumbnailType type);
    CameraData getCameraData();
    boolean isSaveThumb();
    SequenceIdentifier getSeqId();
    boolean isBestShot();
    boolean isPostView();
}
