package com.motorola.camera.ui.widgets.gl;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

import java.util.NoSuchElementException;

/**
 * Defines the base methods needed for a texture atlas
 * and how to retrieve atlassed textures.
 */
public interface iTextureAtlas {
    public static class SpriteData {
        public ResourceTexture.DPI mAtlasDpi;
        public Rect mSpriteSize;
        public Point mSourceSize;
        public float[] mVerticeData;
    }

    /**
     * Throws NoSuchElementException when the resource is not in the atlas.
     */
    public SpriteData getSpriteData(int resource) throws NoSuchElementException;

    public Point getAtlasSize();

    /**
     * Rect within the atlas, normalized to the atlas size.
     */
    public RectF getNormalizedAltasRect(int resource);
}
