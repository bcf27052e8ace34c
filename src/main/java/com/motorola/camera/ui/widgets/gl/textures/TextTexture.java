/*
 * Renders a string into an ARGB bitmap with an Android StaticLayout and hands it to BitmapTexture
 * through setBitmap for use as a GL texture. Most setters change a paint or layout field and then
 * call updateTexture, which builds the layout, draws the background and text, and replaces the
 * bitmap. Several setters first compare against the current value and skip the redraw when nothing
 * changed. Text sizes are scaled by the renderer's surface density, and blending depends on
 * whether the background is transparent.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class TextTexture extends BitmapTexture {
	private static final String TAG = TextTexture.class.getSimpleName();

	public final static int NO_WORD_WRAP_WIDTH = -1;
    public final static Typeface SANS_SERIF_LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public final static Typeface SANS_SERIF_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public final static Typeface SANS_SERIF_BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    public final static Typeface SANS_SERIF = Typeface.create("sans-serif", Typeface.NORMAL);
    
    /**
     * Pixel tolerance for setTextSize, so a size that differs by 0.03 px or less after scaling
     * causes no redraw.
     */
    private static final float EPSILON = 0.03f;

    private static Paint.Align TEXT_PAINT_ALIGN = Paint.Align.LEFT;

    protected String mValue;
    protected TextPaint mTextPaint = new TextPaint();
    protected int mBColor;
    /**
     * With NO_WORD_WRAP_WIDTH, getLayout takes the width from the text's desired width plus the
     * shadow x offset.
     */
    protected int mWordWrapWidth = NO_WORD_WRAP_WIDTH;
    protected float mLineSpaceMultiplier = 1.0f;

    /**
     * When set, updateTexture draws into this bitmap instead of allocating one sized to the
     * layout; unloadTexture recycles it.
     */
    protected Bitmap mFixedBitmap;

    /**
     * Kept because the layout is widened by this offset and the drawing is shifted back by half of
     * it.
     */
    private float mShadowDx = 0;
    private Layout.Alignment mLayoutAlign = Layout.Alignment.ALIGN_CENTER;

    public TextTexture(iRenderer renderer, String value, float textSize, int textColor,
            int bColor) {
        this(renderer, value, textSize, textColor, bColor, null, 0, 0, 0, Color.TRANSPARENT);
    }

    public TextTexture(iRenderer renderer, String value, float textSize, int textColor,
            int bColor, Typeface tf, float shadowLayerRadius, float shadowDx, float shadowDy,
            int shadowColor) {
        super(renderer);

        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(TEXT_PAINT_ALIGN);
        // Paint sizes are in pixels, so for example 14 at density 2 becomes 28 px.
        mTextPaint.setTextSize(textSize * mRenderer.getSurfaceDensity());
        mTextPaint.setAntiAlias(true);
        if (tf != null) {
            mTextPaint.setTypeface(tf);
        }
        // A radius below 0.001 adds no shadow, so the short constructor's zero radius leaves the
        // paint unshadowed while dx is still recorded.
        if (shadowLayerRadius >= 0.001f) {
            mTextPaint.setShadowLayer(shadowLayerRadius, shadowDx, shadowDy, shadowColor);
        }
        // record shadow offset x
        mShadowDx = shadowDx;

        mValue = value;
        mBColor = bColor;
        mTextPaint.setColor(textColor);
        
        // Does nothing for a null or empty value, so no bitmap is set in that case.
        updateTexture();
    }

    @Override
    public void setBackgroundColor(int bgColor) {
    	if (mBColor != bgColor) {
    		mBColor = bgColor;
    		updateTexture();
    	}
    }

    public String getText() {
        return mValue;
    }

    public void setTextColor(int textColor) {
    	if (mTextPaint.getColor() != textColor) {
	        mTextPaint.setColor(textColor);
	        updateTexture();
    	}
    }

    public void setTextSize(float textSize) {
    	// Compares in pixels because the paint stores the already scaled size.
    	if (Math.abs(mTextPaint.getTextSize() - textSize * mRenderer.getSurfaceDensity()) > EPSILON) {
	        mTextPaint.setTextSize(textSize * mRenderer.getSurfaceDensity());
	        updateTexture();
    	}
    }

    public void setText(String value) {
        // Setting null when text exists stores null, and updateTexture then returns early, leaving
        // the previous bitmap in place.
        if (mValue == null || !mValue.equals(value)) {
            mValue = value;
            updateTexture();
        }
    }

    public void setTypeface(Typeface tf) {
    	// Compares by reference, so passing the shared static typefaces again avoids a redraw.
    	if (mTextPaint.getTypeface() != tf) {
	        mTextPaint.setTypeface(tf);
	        updateTexture();
    	}
    }

    /**
     * Update text-alignment of multi-line text
     * 
     * @param align
     *            ALIGN_NORMAL ALIGN_OPPOSITE ALIGN_CENTER
     */
    public void setTextAlign(Layout.Alignment align) {
    	if (mLayoutAlign == align) {
    		return;
    	}
    	
        mLayoutAlign = align;
        updateTexture();
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        mTextPaint.setShadowLayer(radius, dx, dy, color);
        mShadowDx = dx;
        updateTexture();
    }

    /**
     * Set a fixed bitmap size that is used instead of the text layout size
     */
    public void setFixedBoundarySize(Point point) {
    	// No redraw here; the new size takes effect on the next updateTexture, and text beyond it
    	// falls outside the canvas.
    	mFixedBitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);
    }

    public void setWordWrapWidth(int wrapWidth) {
        mWordWrapWidth = wrapWidth;
        updateTexture();
    }

    public int getWordWrapWidth() {
        return mWordWrapWidth;
    }

    public void setLineSpacingMultiplier(float multiplier) {
        mLineSpaceMultiplier = multiplier;
        updateTexture();
    }

    public Point getLayoutSize(String value) {
        StaticLayout layout = getLayout(value);
        return new Point(layout.getWidth(), layout.getHeight());
    }

    public Point getTextSize(String value) {
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(value, 0, value.length(), bounds);
        float w = mTextPaint.measureText(value);

        // Adds 2 px of width and 4 px of height to the measured text.
        return new Point((int) w + 2, bounds.height() + 4);
    }

    @Override
    public synchronized void loadTexture() {
    	// When mDirty is clear, the bitmap is regenerated before the superclass loads it.
    	if (!mDirty) {
    		updateTexture();
    	}
    	
    	super.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        super.unloadTexture();
        // After unload, updateTexture allocates layout-sized bitmaps until setFixedBoundarySize is
        // called again.
        if (mFixedBitmap != null) {
	        mFixedBitmap.recycle();
	        mFixedBitmap = null;
        }
    }

    @Override
    protected void setBlendFunc() {
    	// An opaque background uses ordinary source-alpha blending; otherwise the blend constant
    	// is taken from the text color's components.
    	if (mBColor != Color.TRANSPARENT) {
    		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    	} else {
    		int color = mTextPaint.getColor();
    		GLES20.glBlendColor(Color.red(color), Color.green(color), 
    				            Color.blue(color), Color.alpha(color));
    		GLES20.glBlendFunc(GLES20.GL_CONSTANT_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    	}
    }

    @Override
    protected void resetBlendFunc() {
        mRenderer.resetBlendFunc();
    }
    
    @Override
    public String toString() {
        return super.toString() + ", value:" + mValue + ", wordWrapWidth:" + mWordWrapWidth +
                ", lineSpacingMult:" + mLineSpaceMultiplier + ", fixedBitmap:" +
                ((mFixedBitmap != null)? mFixedBitmap.getWidth() + "x" + mFixedBitmap.getHeight() : "no");
    }
    
    protected void updateTexture() {
    	if (mValue == null || mValue.isEmpty()) {
    		return;
    	}
    	
    	StaticLayout layout = getLayout(mValue);
        // The flag passed to setBitmap is false for the shared fixed bitmap and true for a newly
        // allocated one.
        boolean needRecycled = mFixedBitmap != null;
        Bitmap bmp = needRecycled ? mFixedBitmap : Bitmap.createBitmap(layout.getWidth(),
                                    layout.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmp);
        // SRC mode replaces every pixel including alpha, which clears old text when the fixed
        // bitmap is reused.
        c.drawColor(mBColor, PorterDuff.Mode.SRC);
        // Shifts left by half the shadow offset; for example, a dx of 4 moves the drawing 2 px
        // left inside a layout already 4 px wider.
        c.translate(-mShadowDx / 2, 0);
        layout.draw(c);
        
		if (Util.VERBOSE) {
			Log.v(TAG, "updateTexture -> bitmap:" + bmp.getWidth() + "x" + bmp.getHeight() + " " + this);
		}

        setBitmap(bmp, !needRecycled);
    }

    protected StaticLayout getLayout(String value) {
        // Copies the paint so the layout does not hold the shared mTextPaint.
        TextPaint textPaint = new TextPaint(mTextPaint);
        // without a wrap width, the shadow offset is added to the desired width
        int wordWrapWidth = (mWordWrapWidth != NO_WORD_WRAP_WIDTH)? mWordWrapWidth :
        	(int)Math.ceil(StaticLayout.getDesiredWidth(value, textPaint) + mShadowDx);

        // Uses no extra line spacing and no font padding, so the height comes from the lines and
        // the multiplier alone.
        return new StaticLayout(value, textPaint, wordWrapWidth,
                mLayoutAlign, mLineSpaceMultiplier, 0.0f, false);
    }
}
