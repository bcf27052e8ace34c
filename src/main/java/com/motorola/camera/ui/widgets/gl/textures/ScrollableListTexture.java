/*
 * Turns a list texture into a vertically scrollable viewport by keeping a view matrix offset that
 * is clamped to the list bounds and rebuilt into a look-at matrix, which is used when the list
 * contents are drawn into the offscreen buffer. Drag input from onDrag or doDrag goes to a
 * DragBehavior that moves the offset, clamps it, moves the scroll bar and drives an edge glow. A
 * fast enough release starts a decelerating spin animation that keeps applying offsets until it
 * hits an edge or slows down. The scroll bar fades out after a delay posted on a main-thread
 * Handler, and the spin and fade animations are tracked by id and advanced in onPreDraw.
 * loadTexture must run before showLimitingGlow or onPreDraw, because it creates mGlowAnimation and
 * reads the density.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.DragBehavior;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.WheelEdgeGlowAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

/**
 * Scrollable version of {@link ListTexture}.
 */
public class ScrollableListTexture extends ListTexture {
    private static final String TAG = ScrollableListTexture.class.getSimpleName();
    /**
     * Ids under which the fling and the scroll bar fade are registered in mAnimationTracker, so
     * that each can be cancelled without touching the other.
     */
    private static final int ANIM_SPIN = 1;
    private static final int ANIM_FADE = 2;
    private static final int FADE_DURATION = 500;
    /**
     * Handler on the main looper that carries the delayed fade; removeCallbacks on it drops a fade
     * that is still pending.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected AnimationTracker mAnimationTracker = new AnimationTracker();
    protected iRenderer mRenderer;
    protected iGlComponent mComponent;
    protected FrameTexture mScrollbar;
    protected WheelEdgeGlowAnimation mGlowAnimation;
    protected GradientTexture mGlowTex;
    protected boolean mShowGlowTex;
    /**
     * Translation applied to VIEW_MATRIX_ORIGIN; its y is the scroll position, where 0 is the
     * middle of the scroll range (see scrollTo).
     */
    protected Vector3F mViewMatrixOffset;
    protected float mDensity;
    private LayoutBounds mLayoutBounds;
    /**
     * Look-at matrix rebuilt from mViewMatrixOffset; it replaces the caller's view matrix when the
     * FBO contents are drawn.
     */
    private float[] mViewMatrix;

