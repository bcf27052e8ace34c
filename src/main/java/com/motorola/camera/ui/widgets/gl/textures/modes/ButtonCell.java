/*
 * Shows an AnimatedButtonTexture as one table cell, centred in the cell's content box, and swaps
 * its image between two resource ids. Layout calls updateContentBox, which computes the box in
 * TableCell and then moves the button to the centre of that box; moveCell can shift the cell later
 * without a new layout pass. Both the selection flag and the press flag feed updateRes. Load, draw
 * and orientation calls go to the base frame first and then to the wrapped button, except
 * pre-rotation, which goes only to the button.
 */
package com.motorola.camera.ui.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;

public class ButtonCell extends TableCell {
    protected int mUnSelectedRes;
    protected int mSelectedRes;
    protected AnimatedButtonTexture mButton;
    private boolean mPressed = false;

    public ButtonCell(iRenderer renderer, iGlComponent host, int unSelectedRes, int selectedRes) {
        super(renderer);
        mUnSelectedRes = unSelectedRes;
        mSelectedRes = selectedRes;

        // The anonymous subclass gives no tag and no trigger, so the button raises no camera
        // event; the cell uses it only to draw the image.
        mButton = new AnimatedButtonTexture(mRenderer, host) {
            @Override
            protected String getTag() {
                return null;
            }

            @Override
            protected Trigger getButtonEvent(long downTime, long currentTime) {
                return null;
            }
        };
        mButton.setButtonResources(unSelectedRes, selectedRes, -1, -1);
    }

    /**
     * TableCell.updateContentBox adds the offset to the stored origin, so rerunning it with the
     * last origin shifts the cell by the new offset without a layout pass.
     */
    public void moveCell(float newPosX, float newPosY) {
        mCellOffsetX = newPosX;
        mCellOffsetY = newPosY;
        updateContentBox(mCellOriginX, mCellOriginY);
    }

    @Override
    public void updateContentBox(float startX, float startY) {
        super.updateContentBox(startX, startY);
        // Translation is cleared first so that the button takes only the position set below.
        mButton.clearTranslation();
        float x = mContentBox.left;
        float y = mContentBox.bottom;
        float w = (mContentBox.right - mContentBox.left);
        float h = (mContentBox.top - mContentBox.bottom);
        // The button sits at the centre of the content box: a box from (20,10) to (80,30) puts it
        // at (50,20).
        mButton.setPostTranslation(x + w / 2, y + h / 2, 0);
    }

    @Override
    public PointF getContentSize() {
        // A size set by fixed(), already scaled by density, takes precedence over the button's own
        // layout size.
        if (mContentFixed != null) {
            return mContentFixed;
        }
        return mButton.getLayoutSize();
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (mButton != null) {
            mButton.setAlpha(alpha);
        }
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
        mButton.setDisplayOrientation(degrees);
    }

    @Override
    public void setPreRotation(float degrees, float x, float y, float z) {
        // Only the button is rotated; the base frame gets no rotation here.
        mButton.setPreRotation(degrees, x, y, z);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mButton.loadTexture();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mButton.unloadTexture();
    }

    public void setPressed(boolean pressed) {
        mPressed = pressed;
        updateRes();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateRes();
    }

    public void updateButtonRes(int unselected, int selected) {
        mUnSelectedRes = unselected;
        mSelectedRes = selected;
        updateRes();
    }

    protected void updateRes() {
        // Either flag shows the selected image. The same id is passed for both of the button's
        // states, so the image depends only on these two flags.
        if (mSelected || mPressed) {
            mButton.setButtonResources(mSelectedRes, mSelectedRes, -1, -1);
        } else {
            mButton.setButtonResources(mUnSelectedRes, mUnSelectedRes, -1, -1);
        }
    }

    @Override
    public void drawFbo(float[] inMatrix, float[] transformMatrix) {
        super.drawFbo(inMatrix, transformMatrix);
        mButton.drawFbo(inMatrix, transformMatrix);
    }

    @Override
    public void onPreDraw(float[] inMatrix, float[] transformMatrix) {
        super.onPreDraw(inMatrix, transformMatrix);
        mButton.onPreDraw(inMatrix, transformMatrix);

    }

    @Override
    public void onDraw(float[] inMatrix, float[] transformMatrix) {
        super.onDraw(inMatrix, transformMatrix);
        mButton.draw(inMatrix, transformMatrix);
    }
}
