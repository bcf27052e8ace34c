package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * A button drawn from a background and a foreground resource texture.
 */
public abstract class ButtonTexture extends Texture {
    protected int mPressedRes = -1;
    protected int mUnpressedRes = -1;
    protected int mFgRes = -1;
    protected int mFgResPressed = -1;
    protected ResourceTexture mTexture;
    protected ResourceTexture mTextureFg;
    protected boolean mForceLoad;
    protected boolean mLoaded;
    protected float mMaxAlpha = 1.f;

    public ButtonTexture(iRenderer renderer, boolean forceLoad) {
        super(renderer);
        mForceLoad = forceLoad;
        mTexture = new ResourceTexture(mRenderer);
        mTextureFg = new ResourceTexture(mRenderer);
    }

    public synchronized void setButtonResources(int unpressedRes, int pressedRes,
                                  int fgRes, int fgResPressed) {
        mPressedRes = pressedRes;
        mUnpressedRes = unpressedRes;
        mFgRes = fgRes;
        mFgResPressed = fgResPressed;
        updateDrawableState();
    }

    /**
     * Set this view's current alpha
     *
     * @param alpha 0 is transparent, 1 is fully visible
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mTexture.setAlpha(alpha);
        mTextureFg.setAlpha(alpha);
    }

    public synchronized void applyAlpha(boolean recording) {
        // While recording, the button is capped at half opacity, and show() brings it back to this
        // cap rather than to 1.
        float alpha = recording?0.5f:1.f;
        setMaxAlpha(alpha);
        setAlpha(alpha);
    }

    public void setMaxAlpha(float maxAlpha) {
        mMaxAlpha = maxAlpha;
    }

    public synchronized void hide() {
        // Before loadTexture, and after unloadTexture, hide and show change nothing.
        if (!mLoaded) {
            return;
        }
        setClickable(false);
        setVisibility(false);
        setAlpha(0.f);
    }

    public synchronized void show() {
        if (!mLoaded) {
            return;
        }
        setClickable(true);
        setAlpha(mMaxAlpha);
        setVisibility(true);
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projMatrix) {
    }

    @Override
    public void loadTexture() {
        mTexture.loadTexture();
        mTexture.setVisibility(true);
        mTextureFg.loadTexture();
        mTextureFg.setVisibility(true);
        setClickable(true);
        updateDrawableState();

        // This is set last, so hide and show stay no-ops until both child textures are loaded.
        mLoaded = true;
    }

    @Override
    public void unloadTexture() {
        // Only loaded children are unloaded, so calling this twice is harmless.
        if (mLoaded) {
            mTexture.unloadTexture();
            mTextureFg.unloadTexture();
        }
        mLoaded = false;
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projMatrix) {
        //Prepare the matrix to project the 2D image
        Matrix.setIdentityM(mMvpMatrix, 0);
        // The children are given model-view times view and apply the projection themselves.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        //Draw the textures
        mTexture.onDraw(mMvpMatrix, projMatrix);
        mTextureFg.onDraw(mMvpMatrix, projMatrix);
    }

    @Override
    public PointF getLayoutSize() {
        PointF l1 = mTexture.getLayoutSize();
        PointF l2 = mTextureFg.getLayoutSize();
        // The child texture with the larger area decides the button size.
        if (l1.x * l1.y > l2.x * l2.y) {
            return l1;
        } else {
            return l2;
        }
    }

    /**
     * Retrieves the a copy of the bounding rectangle required by the iGlComponent
     * to calculate positions on the screen.  Execution will block until a lock of the object
     * can be achieved to ensure resources aren't disposed during the call.
     *
     * @return RectWrapper
     */
    @Override
    public synchronized RectWrapper getRect() {
        RectWrapper rect = super.getRect();
        PointF size = getLayoutSize();
        // A negative inset grows the rect by half the size on each side, around the button's
        // position.
        rect.inset(size.x / -2, size.y / -2);
        return rect;
    }

    /**
     * Process a single tap event to handle button click
     *
     * @param coordinate The relative draw coordinate that was touched by the gesture
     * @param start the time which the gesture started
     * @param end the time which the gesture ended
     */
    @Override
    protected void onSingleTap(PointF coordinate, long start, long end) {
        final Trigger event = getButtonEvent(start, end);
        // A subclass returns null to ignore the tap.
        if (event == null) {
            return;
        }
        mRenderer.dispatchEvent(event);
    }

    /**
     * Process a long press event to handle button click
     *
     * @param longPressBegin whether this is the beginning of a long press
     * @param coordinate The relative draw coordinate that was touched by the gesture
     * @param start the time which the gesture started
     * @param end the time which the gesture ended
     */
    @Override
    protected void onLongPress(boolean longPressBegin, PointF coordinate, long start, long end) {
        final Trigger event = getButtonLongPressEvent(longPressBegin, start, end);
        if (event == null) {
            return;
        }
        mRenderer.dispatchEvent(event);
    }

    /**
     * Set the drawable resources to use for this button according to its pressed state
     */
    @Override
    protected void updateDrawableState() {
        // Each press change swaps the background and the foreground resources together.
        mTexture.setResource(isPressed() ? mPressedRes : mUnpressedRes, mForceLoad);
        mTextureFg.setResource(isPressed() ? mFgResPressed : mFgRes, mForceLoad);
    }

    protected int getFgRes() {
        return mFgRes;
    }

    protected abstract Trigger getButtonEvent(long start, long end);

    protected Trigger getButtonLongPressEvent(boolean longPressBegin, long start, long end) {
        return null;
    }

    protected abstract String getTag();
}
