/*
 * Holds four immutable margins used as padding. Equality compares each margin with Float.compare.
 */
package com.motorola.camera.ui.widgets.gl.textures;

/**
 * Container class used to define padding
 */
public class Region {

    /**
     * Region's left margin
     */
    final float mLeft;

    /**
     * Region's top margin
     */
    final float mTop;

    /**
     * Region's right margin
     */
    final float mRight;

    /**
     * Region's bottom margin
     */
    final float mBottom;

    /**
     * A zero margin on every side.
     */
    public Region() {
        this(0f, 0f, 0f, 0f);
    }

    /**
     * Copies all four margins from another region.
     */
    public Region(Region padding) {
        this(padding.mLeft, padding.mTop, padding.mRight, padding.mBottom);
    }

    public Region(float pLeft, float pTop, float pRight, float pBottom) {
        mLeft = pLeft;
        mTop = pTop;
        mRight = pRight;
        mBottom = pBottom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Region region = (Region) o;

        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        return Float.compare(region.mLeft, mLeft) == 0
                && Float.compare(region.mRight, mRight) == 0
                && Float.compare(region.mTop, mTop) == 0
                && Float.compare(region.mBottom, mBottom) == 0;

    }

    @Override
    public String toString() {
        return "Region{"
                + "left:" + mLeft
                + " top:" + mTop
                + " right:" + mRight
                + " bottom:" + mBottom;
    }

    /**
     * Returns a new scaled region and leaves this one unchanged, e.g. (4,0,4,0) at density 1.5
     * becomes (6,0,6,0).
     */
    public Region adjustForDensity(float pDensity) {
        return new Region(
                mLeft * pDensity,
                mTop * pDensity,
                mRight * pDensity,
                mBottom * pDensity);
    }
}
