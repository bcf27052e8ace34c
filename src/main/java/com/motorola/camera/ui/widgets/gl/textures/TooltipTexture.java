/*
 * Draws a tooltip bubble in GL from child textures: a rounded background, a triangular arrow, and
 * three text textures for title, body and action. The content, arrow and size setters store their
 * input and re-run layout, which places every child relative to the bubble centre using the view
 * size and screen density. layout reads mViewSize, so setViewSize must come before setContent or
 * setArrowDirection, and loadTexture supplies density and text direction, so layouts run earlier
 * use a density of zero. Drawing folds the bubble's model matrix into the view-projection once and
 * hands the result to each child. Touches are hit-tested against the rotated bounds, and doAction
 * fires when a down event lands on the action text.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.text.Layout;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class TooltipTexture extends Texture {

    /**
     * Each constant holds whether the arrow is shown, its rotation about Z in degrees, and a unit
     * vector (x, y) from the bubble centre toward the edge the arrow sits on. layout uses that
     * vector to push the arrow just past the edge, and the absolute value of the other component
     * to slide it along the edge by mArrowPosition.
     */
    public enum ArrowDirection {
        NONE(false, 0f, 0f, 0f),
        TOP(true, 0f, 0f, 1f),
        LEFT(true, 90f, -1f, 0f),
        BOTTOM(true, 180f, 0f, -1f),
        RIGHT(true, 270f, 1f, 0f);

        private final boolean mVisibility;
        private final float mRotation;
        private final float mX, mY;

        private ArrowDirection(boolean visibility, float rotation, float x, float y) {
            mVisibility = visibility;
            mRotation = rotation;
            mX = x;
            mY = y;
        }

    }

    private static final String EMPTY = "";
    private static final int BACKGROUND_COLOR = ARselfieApp.getInstance().getColor(
            R.color.topbar_list_active_color);
    private static final float BACKGROUND_RADIUS = 0.05f;
    private static final float TEXT_SIZE_SP = 14f;
    private static final int TEXT_COLOR = Color.BLACK;
    /**
     * Paddings and arrow thickness are unscaled; layout multiplies each by mDensity before use.
     */
    private static final float TEXT_PADDING_Y = 12f;
    private static final float TEXT_PADDING_X = 20f;
    private static final float ARROW_THICKNESS = 8f;

    private final RoundedRectangleTexture mBackgroundTexture;
    private final TriangleTexture mArrowTexture;
    private final TextTexture mTextTexture;
    private final TextTexture mActionTexture;
    private final TextTexture mTitleTexture;

    private boolean mIsLoaded;
    private boolean mIsRtl;

    private float mDensity;

    private PreviewSize mViewSize;

    private ArrowDirection mArrowDirection = ArrowDirection.NONE;
    /**
     * Offset of the arrow along its edge, measured from the middle of that edge, in the same units
     * as the view size.
     */
    private float mArrowPosition;

    public TooltipTexture(iRenderer renderer) {
        super(renderer);
        mBackgroundTexture = new RoundedRectangleTexture(mRenderer, BACKGROUND_COLOR, false,
                BACKGROUND_RADIUS);
        mArrowTexture = new TriangleTexture(mRenderer, BACKGROUND_COLOR, false);
        mTextTexture = new TextTexture(mRenderer, EMPTY, TEXT_SIZE_SP, TEXT_COLOR,
                Color.TRANSPARENT);
        mActionTexture = new TextTexture(mRenderer, EMPTY, TEXT_SIZE_SP, TEXT_COLOR,
                Color.TRANSPARENT);
        mTitleTexture = new TextTexture(mRenderer, EMPTY, TEXT_SIZE_SP, TEXT_COLOR,
                Color.TRANSPARENT);
        Matrix.setIdentityM(mMMatrix, 0);
    }

    @Override
    public synchronized void loadTexture() {
        // Read at load time only; layout mirrors the title and action X positions with it, so
        // layouts before the first load use the default false.
        mIsRtl = ARselfieApp.getInstance().isRtlLanguage();
        mBackgroundTexture.loadTexture();
        mArrowTexture.loadTexture();
        mTextTexture.loadTexture();
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        mTextTexture.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        mActionTexture.loadTexture();
        mActionTexture.setTypeface(TextTexture.SANS_SERIF_BOLD);
        mTitleTexture.loadTexture();
        mTitleTexture.setTypeface(TextTexture.SANS_SERIF_BOLD);
        mDensity = mRenderer.getSurfaceDensity();
        mIsLoaded = true;
    }

    @Override
    public synchronized void unloadTexture() {
        mIsLoaded = false;
        mBackgroundTexture.unloadTexture();
        mArrowTexture.unloadTexture();
        mTextTexture.unloadTexture();
        mActionTexture.unloadTexture();
        mTitleTexture.unloadTexture();
    }

    @Override
    public void setDisplayOrientation(int rotation) {
        super.setDisplayOrientation(rotation);
        // Rotates the whole bubble about Z; getRect reads this same pre-rotation to decide whether
        // to swap width and height.
        setPreRotation(rotation, 0f, 0f, 1f);
    }

    public synchronized boolean isLoaded() {
        return mIsLoaded;
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;
        layout();
    }

    /**
     * Works in the bubble's local space, with the origin at its centre, x to the right and y up:
     * title top-left, body below the title, action bottom-right, each inset by the padding.
     */
    private void layout() {
        final float postTranslateX = mViewSize.width / 2f;
        final float postTranslateY = mViewSize.height / 2f;
        final float paddingX = TEXT_PADDING_X * mDensity;
        final float paddingY = TEXT_PADDING_Y * mDensity;
        final float arrowHalfSize = ARROW_THICKNESS * mDensity / 2f;
        // BACKGROUND
        mBackgroundTexture.setPostScale(postTranslateX, postTranslateY, 1f);
        // ARROW
        mArrowTexture.setVisibility(mArrowDirection.mVisibility);

        // Before rotation the arrow is the full thickness wide and half of it tall.
        mArrowTexture.setPreScale(2f * arrowHalfSize, arrowHalfSize, 1f);
        mArrowTexture.setPreRotation(mArrowDirection.mRotation, 0f, 0f, 1f);
        // Example: RIGHT with a 200x100 view, density 2 and position 10 gives arrowHalfSize 8, so
        // x = 1*(100+8) + 0 = 108 and y = 0 + 1*10 = 10, putting the arrow just outside the right
        // edge and 10 units above the centre.
        mArrowTexture.setPostTranslation(mArrowDirection.mX
                * (postTranslateX + arrowHalfSize) + Math.abs(mArrowDirection.mY) * mArrowPosition,
                mArrowDirection.mY
                        * (arrowHalfSize + postTranslateY)
                        + Math.abs(mArrowDirection.mX) * mArrowPosition, 0f);
        // TITLE
        final float titleXPosition = -postTranslateX + paddingX
                + mTitleTexture.getLayoutSize().x / 2f;
        // In RTL the X position is mirrored about the centre, moving the title to the top-right.
        mTitleTexture.setPostTranslation(mIsRtl ? -titleXPosition : titleXPosition,
                postTranslateY - paddingY - mTitleTexture.getLayoutSize().y / 2f, 0f);
        // TEXT
        mTextTexture.setWordWrapWidth(mViewSize.width - (int) (2 * paddingX));
        // The body moves down by the title's full height only while the title is visible.
        mTextTexture.setPostTranslation(-postTranslateX + paddingX
                + mTextTexture.getLayoutSize().x / 2f, postTranslateY - paddingY
                - mTextTexture.getLayoutSize().y / 2f
                - (mTitleTexture.isVisible() ? mTitleTexture.getLayoutSize().y : 0f), 0f);
        // ACTION
        final float actionXPosition = postTranslateX - paddingX
                - mActionTexture.getLayoutSize().x / 2f;
        mActionTexture.setPostTranslation(mIsRtl ? -actionXPosition : actionXPosition,
                -postTranslateY + paddingY + mActionTexture.getLayoutSize().y / 2f, 0f);
    }

    /**
     * Adds the measured heights of the title (if visible), action and body to 36 density units and
     * grows the view to that height if it is taller; it never shrinks. Example: height 100 and a
     * preferred height of 130 give delta 30. The view becomes 130 tall, and for a TOP arrow the
     * centre drops by 15, so the top edge and its arrow stay where they were. A BOTTOM arrow keeps
     * the bottom edge fixed the same way.
     */
    public void adjustHeight() {
        int maxHeight = mViewSize.height;
        float prefTextHeight = 0;
        if (mTitleTexture.isVisible()) {
            prefTextHeight += mTitleTexture.getLayoutSize(mTitleTexture.getText()).y;
        }
        prefTextHeight += mActionTexture.getLayoutSize(mActionTexture.getText()).y;
        prefTextHeight += mTextTexture.getLayoutSize(mTextTexture.getText()).y;

        int prefViewHeight = (int) (36 * mDensity + prefTextHeight);
        if (prefViewHeight > maxHeight) {
            int delta = prefViewHeight - maxHeight;
            PreviewSize newSize = new PreviewSize(mViewSize.width,
                    mViewSize.height + delta);
            setViewSize(newSize);

            // Adjusts position
            if (mArrowDirection == ArrowDirection.TOP) {
                Vector3F translation = getPostTranslation();
                translation.subtract(0, delta / 2f, 0);
                setPostTranslation(translation);
            } else if (mArrowDirection == ArrowDirection.BOTTOM) {
                Vector3F translation = getPostTranslation();
                translation.add(0, delta / 2f, 0);
                setPostTranslation(translation);
            }
        }
    }

    /**
     * Only the action text's width plus 60 density units is considered, and the view only widens.
     * Example: width 200, density 2 and an action 100 wide give 220, so the width becomes 220. The
     * bubble is not moved, but the new size re-runs layout and widens the body's wrap width.
     */
    public void adjustWidth() {
        int maxWidth = mViewSize.width;
        float prefTextWidth = 0;
        prefTextWidth += mActionTexture.getLayoutSize(mActionTexture.getText()).x;
        int prefViewWidth = (int) (60 * mDensity + prefTextWidth);
        if (prefViewWidth > maxWidth) {
            int delta = prefViewWidth - maxWidth;
            PreviewSize newSize = new PreviewSize(mViewSize.width + delta,
                    mViewSize.height);
            setViewSize(newSize);
        }
    }

    public void setContent(int titleId, int textId, int actionId) {
        Resources res = ARselfieApp.getInstance().getResources();
        // A titleId of zero or less means no title and is passed on as null; textId and actionId
        // are always looked up.
        setContent(titleId > 0 ? res.getString(titleId) : null, res.getString(textId),
                res.getString(actionId));
    }

    public void setContent(String title, String text, String action) {
        mTextTexture.setText(text);
        // action must not be null because it is upper-cased, using the default locale.
        mActionTexture.setText(action.toUpperCase());
        if (title == null) {
            // With no title a single space is set and the title is hidden; layout and adjustHeight
            // then leave out its height.
            mTitleTexture.setText(" ");
            mTitleTexture.setVisibility(false);
        } else {
            mTitleTexture.setText(title);
            mTitleTexture.setVisibility(true);
        }
        layout();
    }

    public void setArrowDirection(ArrowDirection direction, float position) {
        mArrowDirection = direction;
        mArrowPosition = position;
        layout();
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Children get mAlpha, the value stored by the base class, so they match whatever
        // super.setAlpha kept.
        mBackgroundTexture.setAlpha(mAlpha);
        mArrowTexture.setAlpha(mAlpha);
        mTextTexture.setAlpha(mAlpha);
        mActionTexture.setAlpha(mAlpha);
        mTitleTexture.setAlpha(mAlpha);
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] projectionMatrix) {
        // The combined matrix is built once per frame and shared by every child draw.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);
        mBackgroundTexture.draw(mMvpMatrix, projectionMatrix);
        mArrowTexture.draw(mMvpMatrix, projectionMatrix);
        mTextTexture.draw(mMvpMatrix, projectionMatrix);
        mActionTexture.draw(mMvpMatrix, projectionMatrix);
        mTitleTexture.draw(mMvpMatrix, projectionMatrix);
    }

    /**
     * Layout size when rendered.
     *
     * @return the view width and height
     */
    @Override
    public PointF getLayoutSize() {
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        final Vector3F translation = getPostTranslation();
        final Rotation rotation = getPreRotation();
        final PointF size = getLayoutSize();
        // For any pre-rotation other than 0 or 180, width and height swap. Example: a 200x100 view
        // at 90 gives halfWidth 50 and halfHeight 100.
        final float halfWidth = (rotation.mRot != 0f && rotation.mRot != 180f ? size.y : size.x) / 2f;
        final float halfHeight = (rotation.mRot != 0f && rotation.mRot != 180f ? size.x : size.y) / 2f;
        // The arguments run left, top, right, bottom, with top above bottom because y increases
        // upward.
        return new RectWrapper(translation.x - halfWidth, translation.y + halfHeight,
                translation.x + halfWidth, translation.y - halfHeight);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        // The transformed copy is tested against the action text's rect, while the raw event is
        // tested against the whole bubble; the copy is recycled below.
        MotionEvent repropagateEvent = undoMotionEventTransforms(event);

        // Any event inside the bubble returns true, even when it misses the action text.
        final boolean result = getRect().contains(event.getX(), event.getY());
        if (result && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mActionTexture.isVisible() && mActionTexture.getRect()
                    .contains(repropagateEvent.getX(), repropagateEvent.getY())) {
                doAction();
            }
        }

        repropagateEvent.recycle();

        return result;
    }

    /**
     * Empty hook called when the action text is pressed; subclasses override it to respond.
     */
    protected void doAction() {
    }

}
