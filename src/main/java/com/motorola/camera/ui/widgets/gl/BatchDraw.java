package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.ui.widgets.gl.textures.BatchDrawTexture;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Draws a list of textures with one shader setup, taken from the first entry, shared by every
 * visible item.
 */
public class BatchDraw {

    /** List of objects to be batch drawn. */
    private BatchDrawTexture[] mDrawList;
    /** Object being used to store filtered objects to batch draw. */
    private BatchDrawTexture[] mFilteredBatch;

    public BatchDraw() {
        mDrawList = new BatchDrawTexture[0];
        mFilteredBatch = new BatchDrawTexture[0];
    }

    //##########################
    //## PUBLIC METHODS
    //##########################
    /**
     * Sets the draw list to be called during the batchDraw method.
     * 
     * @param drawList - <code>List</code> of <code>BatchDrawTextures</code> items that can be
     *            drawn.
     */
    public synchronized void setDrawList(List<BatchDrawTexture> drawList) {
        // Copies into a fresh array, so later changes to the caller's list do not affect drawing.
        // mFilteredBatch is resized to match, so every item can fit.
        mDrawList = drawList.toArray(new BatchDrawTexture[drawList.size()]);
        mFilteredBatch = new BatchDrawTexture[mDrawList.length];
    }
    
    /**
     * Clear the objects stored in the inner list to be drawn.
     */
    public synchronized void clearDrawList() {
        for (int i = 0; i < mDrawList.length; i++) {
            // Entries are nulled in place and the length stays the same, so batchDraw still scans
            // the slots but skips them.
            mDrawList[i] = null;
        }
    }

    /**
     * Takes an array and any items within that array can be passed on to be drawn by the texture.
     * This specifically targets <code>BatchDrawTexture</code> objects so only those will be accept.
     * This method will take the MVP and Texture Matrix and call the onRender method of each
     * instance of a batch drawable.
     * 
     * @param mvpMatrix - model-view-projection matrix passed to each texture.
     * @param texMatrix - texture matrix passed to each texture.
     */
    public synchronized void batchDraw(float[] mvpMatrix, float[] texMatrix) {
        if (mDrawList == null || mDrawList.length == 0) {
            return;
        }
        // Program setup and teardown always come from slot 0, even when that item is null, hidden
        // or filtered out. Calling onProgramSetup on a null slot 0 throws once anything else is
        // drawable.
        BatchDrawTexture firstDraw = mDrawList[0];
        int i = 0;

        for (BatchDrawTexture button : mDrawList) {
            // onPreDraw runs only for visible items, and an item is rendered only when that call
            // returns true.
            if (button != null && button.mVisible) {
                if (button.onPreDraw()) {
                    mFilteredBatch[i] = button;
                    i++;
                }
            }
        }

        if (i > 0) {
            Shader shader = firstDraw.onProgramSetup();

            for (int mIndex = 0; mIndex < i; mIndex++) {
                mFilteredBatch[mIndex].onRender(shader, mvpMatrix, texMatrix);
            }

            // Clears the whole scratch array so it holds no references to textures between frames.
            for (int j = 0; j < mFilteredBatch.length; j++) {
                mFilteredBatch[j] = null;
            }
            firstDraw.onPostDraw(shader);
        }

    }

    /**
     * Getter for retrieving a read only view of the inner draw list array as a <code>List</code> object.
     * 
     * @return <code>List</code> a read only version of the inner array.
     */
    public synchronized List<BatchDrawTexture> getDrawList() {
        // A read-only view over the current array. setDrawList swaps in a new array, but
        // clearDrawList's nulls show through this view.
        return Collections.unmodifiableList(Arrays.asList(mDrawList));
    }

}
