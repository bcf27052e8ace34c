/*
 * Renders one item of a top-bar settings list as a background frame, an icon and a label, bound to
 * a settings key and one of its values. setData looks up that value's icons and label among the
 * key's allowed values for the current camera, and styles the item as selected when the value
 * equals the current setting; applyValue writes the value back to the key. layout places the icon
 * at mIconXPosition from the left edge and the label beside it, on the side facing the centre.
 * layout reads mViewSize, so setViewSize must come before loadTexture, setIconPosition or a
 * setData call made after loading. Touch events are not consumed here.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;

public class TopBarControlsTexture extends Texture {
    private static final String TAG = TopBarControlsTexture.class.getSimpleName();
    /**
     * Text id that setText(int) turns into an empty label.
     */
    public static final int INVALID_RES = -1;
    private static final String EMPTY = "";
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int SELECTED_COLOR = ARselfieApp.getInstance().getColor(
            R.color.topbar_list_active_color);
    private static final int TRANSPARENT_BG = ARselfieApp.getInstance().getColor(
            R.color.topbar_list_background);
    private static final int TEXT_SELECTED_COLOR = Color.BLACK;
    private static final float TEXT_SIZE_SP = 12f;
    private static final float ITEM_GAP = 12f;

    private TextTexture mTextTexture;
    private ResourceTexture mIconTexture;
    private FrameTexture mBgTexture;
    private PreviewSize mViewSize;
    private boolean mLoaded = false;
    private int mSelectedIcon;
    private int mUnselectedIcon;
    private Object mValue;
    private float mDensity;
    /**
     * Horizontal offset of the icon centre measured from the left edge of the view, not from its
     * centre.
     */
    private float mIconXPosition;
    private SettingsManager.Key mKey;
    private final iRenderer mRenderer;

    public TopBarControlsTexture(iRenderer renderer) {
        super(renderer);
        mRenderer = renderer;
        mBgTexture = new FrameTexture(mRenderer, new int[] {
                TRANSPARENT_BG, TRANSPARENT_BG, TRANSPARENT_BG, TRANSPARENT_BG
        }, false);
        mTextTexture = new TextTexture(mRenderer, EMPTY, TEXT_SIZE_SP, TEXT_COLOR, 0);
        mIconTexture = new ResourceTexture(mRenderer);
        setClickable(true);
    }


    public void setData(SettingsManager.Key key, Object value) {
        List<Object> supportedValues = SettingsManager.get(key).getAllowedSupportedValues(
                SettingsManager.getCurrentCameraId());
        List<Integer> supportedIcons = SettingsManager.get(key).getAllowedSupportedIcons(
                SettingsManager.getCurrentCameraId());
        List<Integer> supportedSelectedIcons = SettingsManager.get(key)
                .getAllowedSupportedSelectedIcons(SettingsManager.getCurrentCameraId());
        List<Integer> supportedTexts = SettingsManager.get(key).getAllowedSupportedStrings(
                SettingsManager.getCurrentCameraId());
        // value must be among the allowed values, and the icon, selected-icon and string lists are
        // read at this same index, so all four must be in the same order.
        int index = supportedValues.indexOf(value);
        // The item counts as selected when the key's current value equals this one.
        boolean selected = SettingsManager.get(key).getValue().equals(value);
        String text = ARselfieApp.getInstance().getResources().getString(supportedTexts.get(index));
        mKey = key;
        mValue = value;
        mSelectedIcon = supportedSelectedIcons.get(index);
        mUnselectedIcon = supportedIcons.get(index);
        mTextTexture.setText(text);
        setSelected(selected);
        // layout needs the density and the child textures set up by loadTexture, so before loading
        // it is deferred until loadTexture runs it.
        if (isLoaded()) {
            layout();
        }
    }

    @Override
    public void loadTexture() {
        mDensity = mRenderer.getSurfaceDensity();
        mBgTexture.loadTexture();
        mTextTexture.loadTexture();
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        mIconTexture.loadTexture();
        mLoaded = true;
        setClickable(true);
        layout();
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;
        // The icon defaults to a quarter of the width from the left edge; a width of 400 puts it
        // 100 from the left, which is -100 from the centre.
        mIconXPosition = mViewSize.width / 4f;
    }

    public void setText(int textId) {
        String text = EMPTY;
        if (textId != INVALID_RES) {
            text = ARselfieApp.getInstance().getResources().getString(textId);
        }
        mTextTexture.setText(text);
    }

    public void setText(String text) {
        mTextTexture.setText(text);
    }

    public void setIconPosition(float iconXPosition) {
        mIconXPosition = iconXPosition;
        layout();
    }

    /**
     * Gets how far the text reaches past the view bounds.
     *
     * @return the amount the text exceeds the right or left bound, or 0 if
     * it fits.
     */
    public float getExcessWidth() {
        // Measures the label's span plus a 24-density-unit margin on each side against the view's
        // half width, checking the right side first. Example: width 300 (bound 150), label centre
        // 100, label width 80 and density 2 give 100 + 40 + 48 = 188 on the right, so the excess
        // is 38.
        float delta = 0f;
        float retRightDelta = mTextTexture.getPostTranslation().x
                + (mTextTexture.getLayoutSize().x / 2f) + (24f * mDensity);
        float rightDelta = mViewSize.width / 2f;
        float retLeftDelta = mTextTexture.getPostTranslation().x
                - (mTextTexture.getLayoutSize().x / 2f) - (24f * mDensity);
        float leftDelta = -mViewSize.width / 2f;

        if (retRightDelta > rightDelta) {
            delta = retRightDelta - rightDelta;
        } else if (retLeftDelta < leftDelta) {
            delta = leftDelta - retLeftDelta;
        }
        if (Util.DEBUG && delta > 0f) {
            Log.d(TAG, mTextTexture.getText() + " exceeds by " + delta);
        }
        return delta;
    }

    private void layout() {
        mBgTexture.setPostScale(mViewSize.width / 2f, mViewSize.height / 2f, 1f);
        // Converts the left-edge offset into centre-based coordinates.
        final float iconXPosition = -mViewSize.width / 2f + mIconXPosition;
        mIconTexture.setPostTranslation(iconXPosition, 0f, 0f);
        // The label goes toward the centre: left of an icon right of centre, right of any other.
        // Example: icon at -100, icon source width 48, density 2 and label width 60 give -100 +
        // (24 + 24 + 30) = -22.
        final float textXPosition = iconXPosition + (iconXPosition > 0 ? -1f : 1f)
                * (mIconTexture.getSourceSize().x / 2f + (ITEM_GAP * mDensity)
                + mTextTexture.getLayoutSize().x / 2f);
        mTextTexture.setPostTranslation(textXPosition, 0f, 0f);
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);
        mBgTexture.draw(mMvpMatrix, projectionMatrix);
        mIconTexture.draw(mMvpMatrix, projectionMatrix);
        mTextTexture.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public void unloadTexture() {
        mTextTexture.unloadTexture();
        mIconTexture.unloadTexture();
        mBgTexture.unloadTexture();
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
        // Centred on the origin and ignoring this texture's own post-translation, so the bounds
        // are in local space.
        final float halfWidth = getLayoutSize().x / 2f;
        final float halfHeight = getLayoutSize().y / 2f;
        return new RectWrapper(-halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    /**
     * Selected items get the highlight colour, the selected icon and black text without a shadow.
     * Unselected items get the list background colour, the normal icon and white text with a
     * shadow. The icon resources come from setData, so it must run first.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            mBgTexture.setColors(new int[] {SELECTED_COLOR, SELECTED_COLOR, SELECTED_COLOR,
                    SELECTED_COLOR});
            mIconTexture.setResource(mSelectedIcon);
            mTextTexture.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
            mTextTexture.setTextColor(TEXT_SELECTED_COLOR);
        } else {
            mBgTexture.setColors(new int[] {TRANSPARENT_BG, TRANSPARENT_BG, TRANSPARENT_BG,
                    TRANSPARENT_BG});
            mIconTexture.setResource(mUnselectedIcon);
            mTextTexture.setShadowLayer(2f, 2f, 2f, ARselfieApp.getInstance().getColor(R.color.primary_shadow));
            mTextTexture.setTextColor(TEXT_COLOR);
        }
    }

    /**
     * Writes the value stored by setData to its key; calling this before setData passes a null key
     * and value.
     */
    public void applyValue() {
        SettingsManager.set(mKey, mValue);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    @Override
    public boolean onUiEvent(MotionEvent e) {
        return false;
    }

}
