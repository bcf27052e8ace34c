package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A rectangle in GL world space, where y grows upward: top lies above bottom (top > bottom).
 * RectF's own tests assume y grows downward, so the geometry is done here.
 */
public class RectWrapper {
    public RectF mRectF;

    public RectWrapper(float left, float top, float right, float bottom) {
        mRectF = new RectF(left, top, right, bottom);
    }

    public RectWrapper(RectF rect) {
        // The rectangle is copied, so later changes here don't reach the caller's RectF.
        mRectF = new RectF(rect);
    }

    public float centerX() {
        return mRectF.centerX();
    }

    public float centerY() {
        return mRectF.centerY();
    }

    public float width() {
        return mRectF.right - mRectF.left;
    }

    public float height() {
        // RectF.height() would be negative here. For example, top 100 and bottom 40 give 60.
        return mRectF.top - mRectF.bottom;
    }

    public boolean contains(PointF point) {
        return contains(point.x, point.y);
    }

    /**
     * True when the point lies inside; as in RectF, the left and lower edges count as inside and
     * an empty rectangle contains nothing.
     */
    public boolean contains(float x, float y) {
        // A rectangle is empty when left >= right or bottom >= top.
        return mRectF.left < mRectF.right && mRectF.bottom < mRectF.top
                && x >= mRectF.left && x < mRectF.right
                && y >= mRectF.bottom && y < mRectF.top;
    }

    /**
     * Moves every edge inward by dx or dy; negative values enlarge the rectangle.
     */
    public void inset(float dx, float dy) {
        // For example, (left 0, top 100, right 50, bottom 0) inset by (10, 10) becomes (10, 90,
        // 40, 10).
        mRectF.left += dx;
        mRectF.right -= dx;
        mRectF.top -= dy;
        mRectF.bottom += dy;
    }

    /**
     * If the two rectangles overlap, this one becomes the overlap and true is returned; otherwise
     * this one is left as it is.
     */
    public boolean intersect(RectWrapper other) {
        if (!intersects(this, other)) {
            return false;
        }
        // With y upward the overlap's top is the lower top and its bottom the higher bottom. For
        // example, tops 100 and 80 give 80.
        mRectF.set(Math.max(mRectF.left, other.mRectF.left),
                Math.min(mRectF.top, other.mRectF.top),
                Math.min(mRectF.right, other.mRectF.right),
                Math.max(mRectF.bottom, other.mRectF.bottom));
        return true;
    }

    public static boolean intersects(RectWrapper a, RectWrapper b) {
        // The comparisons are strict, so rectangles that only share an edge don't intersect.
        return a.mRectF.left < b.mRectF.right && b.mRectF.left < a.mRectF.right
                && a.mRectF.bottom < b.mRectF.top && b.mRectF.bottom < a.mRectF.top;
    }

    @Override
    public String toString() {
        return "RectWrapper(" + mRectF.left + ", " + mRectF.top + " - " + mRectF.right + ", "
                + mRectF.bottom + ")";
    }
}
