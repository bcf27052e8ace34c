/*
 * Stacks the textures supplied by a ListAdapter vertically, renders them into an off-screen
 * framebuffer (FBO) and draws that FBO as a single quad, while routing touches to the item under
 * the finger. When the adapter reports a change, doLayout positions every item, recomputes mSize
 * and flags the FBO for a resize when that size no longer matches. On each frame, onDrawFbo
 * applies any pending resize and then redraws the FBO contents only when they are dirty or an item
 * has asked for continuous rendering. The flags mDirty and mResizeFbo are set on the layout side
 * and cleared on the drawing side, so the layout and draw paths synchronize on this object.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ListTexture extends Texture implements ListAdapter.DataSetObserver {
    private static final String TAG = ListTexture.class.getSimpleName();

    protected ListSizeChanged mListener;

    protected final iTextureManager mTextureManager;

    /**
     * Set when the FBO contents need to be redrawn.
     */
    protected volatile boolean mDirty;

    /**
     * Set by doLayout when the laid-out size differs from the FBO's pixel size; cleared by
     * resizeFbo once the FBO has been reallocated.
     */
    protected volatile boolean mResizeFbo;

    /**
     * RGBA clear color for the FBO, each channel scaled to 0..1 by setBackgroundColor.
     */
    protected float[] mBackgroundColor = new float[4];

    /**
     * Laid-out size of the whole list, written by layout(); its truncated value is also the FBO's
     * pixel size.
     */
    protected PointF mSize = new PointF();

    protected OffScreenTexture mOffScreenTexture;

    protected Handler mHandler = new Handler();

    protected LayoutSpec mLayoutSpec = LayoutSpec.getDefaultLayoutSpec();

    protected ListAdapter mAdapter = null;

    private static final int NO_ITEM = -1;

    /**
     * Adapter index of the item under the current touch-down, or NO_ITEM when none is being
     * tracked.
     */
    private int mTouchDownItem = NO_ITEM;

    private OnItemClickListener mClickListener = null;

    /**
     * Orthographic projection used while drawing items into the FBO, rebuilt by setupFboProjection
     * whenever the FBO size changes.
     */
    private float[] mOffScreenProj;

    /**
     * Fallback size that stops the FBO and the layout from ever being zero-sized.
     */
    protected Point mDefaultSize = new Point(2, 2);

    private iGlComponent mComponent;

    /**
     * Items that are currently requesting continuous rendering; while this set is non-empty the
     * FBO is redrawn every frame.
     */
    private Set<Texture> mContinuousTextures;

    public ListTexture(@NonNull iTextureManager textureManager,
            @NonNull iRenderer renderer, @NonNull iGlComponent component) {
        super(renderer);

        mTextureManager = textureManager;
        mComponent = component;

        mOffScreenTexture = new OffScreenTexture(mRenderer);
        mOffScreenProj = new float[16];

        mContinuousTextures = new HashSet<>();
        // texture is invisible by default
        setVisibility(false);
    }

    @Override
    public PointF getLayoutSize() {
        return mSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        PointF size = getLayoutSize();
        // Centered on the origin with y pointing up, so a 300x120 list spans -150..150
        // horizontally and 60 down to -60 vertically.
        return new RectWrapper(-size.x / 2.0f, size.y / 2.0f, size.x / 2.0f, -size.y / 2.0f);
    }

    @Override
    public void loadTexture() {
        if (Util.VERBOSE) Log.v(TAG, "loadTexture " + this);
        Point size = getOnScreenSize();
        // mSize stays 0x0 until the first layout, so the first load allocates a 2x2 FBO that
        // doLayout later flags for resizing.
        if (size.equals(0, 0)) {
            // first time around
            size = mDefaultSize;
        }

        mOffScreenTexture.setSize(size);
        mOffScreenTexture.setViewScale();
        mOffScreenTexture.loadTexture();
        mOffScreenTexture.setVisibility(true);

        setupFboProjection();

        // The layout runs later on the handler's thread, which is the thread that constructed this
        // object, rather than inside the texture load.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onChanged();
            }
        });

        setDraggable(true);
        setClickable(true);
    }

    @Override
    public void onDirty() {
        setDirty();
    }

    @Override
    public void onChanged() {
        doLayout();
        if (mListener != null) {
            mListener.onListSizeChange();
        }
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);

        if (mAdapter != null) {
            for (Texture tex : mAdapter) {
                tex.setDisplayOrientation(displayOrientation);
            }
        }
    }

    @Override
    public void requestRenderContinuously(Texture requestingTexture) {
        // A set, so repeated requests from one item count only once.
        mContinuousTextures.add(requestingTexture);
        mRenderer.requestRenderContinuesly(mComponent);
    }

    @Override
    public void requestRenderWhenDirty(Texture requestingTexture) {
        // Only the last item to leave the set switches the component back to render-when-dirty, so
        // one item cannot stop another item's animation.
        mContinuousTextures.remove(requestingTexture);

        if (mContinuousTextures.isEmpty()) {
            mRenderer.requestRenderWhenDirty(mComponent);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }

        // Items receive the event after this texture's transforms are undone, and the first item
        // in adapter order that handles it stops the search.
        MotionEvent trEvent = undoMotionEventTransforms(event);

        boolean handled = false;
        for (Texture tex : mAdapter) {
            handled = tex.onUiEvent(trEvent);
            if (handled) {
                break;
            }
        }

        if (!handled) {
            // Pass to base class to handle.
            handled = super.onUiEvent(trEvent);
        }

        trEvent.recycle();

        return handled;
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mOffScreenTexture.setAlpha(alpha);
    }

    public void setBackgroundColor(int c) {
        // For example, 0x80FF0000 gives red 1.0, green 0, blue 0 and alpha about 0.502.
        mBackgroundColor[0] = ((float) Color.red(c)) / 255.0f;
        mBackgroundColor[1] = ((float) Color.green(c)) / 255.0f;
        mBackgroundColor[2] = ((float) Color.blue(c)) / 255.0f;
        mBackgroundColor[3] = ((float) Color.alpha(c)) / 255.0f;
    }

    /**
     * Indicates that the data being backed by this list has changed.
     */
    public synchronized void setDirty() {
        mDirty = true;
    }

    public void setLayoutSpec(LayoutSpec layoutSpec) {
        mLayoutSpec = layoutSpec;
    }

    public void setListSizeChangeListener(ListSizeChanged listener) {
        mListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append(TAG)
            .append("(").append(hashCode()).append("){")
            .append(super.toString())
            .append(" layoutSize:").append(getLayoutSize())
            .append(" offscreenSize:").append(getOnScreenSize())
            .append(" resize:").append(mResizeFbo)
            .append(" dirty:").append(mDirty)
            .append(" FBO:").append(mOffScreenTexture)
            .append("}").toString();
    }

    @Override
    public void unloadTexture() {
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            for (Texture tex : adapter) {
                tex.unloadTexture();
            }
        }
        
        mOffScreenTexture.unloadTexture();
    }

    protected synchronized void doLayout() {
        layout();
        mDirty = true;

        // Compares truncated sizes: a 2x2 FBO against a layout of 300.5x120 gives 300x120, which
        // differs, so a resize is scheduled.
        mResizeFbo = mOffScreenTexture.getSize().x != (int) mSize.x ||
                mOffScreenTexture.getSize().y != (int) mSize.y;
        if (Util.VERBOSE) Log.v(TAG, "doLayout " + this);
    }

    protected ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(this);
    }

    public Point getOnScreenSize() {
        // the size of this gl component in pixels - and the size of the framebuffer
        return new Point((int) mSize.x, (int) mSize.y);
    }

    protected iTextureManager getTextureManager() {
        return mTextureManager;
    }

    /**
     * Lays out the texture.
     */
    protected synchronized void layout() {
        // Translations are cleared first so that positions from an earlier layout do not carry
        // over.
        Iterator<Texture> iter = getAdapter().iterator();
        while (iter.hasNext()) {
            Texture tex = iter.next();
            tex.clearTranslation();
        }

        // First pass: finds the widest item and the total height, with padding added only between
        // items and not after the last one.
        float maxWidth = 0.0f;
        float height = 0.0f;
        for (int i = 0; i < getAdapter().size(); ++i) {
            Texture tex = getAdapter().get(i);

            if (tex.getLayoutSize() == null) {
                continue;
            }

            if (maxWidth < tex.getLayoutSize().x) {
                maxWidth = tex.getLayoutSize().x;
            }

            float scaledHeight = tex.getLayoutSize().y;
            height += scaledHeight;

            if (i != getAdapter().size() - 1) {
                height += mLayoutSpec.getItemPadding();
            }
        }

        // Second pass: places each item's center so that the stack is centered on 0,0. With
        // heights 40 and 60 and a padding of 10, the total is 110; item 0 sits at y = -0 - 20 + 55
        // = 35, and item 1 at y = -50 - 30 + 55 = -25, so the stack spans 55 down to -55.
        float runningHeight = 0.0f;
        for (int i = 0; i < getAdapter().size(); ++i) {
            Texture tex = getAdapter().get(i);

            if (tex.getLayoutSize() == null) {
                continue;
            }

            float x = 0.f;
            if (mLayoutSpec.getJustify() == LayoutSpec.Justify.CENTER) {
                x = 0.0f;
            } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.LEFT) {
                // Left edges line up at -maxWidth/2; with maxWidth 100 and an item 60 wide, x =
                // -50 + 30 = -20.
                x = -(maxWidth / 2.0f) + (tex.getLayoutSize().x / 2.0f);
            } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.RIGHT) {
                // Right edges line up at maxWidth/2; with the same numbers, x = 50 - 30 = 20.
                x = (maxWidth / 2.0f) - (tex.getLayoutSize().x / 2.0f);
            } else {
                x = 0.0f;
            }

            // 0,0 is the center - y increases going upward, first item at the top
            tex.setPostTranslation(x, -runningHeight - (tex.getLayoutSize().y / 2.0f) + (height / 2.0f), 0.0f);

            runningHeight += tex.getLayoutSize().y;

            if (i != getAdapter().size() - 1) {
                runningHeight += mLayoutSpec.getItemPadding();
            }
        }

        // We don't want to have any 0 width or 0 height textures ever.
        mSize.x = (maxWidth == 0.0f) ? mDefaultSize.x : maxWidth;
        // runningHeight ends equal to the first pass's height, so the list size matches the span
        // the items were placed in.
        mSize.y = (runningHeight == 0.0f) ? mDefaultSize.y : runningHeight;
    }

    @Override
    protected void onDrag(boolean isFirst, PointF delta, PointF pos, Vector3F eye, long downTime, long eventTime) {
        // Drags only matter while an item is being tracked from touch-down; eye supplies the
        // current finger position.
        if (mTouchDownItem == NO_ITEM || (eye == null)) {
            return;
        }

        PointF screenPos = new PointF(eye.x, eye.y);

        Texture tex = getAdapter().get(mTouchDownItem);
        PointF pt = mapPoint(tex, screenPos);
        // Once the finger leaves the tracked item, touch-up is reported immediately and tracking
        // is cleared, so the later onTouchUp does not report it a second time.
        if (!tex.getRect().contains(pt) && mClickListener != null) {
            // moved outside of the item with a finger still down
            mClickListener.onItemTouchUp(ListTexture.this, tex, mTouchDownItem);
            mTouchDownItem = NO_ITEM;
        }
    }

    @Override
    protected synchronized void onDraw(float[] viewProjMatrix, float[] texMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Combines this texture's model matrix with the view-projection and draws the FBO's
        // texture as one quad.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewProjMatrix);

        mOffScreenTexture.draw(mMvpMatrix, texMatrix);
    }

    @Override
    public void onPreDraw(float[] viewProjMatrix, float[] texMatrix) {
        super.onPreDraw(viewProjMatrix, texMatrix);

        // Need to do pre draw on all textures in the list for animation even when
        // FBO is not being redrawn.
        for (Texture tex : getAdapter()) {
            tex.onPreDraw(viewProjMatrix, texMatrix);
        }
    }

    @Override
    public void drawFbo(float[] viewProjMatrix, float[] texMatrix) {
        onDrawFbo(viewProjMatrix, texMatrix);
    }

    @Override
    protected synchronized void onDrawFbo(float[] viewProjMatrix, float[] texMatrix) {
        // The resize has to come first because it changes the FBO size and projection that the
        // contents are drawn with.
        if (mResizeFbo) {
            // mDirty will be true already if mResizeFbo
            resizeFbo();
        }

        // Any item that requests continuous rendering forces a redraw on every frame.
        mDirty |= !mContinuousTextures.isEmpty();

        if (mDirty) {
            // Items receive the FBO's ortho projection in place of the caller's texture matrix.
            onDrawFboContents(viewProjMatrix, mOffScreenProj);
        }
    }

    /**
     * Should be called within lock.
     */
    protected void onDrawFboContents(float[] viewProjMatrix, float[] texMatrix) {
        if (!mDirty) {
            return;
        }

        if (Util.VERBOSE) Log.v(TAG, "updating FBO contents for " + this);
        // The clear color is set before the clear, so the cleared FBO takes the list's background
        // color.
        GLES20.glClearColor(mBackgroundColor[0], mBackgroundColor[1], mBackgroundColor[2], mBackgroundColor[3]);

        // set the viewport and setup the frame buffer for rendering into subtextures
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffScreenTexture.getFb());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Without this, items would be drawn with whatever viewport was set before, not one
        // matching the FBO's size.
        mOffScreenTexture.setViewPort();

        // loop over and draw each item
        for (Texture tex : getAdapter()) {
            tex.draw(viewProjMatrix, texMatrix);
        }

        mDirty = false;
    }

    @Override
    protected void onSingleTap(PointF pos, long downTime, long eventTime) {
        // Hit-tests each item in adapter order; the first whose rectangle contains the point,
        // mapped into that item's local coordinates, gets the click.
        for (int i = 0; i < getAdapter().size(); ++i) {
            Texture tex = getAdapter().get(i);
            PointF pt = mapPoint(tex, pos);
            if (tex.getRect().contains(pt)) {
                if (mClickListener != null) {
                    mClickListener.onItemClick(ListTexture.this, tex, i);
                }
                return;
            }
        }

        // didn't click on anything, but
        // we're being clicked so notify the click listener anyway so that listener can do some action,
        // ie. close menu
        if (mClickListener != null) {
            mClickListener.onEmptySpaceTouched(this);
        }

    }

    @Override
    protected void onTouchDown(PointF pos, long touchDownTime) {
        for (int i = 0; i < getAdapter().size(); ++i) {
            Texture tex = getAdapter().get(i);
            PointF pt = mapPoint(tex, pos);
            if (tex.getRect().contains(pt)) {
                if (mClickListener != null) {
                    // Tracking starts only when a listener exists, so without one no touch-up or
                    // drag callbacks follow.
                    mTouchDownItem = i;
                    mClickListener.onItemTouchDown(ListTexture.this, tex, i);
                }
                return;
            }
        }
    }

    @Override
    protected void onTouchUp(PointF pos, long touchDownTime, long touchUpTime) {
        // The isEmpty check prevents a get() on an emptied adapter for an index that was recorded
        // before the emptying.
        if ( (mTouchDownItem != NO_ITEM) &&
                (mClickListener != null) &&
                !getAdapter().isEmpty() ) {
            mClickListener.onItemTouchUp(ListTexture.this, getAdapter().get(mTouchDownItem), mTouchDownItem);
            mTouchDownItem = NO_ITEM;
        }
    }

    // offset of the view matrix applied when mapping touch positions onto items
    public Vector3F getViewMatrixOffset() { return new Vector3F(); }

    /**
     * Should be called within lock.
     */
    protected void resizeFbo() {
        if (!mResizeFbo) {
            return;
        }

        // Reallocates the FBO at the laid-out pixel size and then rebuilds the projection for that
        // size.
        mOffScreenTexture.setSize(getOnScreenSize());
        mOffScreenTexture.setViewScale();

        mOffScreenTexture.resizeTexture();

        setupFboProjection();

        mResizeFbo = false;
    }

    /**
     * Moves the point by minus the item's post-translation plus the view offset, which gives
     * coordinates centered on the item. For example, an item placed at (0,35) and a tap at (10,40)
     * give (10,5), which is inside an item whose rect half-height is 20.
     */
    private PointF mapPoint(Texture texture, PointF position) {
        Vector3F texPos = texture.getPostTranslation();
        Vector3F offset = getViewMatrixOffset();

        android.graphics.Matrix mat = new android.graphics.Matrix();
        mat.preTranslate(-(offset.x + texPos.x), -(offset.y + texPos.y));

        float[] pt = new float[] {
                position.x, position.y
        };

        mat.mapPoints(pt);

        return new PointF(pt[0], pt[1]);
    }

    protected void setupFboProjection() {
        Point fboSize = mOffScreenTexture.getSize();
        // A 0 width or height would give a degenerate orthographic matrix, so the projection stays
        // unchanged until the FBO has a size.
        if ( (fboSize.x == 0) ||
             (fboSize.y == 0) ) {
            // Not ready to setup the FBO size yet
            return;
        }

        // simple centered ortho projection
        float ortho_width = fboSize.x / 2.0f;
        float ortho_height = fboSize.y / 2.0f;
        float ortho_near = 10.0f;
        float ortho_far = 20.f;
        Matrix.setIdentityM(mOffScreenProj, 0);
        Matrix.orthoM(mOffScreenProj, 0, -ortho_width, ortho_width, -ortho_height, ortho_height, ortho_near, ortho_far);
    }

    public void onSurfaceChanged(PreviewSize previewSize) {
    }

    /**
     * Notified after each layout triggered by an adapter change.
     */
    public interface ListSizeChanged {
        public void onListSizeChange();
    }

    /**
     * Receives item click, touch-down, touch-up and empty-space tap callbacks with the item's
     * adapter index.
     */
    public interface OnItemClickListener {
        public void onItemClick(ListTexture listTexture, Texture texture, int position);

        public void onItemTouchDown(ListTexture listTexture, Texture texture, int position);

        public void onItemTouchUp(ListTexture listTexture, Texture texture, int position);

        public void onEmptySpaceTouched(ListTexture textListTexture);
    }
}
