/*
 * Displays one sprite from the renderer's texture atlas as a GL texture, with the sprite chosen by
 * an integer resource id. setResource stores the id and loads the sprite data at once if the
 * renderer already has an atlas; otherwise it sets a lazy-load flag, and onPreDraw performs the
 * load on a later frame. Loading copies the sprite's source size and atlas density, scales the
 * sprite rectangle from atlas density to surface density, and pre-translates the sprite to its
 * place inside the source image. Setting a plain bitmap and generating a texture do nothing here,
 * and deletion only frees the vertex buffer.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureAtlas;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Texture generated with resource
 */
public class ResourceTexture extends BitmapTexture {
    private static final String TAG = ResourceTexture.class.getSimpleName();

    public static final int INVALID_RES = -1;

    /**
     * Pairs a density scale with dots per inch, where each scale equals density divided by 160.
     */
    public enum DPI {
        LDPI_SCALE(0.75f, 120),
        MDPI_SCALE(1.0f, 160),
        HDPI_SCALE(1.5f, 240),
        XHDPI_SCALE(2.0f, 320),
        HDPI400_SCALE(2.5f, 400),
        XXHDPI_SCALE(3.0f, 480),
        HDPI560_SCALE(3.5f, 560),
        XXXHDPI_SCALE(4.0f, 640);

        /**
         * Keyed by density so that getDpi can find the nearest listed density that is not above a
         * given value.
         */
        private static final TreeMap<Integer, DPI> DPI_MAP = new TreeMap<Integer, DPI>();
        static {
            for (final DPI dpi : DPI.values()) {
                DPI_MAP.put(dpi.mDensity, dpi);
            }
        }

        public final float mScale;
        public final int mDensity;

        DPI(final float scale, final int density) {
            mScale = scale;
            mDensity = density;
        }

        /**
         * Ratio of display scale to resource scale. For example, an XHDPI (2.0) sprite on an
         * XXHDPI (3.0) surface gives 1.5.
         */
        public static float getScale(final DPI resourceDpi, final DPI displayDpi) {
            return displayDpi.mScale / resourceDpi.mScale;
        }

        public static DPI getDpi(final int density) {
            // floorEntry picks the largest listed density at or below the input, so 420 gives
            // HDPI400_SCALE. Any value under 120 has no floor and falls back to the lowest entry,
            // LDPI_SCALE.
            final Map.Entry<Integer, DPI> dpiEntry = DPI_MAP.floorEntry(Integer.valueOf(density));
            final DPI dpi =
                    (null == dpiEntry) ? DPI_MAP.firstEntry().getValue() : dpiEntry.getValue();
            return dpi;
        }
    }

    @SuppressWarnings("unused")
    private int mResource = INVALID_RES;
    @SuppressWarnings("unused")
    private boolean mLazyLoad;
    private DPI mDisplayDpi;
    private DPI mResourceDpi;

    /**
     * @param renderer Associated renderer
     * @param resource Resource to display
     */
    public ResourceTexture(final iRenderer renderer, final int resource) {
        super(renderer);
        mDisplayDpi = mRenderer.getSurfaceDpi();
        // Until a sprite loads, both densities are equal, so the resource-to-display scale is 1.
        mResourceDpi = mDisplayDpi;
        setResource(resource);
    }

    public ResourceTexture(final iRenderer renderer) {
        this(renderer, INVALID_RES);
    }

    /*
     * Override Surface set bitmap
     */
    @Override
    public synchronized void setBitmap(final Bitmap bitmap) {
        // Do nothing
    }

    public synchronized void setResource(final int resource) {
        setResource(resource, false);
    }

