/*
 * Lays out list item textures in one row centred on the origin and scrolls them sideways by moving
 * an x offset on the view matrix. Drags go through an inner DragBehavior, which shifts the offset
 * and clamps it to the scroll bounds. It then moves the scrollbar and edge glow and asks for a
 * render. A fast release starts a decelerating fling that is tracked under its own id. onPreDraw
 * steps the glow and tracked animations each frame and marks the texture dirty while they run, and
 * doLayout sizes the glow strip and then calls scrollTo(0).
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.DragBehavior;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

/**
 * A subclass of ScrollableListTexture which implements behavior for a horizontal list.
 */
public class HorizontalScrollableListTexture extends ScrollableListTexture {
    private static final String TAG = "HorizontalScrollableListTexture";

    /**
     * Ids for mAnimationTracker, so a new fling or fade can cancel the running one with the same
     * id.
     */
    private static final int ANIM_SPIN = 3;
    private static final int ANIM_FADE = 4;
    private boolean mScrollBarTop = true;

    private DragBehavior mDragScrollHorizontal = new DragBehavior() {

        @Override
        public void onDragStart(PointF onScreenTouch) {
            // A new touch stops any running fling, so the finger takes over the position at once.
            mAnimationTracker.cancelAnimation(ANIM_SPIN);
        }

        @Override
        public void onDragEnd(float avgVelocity) {
            if (Util.VERBOSE) Log.v(TAG, "onDragEnd avgVelociy " + avgVelocity);
            // Releases with a speed of 1 or less in either direction stop in place with no fling.
            if (Math.abs(avgVelocity) > 1) {
                animateScroll(avgVelocity);
            }
        }

        @Override
        public void onDragApplyValue(float scrollDiffPx) {
            // The finger's movement is subtracted from the x offset. The clamp then returns how
            // far the drag pushes past an end, and a push over 0.1 shows the glow scaled by that
            // amount.
            mViewMatrixOffset.add(-scrollDiffPx, 0, 0);
            float amountPushing = limitDragToScrollBounds();
            setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
            updateScrollPosition();
            showLimitingGlow(amountPushing > 0.1f, amountPushing);
            mRenderer.requestRenderSurface();
        }

        private void animateScroll(float diff) {
            if (Util.VERBOSE) {
                Log.v(TAG, "animateScroll: " + diff);
            }
            mAnimationTracker.cancelAnimation(ANIM_SPIN);
            final long expectedMaxDuration = 1000; // 1s
            // The fling's per-update step starts at velocity × 16.7 and eases to 0 over up to 1000
            // ms. For example, a release velocity of 3 starts at about 50 units, and each update
            // subtracts the current step from the offset.
            final float expectedMaxDiff = 16.7f;
            GeneralAnimation anim = new GeneralAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {
                        @Override
                        public void applyValue(Animation animation, float value) {
                            if (Util.VERBOSE) Log.v(TAG, "applyValue:" + value);
                            mViewMatrixOffset.add(-value, 0, 0);
                            float amountPushing = limitDragToScrollBounds();
                            setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
                            updateScrollPosition();
                            mRenderer.requestRenderSurface();
                            // The fling ends early once it presses on a scroll bound or its step
                            // shrinks below 0.1.
                            if (amountPushing > 0.1f || Math.abs(value) < 0.1f) {
                                animation.cancelAnimation();
                            }
                        }
                    }, expectedMaxDuration, diff * expectedMaxDiff, 0f,
                    Animation.RepeatMode.RESTART, 0);

            anim.setInterpolator(new DecelerateInterpolator());
            anim.startAnimation(HorizontalScrollableListTexture.this, mDisplayOrientation);
            mAnimationTracker.addAnimation(anim, ANIM_SPIN);
        }
    };

    public void setScrollBarTop(boolean scrollBarTop) {
        mScrollBarTop = scrollBarTop;
    }

    public HorizontalScrollableListTexture(iGlComponent component, iTextureManager textureManager,
            iRenderer renderer) {
        super(component, textureManager, renderer);
        mGlowTex.setDirection(GradientTexture.DIRECTION.RIGHT);
    }

    /**
     * Uses two passes. The first sums the widths plus padding between items (none after the last)
     * and finds the tallest item. The second centres the row on 0: for widths 100 and 60 with
     * padding 10, the total is 170, the first centre is 50-85 = -35 and the second is 110+30-85 =
     * 55. Items with a null layout size take no space.
     */
    @Override
    protected synchronized void layout() {
        // reset the translation of every item
        for (Texture t : getAdapter()) {
            // Every layout starts from untranslated items, and each one gets a fresh
            // post-translation below.
            t.clearTranslation();
        }

        float maxHeight = 0;
        float totalWidth = 0;

        // find the height of the tallest item
        for (int i = 0; i < getAdapter().size(); i++) {
            Texture item = getAdapter().get(i);
            PointF bounds = item.getLayoutSize();
            if (bounds != null) {
                totalWidth += bounds.x
                        + (i != getAdapter().size() - 1 ? mLayoutSpec.getItemPadding() : 0);
            }
            if (bounds != null && maxHeight < bounds.y) {
                maxHeight = bounds.y;
            }
        }

        float offset = 0;
        // calculate the offsets of each item in the list
        for (int i = 0; i < getAdapter().size(); i++) {
            Texture item = getAdapter().get(i);
            PointF bounds = item.getLayoutSize();
            if (bounds != null) {
                // set the offset of the item to be center justified
                item.setPostTranslation(offset + bounds.x / 2 - totalWidth / 2, 0, 0);
                offset += bounds.x;
                if (i != getAdapter().size() - 1) {
                    offset += mLayoutSpec.getItemPadding();
                }
            }
        }
        mSize.y = maxHeight;
        // After the loop, offset equals the summed row width, padding included.
        mSize.x = offset;
    }

    @Override
    public void scrollTo(float percent) {
        if (Util.VERBOSE) Log.v(TAG, "scrollTo:" + percent);
        PointF size = getLayoutSize();
        Point screenSize = getOnScreenSize();
        // opp is how far the row overhangs the screen, and percent 0..1 maps the offset from opp/2
        // to -opp/2. For a 1000-wide row on a 600 screen, opp is 400: percent 0 gives 200, 0.5
        // gives 0 and 1 gives -200.
        float opp = size.x - screenSize.x;
        mViewMatrixOffset.set(-(percent * opp - opp / 2), 0, 0);
        limitViewMatrixToScrollBounds();
        setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
    }

    private void updateScrollPosition() {
        // When the row fits on screen the bar is hidden and nothing else is updated.
        if (!updateScrollBarVisibility()) return;
        // if scrolling, start the NEW period right now.
        mHandler.removeCallbacks(mFadeRunnable);
        mAnimationTracker.cancelAnimation(ANIM_FADE);

        PointF texSize = getLayoutSize();
        Point screenSize = getOnScreenSize();
        float maxDrag = texSize.x - screenSize.x;
        // Maps an offset in -maxDrag/2..maxDrag/2 to 0..1.
        float currPc = (mViewMatrixOffset.x + maxDrag / 2) / maxDrag;
        // Bar length is the screen width times the visible fraction, so 600 of 1000 gives 360.
        float scrollWidth = (((float) screenSize.x / texSize.x) * screenSize.x);
        // remap the scroller to the usable surface area
        float usableDrawArea = texSize.x - scrollWidth;
        float scrollerTranslateX = (texSize.x / 2) - (usableDrawArea * currPc);
        // Scale takes half the bar length and half of a height of 3 × density.
        mScrollbar.setPostScale(scrollWidth / 2, 3 * mDensity / 2, 1);
        float y;
        // Pins the bar to the top or bottom edge, inset by half its scaled height.
        if (mScrollBarTop) {
            y = (screenSize.y / 2f) - (mScrollbar.getScaledHeight() / 2);
        } else {
            y = (-screenSize.y / 2f) + (mScrollbar.getScaledHeight() / 2);
        }
        mScrollbar.setPostTranslation(scrollerTranslateX - (scrollWidth / 2), y, 0);
        fadeOutDelayed();

        // add glow shadow
        mGlowTex.setPostScale((currPc < 0.02f) ? -1 : 1, 1, 1);
        if (Util.VERBOSE) Log.v(TAG, "updateScrollPosition scrollPc:" + currPc + " scrollWidth:"
                + scrollWidth);
    }

    /**
     * Forces alpha to 0.7 and sets visibility, showing the bar only when the row is wider than the
     * screen and mShowScrollBar is set. It marks the texture dirty only if visibility or alpha
     * changed, and returns whether the row is wider than the screen.
     */
    private boolean updateScrollBarVisibility() {
        float initAlpha = mScrollbar.getAlpha();
        if (Math.abs(initAlpha - 0.7f) > EPSION_ALPHA) {
            mScrollbar.setAlpha(0.7f);
        }
        boolean scrollbarWasVisible = mScrollbar.isVisible();
        float maxWidth = getLayoutSize().x;
        float screenWidth = getOnScreenSize().x;
        boolean itemsAreBiggerThanScreen = maxWidth > screenWidth;
        if (!itemsAreBiggerThanScreen) {
            mScrollbar.setVisibility(false);
        } else {
            mScrollbar.setVisibility(mShowScrollBar);
        }
        if (scrollbarWasVisible != mScrollbar.isVisible() || initAlpha != mScrollbar.getAlpha()) {
            setDirty();
        }
        return itemsAreBiggerThanScreen;
    }

    @Override
    public synchronized void onPreDraw(float[] surfaceViewMatrix, float[] surfaceProjMatrix) {
        super.onPreDraw(surfaceViewMatrix, surfaceProjMatrix);
        if (!mGlowAnimation.isFinished()) {
            mGlowAnimation.animationUpdate(surfaceViewMatrix);
            setDirty();
        }
        // animationUpdate returning true means some tracked animation advanced, so another frame
        // is needed.
        if (mAnimationTracker.animationUpdate(surfaceViewMatrix)) {
            setDirty();
        }
    }

    @Override
    protected synchronized void onDrag(boolean withInertia, PointF finalTouch,
            PointF velocityVector, Vector3F orientation, long timestamp, long timedelta) {
        float dragValue = 0;
        if (velocityVector != null) {
            // At 0 or 180 degrees the x velocity drives scrolling, otherwise the y component is
            // used. A null velocity gives 0.
            if (mDisplayOrientation == 0 || mDisplayOrientation == 180) {
                dragValue = velocityVector.x;
            } else {
                dragValue = velocityVector.y;
            }
        }
        mDragScrollHorizontal.drag(finalTouch, dragValue, withInertia, mComponent);
    }

    @Override
    protected synchronized void doLayout() {
        super.doLayout();
        Point displaySize = getOnScreenSize();
        PointF size = getLayoutSize();
        // The glow strip is 50 density units wide and screen height, placed at the row's left edge
        // and the screen's bottom edge.
        mGlowTex.setPreScale(50 * mDensity, displaySize.y, 1f);
        mGlowTex.setTranslation(-size.x / 2, -displaySize.y / 2f, 0);
        scrollTo(0);
        if (Util.VERBOSE) Log.v(TAG, "doLayout " + this);
   }
}