    /**
     * onDragEnd flings only when the absolute average velocity exceeds this, so a release at 0.5
     * just stops.
     */
    protected static final float FLING_MIN_VELOCITY = 1f;
    protected static final float WIDTH = 3;
    protected static final float ALPHA = 0.7f;
    /**
     * One ulp of ALPHA, used as the tolerance when checking whether the scroll bar alpha has
     * drifted from ALPHA.
     */
    protected static final float EPSION_ALPHA = Math.ulp(ALPHA);
    protected boolean mShowScrollBar;
    /**
     * Fades the scroll bar linearly from ALPHA to 0, rendering every frame while the fade runs.
     */
    protected Runnable mFadeRunnable = new Runnable() {
        @Override
        public void run() {
            FadeAnimation fadeOutAnimation = new FadeAnimation(
                    new AnimationCallbackAdapter() {
                        @Override
                        public void onAnimationStart(Animation anim) {
                            mRenderer.requestRenderContinuesly(mComponent);
                        }

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            // Sets alpha to exactly 0 at the end, then drops back to rendering
                            // only when dirty.
                            mScrollbar.setAlpha(0);
                            mRenderer.requestRenderSurface();
                            mRenderer.requestRenderWhenDirty(mComponent);
                        }
                    }, FADE_DURATION, ALPHA, 0, Animation.RepeatMode.RESTART, 0);
            fadeOutAnimation.setInterpolator(new LinearInterpolator());
            fadeOutAnimation.startAnimation(mScrollbar, mDisplayOrientation);
            // Registered under ANIM_FADE so that showScrollBar and updateScrollPosition can stop a
            // running fade.
            mAnimationTracker.addAnimation(fadeOutAnimation, ANIM_FADE);
        }
    };

    /**
     * Shared by all instances; each constructor rewrites it with the same fixed look-at values.
     */
    private static final float[] VIEW_MATRIX_ORIGIN = new float[16];

    /**
     * Turns drag deltas into offset changes and starts a fling on a fast release.
     */
    private DragBehavior mDragScroll = new DragBehavior() {

        @Override
        public void onDragStart(PointF xy) {
            // A new touch stops any fling that is still running.
            mAnimationTracker.cancelAnimation(ANIM_SPIN);
        }

        @Override
        public void onDragEnd(float avgVelociy) {
            if (Util.VERBOSE)
                Log.v(TAG, "onDragEnd avgVelociy " + avgVelociy);
            if (Math.abs(avgVelociy) > FLING_MIN_VELOCITY) {
                animateScroll(avgVelociy);
            }
        }

        @Override
        public void onDragApplyValue(float value) {
            mViewMatrixOffset.add(0, -value, 0); // -value because we need the
                                                 // list to move into the
                                                 // opposite direction in order
                                                 // to reflecet the touch event
            float magnitude = limitDragToScrollBounds();
            setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
            updateScrollPosition();
            // The glow counts as pulling only past magnitude 0.1, which is an overshoot of more
            // than 2 units at the 0.05 scale.
            showLimitingGlow(magnitude > 0.1f, magnitude);
            mRenderer.requestRenderSurface();
        }

        // Starts a 1000-length DecelerateInterpolator animation whose value falls from velocity
        // times 16.7 to 0; each frame's value is applied as a further offset step.
        private void animateScroll(float avgVelociy) {
            if (Util.VERBOSE)
                Log.v(TAG, "animateScroll: " + avgVelociy);

            mAnimationTracker.cancelAnimation(ANIM_SPIN);
            GeneralAnimation spin = new GeneralAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {
                        @Override
                        public void applyValue(Animation anim, float value) {
                            if (Util.VERBOSE)
                                Log.v(TAG, "applyValue:" + value);
                            mViewMatrixOffset.add(0, -value, 0); // -value
                                                                 // because we
                                                                 // need the
                                                                 // list to move
                                                                 // into the
                                                                 // opposite
                                                                 // direction
                                                                 // in order to
                                                                 // reflecet the
                                                                 // touch event
                            float magnitude = limitDragToScrollBounds();
                            setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
                            updateScrollPosition();
                            mRenderer.requestRenderSurface();

                            // Ends the fling once it is clamped at an edge or its step has fallen
                            // below 0.1.
                            if(magnitude > 0.1f || Math.abs(value) < 0.1f) {
                                anim.cancelAnimation();
                            }
                        }
                    }, 1000, avgVelociy * 16.7f, 0,
                    Animation.RepeatMode.RESTART, 0);
            spin.setInterpolator(new DecelerateInterpolator());
            // Animates this texture, so onPreDraw advances it through mAnimationTracker.
            spin.startAnimation(ScrollableListTexture.this, mDisplayOrientation);
            mAnimationTracker.addAnimation(spin, ANIM_SPIN);
        }
    };

    public ScrollableListTexture(iGlComponent component, iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer, component);

        mRenderer = renderer;
        mComponent = component;
        // White scroll bar, starting at ALPHA.
        mScrollbar = new FrameTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mScrollbar.setAlpha(ALPHA);

        // WRAP_CONTENT by default, so the on-screen size equals the content size until other
        // bounds are set.
        mLayoutBounds = new LayoutBounds(LayoutBounds.Type.WRAP_CONTENT);
        mGlowTex = new GradientTexture(
                mRenderer,
                ARselfieApp.getInstance().getColor(R.color.button_active_color),
                GradientTexture.DIRECTION.UP);
        mShowGlowTex = true;
        mViewMatrixOffset = new Vector3F();
        mViewMatrix = new float[16];
        // Builds the shared origin matrix that every later view matrix is copied from.
        setViewMatrixOrigin();

        setDraggable(false);
        setClickable(false);
    }

    public void setBackgroundColor(int argb, boolean overideSuper) {
        super.setBackgroundColor(argb);
    }

    /**
     * @param layoutBounds
     *            Sets the bounds/size of the texture. Causes it to be laid out
     *            properly.
     * @see {@link LayoutBounds}
     */
    public void setLayoutBounds(LayoutBounds layoutBounds) {
        // New bounds force an FBO resize and a relayout; doLayout also scrolls back to position 0.
        mLayoutBounds = layoutBounds;
        mResizeFbo = true;
        doLayout();
    }

    public LayoutBounds getLayoutBounds() {
        return mLayoutBounds;
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        // Density sizes the scroll bar width (3 * density / 2) and the glow height (50 * density).
        mDensity = mRenderer.getSurfaceDensity();
        mScrollbar.loadTexture();
        mScrollbar.setPostScale(3 * mDensity / 2, 3 * mDensity / 2, 1f);
        mGlowTex.loadTexture();
        mGlowTex.setVisibility(false);

        mScrollbar.setPostScale(3 * mDensity / 2, 3 * mDensity / 2, 1f);
        // The glow animation starts right away on the hidden glow texture; whenever it ends, the
        // glow is hidden again.
        mGlowAnimation = new WheelEdgeGlowAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationEnd(Animation anim) {
                mGlowTex.setVisibility(false);
            }
        });
        mGlowAnimation.startAnimation(mGlowTex, mDisplayOrientation);
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mScrollbar.unloadTexture();
        mGlowTex.unloadTexture();
    }

    @Override
    public void onSurfaceChanged(PreviewSize size) {
        super.onSurfaceChanged(size);
    }

    /**
     * When set shows a scroll bar indicating the visible area.
     */
    public void showScrollBar(boolean shown) {
        // A pending or running fade is cancelled before alpha is reset, so an older fade cannot
        // drop the bar to 0 later.
        mHandler.removeCallbacks(mFadeRunnable);
        mAnimationTracker.cancelAnimation(ANIM_FADE);
        mShowScrollBar = shown;
        mScrollbar.setAlpha(ALPHA); // Great you can see me, I can see you too.. :)
        // The fade timer starts only when the list is taller than the view.
        if (updateScrollBarVisibility()) {
            fadeOutDelayed();
        }
    }

    /**
     * @param shown
     *            When set, shows a blue gradient on the bottom of the list
     *            indicating list end.
     */
    public void showGlowTex(boolean shown) {
        mShowGlowTex = shown;
    }

    @Override
    public void setPostTranslation(float left, float top, float z) {
        setPostTranslation(new Vector3F(left, top, z));
    }

    @Override
    public void setPostTranslation(Vector3F res) {
        // A new translation shifts the view, so the scroll bar position is recomputed.
        super.setPostTranslation(res);
        updateScrollPosition();
    }

    @Override
    public Point getOnScreenSize() {
        // MATCH_VIEW uses the surface size, FIXED uses the bounds' width and height, and
        // WRAP_CONTENT uses the content size mSize, which is also the fallback.
        switch (mLayoutBounds.getType()) {
            case MATCH_VIEW:
                return new Point(mRenderer.getSurfaceSize());
            case FIXED:
                return new Point(mLayoutBounds.getWidth(), mLayoutBounds.getHeight());
            case WRAP_CONTENT:
                return new Point((int) mSize.x, (int) mSize.y);
        }
        return new Point((int) mSize.x, (int) mSize.y);
    }

    @Override
    protected synchronized void doLayout() {
        LayoutBounds lb = new LayoutBounds(getLayoutBounds());
        layout();
        mDirty = true;
        // For WRAP_CONTENT, the FBO is resized only if its size differs from the truncated content
        // size; for other types mResizeFbo keeps its earlier value.
        if (LayoutBounds.Type.WRAP_CONTENT == lb.getType()) {
            mResizeFbo = !(mOffScreenTexture.getSize().x == (int) mSize.x
                    && mOffScreenTexture.getSize().y == (int) mSize.y);
        }

        Point size = getOnScreenSize();
        PointF layoutSize = getLayoutSize();
        // The glow spans the full on-screen width and is 50 * density tall, moved to the left edge
        // and to y = -layoutSize.y / 2.
        mGlowTex.setPreScale(size.x, 50 * mDensity, 1f);
        mGlowTex.setTranslation(-size.x / 2f, -layoutSize.y / 2, 0);
        // Each layout resets the scroll to position 0.
        scrollTo(0);
        if (Util.VERBOSE)
            Log.v(TAG, "doLayout " + this);
    }

    /**
     * Scrolls to the position. It performs under viewMatrix translations.
     * 
     * @param position
     *            where 0 is the top of list and 1 the bottom of list.
     */
    public void scrollTo(float position) {
        if (Util.VERBOSE)
            Log.v(TAG, "scrollTo:" + position);
        PointF listSize = getLayoutSize();
        Point glViewSize = getOnScreenSize();
        // Example: a list 1000 tall in a 400 view gives maxListOffset 600, so position 0 gives y
        // -300, 1 gives +300 and 0.5 gives 0; when the list is shorter, the limiter below clamps
        // the result.
        float maxListOffset = (listSize.y - glViewSize.y);
        mViewMatrixOffset.set(0,
                (position * maxListOffset) - (maxListOffset / 2),
                0);
        limitViewMatrixToScrollBounds();
        setViewMatrixOffsetFromOrigin(mViewMatrixOffset);
    }

    /**
     * Updates the scrollbar position and visibility.
     */
    private void updateScrollPosition() {
        // When the list fits, the bar is hidden and nothing else is updated.
        if (!updateScrollBarVisibility()) {
            return;
        }
        mHandler.removeCallbacks(mFadeRunnable);
        mAnimationTracker.cancelAnimation(ANIM_FADE);
        PointF listSize = getLayoutSize();
        Point glViewSize = getOnScreenSize();

        float maxListOffset = (listSize.y - glViewSize.y);
        Vector3F surfaceViewSpaceTranslation = new Vector3F(mViewMatrixOffset);
        // Inverse of scrollTo: with maxListOffset 600, offset y -300 gives 0 and +300 gives 1.
        float percentage = (surfaceViewSpaceTranslation.y + maxListOffset / 2) / maxListOffset;

        // The bar length is the visible fraction of the view height, so 400 / 1000 * 400 = 160.
        float scrollLength = (glViewSize.y / listSize.y) * glViewSize.y;
        // Example with list 1000 and bar 160: percentage 0 gives lineStart 500 and a bar centre at
        // 420; percentage 1 gives -340 and a centre at -420.
        float lineStart = listSize.y / 2 - (listSize.y - scrollLength) * percentage;
        // The y scale is half the bar length; the width scale matches the one set in loadTexture.
        mScrollbar.setPostScale(3 * mDensity / 2, scrollLength / 2, 1f);
        // Puts the bar flush against the right edge of the on-screen area.
        float x = glViewSize.x / 2f - mScrollbar.getScaledWidth() / 2;
        mScrollbar.setPostTranslation(x, lineStart - scrollLength / 2, 0);
        fadeOutDelayed();
        // Below 2% scroll the glow is mirrored vertically with a y scale of -1; otherwise it is
        // drawn unmirrored.
        mGlowTex.setPostScale(1f, percentage < 0.02f ? -1f: 1f, 1);
        if (Util.VERBOSE)
            Log.v(TAG, "updateScrollPosition " + "scrollPc:" + percentage
                    + " scrollLengh:" + scrollLength);
    }

    /**
     * Shows the list bottom or top. So users know they've reached the end of
     * the list.
     * 
     * @param hasEdge
     *            true while the list is pulled beyond its bounds; otherwise a
     *            running glow is released.
     * @param magnitude
     *            strength of the pull.
     */
    public synchronized void showLimitingGlow(boolean hasEdge,
                                              float magnitude) {
        if (Util.VERBOSE)
            Log.v(TAG, "showLimitingGlow pull:" + hasEdge + " magnitude:" +
                    magnitude);
        // A running glow is released once the pull stops; otherwise, and also when the glow has
        // finished and hasEdge is false, it is shown and pulled with magnitude if glow is enabled.
        if (!mGlowAnimation.isFinished() && !hasEdge) {
            mGlowAnimation.onRelease();
        } else {
            if (mShowGlowTex) {
                mGlowTex.setVisibility(true);
                mGlowAnimation.onPull(magnitude);
            }
        }
    }

    /**
     * Updates the scrollbar visibility, returns true when the list is taller
     * than the visible area.
     */
    private boolean updateScrollBarVisibility() {

        // Restores ALPHA when a fade has lowered it, so a list that scrolls again shows its bar at
        // full strength.
        float currentAlpha = mScrollbar.getAlpha();
        if (Math.abs(currentAlpha - ALPHA) > EPSION_ALPHA) {
            mScrollbar.setAlpha(ALPHA);
        }
        boolean currentlyVisible = mScrollbar.isVisible();
        float listHeight = getLayoutSize().y;
        Point cameraHeight = getOnScreenSize();
        boolean bigEnough = listHeight > cameraHeight.y;
        if (!bigEnough) {
            mScrollbar.setVisibility(false);
        } else {
            mScrollbar.setVisibility(mShowScrollBar);
        }
        // Marks the texture dirty only if visibility or alpha actually changed.
        if (currentlyVisible != mScrollbar.isVisible() || currentAlpha != mScrollbar.getAlpha()) {
            setDirty();
        }
        return bigEnough;
    }

    @Override
    public synchronized void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        // update transformations
        super.onPreDraw(viewMatrix, projectionMatrix);
        // Advances the glow each frame until it finishes, keeping the texture dirty so it is
        // redrawn.
        if (!mGlowAnimation.isFinished()) {
            mGlowAnimation.animationUpdate(viewMatrix);
            setDirty();
        }
        // The tracker reports whether any spin or fade animation advanced; if so, another redraw
        // is needed.
        if (mAnimationTracker.animationUpdate(viewMatrix)) {
            setDirty();
        }
    }

    @Override
    protected void onDrawFboContents(float[] viewMatrix,
                                     float[] projectionMatrix) {
        // Contents, glow and scroll bar are all drawn with the scrolled mViewMatrix rather than
        // the passed one, in that order, so the bar sits on top.
        super.onDrawFboContents(mViewMatrix, projectionMatrix);
        mGlowTex.draw(mViewMatrix, projectionMatrix);
        mScrollbar.draw(mViewMatrix, projectionMatrix);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // The hit area is the on-screen size centred on the origin; the event is tested after its
        // transforms are undone, and only events inside reach super.
        Point size = getOnScreenSize();
        RectWrapper rw = new RectWrapper(
                -size.x / 2f,
                size.y / 2f,
                size.x / 2f,
                -size.y / 2f);
        MotionEvent me = undoMotionEventTransforms(event);
        boolean handled = false;
        if (rw.contains(me.getX(), me.getY())) {
            handled = super.onUiEvent(event);
        }
        // The untransformed copy is recycled whatever the hit result.
        me.recycle();
        return handled;
    }

    /**
     * Scrolls the list.
     * 
     * @param touchXY
     *            coordinate of current pointer.
     * @param offset
     *            offset from the previous touch event (the list coordinate).
     * @param lastTouchEvent
     *            flag passed on to the drag behavior.
     */
    public void doDrag(PointF touchXY, float offset, boolean lastTouchEvent) {
        // The offset is negated before it goes to the drag behavior.
        mDragScroll.drag(touchXY, -offset, lastTouchEvent, mComponent);
    }

    @Override
    protected synchronized void onDrag(boolean begin, PointF xy, PointF offset, Vector3F startPos, long startTime,
            long duration) {
        // At orientation 0 or 180 the vertical delta scrolls; otherwise the horizontal one does; a
        // null offset counts as 0.
        float offsetValue = offset == null ? 0 : mDisplayOrientation == 0 || mDisplayOrientation == 180 ? offset.y : offset.x;
        mDragScroll.drag(xy, offsetValue, begin, mComponent);
    }

    @Override
    protected void onSingleTap(PointF touchXY, long startTime, long duration) {
        super.onSingleTap(touchXY, startTime, duration);
        // Forces the FBO contents to be redrawn after the tap is handled.
        mDirty = true;
    }

    @Override
    public Vector3F getViewMatrixOffset() {
        // Returns the live offset, which drags and flings change in place.
        return mViewMatrixOffset;
    }

    @Override
    public String toString() {
        return super.toString() + " layoutBounds:" + mLayoutBounds + " viewOffset:" + mViewMatrixOffset;
    }

    /**
     * Adds a delay before fading out the scrollbar
     */
    protected void fadeOutDelayed() {
        // Schedules the fade only when the bar is enabled and currently visible; the delay is 1000
        // ms.
        if (mShowScrollBar == false || !mScrollbar.isVisible()) {
            return;
        }
        mHandler.postDelayed(mFadeRunnable, 1000);
    }

    /**
     * Method to apply default viewMatrix parameters.
     **/
    private static void setViewMatrixOrigin() {
        // Eye at z = 20 looking at the origin with +y up.
        Matrix.setLookAtM(VIEW_MATRIX_ORIGIN, 0,
                              0f, 0f, 20, 
                              0f, 0f, 0f, 
                              0f, 1f, 0f);
    }

    /**
     * Sets the viewMatrixOffset translation relative to {VIEW_MATRIX_ORIGIN}
     **/
    protected void setViewMatrixOffsetFromOrigin(Vector3F offset) {
        if (Util.VERBOSE)
            Log.v(TAG, "setViewMatrixOffsetFromOrigin:" + offset);
        // Callers pass mViewMatrixOffset itself, so this keeps the same object.
        mViewMatrixOffset = offset;
        // The origin is copied into a fresh array, so the translation never changes the shared
        // origin.
        float[] lookAt = new float[16];
        System.arraycopy(VIEW_MATRIX_ORIGIN, 0, lookAt, 0, 16);
        Texture.translate(lookAt,
                offset.x,
                offset.y,
                offset.z);
        mViewMatrix = lookAt;
        // Dirty so the FBO is redrawn with the new matrix.
        mDirty = true;
    }

    /**
     * Limits the dragging to the scroll bounds and returns how far the offset
     * had to be pulled back, scaled and capped at 1.
     */
    protected float limitDragToScrollBounds() {
        // The distance pulled back is scaled by 0.05 and capped at 1; an overshoot of 10 gives
        // 0.5, and one of 30 gives 1.
        Vector3F lastOffset = new Vector3F(mViewMatrixOffset);
        limitViewMatrixToScrollBounds();
        float scrollDiff = lastOffset.distance(mViewMatrixOffset) * 0.05f;
        return Math.min(scrollDiff, 1);
    }

    /**
     * This method limits the viewMatrixOffset to the scroll bounds. No scroll should be visible beyond this
     * bounds.
     **/
    protected void limitViewMatrixToScrollBounds() {
        PointF listSize = getLayoutSize();
        Point glViewSize = getOnScreenSize();
        float maxListOffsetY;
        float minListOffsetY;
        // Both branches give the absolute half-difference of list and view height, so a 1000 list
        // in a 400 view allows ±300, and a 300 list in a 400 view allows ±50.
        if (listSize.y < glViewSize.y) {
            maxListOffsetY =  glViewSize.y / 2f - listSize.y / 2;
        } else {
            maxListOffsetY = listSize.y / 2 - glViewSize.y / 2f;
        }
        
        minListOffsetY = -maxListOffsetY;
        float maxListOffsetX;
        if (listSize.x < glViewSize.x) {
            maxListOffsetX = glViewSize.x / 2f - listSize.x / 2;
        } else {
            maxListOffsetX = listSize.x / 2 - glViewSize.x / 2f;
        }

        Vector3F lastOffset = new Vector3F(mViewMatrixOffset);
        // Clamps x and y to their symmetric ranges and always sets z to 0.
        mViewMatrixOffset.set(Math.min(Math.max(-maxListOffsetX, lastOffset.x), maxListOffsetX),
                Math.min(Math.max(minListOffsetY, lastOffset.y), maxListOffsetY),
                0);
    }

}
