/*
 * Holds one row of table cells, along with its gravity, an optional fixed height and a background
 * texture, and reports the row height that the layout uses. Cells are added through col(), which
 * wraps a bare texture in a TextureCell. updateCell must run before getMaxFixedHeight, as
 * ModeLayoutTexture.layout does for each row.
 */
package com.motorola.camera.ui.widgets.gl.textures.modes;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.LinkedList;

public class TableRow {
    public static final int GRAVITY_LEFT = 1;

    public static final int GRAVITY_CENTER = 2;

    public static final int GRAVITY_RIGHT = 3;

    private iRenderer mRenderer;

    private LinkedList<TableCell> mCols = new LinkedList<TableCell>();

    private float mMaxFixedHeight = 0.0f;

    /**
     * Height in density-independent units; a negative value means the row height comes from its
     * cells.
     */
    private int mFixedHeight = -1;

    private int mGravity = GRAVITY_LEFT;

    private FrameTexture mBackgroundTex;

    public TableRow(iRenderer render) {
        mRenderer = render;
    }

    public void addCell(TableCell cell) {
        // The gravity at the time of adding picks the end of the list, so call gravity() before
        // adding cells. Right rows prepend cells and are laid out from the right edge, so cells
        // added as A then B read A, B from left to right. Centre rows also prepend but are laid
        // out left to right, so they read B, A.
        if (mGravity == GRAVITY_LEFT) {
            mCols.addLast(cell);
        } else {
            mCols.addFirst(cell);
        }
    }

    public TableCell col(TableCell cell) {
        addCell(cell);
        return cell;
    }

    public TableCell col(Texture texture) {
        TextureCell newCell = new TextureCell(mRenderer, texture);
        addCell(newCell);
        return newCell;
    }

    public LinkedList<TableCell> getCols() {
        return mCols;
    }

    public TableRow bg(GlToolBox.Color color) {
        mBackgroundTex = mBackgroundTex;
        return this;
    }

    public TableRow gravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public int getGravity() {
        return mGravity;
    }

    public FrameTexture getBackgroundTex() {
        return mBackgroundTex;
    }

    public TableRow height(int height) {
        mFixedHeight = height;
        return this;
    }

    public float getMaxFixedHeight() {
        return mMaxFixedHeight;
    }

    public void updateCell() {
        // Calculate row height based on all cell, plus paddings
        for (TableCell cell : mCols) {
            float cellHeight = cell.getContentSize().y + cell.getPaddingTop()
                    + cell.getPaddingBottom();
            if (mMaxFixedHeight < cellHeight) {
                mMaxFixedHeight = cellHeight;
            }
        }

        // now if user declared height, it will override
        if (mFixedHeight >= 0) {
            mMaxFixedHeight = mFixedHeight * mRenderer.getSurfaceDensity();
        }
    }

    /**
     * Only the cell list is emptied; the gravity, fixed height and stored maximum stay.
     */
    public void clear() {
        mCols.clear();
    }
}
