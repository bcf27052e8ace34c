/*
 * Lays out rows of table cells inside a horizontally scrollable list and feeds their textures to
 * the list through a ListAdapter. Rows are created with row() and filled through TableRow.
 * loadTexture then collects each row's background and cells into a new adapter and loads them, so
 * cells added after that reach the list only through updateAdapter. layout first measures every
 * row to find the content width and total height. It then stacks the rows downward from the top
 * edge and places the cells by each row's gravity, in coordinates centred on zero.
 */
package com.motorola.camera.ui.widgets.gl.textures.modes;

import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.HorizontalScrollableListTexture;
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.LinkedList;

public class ModeLayoutTexture extends HorizontalScrollableListTexture {
    public static final boolean DEBUG_LAYOUT = false;

    private ListAdapter mTableAdapter = null;
    private ArrayList<TableRow> mRows = new ArrayList<TableRow>();
    private TableRow mLastRow = null;

    public static final float MASK_WIDTH = 16.0f;

    /**
     * Needs the adapter that loadTexture creates. Each row's cells leave the adapter and the row's
     * cell list is emptied, while its background stays in the adapter.
     */
    public synchronized void clearRowAndAdapter(TableRow... rows) {
        for (TableRow row : rows) {
            mTableAdapter.removeAll(row.getCols());
            row.clear();
        }
    }

    /**
     * Adds only the cells and not the row backgrounds; the rows must already hold their new cells.
     */
    public synchronized void updateAdapter(TableRow... rows) {
        for (TableRow row : rows) {
            mTableAdapter.addAll(row.getCols());
        }
    }

    public ModeLayoutTexture(iTextureManager texMan, iRenderer renderer, iGlComponent host) {
        super(host, texMan, renderer);
    }

    public void clearSelected() {
        for (TableRow row : mRows) {
            LinkedList<TableCell> cols = row.getCols();
            for (TableCell cell : cols) {
                cell.setSelected(false);
            }
        }
    }

    public void setSize(float width, float height) {
        // Fractional sizes are cut to whole pixels before the new bounds are laid out.
        setLayoutBounds(new LayoutBounds((int) width, (int) height));
        doLayout();
    }

    /**
     * Each call starts a new row below the rows created before it, in call order.
     */
    public TableRow row() {
        mLastRow = new TableRow(mRenderer);
        mRows.add(mLastRow);
        return mLastRow;
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
        // At 90 and 270 degrees the off-screen texture gets an edge alpha mask of MASK_WIDTH
        // scaled by density, for example 32 pixels at density 2. Other orientations get no mask.
        if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
            mOffScreenTexture.setAlphaMask(MASK_WIDTH * mRenderer.getSurfaceDensity());
        } else {
            mOffScreenTexture.setAlphaMask(0.0f);
        }
    }

    @Override
    protected synchronized void layout() {
        LayoutBounds bounds = getLayoutBounds();
        int width = bounds.getWidth();
        float height = bounds.getHeight();

        // Rows are placed downward from the top edge at height/2, in coordinates centred on zero
        // with y growing upward.
        float yOffSet = height / 2.0f;

        mSize.x = width;

        // first measure
        mSize.y = 0.0f;
        // The content width becomes the widest row, and never less than the bounds width. With
        // bounds 300 and a row of cells 120 and 200 wide, the content width is 320.
        for (TableRow row : mRows) {
            row.updateCell();
            float rowMaxHeight = row.getMaxFixedHeight();
            float totalCellWidth = 0.0f;
            LinkedList<TableCell> cols = row.getCols();
            for (TableCell cell : cols) {
                float cellWidth = cell.getContentSize().x + cell.getPaddingLeft()
                        + cell.getPaddingRight();
                cell.setCellWidth(cellWidth);
                cell.setCellHeight(rowMaxHeight);
                totalCellWidth += cellWidth;
            }
            if (mSize.x < totalCellWidth) {
                mSize.x = totalCellWidth;
            }
            mSize.y += rowMaxHeight;
        }

        // then position rows and cells
        for (TableRow row : mRows) {
            row.updateCell();
            int alignment = row.getGravity();
            float rowMaxHeight = row.getMaxFixedHeight();
            Texture backTex = row.getBackgroundTex();
            // yOffSet moves down by each row's height and ends up as that row's bottom edge.
            yOffSet -= rowMaxHeight;
            // calculate free space
            float freeSpace = mSize.x;
            LinkedList<TableCell> cols = row.getCols();
            for (TableCell cell : cols) {
                freeSpace -= cell.getCellWidth();
            }

            // starting x: right edge for right gravity, left edge otherwise
            float xOffSet = mSize.x;
            // Left and centre rows start at -width/2, and right rows start at +width/2.
            xOffSet = alignment == TableRow.GRAVITY_RIGHT ? xOffSet : -xOffSet;
            xOffSet /= 2.0f;

            // place background
            if (backTex != null) {
                // The background is scaled to half the content width and half the row height, and
                // centred on the row's vertical middle.
                backTex.setPostScale(mSize.x / 2, rowMaxHeight / 2, 0);
                backTex.setPostTranslation(0.0f, yOffSet + rowMaxHeight / 2, 0f);
            }

            // place cells
            boolean leftAlign = alignment == TableRow.GRAVITY_LEFT;
            // Left gravity is tested first, so this branch runs only for right gravity. It walks
            // leftward from the right edge, so the first cell in the list ends up rightmost.
            boolean rightAlign = alignment == TableRow.GRAVITY_RIGHT
                    || alignment == TableRow.GRAVITY_LEFT;
            for (TableCell cell : cols) {
                if (leftAlign) {
                    cell.updateContentBox(xOffSet, yOffSet);
                    xOffSet += cell.getCellWidth();
                } else if (rightAlign) {
                    xOffSet -= cell.getCellWidth();
                    cell.updateContentBox(xOffSet, yOffSet);
                } else if (alignment == TableRow.GRAVITY_CENTER) {
                    // Centred rows shift every cell by half the free space. With width 300 and
                    // cells 100 and 50 wide, the free space is 150, and the cells start at -150+75
                    // = -75 and -50+75 = 25.
                    cell.updateContentBox(xOffSet + freeSpace / 2, yOffSet);
                    xOffSet += cell.getCellWidth();
                }
            }
        }
        // The content height is never less than the bounds height.
        if (mSize.y < height) {
            mSize.y = height;
        }
    }

    @Override
    public void loadTexture() {
        // The adapter is rebuilt on every load. For each row it takes the background, if there is
        // one, followed by the row's cells.
        mTableAdapter = new ListAdapter();
        for (TableRow rowData : mRows) {
            if (rowData.getBackgroundTex() != null) {
                mTableAdapter.add(rowData.getBackgroundTex());
            }
            mTableAdapter.addAll(rowData.getCols());
        }
        setAdapter(mTableAdapter);
        ListAdapter adapter = getAdapter();
        for (Texture texture : adapter) {
            texture.loadTexture();
        }
        super.loadTexture();
    }

    @Override
    public void unloadTexture() {
        ListAdapter adapter = getAdapter();
        // The adapter stays null until the first loadTexture, so unloading before that reaches
        // only the base class.
        if (adapter != null) {
            for (Texture texture : adapter) {
                texture.unloadTexture();
            }
        }
        super.unloadTexture();
    }

    @Override
    protected ListAdapter getAdapter() {
        return mTableAdapter;
    }
}
