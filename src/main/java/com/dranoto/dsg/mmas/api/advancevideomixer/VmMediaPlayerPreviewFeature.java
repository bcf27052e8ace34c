package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.graphics.Bitmap;

/**
 * How a player draws its preview: rotation, fill or letterbox, turn and mirror, and an overlay
 * image.
 */
public class VmMediaPlayerPreviewFeature {
    public boolean enableRotation;
    public int rotation;
    public boolean zoomOrLetterBox;
    public boolean rorate180;
    public boolean flip;
    public Bitmap bitmap;
}
