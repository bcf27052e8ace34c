/*
 * Lays out a list of child textures side by side in one horizontal row and scrolls it by shifting
 * an offset that is applied to the view matrix used to draw the row into its offscreen buffer.
 * layout measures and places the children, and doLayout then resets the scroll to the start.
 * scrollTo, drag steps and the fling animation all move the same offset, clamp it to half the
 * difference between content width and on-screen width, and rebuild the view matrix. When the
 * content is wider than the screen, updateScrollPosition turns the offset back into a fraction,
 * places a thin scrollbar and may schedule it to fade out. onPreDraw steps the fling and fade
 * animations through one tracker keyed by id.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.DragBehavior;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

public class ScrollableHorizListTexture extends ListTexture {

    private static final String TAG = ScrollableHorizListTexture.class.getSimpleName();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this texture, and
     * it runs the delayed scrollbar fade.
     */
    private Handler mHandler = new Handler();

    private static final int FADE_DURATION = 500;
    /**
     * Scrollbar thickness in density-scaled units. layout also uses it as the vertical offset of
     * every item.
     */
    private static final float WIDTH = 3;
    /**
     * Density-scaled padding added once on each side of the row of items.
     */
    private static final float PADDING = 19;
    private static final int ANIM_SPIN = 1;
    private static final int ANIM_FADE = 2;
    /**
     * A drag that ends with an average velocity whose magnitude is at or below this value starts
     * no fling.
     */
    private static final float FLING_MIN_VELOCITY = 1;
    /**
     * Resting alpha of the scrollbar. The fade animates from this value to 0.
     */
    private static final float ALPHA = 0.7f;
    private static final float DEFAULT_SCROLL_PERCENT = 0;


    private iGlComponent mComponent;
    private iRenderer mRenderer;
    private float mDensity;

    private FrameTexture mScrollbar;

    private GradientTexture mGlowTex;

    private LayoutBounds mLayoutBounds;
    private boolean mShowScrollBar;

    /**
     * Scrolled view matrix used for all drawing into the FBO. setViewMatrixOffsetFromOrigin
     * replaces it with a new array rather than modifying it.
     */
    private float[] mViewMatrix;
    /**
     * Gates onDrag. Only setDragable sets it, and it is separate from the setDraggable call in the
     * constructor.
     */
    private boolean mDragable;
    /**
     * Look-at matrix shared by every instance. It is filled by setViewMatrixOrigin and only
     * copied, never translated in place.
     */
    private static final float[] VIEW_MATRIX_ORIGIN;
    /**
     * One unit in the last place of ALPHA. It is the tolerance for deciding whether the scrollbar
     * alpha has drifted from its resting value.
     */
    private static final float EPSION_ALPHA = Math.ulp(ALPHA);

    static {
        VIEW_MATRIX_ORIGIN = new float[16];
    };

    /**
     * Offset applied to the view matrix origin to scroll the list.
     */
    private Vector3F mViewMatrixOffset;

    private boolean mRotatable = true;

    /**
     * Tracks any running animation on this texture.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * scrollTo stores the requested fraction as given, even outside 0..1. Drag and fling store the
     * absolute value of the computed fraction, and unloadTexture resets it to 0.
     */
    public float mScrollPc;

    public ScrollableHorizListTexture(iGlComponent parent, iTextureManager textureManager,
            iRenderer renderer, boolean rotatable) {
        super(textureManager, renderer, parent);
        mRenderer = renderer;
        mComponent = parent;
        mRotatable = rotatable;
        mScrollbar = new FrameTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mScrollbar.setAlpha(ALPHA);

        mLayoutBounds = new LayoutBounds(LayoutBounds.Type.WRAP_CONTENT);

        mGlowTex = new GradientTexture(mRenderer,
                ARselfieApp.getInstance().getColor(R.color.app_theme),
                GradientTexture.DIRECTION.UP);
        mViewMatrixOffset = new Vector3F();
        mViewMatrix = new float[16];

        // setViewMatrixOrigin is static, so every constructor refills the shared origin matrix
        // with the same values.
        setViewMatrixOrigin();
        setDraggable(false);
        setClickable(false);
    }

    public void setBackgroundColor(int color, boolean animate) {
        super.setBackgroundColor(color);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void setLayoutBounds(LayoutBounds newBounds) {
        mLayoutBounds = newBounds;
        doLayout();
        // This is set after doLayout, so a bounds change always requests an FBO resize, overriding
        // the WRAP_CONTENT size comparison made inside doLayout.
        mResizeFbo = true;
    }

    public LayoutBounds getLayoutBounds() {
        return mLayoutBounds;
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mDensity = mRenderer.getSurfaceDensity();
        mScrollbar.loadTexture();
        mScrollbar.setPostScale(3 * mDensity / 2, 3 * mDensity / 2, 1);
        mGlowTex.loadTexture();
        mGlowTex.setVisibility(false);
        mScrollbar.setPostScale(3 * mDensity / 2, 3 * mDensity / 2, 1);
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mScrollbar.unloadTexture();
        mGlowTex.unloadTexture();
        // The stored fraction is cleared, and the next doLayout also scrolls back to 0.
        mScrollPc = DEFAULT_SCROLL_PERCENT;
    }

    @Override
    public void onSurfaceChanged(PreviewSize surfaceSize) {
        super.onSurfaceChanged(surfaceSize);
    }

    public void showScrollBar(boolean show) {
        // Both the pending delayed fade and any running fade are cancelled before alpha is reset.
        // Otherwise an older fade could hide the bar that was just shown.
        mHandler.removeCallbacks(mFadeRunnable);
        mAnimationTracker.cancelAnimation(ANIM_FADE);
        mShowScrollBar = show;
        mScrollbar.setAlpha(ALPHA);
        // The result says whether the content is wider than the screen, not whether the bar is
        // visible; fadeOutDelayed checks visibility itself.
        boolean fade = updateScrollBarVisibility();
        if (fade) {
            fadeOutDelayed();
        }
    }

    public void setPostTranslation(float x, float y, float z) {
        setPostTranslation(new Vector3F(x, y, z));
    }

    @Override
    public void setPostTranslation(Vector3F translation) {
        super.setPostTranslation(translation);
        // Moving the list re-places the scrollbar without changing mScrollPc.
        updateScrollPosition(false);
    }

    @Override
    public Point getOnScreenSize() {
        // FIXED and MATCH_VIEW ignore the measured size. WRAP_CONTENT reports mSize truncated to
        // ints, so 348.7 becomes 348.
        switch (mLayoutBounds.getType()) {
            case FIXED:
                return new Point(mLayoutBounds.getWidth(), mLayoutBounds.getHeight());
            case MATCH_VIEW:
                return new Point(mRenderer.getSurfaceSize());
            case WRAP_CONTENT:
                return new Point((int) mSize.x, (int) mSize.y);
        }
        return new Point((int) mSize.x, (int) mSize.y);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected synchronized void doLayout() {
        // Make sure bounds stay consistent during layout
        LayoutBounds bounds = new LayoutBounds(getLayoutBounds());

        layout();

        mDirty = true;

        if (LayoutBounds.Type.WRAP_CONTENT == bounds.getType()) {
            // Only WRAP_CONTENT sizes the buffer from the measured content, so only then is the
            // offscreen size compared with mSize.
            mResizeFbo = mOffScreenTexture.getSize().x != (int) mSize.x ||
                    mOffScreenTexture.getSize().y != (int) mSize.y;
        }

        PointF layoutSize = getLayoutSize();
        // The glow strip is 50 density-scaled units wide and as tall as the layout, and it is
        // moved by half the layout size toward negative x and y.
        mGlowTex.setPreScale(50 * mDensity, layoutSize.y, 1);
        mGlowTex.setTranslation(-layoutSize.x / 2, -layoutSize.y / 2, 0);
        // Every layout pass returns the list to its start position.
        scrollTo(DEFAULT_SCROLL_PERCENT);
        if (Util.VERBOSE) {
            Log.v(TAG, "doLayout " + this);
        }
    }

    public void scrollTo(float scrollPc) {
        if (Util.VERBOSE) {
            Log.v(TAG, "scrollTo:" + scrollPc);
        }
        // Update the view matrix to any new scroll pc. This shouldn't be called
        // often (scroll pc can be set externally)
        PointF layoutSize = getLayoutSize();
        Point onScreenSize = getOnScreenSize();
        float layoutWidth = layoutSize.x;
        float screenWidth = onScreenSize.x;
        // For example, a layout 1000 wide on a screen 600 wide gives 400. Fraction 0 then yields
        // offset 200, 0.5 yields 0 and 1 yields -200, which matches the clamp range of ±200.
        float scrollAmount = (layoutWidth - screenWidth);
        float yValue = 0;

        // Update the view matrix offset based on the percentage we want to
        // scroll the list
        mViewMatrixOffset.set(-(scrollAmount * scrollPc) + scrollAmount / 2, yValue, 0);

        // Fractions outside 0..1 are clamped here: 1.5 gives -400, which becomes -200, while
        // mScrollPc still records 1.5.
        limitViewMatrixToScrollBounds();
        setViewMatrixOffsetFromOrigin(mViewMatrixOffset);

        mScrollPc = scrollPc;
    }

    private void updateScrollPosition(boolean updateField) {
        boolean showScrollbar = updateScrollBarVisibility();

        // Nothing is placed or scheduled when the content fits on screen. This also guarantees
        // that scrollAmount below is positive, so the division cannot be by zero.
        if (!showScrollbar) {
            return;
        }
        // The fade is stopped so the bar stays at full alpha while scrolling; fadeOutDelayed posts
        // a new one below.
        mHandler.removeCallbacks(mFadeRunnable);
        mAnimationTracker.cancelAnimation(ANIM_FADE);


        // Update the scroll position *percent*
        PointF layoutSize = getLayoutSize();
        Point onScreenSize = getOnScreenSize();
        float layoutWidth = layoutSize.x;
        float screenWidth = onScreenSize.x;
        float scrollAmount = (layoutWidth - screenWidth);

        // This inverts the formula in scrollTo: with scrollAmount 400, offset 200 gives 0 and
        // offset -200 gives 1.
        float scrollPc =
                (scrollAmount / 2 - mViewMatrixOffset.x) / scrollAmount;
        // Bar length is the visible share of the screen width. A screen of 600 over a layout of
        // 1000 gives 360, leaving 640 of travel.
        float scrollLength = (screenWidth / layoutWidth) * screenWidth;
        float scrollTravel = layoutWidth - scrollLength;
        // With those numbers the translation passed below is 500 - 180 = 320 at fraction 0 and
        // -140 - 180 = -320 at fraction 1.
        float scrollBarXTranslation = layoutSize.x / 2 - scrollPc * scrollTravel;
        mScrollbar.setPostScale(scrollLength / 2, WIDTH * mDensity / 2, 1);
        // The bar sits half the on-screen height up from the centre, inset by half its own scaled
        // height.
        float scrollBarYTranslation = onScreenSize.y / 2 - mScrollbar.getScaledHeight() / 2;
        mScrollbar.setPostTranslation(scrollBarXTranslation - scrollLength / 2,
                scrollBarYTranslation, 0);


        fadeOutDelayed();


        // The glow is mirrored horizontally while the fraction is below 0.02.
        mGlowTex.setPostScale(scrollPc < 0.02f ? -1 : 1, 1, 1);
        if (updateField) {
            // The absolute value is stored, so a negative fraction from an offset past the start
            // is recorded as positive.
            mScrollPc = Math.abs(scrollPc);
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "updateScrollPosition scrollPc:" + scrollPc + " scrollLengh:" + scrollLength);
        }
    }

    public synchronized void showLimitingGlow(boolean show, float magnitude) {
        if (Util.VERBOSE) {
            Log.v(TAG, "showLimitingGlow pull:" + show + " magnitude:" + magnitude);
        }
    }

    private boolean updateScrollBarVisibility() {
        float prevAlpha = mScrollbar.getAlpha();
        // This restores an alpha lowered by a fade. A difference within one ulp counts as equal.
        if (Math.abs(prevAlpha - ALPHA) > EPSION_ALPHA) {
            mScrollbar.setAlpha(ALPHA);
        }
        boolean prevVisible = mScrollbar.isVisible();
        boolean showScrollbar = getLayoutSize().x > getOnScreenSize().x;
        // The bar is shown only if it was requested and the content overflows the screen.
        mScrollbar.setVisibility(mShowScrollBar && showScrollbar);
        boolean displayChange =
                prevVisible != mScrollbar.isVisible() || prevAlpha != mScrollbar.getAlpha();
        // A redraw is requested only when visibility or alpha actually changed.
        if (displayChange) {
            setDirty();
        }
        return showScrollbar;
    }

    @Override
    public synchronized void onPreDraw(float[] viewMatrix, float[] projMatrix) {
        // Apply tranformation before any drawing
        super.onPreDraw(viewMatrix, projMatrix);
        // Any animation update from the tracker marks the texture dirty so the FBO is redrawn with
        // the new state.
        if (mAnimationTracker.animationUpdate(viewMatrix)) {
            setDirty();
        }
    }

    @Override
    protected void onDrawFboContents(float[] viewMatrix, float[] projMatrix) {
        // The scrolled mViewMatrix replaces the caller's matrix, so items, glow and scrollbar all
        // move with the scroll. The bar's translation from updateScrollPosition is expressed in
        // these same coordinates.
        super.onDrawFboContents(mViewMatrix, projMatrix);
        // Draw list first, then the glow and the scroll bar on top
        mGlowTex.draw(mViewMatrix, projMatrix);
        mScrollbar.draw(mViewMatrix, projMatrix);
    }

    @Override
    protected synchronized void onDrag(boolean isFirst, PointF currentXY, PointF distFromOrigin,
            Vector3F tranlationV, long startTime, long eventTime) {
        // Drags are ignored until setDragable(true) is called.
        if (!mDragable) {
            return;
        }
        float velocity = 0;
        if (distFromOrigin != null) {
            // When the list is rotatable and the display orientation is anything other than 0 or
            // 180, the y distance drives the horizontal scroll; otherwise x does. A null distance
            // gives 0.
            velocity =
                    (mRotatable && mDisplayOrientation != 0 && mDisplayOrientation != 180) ? distFromOrigin.y
                            : distFromOrigin.x;
        }

        mDragScroll.drag(currentXY, velocity, isFirst, mComponent);
    }

    @Override
    protected void onSingleTap(PointF currentXY, long startTime, long eventTime) {
        super.onSingleTap(currentXY, startTime, eventTime);
        // Marked dirty so the tap's effect is redrawn into the FBO.
        mDirty = true;
    }

    private AnimationCallbackAdapter mFadeAnimationCallback =
            new AnimationCallbackAdapter() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Rendering runs continuously during the fade so every alpha step is drawn.
            mRenderer.requestRenderContinuesly(mComponent);
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // The end state is forced to exactly 0, and rendering then returns to on-demand mode.
            mScrollbar.setAlpha(0);
            mRenderer.requestRenderSurface();
            mRenderer.requestRenderWhenDirty(mComponent);
        }

    };

    private Runnable mFadeRunnable = new Runnable() {

        @Override
        public void run() {
            // This is a linear fade from ALPHA to 0 over 500 ms. It is registered as ANIM_FADE so
            // showScrollBar and updateScrollPosition can cancel it.
            FadeAnimation animation =
                    new FadeAnimation(mFadeAnimationCallback, FADE_DURATION, ALPHA, 0,
                            Animation.RepeatMode.RESTART, 0);
            animation.setInterpolator(new LinearInterpolator());
            animation.startAnimation(mScrollbar, mDisplayOrientation);
            mAnimationTracker.addAnimation(animation, ANIM_FADE);
        }
    };

    private void fadeOutDelayed() {
        if (mShowScrollBar && mScrollbar.isVisible()) {
            // Both callers remove any earlier post first, so at most one fade is pending at a
            // time.
            mHandler.postDelayed(mFadeRunnable, 1000L);
        }
    }

    private GeneralAnimation.GeneralAnimationCallback mSpinlAnimationCallback =
            new GeneralAnimation.GeneralAnimationCallback() {
        @Override
        public void onAnimationStart(Animation animation) {
            mRenderer.requestRenderContinuesly(mComponent);
        }

        public void applyValue(Animation animation, float value) {
            if (Util.VERBOSE) {
                Log.v(TAG, "applyValue:" + value);
            }
            // I think this logic could be shared between drag and fling
            // gestures in the future
            mViewMatrixOffset.add(-value, 0, 0);
            float pullMagnitude =
                    limitDragToScrollBounds();
            setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
            updateScrollPosition(true);
            // The fling stops when it hits an edge hard enough (pull above 0.1, meaning more than
            // 2 units of clamped overshoot) or when the step size drops below 0.1.
            if (pullMagnitude > 0.1f || Math.abs(value) < 0.1f) {
                animation.cancelAnimation();
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mRenderer.requestRenderWhenDirty(mComponent);
        }
    };

    private DragBehavior mDragScroll = new DragBehavior() {

        @Override
        public void onDragStart(PointF startPosition) {
            // A new touch stops any fling that is still running.
            mAnimationTracker.cancelAnimation(ANIM_SPIN);
            mRenderer.requestRenderContinuesly(mComponent);
        }

        @Override
        public void onDragEnd(float avgVelociy) {
            if (Util.VERBOSE) {
                Log.v(TAG, "onDragEnd avgVelociy " + avgVelociy);
            }
            mRenderer.requestRenderWhenDirty(mComponent);
            if (Math.abs(avgVelociy) > FLING_MIN_VELOCITY) {
                // Only drags faster than FLING_MIN_VELOCITY continue as a decelerating fling.
                animateScroll(avgVelociy);
            }
        }

        @Override
        public void onDragApplyValue(float value) {
            mViewMatrixOffset.add(-value, 0, 0);
            float pullMagnitude = limitDragToScrollBounds();
            setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
            updateScrollPosition(true);
            // The glow flag is true once the clamped overshoot exceeds 2 units.
            showLimitingGlow(pullMagnitude > 0.1f, pullMagnitude);
        }

        /**
         * Continues scroll animation with a decelerating effect
         *
         * @param velocity the initial scroll velocity
         */
        private void animateScroll(float velocity) {
            if (Util.VERBOSE) {
                Log.v(TAG, "animateScroll: " + velocity);
            }
            mAnimationTracker.cancelAnimation(ANIM_SPIN);
            // Really not sure the time actually matters here. Use a non-zero value, which could
            // be tuned later
            long animationDuration = 1000;
            // The velocity is scaled by 16.7 and used as the start value with zero acceleration,
            // so an average velocity of 3 starts the spin at 50.1.
            velocity *= 16.7f;
            float accele = 0;
            GeneralAnimation animation =
                    new GeneralAnimation(mSpinlAnimationCallback, animationDuration, velocity,
                            accele, Animation.RepeatMode.RESTART, 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.startAnimation(ScrollableHorizListTexture.this, mDisplayOrientation);
            // It is registered as ANIM_SPIN so onDragStart and a later fling can cancel it.
            mAnimationTracker.addAnimation(animation, ANIM_SPIN);
        }
    };


    public Vector3F getViewMatrixOffset() {
        // Returns the live offset object itself, not a copy.
        return mViewMatrixOffset;
    }

    @Override
    public String toString() {
        return super.toString() +
                " layoutBounds:" + mLayoutBounds +
                " viewOffset:" + mViewMatrixOffset;
    }


    /**
     * Called once when the list is inflated. Sets the initial view matrix camera state.
     */
    protected static void setViewMatrixOrigin() {
        // Set the camera position (View matrix)
        Matrix.setLookAtM(VIEW_MATRIX_ORIGIN, 0, /* position of camera in world space */
                0f, 0f, 20f, /* point in the world that the eye should be looking at */
                0f, 0f, 0f, /* Orientation of the the camera */
                0f, 1f, 0f);
    }

    /**
     * Sets the view matrix offset we use to scroll the elements around.
     *
     * @param vector the offset to apply to the view matrix origin
     */
    protected void setViewMatrixOffsetFromOrigin(Vector3F vector) {
        if (Util.VERBOSE) {
            Log.v(TAG, "setViewMatrixOffsetFromOrigin:" + vector);
        }
        // Every caller passes mViewMatrixOffset itself, so this keeps the same object.
        mViewMatrixOffset = vector;

        // Create view matrix using the origin matrix with the offset applied
        float[] viewMatrix = new float[16];
        // The origin is copied first so the shared static matrix is never translated.
        System.arraycopy(VIEW_MATRIX_ORIGIN, 0, viewMatrix, 0, VIEW_MATRIX_ORIGIN.length);

        Texture.translate(viewMatrix, vector.x, vector.y, vector.z);
        // A fresh array is assigned on each call, and mDirty triggers the FBO redraw with it.
        mViewMatrix = viewMatrix;
        mDirty = true;
    }

    /**
     * Checks whether the current scroll position has scrolled beyond the bounds defined by
     * the layout and on-screen sizes, and clamps it back.
     *
     * @return a pull magnitude value (if it scrolled pass bounds to a some amount, ranges from 0 -
     *         1)
     */
    private float limitDragToScrollBounds() {
        // The offset is snapshotted before clamping. The distance clamped away, times 0.05 and
        // capped at 1, is the pull: an overshoot of 8 gives 0.4, and 20 or more gives 1.
        Vector3F prevOffset = new Vector3F(mViewMatrixOffset);
        limitViewMatrixToScrollBounds();
        float pullMagnitude = Math.min(prevOffset.distance(mViewMatrixOffset) * 0.05f, 1);
        return pullMagnitude;
    }

    private void limitViewMatrixToScrollBounds() {
        PointF layoutSize = getLayoutSize();
        Point onScreenSize = getOnScreenSize();
        float maxYScroll;
        float yValue;
        float maxXScroll;
        // Both branches give half the absolute height difference. For example, a layout 300 tall
        // on a screen 500 tall allows ±100 vertically.
        if (layoutSize.y < onScreenSize.y) {
            yValue = onScreenSize.y / 2.0f;
            float height = layoutSize.y;
            maxYScroll = yValue - (height / 2.0f);
        } else {
            yValue = layoutSize.y / 2.0f;
            float height = onScreenSize.y;
            maxYScroll = yValue - (height / 2.0f);
        }

        // The same applies to width: layout 1000 on screen 600 allows ±200, and narrower content
        // (400 on 600) may shift ±100.
        if (layoutSize.x < onScreenSize.x) {
            float width = onScreenSize.x / 2.0f;
            float layoutwidth = layoutSize.x / 2.0f;
            maxXScroll = width - layoutwidth;
        } else {
            float width = layoutSize.x / 2.0f;
            float surfacewidth = onScreenSize.x / 2.0f;
            maxXScroll = width - surfacewidth;
        }

        // Each axis is clamped to plus or minus its maximum, and z is always reset to 0.
        Vector3F prevOffset = new Vector3F(mViewMatrixOffset);
        // Clamp the offset to the X and Y bounds
        mViewMatrixOffset.set(
                Math.min(Math.max(-maxXScroll, prevOffset.x), maxXScroll),
                Math.min(Math.max(-maxYScroll, prevOffset.y), maxYScroll),
                0);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // The alpha is also pushed to every adapter item, not only to this texture.
        for (Texture texture : getAdapter()) {
            texture.setAlpha(alpha);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    protected synchronized void layout() {
        // Every item's translation is cleared before it is positioned again.
        getAdapter().forEach(Texture::clearTranslation);
        float totalHeight = 0;
        float totalWidth = 0;
        // Determine the bounds
        for (int i = 0; i < getAdapter().size(); i++) {
            Texture item = getAdapter().get(i);
            // Items without a layout size are skipped in both passes and take up no space.
            if (item.getLayoutSize() == null) {
                continue;
            }
            if (totalHeight < item.getLayoutSize().y) {
                totalHeight = item.getLayoutSize().y;
            }
            // Width sums the item widths plus item padding between neighbours but not after the
            // last one; height is the tallest item.
            totalWidth += item.getLayoutSize().x;

            if (i != getAdapter().size() - 1) {
                totalWidth += mLayoutSpec.getItemPadding();
            }
        }
        // At density 2 the padding is 38, added on both sides of both dimensions.
        float padding = mRenderer.getSurfaceDensity() * PADDING;
        totalHeight += 2 * padding;
        totalWidth += 2 * padding;
        // Update the measured size and position X pos of all elements
        float xTranslation = 0;
        for (int i = 0; i < getAdapter().size(); i++) {
            Texture item = getAdapter().get(i);
            if (item.getLayoutSize() == null) {
                continue;
            }
            if (i == 0) {
                xTranslation += padding;
            }
            // Items are centred on x = 0 and share one y value. With widths 100 and 200, item
            // padding 10 and density 2, totalWidth is 386, the first centre is 38+50-193 = -105
            // and the second is 148+100-193 = 55.
            item.setPostTranslation(xTranslation + item.getLayoutSize().x / 2 - totalWidth / 2,
                    WIDTH * mRenderer.getSurfaceDensity(), 0);
            xTranslation += item.getLayoutSize().x;
            // Never add spacing to last element
            if (i != getAdapter().size() - 1) {
                xTranslation += mLayoutSpec.getItemPadding();
            }
        }
        // Update measured size based on childs
        mSize.x = xTranslation == 0 ? mDefaultSize.x : xTranslation;
        mSize.y = totalHeight == 0 ? mDefaultSize.y : totalHeight;
    }

    public void setDragable(boolean drag) {
        // This is the flag onDrag checks; it does not call setDraggable.
        mDragable = drag;
    }

}
