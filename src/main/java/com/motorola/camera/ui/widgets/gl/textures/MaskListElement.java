/*
 * Draws one list entry as a background resource with a thumbnail on top and, optionally, a circle
 * touch-feedback layer, with every layer drawn under this element's own MVP matrix. The resource
 * constructors create a resource thumbnail and no feedback layer. The bitmap constructor creates a
 * bitmap thumbnail, a feedback circle and an optional pressed background instead. The optional
 * layers are null-checked at each step for this reason. loadTexture must run before anything is
 * drawn: mTextureLoaded gates onPreDraw and onDraw until it has run, and it returns to false after
 * unloadTexture, which also recycles the bitmap.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureAtlas;

public class MaskListElement extends Texture {
    private static final String TAG = MaskListElement.class.getSimpleName();

    // initial alpha of the touch feedback circle
    private static final float DEFAULT_ALPHA = 0.3f;
    // padding around the background, in dp
    private static final float PADDING = 10;

    private ResourceTexture mThumbTexture;
    private Bitmap mBitmap;
    private BitmapTexture mThumBitmapTexture;
    private ResourceTexture mBgTexture;
    private int mBgResource;
    private int mThumbResource;
    /**
     * True between loadTexture and unloadTexture; drawing is skipped otherwise.
     */
    private boolean mTextureLoaded;
    private CircleTouchFeedbackTexture mTouchTex;
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Whether the pressed background should be shown, applied through onItemClick.
     */
    private boolean mItemClick;
    /**
     * Stays 0 for elements built from resources, which means there is no pressed background.
     */
    private int mBgPressResource;
    private String mMaskName;

    public MaskListElement(iRenderer renderer, int bgResource, int thumbResource, boolean itemClick) {
        super(renderer);

        mBgResource = bgResource;
        mThumbResource = thumbResource;
        mBgTexture = new ResourceTexture(renderer);

        mThumbTexture = new ResourceTexture(renderer);
        mItemClick = itemClick;
    }

    public MaskListElement(iRenderer renderer, int bgResource, int thumbResource) {
        this(renderer, bgResource, thumbResource, false);
    }

    /* Constructor for making MaskList Element with bitmap */
    public MaskListElement(iRenderer renderer, int bgResource, int bgPressResource, Bitmap bitmap,
            int touchFeedbackSize, boolean itemClick) {
        super(renderer);

        mBgResource = bgResource;
        mBgPressResource = bgPressResource;
        mBitmap = bitmap;
        mBgTexture = new ResourceTexture(renderer);
        mThumBitmapTexture = new BitmapTexture(renderer);
        mThumBitmapTexture.setBitmap(mBitmap, false);

        mTouchTex = new CircleTouchFeedbackTexture(renderer, touchFeedbackSize);
        // The feedback circle starts unscaled and at 0.3 alpha.
        mTouchTex.setPreScale(1f, 1f, 1f);
        mTouchTex.setInitialAlpha(DEFAULT_ALPHA);

        mItemClick = itemClick;
    }

    @Override
    public void loadTexture() {
        mBgTexture.loadTexture();
        // The normal background is set here first, and onItemClick below may then replace it with
        // the pressed one.
        mBgTexture.setResource(mBgResource, true);
        mBgTexture.setVisibility(true);

        if (mThumbTexture != null) {
            mThumbTexture.loadTexture();
            mThumbTexture.setResource(mThumbResource, true);
            mThumbTexture.setVisibility(true);
        }

        if (mThumBitmapTexture != null) {
            mThumBitmapTexture.loadTexture();
            mThumBitmapTexture.setDisplayOrientation(mDisplayOrientation);
            mThumBitmapTexture.setVisibility(true);
        }

        if (mTouchTex != null) {
            mTouchTex.loadTexture();
            mTouchTex.setVisibility(true);
        }

        if (mItemClick) {
            onItemClick(true);
        }

        mTextureLoaded = true;

    }

    @Override
    public void unloadTexture() {
        mBgTexture.unloadTexture();
        if (mThumbTexture != null) {
            mThumbTexture.unloadTexture();
        }

        if (mThumBitmapTexture != null) {
            mThumBitmapTexture.unloadTexture();
        }

        if (mTouchTex != null) {
            mTouchTex.unloadTexture();
        }

        if (mBitmap != null) {
            // The bitmap is recycled here, so it cannot be used for drawing again after unload.
            mBitmap.recycle();
            mBitmap = null;
        }

        mAnimationTracker.clearAnimations();
        mTextureLoaded = false;

    }

    @Override
    public void onPreDraw(float[] viewProjMatrix, float[] texMatrix) {
        if (!mTextureLoaded) {
            return;
        }

        mAnimationTracker.animationUpdate(viewProjMatrix);

        if (mTouchTex != null) {
            // The feedback circle is handed this element's MVP matrix rather than the incoming
            // viewProjMatrix, so its animation is computed in this element's space.
            mTouchTex.onPreDraw(mMvpMatrix, texMatrix);
        }

    }

    @Override
    protected void onDraw(float[] viewProjMatrix, float[] texMatrix) {
        if (!mTextureLoaded) {
            return;
        }

        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewProjMatrix);

        // Draw order sets the stacking: background first, then the thumbnail, then touch feedback
        // on top.
        mBgTexture.draw(mMvpMatrix, texMatrix);
        if (mThumbTexture != null) {
            mThumbTexture.draw(mMvpMatrix, texMatrix);
        }

        if (mThumBitmapTexture != null) {
            mThumBitmapTexture.draw(mMvpMatrix, texMatrix);
        }

        if (mTouchTex != null) {
            mTouchTex.draw(mMvpMatrix, texMatrix);
        }
    }

    @Override
    public PointF getLayoutSize() {
        // With a density of 2.0 the padding is 10 * 2 * 2 = 40, so a 100x80 background lays out as
        // 140x120; the thumbnail's size plays no part.
        float padding = (PADDING * mRenderer.getSurfaceDensity()) * 2; // always pad on 2 sides
        float width = padding + mBgTexture.getLayoutSize().x;
        float height = padding + mBgTexture.getLayoutSize().y;
        return new PointF(width, height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        PointF size = getLayoutSize();
        // The rectangle is centered on the origin, so ListTexture's mapPoint result can be tested
        // against it directly.
        return new RectWrapper(-size.x / 2.0f, size.y / 2.0f, size.x / 2.0f, -size.y / 2.0f);
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        mBgTexture.setDisplayOrientation(displayOrientation);
        if (mThumbTexture != null) {
            mThumbTexture.setDisplayOrientation(displayOrientation);
        }

        if (mThumBitmapTexture != null) {
            mThumBitmapTexture.setDisplayOrientation(displayOrientation);
        }

        if (mTouchTex != null) {
            mTouchTex.setDisplayOrientation(displayOrientation);
        }
    }

    private void postScale(Bitmap bitmap) {
        // Does nothing when the renderer has no texture atlas.
        iTextureAtlas iatlas = mRenderer.getTextureAtlas();
        if (iatlas == null) {
            return;
        }

        // atlas sprite whose size the bitmap thumbnail is scaled to
        iTextureAtlas.SpriteData sprData = iatlas.getSpriteData(53);
        float dpiScale = ResourceTexture.DPI.getScale(sprData.mAtlasDpi, mRenderer.getSurfaceDpi());
        float sprWidth = sprData.mSpriteSize.width();
        float sprHeight = sprData.mSpriteSize.height();
        // Scales the bitmap thumbnail to the sprite's size at the surface's dpi; for example, a
        // sprite 64 wide at dpiScale 1.5 covers 96 pixels, so a bitmap 192 wide gets scaleX 0.5.
        float scaleX = (sprWidth * dpiScale) / (bitmap.getWidth());
        float scaleY = (sprHeight * dpiScale) / bitmap.getHeight();
        if (Util.VERBOSE) {
            Log.v(TAG, String.format("scaleX:%s scaleY:%s", scaleX, scaleY));
        }
        mThumBitmapTexture.setPostScale(scaleX, scaleY, 0);
    }

    public CircleTouchFeedbackTexture getTouchTex() {
        return mTouchTex;
    }

    public void onTouchDown() {
        if (mTouchTex != null) {
            // Only elements built from a bitmap have a feedback circle; for the others this call
            // has no effect.
            mTouchTex.onDown();
        }
    }

    public void onTouchUp() {
        if (mTouchTex != null) {
            mTouchTex.onUp();
        }
    }

    public void onItemClick(boolean itemClick) {
        mItemClick = itemClick;
        // The pressed background is used only when a press resource was supplied; otherwise both
        // states show the normal background.
        if (mItemClick && mBgPressResource != 0) {
            mBgTexture.setResource(mBgPressResource);
        } else {
            mBgTexture.setResource(mBgResource);
        }
    }

    public void setMaskName(String maskName) {
        mMaskName = maskName;
    }

    public String getMaskName() {
        return mMaskName;
    }
}
