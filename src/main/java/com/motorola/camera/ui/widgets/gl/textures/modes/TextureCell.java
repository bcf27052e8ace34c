/*
 * Places one texture in a table cell and moves it to the centre of the content box that the base
 * class computes. The cell's content size is its fixed size when one is set, and otherwise the
 * texture's layout size. Loading and drawing go to the base frame first and then to the texture.
 */
package com.motorola.camera.ui.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class TextureCell extends TableCell {
    private final Texture mTexture;

    public TextureCell(iRenderer renderer, Texture texture) {
        super(renderer);
        mTexture = texture;
    }

    @Override
    public void updateContentBox(float startX, float startY) {
        super.updateContentBox(startX, startY);
        // The earlier translation is cleared so that the texture takes only the position set
        // below.
        mTexture.clearTranslation();
        float x = mContentBox.left;
        float y = mContentBox.bottom;
        float w = (mContentBox.right - mContentBox.left);
        float h = (mContentBox.top - mContentBox.bottom);
        // The texture sits at the centre of the content box: a box from (8,10) to (68,30) puts it
        // at (38,20).
        mTexture.setPostTranslation(x + w / 2, y + h / 2, 0);
    }

    @Override
    public PointF getContentSize() {
        if (mContentFixed != null) {
            return mContentFixed;
        }
        // Without fixed(), the measured size follows the texture, so a change in the texture's
        // layout size changes the row measurements on the next layout.
        return mTexture.getLayoutSize();
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mTexture.unloadTexture();
    }

    @Override
    public void drawFbo(float[] inMatrix, float[] transformMatrix) {
        super.drawFbo(inMatrix, transformMatrix);
        mTexture.drawFbo(inMatrix, transformMatrix);
    }

    @Override
    public void onPreDraw(float[] inMatrix, float[] transformMatrix) {
        super.onPreDraw(inMatrix, transformMatrix);
        mTexture.onPreDraw(inMatrix, transformMatrix);
    }

    @Override
    public void onDraw(float[] inMatrix, float[] transformMatrix) {
        super.onDraw(inMatrix, transformMatrix);
        mTexture.draw(inMatrix, transformMatrix);
    }
}
