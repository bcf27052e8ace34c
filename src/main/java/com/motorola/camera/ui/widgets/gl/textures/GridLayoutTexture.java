/*
 * Arranges the adapter's textures in a grid of mCols columns, filled row by row from the top left
 * and centered on the origin. onChanged recomputes the row count whenever the data set changes.
 * layout measures a common cell size, sets the grid's overall size, and then moves each item to
 * its cell.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

public class GridLayoutTexture extends ListTexture {

    /**
     * A value of −1 means no fixed size; any larger value counts as fixed.
     */
    private static float INITIAL = -1f;
    private int mCols;
    private int mRows;
    private float mElementFixedHeight;
    private float mElementFixedWidth;

    private static final int MIN_COLS = 1;
    private static final int MIN_ROWS = 1;

    public GridLayoutTexture(iTextureManager textureManager, iRenderer renderer, iGlComponent component) {
        super(textureManager, renderer, component);
        mCols = MIN_COLS;
        mRows = MIN_ROWS;
        mElementFixedWidth = INITIAL;
        mElementFixedHeight = INITIAL;
    }


    public void setColumns(int cols) {
        mCols = Math.max(MIN_COLS, cols);
    }

    public void setElementFixedSize(float width, float height) {
        // Values of −1 or less disable the fixed size, and 0 counts as a fixed size.
        mElementFixedWidth = width > INITIAL? width : INITIAL;
        mElementFixedHeight = height > INITIAL? height : INITIAL;
    }


    @Override
    protected synchronized void layout() {
        float itemWidth = 0;
        float itemHeight = 0;
        for(Texture texture: getAdapter()) {
            // Resets earlier placement before measuring, so positions do not pile up across
            // layouts.
            texture.clearTranslation();
            PointF textureSize = texture.getLayoutSize();
            // Computes the size of each item
            if(mElementFixedWidth > INITIAL) {
                itemWidth = mElementFixedWidth;
            }
            else if(textureSize != null) {
                // Without a fixed size, the cell takes the largest layout size of all items, and
                // items with no size are skipped.
                itemWidth = Math.max(itemWidth, textureSize.x);
            }
            if(mElementFixedHeight > INITIAL) {
                itemHeight = mElementFixedHeight;
            }
            else if(textureSize != null) {
                itemHeight = Math.max(itemHeight, textureSize.y);
            }
        }

        // Computes ribbon size
        mSize.x = mCols * itemWidth;
        mSize.y = mRows * itemHeight;

        // Translates each item to their position
        for(int i = 0; i < getAdapter().size(); i++) {
            // For example, with 2 columns, item 4 goes to row 2, column 0.
            int curRow = i / mCols;
            int curCol = i % mCols;
            Vector3F position = getItemPos(curRow, curCol, itemWidth, itemHeight);
            getAdapter().get(i).setPostTranslation(position);
        }
    }

    @Override
    public void onChanged() {
        // Update rows when dataset is modified
        mRows = Math.max(MIN_ROWS, (int) Math.ceil((float)getAdapter().size() / (float)mCols));
        super.onChanged();
    }

    Vector3F getItemPos(int row, int column, float itemWidth, float itemHeight) {
        PointF position = new PointF();
        // Cell centers start half a cell in from the grid's left and top edges, with y pointing
        // upward. For a 100x50 cell in a 200x150 grid, cell (0,0) is at (−50, 50) and cell (2,0)
        // is at (−50, −50).
        position.x = -mSize.x/2 + (itemWidth/2) + (column * itemWidth);
        position.y = mSize.y/2 - (itemHeight/2) - (row * itemHeight);
        return new Vector3F(position.x, position.y, 0);
    }
}
