package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Base class for a capture component to be used in single shot and multishot.
 */
public abstract class CaptureComponent extends iGlComponent {

    /** Capture animation types available.*/
    public static final int CAP_ANIM_TYPE_SHUTTER = 0;
    /**
     * Only CAP_ANIM_TYPE_BLACK_BLINK is returned by getAnimationType.
     */
    public static final int CAP_ANIM_TYPE_IND_SHUTTER = 1;
    public static final int CAP_ANIM_TYPE_BLACK_BLINK = 2;

	/** Touch coordinates */
	protected PointF mTouch = new PointF();

	/** Animation tracker */
	protected AnimationTracker mAnimationTracker = new AnimationTracker();






	/** Focus Animation Key */
    protected static final int FOCUS_ANIM = 1;

	/**
	 * This key is passed to the AnimationTracker next to FOCUS_ANIM, so the two values must stay
	 * distinct.
	 */
	protected static final int MULTI_SHOT_ANIM = 2;

    /** The display metrics of the screen. */
    protected DisplayMetrics mDisplayMetrics;

	/** Offset, in inches, that the touch cursor appears away from the touch point. */
	private static final float TOUCH_OFFSET_PCT = 0.65f;

    /**
	 * Constructor.
	 */
	public CaptureComponent(iTextureManager textureManager, iRenderer renderer) {
		super(textureManager, renderer);
        mDisplayMetrics = ARselfieApp.getInstance().getResources().getDisplayMetrics();
	}

    @Override
    public synchronized boolean onPreDraw(float[] matrix, float[] view,
            float[] projection) {
        // Update any animations
        mAnimationTracker.animationUpdate(matrix);
        // Returns false on every frame, after the animations have advanced.
        return false;
    }

	/**
	 * Offsets a touch point by how much we want the UI to be offset from the
	 * finger
	 */
	protected PointF applyTouchOffset(PointF touch, float borderPadding) {
		// A copy is made so the caller's touch point is never changed.
		PointF rtnTouch = new PointF(touch.x, touch.y);
        // The offset moves the cursor away from the finger based on orientation: 0.65 × dpi
        // pixels, about 0.65 inch. With a 400 dpi screen that is 260 px. Any other orientation
        // value gets no offset.
        switch(mOrientation) {
            case 270:
                rtnTouch.x += (mDisplayMetrics.xdpi * TOUCH_OFFSET_PCT);
                break;
            case 180:
                rtnTouch.y -= (mDisplayMetrics.ydpi * TOUCH_OFFSET_PCT);
                break;
            case 90:
                rtnTouch.x -= (mDisplayMetrics.xdpi * TOUCH_OFFSET_PCT);
                break;
            case 0:
                rtnTouch.y += (mDisplayMetrics.ydpi * TOUCH_OFFSET_PCT);
                break;
        }
		float halfWidth = (mViewSize.width / 2f);
		float halfHeight = (mViewSize.height / 2f);
		// The result is clamped inside the view minus borderPadding. The lower y bound is also
		// raised by the TSB offset, so the cursor never lands under the soft keys.
		rtnTouch.x = Math.min(halfWidth - borderPadding,
				Math.max(-halfWidth + borderPadding, rtnTouch.x));
		rtnTouch.y = Math.min(halfHeight - borderPadding, Math.max(-halfHeight
				+ borderPadding + mRenderer.getTsbOffsetBasedOnOrientation().y,
                rtnTouch.y));
		return rtnTouch;
	}

	protected synchronized void setTouchLocation(final PointF position,
            final Texture[] textures) {
        // Nothing to do until the textures are initialized.
        if (!isTexInitialized()) {
            return;
        }
		// If the first texture is already visible, or the input is missing, the stored touch is
		// reset to the origin instead of moving the textures.
		if (textures == null || textures.length == 0 || textures[0].isVisible() || mViewSize == null
				|| position == null) {
			mTouch.x = 0;
			mTouch.y = 0;
		} else {
            for (Texture tex : textures) {
                // The touch is stored from the position argument and the textures move to it.
                mTouch.set(position.x, position.y);
                tex.setTranslation(mTouch.x, mTouch.y, 0f);
            }
		}
	}

    /** Get the capture animation type */
    public static int getAnimationType() {
        return CAP_ANIM_TYPE_BLACK_BLINK;
    }
}