    public synchronized void setResource(final int resource, final boolean force) {
        if (Util.VERBOSE)
            Log.v(TAG, "setResource -> to:" + (resource == INVALID_RES ? "INVALID_RES" : resource)
                    + " for: " + this);
        // A repeated id is ignored unless force is set. INVALID_RES never replaces the current id,
        // so passing it keeps the previous sprite.
        if ((force || mResource != resource) && resource != INVALID_RES) {
            mResource = resource;
            final iTextureAtlas atlas = mRenderer.getTextureAtlas();
            if (atlas != null) {
                loadResource();
            } else {
                // No atlas exists yet, and onPreDraw calls loadResource on each frame while this
                // flag stays set.
                mLazyLoad = true;
            }
        }
    }

    public synchronized int getResource() {
        return mResource;
    }

    @Override
    protected boolean shouldBindTexture() {
        // Handled in super class
        return false;
    }

    @Override
    protected void generateTexture() {
        // Handled in super class
    }

    @Override
    public synchronized boolean onPreDraw() {
        // With no resource, drawing stops unless mDirty is set, in which case loadTexture runs and
        // the checks continue.
        if (INVALID_RES == getResource()) {
            // At destroy pointless to continue
            if (!mDirty) {
                return false;
            } else {
                loadTexture();
            }
        }

        // A pending delete frees the buffer and skips drawing for this frame.
        if (mDeleteTex) {
            deleteTexture();
            return false;
        }

        if (mLazyLoad) {
            loadResource();
        }

        if (mUpdateVertices) {
            updateVerticesVbo();
        }

        return true;
    }

    @Override
    public synchronized void deleteTexture() {
        if (Util.VERBOSE)
            Log.v(TAG, "deleteTexture -> " + this);
        if (mDeleteTex) {
            if (mVbo != 0) {
                GlToolBox.deleteVbo(mVbo);
                mVbo = 0;
            }
            mDeleteTex = false;
        }
    }

    @Override
    protected void setViewScale() {
        setPreScale(mScaledSize.x / 2f, mScaledSize.y / 2f, 1f);
    }

    @Override
    public String toString() {
        return super.toString() + ", res:" + mResource + ", lazyLoad:" + mLazyLoad + ", dpi:"
                + mResourceDpi;
    }

    protected float getResourceToDisplayScale() {
        return DPI.getScale(mResourceDpi, mDisplayDpi);
    }

    protected void loadResource() {
        try {
            final iTextureAtlas.SpriteData spriteData =
                    mRenderer.getTextureAtlas().getSpriteData(mResource);
            mSourceSize = spriteData.mSourceSize;
            mResourceDpi = spriteData.mAtlasDpi;

            // For example, a 40x20 sprite from an MDPI atlas on an XHDPI surface becomes 80x40,
            // because the scale is 2.0.
            mScaledSize.set(spriteData.mSpriteSize.width() * getResourceToDisplayScale(),
                    spriteData.mSpriteSize.height() * getResourceToDisplayScale());

            setPreScale(mScaledSize.x / 2f, mScaledSize.y / 2f, 1f);

            // Each offset is the distance from the source image's center to the sprite rectangle's
            // center. For example, with a source 100 wide and a sprite at left 10, width 20,
            // offsetX = 50 - 20 = 30 and the X translation is -30. Only X is negated.
            final float offsetY =
                    mSourceSize.y / 2.0f
                            - (spriteData.mSpriteSize.top + (spriteData.mSpriteSize.height() / 2.0f));
            final float offsetX =
                    mSourceSize.x / 2.0f
                            - (spriteData.mSpriteSize.left + (spriteData.mSpriteSize.width() / 2.0f));
            setPreTranslation(-offsetX, offsetY, 0f);

            setVerticesData(spriteData.mVerticeData);
            // Cleared only after a successful load. If the atlas lacks the id, the exception is
            // logged and the flag keeps its prior value.
            mLazyLoad = false;
            if (Util.VERBOSE)
                Log.v(TAG, "loadResource -> " + this);
        } catch (final NoSuchElementException e) {
            Log.w(TAG, "Resource not found in atlas " + mResource);
        }
    }

    @Override
    protected int getActiveTexture() {
        // Binds this texture on texture unit 2.
        return GLES20.GL_TEXTURE2;
    }

}
