package com.motorola.camera.ui.widgets.gl.textureatlas;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Data structure describing one sprite of a texture atlas.
 */
public class AtlasData {
    private static final String NINE = ".9";

    public String mFileName;
    public Rect mFrame;
    public boolean mTrimmed;
    public Rect mSpriteSourceSize;
    public Point mSourceSize;
    public RectF mFrameRel;
    public boolean mNinePatch; //is a 9patch

    AtlasData() {}

    /**
     * Creates the entry and computes its frame relative to the atlas size.
     */
    AtlasData(String fileName, Rect frame, boolean trimmed, Rect trimmedSize, Point sourceSize, Point atlasSize) {
        mFileName         = fileName;
        mFrame            = frame;
        mTrimmed          = trimmed;
        mSpriteSourceSize = trimmedSize;
        mSourceSize       = sourceSize;
        // A file name ending in ".9" marks the sprite as a nine-patch.
        mNinePatch        = mFileName.endsWith(NINE);

        //if its a 9patch, adjust the frame and the trimmedSize
        // so the 9patch borders don't get rendered
        if (mNinePatch) {
            // Nine-patch borders are removed: insetting by 1 makes a 40x40 frame 38x38, and the
            // source size shrinks by 2 per axis.
            mFrame.inset(1, 1);
            mSpriteSourceSize.inset(1, 1);
            mSourceSize.set(mSourceSize.x - 2, mSourceSize.y - 2);
        }

        // The frame becomes texture coordinates in 0..1; a left of 256 in a 1024-wide atlas gives
        // 0.25.
        mFrameRel = new RectF(
                ((float) mFrame.left) / atlasSize.x,
                ((float) mFrame.top) / atlasSize.y,
                ((float) mFrame.right) / atlasSize.x,
                ((float) mFrame.bottom) / atlasSize.y);
    }

    @Override
    public String toString() {
        return "AtlasData{" +
                "mFileName='" + mFileName + '\'' +
                ", mFrame=" + mFrame +
                ", mTrimmed=" + mTrimmed +
                ", mSpriteSourceSize=" + mSpriteSourceSize +
                ", mSourceSize=" + mSourceSize +
                ", mFrameRel=" + mFrameRel +
                ", mNinePatch=" + mNinePatch +
                '}';
    }
}
