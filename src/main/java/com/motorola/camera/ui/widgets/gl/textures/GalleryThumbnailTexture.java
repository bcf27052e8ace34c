/*
 * Draws a gallery thumbnail as a square, rounded-corner crop of the photo with a faint rounded
 * outline behind it, and animates it through rotation, fades and a move-and-grow transition.
 * setPhotoScale sizes the photo so its short side fills a density-scaled square. It then derives
 * the outline's scale and the crop from that same factor. Each animation is built either on the GL
 * thread through a runnable or directly in animateMove, and is registered with mAnimationTracker
 * under a fixed key. onPreDraw advances the animations once per frame before onDraw renders the
 * outline and then the thumbnail. Shared fields are read under this object's monitor.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRollInterface;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailType;

public class GalleryThumbnailTexture extends ThumbnailTexture {

    private static final String TAG = GalleryThumbnailTexture.class.getSimpleName();


    /**
     * Outline drawn behind the thumbnail; it is shown whenever either the bitmap texture or the
     * off-screen texture is visible.
     */
    protected RoundedRectangleTexture mOuterStrokeTexture;

    private static final float SQUARE_SIZE = 40;
    private static final float OUTER_STROKE_WIDTH = 1.0f;
    private static final int OUTER_STROKE_COLOR = 0x40000000;
    private static final float CORNER_RADIUS = 2f;

    private static final int ROTATE_ANIM = 0;
    private static final int FADE_ANIM = 1;
    private static final int MOVE_ANIM = 2;

    private static final long ROTATE_ANIM_DURATION = 300L;
    private static final long FADE_ANIM_DURATION = 300L;
    private static final long MOVE_ANIM_DURATION = 300L;
    private static final float MOVE_ACCELERATION_FACTOR = 0.5f;

    /**
     * Holds the running rotate, fade and move animations; onPreDraw advances them every frame.
     */
    protected final AnimationTracker mAnimationTracker = new AnimationTracker();

    protected final iGlComponent mComponent;

    public GalleryThumbnailTexture(iRenderer renderer, iGlComponent component,
                                   SequenceIdentifier sequenceIdentifier, ThumbnailType type,
                                   PhotoRollInterface photoRollNotifier) {
        super(renderer, sequenceIdentifier, type, photoRollNotifier);
        mComponent = component;
        mOuterStrokeTexture = new RoundedRectangleTexture(mRenderer,
                OUTER_STROKE_COLOR,false, 0f);
        mOuterStrokeTexture.setVisibility(mBmpThumbnailTex.mVisible || mOffScreenTexture.mVisible);
    }

    @Override
    protected void initResource() {
        setResource(91, mType);
    }

    @Override
    public synchronized void setViewSize(PreviewSize previewSize) {
        mViewSize = previewSize;
    }

    @Override
    public synchronized void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        // The rotation animation is built on the GL thread, and it reads the orientation stored by
        // the super call just above.
        mRenderer.runOnGlThread(mRotateRunnable);
    }

    @Override
    public synchronized void loadTexture() {
        mOuterStrokeTexture.loadTexture();
        super.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        mOuterStrokeTexture.unloadTexture();
        super.unloadTexture();
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] projection) {
        // Loads lazily on the first draw, so callers need not call loadTexture before drawing
        // starts.
        if(!mTextureLoaded) {
            loadTexture();
        }
        // The outline uses this texture's model matrix, which includes the post-scale, so
        // setPhotoScale divides its pre-scale by the same factor. It is drawn before super.onDraw
        // so that the thumbnail is drawn over it.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, view);
        mOuterStrokeTexture.draw(mMvpMatrix, projection);
        super.onDraw(view, projection);
    }

    @Override
    public synchronized void onPreDraw(float[] view, float[] projection) {
        super.onPreDraw(view, projection);
        mAnimationTracker.animationUpdate(view);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Passes on the value the superclass stored rather than the raw argument, so the outline
        // fades in step with the thumbnail.
        mOuterStrokeTexture.setAlpha(mAlpha);
    }

    @Override
    public synchronized float getScaledWidth() {
        // The thumbnail is a square of 40 density units, so the width also serves as the height.
        return SQUARE_SIZE * mRenderer.getSurfaceDensity();
    }

    @Override
    public synchronized float getScaledHeight() {
        return getScaledWidth();
    }

    @Override
    public synchronized void setPhotoScale(boolean notify) {
        Vector3F currentScale = getPostScale();

        float newSquareSize = SQUARE_SIZE * mRenderer.getSurfaceDensity();
        float outerStrokeWidth = OUTER_STROKE_WIDTH * mRenderer.getSurfaceDensity();
        float absoluteCornerRadius = CORNER_RADIUS * mRenderer.getSurfaceDensity();

        PointF imageSize = getImageSize();
        // Fits the short side to the square so the crop has no empty area. With density 2, the
        // square is 80. An 800x600 image gives factor 80/600 ≈ 0.133, so the image is scaled to
        // about 107x80 and the crop trims the long side.
        float factor = newSquareSize / Math.min(imageSize.x, imageSize.y);
        Vector3F newScale = new Vector3F(factor, factor, 1);

        // Half of the square plus one stroke width on each side, divided by factor to cancel the
        // post-scale. In the example, (80 + 4) / 2 / 0.133 ≈ 315 before scaling, which is 42 after
        // scaling, so the outline extends 2 px past the square.
        float roundedRectangleWidth = ((newSquareSize + (2*outerStrokeWidth)) / 2) / factor;
        float absoluteRadius = absoluteCornerRadius / factor;
        setPostScale(newScale);
        mOuterStrokeTexture.setVisibility(mBmpThumbnailTex.mVisible || mOffScreenTexture.mVisible);
        mOuterStrokeTexture.setPreScale(roundedRectangleWidth, roundedRectangleWidth, 0);
        mOuterStrokeTexture.setAbsoluteRadius(absoluteRadius);
        mBmpThumbnailTex.setRoundedRectangleCrop(newSquareSize, newSquareSize, absoluteCornerRadius);
        mOffScreenTexture.setRoundedRectangleCrop(newSquareSize, newSquareSize, absoluteCornerRadius);

        PhotoRollInterface photoRoll = mPhotoRollInterface.get();
        // A relayout is requested only when the scale really changed, notify is set and a photo
        // roll is still available.
        if(!currentScale.equals(newScale) && photoRoll != null && notify) {
            photoRoll.requestRelayout();
        }
    }

    @Override
    protected synchronized void setState(TextureState state) {
        super.setState(state);
        // The null check covers calls made before the constructor has assigned the outline
        // texture.
        if (mOuterStrokeTexture != null) {
            mOuterStrokeTexture.setVisibility(mBmpThumbnailTex.mVisible || mOffScreenTexture.mVisible);
        }
    }

    public synchronized void animateMove(final PreviewSize photoPreviewSize, Vector3F goalTranslation,
                                         final Runnable onAnimationEnd) {

        final PointF photoSize = getImageSize();
        Vector3F startTranslation = getPostTranslation();

        float squareSize = SQUARE_SIZE * mRenderer.getSurfaceDensity();

        Vector3F startSize = new Vector3F(squareSize, squareSize, 0f);

        // At orientations 90 and 270 the preview's width and height are swapped so the target box
        // matches the rotated display.
        boolean landscape = mDisplayOrientation == 0 || mDisplayOrientation == 180;
        final PointF boundingSize = new PointF(landscape?photoPreviewSize.width:photoPreviewSize.height,
                                               landscape?photoPreviewSize.height:photoPreviewSize.width);

        // Fits the photo inside the box. With a 1920x1080 preview at 90°, the box is 1080x1920. A
        // 4000x3000 photo gives min(0.27, 0.64) = 0.27, so the end size is 1080x810.
        float factor = Math.min(boundingSize.x / photoSize.x, boundingSize.y / photoSize.y);

        Vector3F endSize = new Vector3F(photoSize.x * factor, photoSize.y * factor, 0f);

        final float cornerRadius = CORNER_RADIUS * mRenderer.getSurfaceDensity();

        // Rects are built with top = y + h/2 and bottom = y − h/2 because y grows upward here. As
        // a result RectF.height() is negative, which is why applyValue negates it.
        final RectF startRect =
                new RectF(startTranslation.x - startSize.x / 2, startTranslation.y + startSize.y / 2,
                        startTranslation.x + startSize.x / 2, startTranslation.y - startSize.y / 2);

        final RectF endRect =
                new RectF(goalTranslation.x - endSize.x / 2, goalTranslation.y + endSize.y / 2,
                        goalTranslation.x + endSize.x / 2, goalTranslation.y - endSize.y / 2);

        // Holds the per-edge distance from the start rect to the end rect, so that each edge can
        // be interpolated linearly as start + delta·t.
        final RectF dirtyRect = new RectF(endRect.left - startRect.left,
                endRect.top - startRect.top, endRect.right - startRect.right,
                endRect.bottom - startRect.bottom);

        GeneralAnimation moveAnim =
                new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            // These fields are reused on every frame so that applyValue does not allocate.
            final RectF mValueRect = new RectF();
            final Vector3F mScale = new Vector3F();
            final Vector3F mTranslation = new Vector3F();

            @Override
            public void onAnimationStart(Animation anim) {
                mRenderer.requestRenderContinuesly(mComponent);
                // The outline is hidden for the move and nothing in this method makes it visible
                // again.
                mOuterStrokeTexture.setVisibility(false);
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                mRenderer.requestRenderWhenDirty(mComponent);
                if (onAnimationEnd != null) {
                    onAnimationEnd.run();
                }
            }

            @Override
            public void applyValue(Animation anim, float t) {
                // The corner radius shrinks linearly to zero, so the photo ends with square
                // corners.
                float animCornerRadius = cornerRadius * (1 - t);
                mValueRect.set(startRect.left + dirtyRect.left * t, startRect.top + dirtyRect.top
                        * t, startRect.right + dirtyRect.right * t, startRect.bottom
                        + dirtyRect.bottom * t);
                float width = mValueRect.width();
                float height = -mValueRect.height();
                // Uses max so the scaled photo covers the interpolated rect, and the crop trims
                // the excess. At t=0 this equals square/min(photo), the factor from setPhotoScale.
                // At t=1 both ratios equal the fit factor, so there is no visible jump at either
                // end.
                float factor = Math.max(width / photoSize.x,
                        height / photoSize.y);
                mScale.set(factor, factor, 1);
                mTranslation.set(mValueRect.centerX(), mValueRect.centerY(), 0);
                mBmpThumbnailTex.setRoundedRectangleCrop(width, height, animCornerRadius);
                mOffScreenTexture.setRoundedRectangleCrop(width, height, animCornerRadius);
                setPostScale(mScale);
                setPostTranslation(mTranslation);
            }
        }, MOVE_ANIM_DURATION, 0f, 1f, Animation.RepeatMode.RESTART, 0);

        // A factor of 0.5 gives a mild ease-in that is gentler than the default quadratic curve.
        moveAnim.setInterpolator(new AccelerateInterpolator(MOVE_ACCELERATION_FACTOR));

        moveAnim.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(moveAnim, MOVE_ANIM);
    }

    /**
     * Takes effect at once with no animation; animateHide is the animated equivalent.
     */
    public synchronized void hide() {
        setClickable(false);
        setVisibility(false);
        setAlpha(0.0f);
    }

    public synchronized void show() {
        setClickable(true);
        setVisibility(true);
        setAlpha(mMaxAlpha);
    }

    /**
     * Target alpha for show and fade-in.
     */
    protected float mMaxAlpha = 1.0f;
    public synchronized void animateShow() {
        mRenderer.runOnGlThread(mFadeInRunnable);
    }

    public synchronized void animateHide() {
        mRenderer.runOnGlThread(mFadeOutRunnable);
    }

    private Runnable mRotateRunnable = new Runnable() {
        @Override
        public void run() {
            final int goalRotation;
            final float currentRotation;
            // Reads the goal and the current angle under the lock, then builds the animation
            // outside it.
            synchronized (GalleryThumbnailTexture.this) {
                goalRotation = mDisplayOrientation;
                currentRotation = getPreRotation().mRot;
            }
            final float rotation = goalRotation - currentRotation;
            // Wraps the difference into 0..360 and then into −180..180. For example, going from
            // 270 to 0 gives −270, then 90, so the animation runs 270→360. Going from 0 to 270
            // gives 270, then −90, so it runs 0→−90.
            float corrected = rotation < 0 ? rotation + 360 : rotation;
            // Rotate along the shortest direction
            final float newRot =
                    corrected > 180 ? corrected - 360 : corrected;

            RotateAnimation rotateAnim = new RotateAnimation(new AnimationCallbackAdapter() {

                @Override
                public void onAnimationStart(Animation anim) {
                    mRenderer.requestRenderContinuesly(mComponent);
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    mRenderer.requestRenderWhenDirty(mComponent);
                    // Snaps to the exact goal angle, which replaces an end value such as 360 or
                    // −90 with the canonical orientation.
                    setPreRotation(goalRotation, 0, 0, 1);
                }
            }, ROTATE_ANIM_DURATION, currentRotation, currentRotation + newRot,
                    Animation.RepeatMode.RESTART, 0);
            rotateAnim.startAnimation(GalleryThumbnailTexture.this, goalRotation);
            mAnimationTracker.addAnimation(rotateAnim, ROTATE_ANIM);
        }
    };

    private Runnable mFadeInRunnable = new Runnable() {
        @Override
        public void run() {
            final float alphaGoal;
            final int goalRotation;
            synchronized (GalleryThumbnailTexture.this) {
                alphaGoal = mMaxAlpha;
                goalRotation = mDisplayOrientation;
            }
            GeneralAnimation fadeAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

                @Override
                public void onAnimationStart(Animation anim) {
                    mRenderer.requestRenderContinuesly(mComponent);
                    // The thumbnail is made clickable and visible at the start so the whole fade
                    // can be seen.
                    setClickable(true);
                    setVisibility(true);
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    mRenderer.requestRenderWhenDirty(mComponent);
                }

                @Override
                public void applyValue(Animation anim, float t) {
                    // The animation runs from the current alpha to mMaxAlpha, so t is the alpha
                    // itself.
                    setAlpha(t);
                }
            }, FADE_ANIM_DURATION, getAlpha(), alphaGoal, Animation.RepeatMode.RESTART, 0);

            fadeAnim.startAnimation(GalleryThumbnailTexture.this, goalRotation);
            mAnimationTracker.addAnimation(fadeAnim, FADE_ANIM);
        }
    };

    private Runnable mFadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            final int goalRotation;
            synchronized (GalleryThumbnailTexture.this) {
                goalRotation = mDisplayOrientation;
            }
            GeneralAnimation fadeAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

                @Override
                public void onAnimationStart(Animation anim) {
                    mRenderer.requestRenderContinuesly(mComponent);
                    // Clicks are disabled at once, but visibility is turned off only at the end so
                    // the fade stays visible.
                    setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    mRenderer.requestRenderWhenDirty(mComponent);
                    setVisibility(false);
                }

                @Override
                public void applyValue(Animation anim, float t) {
                    setAlpha(t);
                }
            }, FADE_ANIM_DURATION, getAlpha(), 0f, Animation.RepeatMode.RESTART, 0);

            fadeAnim.startAnimation(GalleryThumbnailTexture.this, goalRotation);
            // Fade-in and fade-out both register under FADE_ANIM.
            mAnimationTracker.addAnimation(fadeAnim, FADE_ANIM);
        }
    };
}
