/*
 * Base for one cell of the mode table. It is a frame texture that stores padding, alignment flags,
 * an optional fixed content size, and the cell width and height that the layout hands to it.
 * updateContentBox combines the cell origin, a movable offset, the cell size and the subclass's
 * content size into a content rectangle, which getRect also returns. The builder methods return
 * the cell so calls can be chained, and they multiply padding and fixed sizes by the surface
 * density when they are set. Loading and drawing do nothing here; subclasses supply the content.
 */
package com.motorola.camera.ui.widgets.gl.textures.modes;

import android.graphics.PointF;
import android.graphics.RectF;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;

public abstract class TableCell extends FrameTexture {
    // Align
    public final static int CENTER = 1 << 0;

    public final static int TOP = 1 << 1;

    public final static int BOTTOM = 1 << 2;

    public final static int LEFT = 1 << 3;

    public final static int RIGHT = 1 << 4;

    public static final float BG_ALPHA = 0.6f;

    private int mTag = 0;

    // align flag = center
    private int mAlign = CENTER;

    private float mPaddingLeft = 0.0f;

    private float mPaddingRight = 0.0f;

    private float mPaddingTop = 0.0f;

    private float mPaddingBottom = 0.0f;

    /**
     * Null unless fixed() was called; subclasses return it instead of their content's own size.
     */
    protected PointF mContentFixed;

    protected float mCellWidth = 0.0f;

    protected float mCellHeight = 0.0f;

    protected float mCellOriginX = 0.0f;

    protected float mCellOriginY = 0.0f;

    /**
     * Offsets shift the cell away from the origin that layout gives it; updateContentBox adds
     * them.
     */
    protected float mCellOffsetX = 0.0f;

    protected float mCellOffsetY = 0.0f;

    protected RectF mContentBox = new RectF();

    protected boolean mSelected = false;

    public TableCell(iRenderer renderer) {
        this(renderer, -1);
    }

    public TableCell(iRenderer renderer, int tag) {
        super(renderer, GlToolBox.Color.GREEN, false);
        mTag = tag;
        setAlpha(BG_ALPHA);
    }

    @Override
    public synchronized RectWrapper getRect() {
        return new RectWrapper(mContentBox);
    }

    public void updateContentBox(float startX, float startY) {
        mCellOriginX = startX;
        mCellOriginY = startY;

        float x = mCellOriginX + mCellOffsetX;
        float y = mCellOriginY + mCellOffsetY;
        PointF contentSize = getContentSize();
        float w = contentSize.x;
        float h = contentSize.y;

        float hCenter = x + (mCellWidth - w) / 2;
        float vCenter = y + (mCellHeight - h) / 2;

        // RIGHT wins over LEFT and BOTTOM wins over TOP; with no flag on an axis, the content is
        // centred on that axis. For example, a 100x40 cell at (0,0) with 60x20 content gives a
        // centred box from (20,10) to (80,30).
        float hAlign = ((mAlign & LEFT) != 0) ? x : hCenter;
        hAlign = ((mAlign & RIGHT) != 0) ? x + mCellWidth - w : hAlign;
        float vAlign = ((mAlign & TOP) != 0) ? y + mCellHeight - h : vCenter;
        vAlign = ((mAlign & BOTTOM) != 0) ? y : vAlign;

        // padding adjust
        float hAlignLeft = ((mPaddingLeft != 0.0f)) ? x + mPaddingLeft : hAlign;
        float hAlignRight = ((mPaddingLeft != 0.0f)) ? x + mPaddingLeft : hAlignLeft;
        float hAlignLeft2 = ((mPaddingRight != 0.0f)) ? x + mCellWidth - w - mPaddingRight
                : hAlignRight;
        float hAlignRight2 = ((mPaddingRight != 0.0f)) ? x + mCellWidth - w - mPaddingRight
                : hAlignLeft2;
        float vAlignTop = ((mPaddingTop != 0.0f)) ? y + mCellHeight - h - mPaddingTop : vAlign;
        float vAlignBottom = ((mPaddingBottom != 0.0f)) ? y + mPaddingBottom : vAlignTop;

        // build result rect
        mContentBox.left = hAlignRight2;
        mContentBox.bottom = vAlignBottom;
        mContentBox.top = mContentBox.bottom + h;
        mContentBox.right = mContentBox.left + w;
    }

    /**
     * Turns a density-independent value into pixels; 16 at density 2 gives 32.
     */
    public float DP(float oriValue) {
        return oriValue * mRenderer.getSurfaceDensity();
    }

    public abstract PointF getContentSize();

    public TableCell tag(int tag) {
        mTag = tag;
        return this;
    }

    public int getTag() {
        return mTag;
    }

    public TableCell left(float padding) {
        // Padding is stored in pixels, so the getters return the scaled value.
        mPaddingLeft = padding * mRenderer.getSurfaceDensity();
        return this;
    }

    public TableCell top(float padding) {
        mPaddingTop = padding * mRenderer.getSurfaceDensity();
        return this;
    }

    public TableCell right(float padding) {
        mPaddingRight = padding * mRenderer.getSurfaceDensity();
        return this;
    }

    public TableCell bottom(float padding) {
        mPaddingBottom = padding * mRenderer.getSurfaceDensity();
        return this;
    }

    /**
     * Sets a square fixed content size, scaled to pixels.
     */
    public TableCell fixed(float imgSize) {
        mContentFixed = new PointF(mRenderer.getSurfaceDensity() * imgSize,
                imgSize * mRenderer.getSurfaceDensity());
        return this;
    }

    public TableCell fixed(float width, float height) {
        mContentFixed = new PointF(width * mRenderer.getSurfaceDensity(),
                height * mRenderer.getSurfaceDensity());
        return this;
    }

    public TableCell align(int align) {
        mAlign = align;
        return this;
    }

    public float getPaddingLeft() {
        return mPaddingLeft;
    }

    public float getPaddingTop() {
        return mPaddingTop;
    }

    public float getPaddingRight() {
        return mPaddingRight;
    }

    public float getPaddingBottom() {
        return mPaddingBottom;
    }

    /**
     * Layout sets this to the content width plus the horizontal padding. updateContentBox reads
     * it, so it must be set before that call.
     */
    public void setCellWidth(float cellWidth) {
        mCellWidth = cellWidth;
    }

    public float getCellWidth() {
        return mCellWidth;
    }

    public void setCellHeight(float cellHeight) {
        mCellHeight = cellHeight;
    }

    @Override
    public void loadTexture() {
    }

    @Override
    public void unloadTexture() {
    }

    @Override
    public void onDraw(float[] mvpMatrix, float[] texMatrix) {
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
