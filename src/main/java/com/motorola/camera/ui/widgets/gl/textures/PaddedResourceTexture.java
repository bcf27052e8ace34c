/*
 * Adds a padding border around a resource image. Padding is stored unscaled and multiplied by the
 * surface density to compute the layout size. Vertex data from TexturePadding can only be set
 * after loadTexture has run; an earlier request only sets mUpdateVertices, and the next load
 * applies it.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Resource texture with a padding border around the image
 */
public class PaddedResourceTexture extends ResourceTexture {

    private static final String TAG = PaddedResourceTexture.class.getSimpleName();

    private static final float INSET = -2f;

    /**
     * Replaced by the caller's object, which is safe to share because the Region fields are final.
     */
    private Region mPadding = new Region();

    // Scaled image size plus padding
    private PointF mPaddedScaledSize = new PointF();

    /**
     * Set when a vertex rebuild is requested before the texture has loaded.
     */
    private boolean mUpdateVertices;

    private boolean mLoaded;

    public PaddedResourceTexture(iRenderer pRenderer) {
        super(pRenderer);
    }

    public PaddedResourceTexture(iRenderer pRenderer, int pResourceId) {
        super(pRenderer, pResourceId);
    }

    public synchronized void setPadding(Region pPadding) {
        // Equal padding returns early and skips the size and vertex rebuild.
        if (mPadding.equals(pPadding)) {
            return;
        }
        mPadding = pPadding;
        updateImageSize();
        if (Util.VERBOSE) {
            Log.v(TAG, "padding:" + pPadding);
        }
        updateVertices();
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
        mLoaded = true;
        // Applies the deferred rebuild once, then clears the flag.
        if (mUpdateVertices) {
            mUpdateVertices = false;
            updateVertices();
        }
    }

    @Override
    public synchronized void setResource(int pResourceId) {
        // Same resource: nothing to rebuild.
        if (getResource() == pResourceId) {
            return;
        }
        super.setResource(pResourceId);
        updateImageSize();
        updateVertices();
    }

    @Override
    protected void setViewScale() {
        // Per-axis prescale is twice the resource-to-display scale divided by the scaled image
        // size.
        final float lSize = getResourceToDisplayScale() * 2f;
        final PointF scaledSize = getScaledSize();
        // Scale towards center and no rotation
        setPreScale(lSize / scaledSize.x, lSize / scaledSize.y, 1);
    }

    @Override
    public PointF getLayoutSize() {
        return mPaddedScaledSize;
    }

    @Override
    protected void loadResource() {
        super.loadResource();
        updateVertices();
    }

    private void updateVertices() {
        if (mLoaded) {
            setVerticesData(TexturePadding.createVerticesTexCoord(
                    getResource(), getScaledSize(), mPadding, INSET, mRenderer));
            setViewScale();
        } else {
            mUpdateVertices = true;
        }
    }

    private void updateImageSize() {
        final PointF inSize = getScaledSize();
        final float density = mRenderer.getSurfaceDensity();

        // Padding in pixels, e.g. a left padding of 8 at density 2 becomes 16.
        final Region padding = new Region(
                mPadding.mLeft * density,
                mPadding.mTop * density,
                mPadding.mRight * density,
                mPadding.mBottom * density);

        // For example, a 100x50 image with 16 on every side gives 132x82.
        mPaddedScaledSize.set(padding.mLeft + padding.mRight + inSize.x,
                padding.mTop + padding.mBottom + inSize.y);
    }
}
