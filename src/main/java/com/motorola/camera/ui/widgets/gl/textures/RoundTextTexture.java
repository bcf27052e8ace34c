/*
 * Draws a text string into a fresh bitmap as a filled rounded rectangle, then a stroked rounded
 * outline, then the text laid over them, and passes the result to the parent texture. The setters
 * only store the padding rectangle, corner radius, border color and stroke width; these take
 * effect on the next updateTexture. mBorder must be set before that call, because its four sides
 * size the bitmap.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Helper to build texture from round text
 */
public class RoundTextTexture extends TextTexture {

    private static final String TAG = RoundTextTexture.class.getSimpleName();

    private Rect mBorder;
    private float mRadius = 0;
    private int mBorderColor = 0;
    private float mBorderWidth = 0;

    /**
     * Construct the surface with default parameters
     * @param renderer Associated renderer
     */
    public RoundTextTexture(iRenderer renderer, String value, float fontSize, int bColor, int fColor) {
        super(renderer, value, fontSize, bColor, fColor);
    }

    /**
     * @param value Width of border
     */
    public void setBorderWidth(final float value) {
        mBorderWidth = value;
    }

    /**
     * @param value Color of border
     */
    public void setBorderColor(final int value) {
        mBorderColor = value;
    }

    /**
     * @param border Border to use
     */
    public void setBorder (final Rect border) {
        mBorder = border;
    }

    /**
     * @param greatestRadius the radius.
     */
    public void setRadius(final float greatestRadius) {
        this.mRadius = greatestRadius;
    }

    @Override
    protected void updateTexture() {
        // Null or empty text leaves the existing bitmap unchanged.
        if (mValue == null || mValue.isEmpty())
            return;

        final StaticLayout mLayout = getLayout(mValue);
        // The bitmap is the layout size plus the border padding on each side, so a 100x30 layout
        // with 5-pixel padding all round gives 110x40.
        final Bitmap newBitmap =
                Bitmap.createBitmap(
                        mLayout.getWidth() + mBorder.left + mBorder.right,
                        mLayout.getHeight() + mBorder.top + mBorder.bottom,
                        Bitmap.Config.ARGB_8888);

        // set antialias
        mTextPaint.setAntiAlias(true);

        final Canvas canvas = new Canvas(newBitmap);

        final Paint paint = new Paint();
        final Paint paint2 = new Paint();
        // set antialias
        paint.setAntiAlias(true);
        paint2.setAntiAlias(true);
        paint2.setDither(true);

        paint.setColor(mBColor);
        final RectF x0 = new RectF();
        // The fill is inset 2 pixels at left and top and 4 pixels at right and bottom, so a 110x40
        // bitmap gets the rectangle (2,2)-(106,36).
        x0.left = 2;
        x0.top = 2;
        x0.right = newBitmap.getWidth() - 4;
        x0.bottom = newBitmap.getHeight() - 4;
        canvas.drawRoundRect(x0, mRadius, mRadius, paint);

        // The outline runs 2 pixels inside the fill, (4,4)-(104,34) in the same example. The
        // stroke is centered on that edge.
        x0.left += 2;
        x0.top += 2;
        x0.bottom -= 2;
        x0.right -= 2;
        paint2.setColor(mBorderColor);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(mBorderWidth);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        paint2.setStrokeJoin(Paint.Join.ROUND);

        canvas.drawRoundRect(x0, mRadius, mRadius, paint2);

        // The horizontal shift reduces to half the layout width plus mBorder.left, giving 50 + 5 =
        // 55 in the example. The vertical shift is taken from mBorder.bottom.
        final float widthDiff = newBitmap.getWidth() - mLayout.getWidth();
        // start drawing text
        canvas.translate(newBitmap.getWidth() / 2.0f - widthDiff / 2.0f + mBorder.left, mBorder.bottom);
        mLayout.draw(canvas);
        if (Util.VERBOSE)
            Log.v(TAG, "updateTexture -> bitmap:" + newBitmap.getWidth() + "x" + newBitmap.getHeight() + " " + this);

        setBitmap(newBitmap, true);
    }
}
