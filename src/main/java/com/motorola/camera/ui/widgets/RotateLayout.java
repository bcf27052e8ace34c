/*
 * Lays out a single child rotated by a multiple of 90 degrees. setOrientation stores the angle and
 * requests layout. onMeasure then measures the child with width and height swapped for 90 and 270,
 * reports the swapped size, rotates the child counter-clockwise and translates it back into
 * bounds. onLayout places the child at the origin in its unrotated frame.
 */
package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Rotates its content according to the given orientation. Currently it only
 * supports one child.
 * 
 */
public class RotateLayout extends ViewGroup {

    private static final String TAG = "RotateLayout";

    protected int mOrientation;

    private View mChild;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(android.R.color.transparent);
    }

    @Override
    protected void onFinishInflate() {
        // The child has not been laid out yet, so these pivots are zero and stay at its top-left
        // corner, which the translations in onMeasure rely on.
        mChild = getChildAt(0);
        mChild.setPivotX(mChild.getWidth() / 2);
        mChild.setPivotY(mChild.getHeight() / 2);
    }

    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        switch (mOrientation) {
            case 0:
            case 180:
                mChild.layout(0, 0, width, height);
                break;
            case 90:
            case 270:
                mChild.layout(0, 0, height, width);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        int width = 0;
        int height = 0;
        switch (mOrientation) {
            case 0:
            case 180:
                measureChild(mChild, widthSpec, heightSpec);
                width = mChild.getMeasuredWidth();
                height = mChild.getMeasuredHeight();
                break;
            case 90:
            case 270:
                // For example, a child measuring 400 by 200 gives this layout a size of 200 by
                // 400. Rotated by -90 about its top-left corner, the child spans y from -400 to 0,
                // and the translation by height below moves it back to 0 to 400.
                measureChild(mChild, heightSpec, widthSpec);
                width = mChild.getMeasuredHeight();
                height = mChild.getMeasuredWidth();
                break;
        }

        setMeasuredDimension(width, height);

        switch (mOrientation) {
            case 0:
                mChild.setTranslationX(0);
                mChild.setTranslationY(0);
                break;
            case 90:
                mChild.setTranslationX(0);
                mChild.setTranslationY(height);
                break;
            case 180:
                mChild.setTranslationX(width);
                mChild.setTranslationY(height);
                break;
            case 270:
                mChild.setTranslationX(width);
                mChild.setTranslationY(0);
                break;
            default:
                break;
        }
        mChild.setRotation(-mOrientation);
    }

    public void setOrientation(int orientation) {
        // Java's remainder keeps the sign, so 450 becomes 90 but -90 stays -90 and matches no case
        // in onMeasure or onLayout.
        orientation = orientation % 360;

        if (mOrientation == orientation) {
            return;
        }
        mOrientation = orientation;

        requestLayout();
    }

}
