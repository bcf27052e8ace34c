/*
 * Draws one top-bar settings button as a GL texture: a colored background frame, scaled from the
 * view height, with a resource icon on top, both under this texture's model matrix. setViewSize
 * must be called before loadTexture, which otherwise returns without loading anything. Loading
 * loads both children, makes the button clickable and starts a rotation toward the display
 * orientation. Orientation changes are animated by rotate, whose animations advance in onPreDraw,
 * or are stored as a pre-rotation while the button is not loaded or not visible. The icon follows
 * the bound setting's current value, alpha follows the button state, and selection swaps the
 * background color.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class SettingTopBarButtonTexture extends Texture{
    @SuppressWarnings("unused")
    private static final String TAG = SettingTopBarButtonTexture.class.getSimpleName();

    /**
     * Define touch region.
     */
    private static final int TOUCH_SLOP = 30;

    private static final long ROTATE_ANIM_DURATION = 300;

    /**
     * Resolved once when the class loads, so the app instance must already exist before this class
     * is first used.
     */
    private static final int SELECTED_COLOR = ARselfieApp.getInstance().getColor(R.color.topbar_button_active_color);

    /**
     * Each state carries the alpha that setButtonState applies to the button and its icon, so
     * LIGHT dims both to 40 percent.
     */
    public enum ButtonState {
        LIGHT(0.4f),
        ENABLED(1.0f);

        private final float mAlpha;

        ButtonState(float alpha) {
            mAlpha = alpha;
        }

        float getAlpha() {
            return mAlpha;
        }
    }

    private ResourceTexture mIcon;
    private PreviewSize mViewSize;
    private FrameTexture mBgTexture;
    private boolean mLoaded;
    /**
     * Unselected background color, used for every corner of the frame at construction and by
     * setSelected(false).
     */
    private int mBgColor = 0;
    private ButtonState mButtonState;
    private SettingsManager.Key mSetting;
    private ListAdapter.DataSetObserver mObserver;
    private boolean mClickable = true;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    public SettingTopBarButtonTexture(iRenderer renderer, SettingsManager.Key setting,
            ListAdapter.DataSetObserver observer) {
        super(renderer);

        mObserver = observer;
        mSetting = setting;

        mBgTexture = new FrameTexture(mRenderer, new int[]{mBgColor, mBgColor, mBgColor, mBgColor},
                false);
        mIcon = new ResourceTexture(mRenderer);
    }

    @Override
    public void loadTexture() {
        // View size should be set before texture is loaded.
        if (mViewSize == null) {
            return;
        }

        // The background is pre-scaled to half the view height on both axes, so a view 120 high
        // gives a 60 by 60 scale.
        mBgTexture.setPreScale(mViewSize.height / 2.0f, mViewSize.height / 2.0f, 1.0f);
        mBgTexture.loadTexture();
        mIcon.loadTexture();

        mIcon.setVisibility(true);
        setClickable(true);

        // Animates from the stored pre-rotation to the current orientation, so an orientation set
        // while unloaded is applied on load.
        rotate();
        mLoaded = true;
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    @Override
    public void unloadTexture() {
        mBgTexture.unloadTexture();
        mIcon.unloadTexture();

        mLoaded = false;
    }

   @Override
    public void onPreDraw(float[] vpMatrix, float[] pMatrix) {
        mAnimationTracker.animationUpdate(vpMatrix);
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] pMatrix) {
        // Background and icon draw with the same combined matrix, so they move and rotate
        // together.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        mBgTexture.draw(mMvpMatrix, pMatrix);
        mIcon.draw(mMvpMatrix, pMatrix);
    }

    @Override
    public PointF getLayoutSize() {
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        PointF size = getLayoutSize();

        // The rectangle is centered on the origin with y pointing up, so a 200 by 100 view gives
        // left -100, top 50, right 100, bottom -50.
        return new RectWrapper(size.x / -2.0f, size.y / 2.0f, size.x / 2.0f, size.y / -2.0f);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);

        // Rotate resource only when it is on canvas, or set the prerotate value
        // and
        // rotate resource when it becomes visible.
        if (isLoaded() && isVisible()) {
            rotate();
        } else {
            setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        }
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mIcon.setAlpha(alpha);
    }

    public void updateIcon() {
        Setting<?> setting = SettingsManager.get(mSetting);
        // The allowed values and allowed icons lists are used in parallel, so the current value
        // must appear in the allowed values for its index to pick the icon.
        int index = setting.getAllowedValues().indexOf(setting.getValue());
        setIcon(setting.getAllowedIcons().get(index));
    }

    public void setIcon(int resource) {
        mIcon.setResource(resource);
    }

    public void rotate() {
        float rotate = getPreRotation().mRot;

        // Find shortest path degree
        float diff = mDisplayOrientation - rotate;
        // The difference is folded into the range -180 to 180. For example, from 270 to
        // orientation 0 the difference -270 becomes 90, so the animation runs 270 to 360. From 0
        // to orientation 270 the difference 270 becomes -90, so it runs 0 to -90.
        if (!(diff >= 0.0f))
            diff += 360.0f;

        if (diff > 180.0f)
            diff -= 360.0f;

        RotateAnimation rAnim = new RotateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Renders continuously only while the rotation runs.
                mObserver.requestRenderContinuously(SettingTopBarButtonTexture.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end angle may be outside 0 to 360, such as 360, so the pre-rotation is reset
                // to the exact orientation before rendering falls back to on-demand.
                setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
                mObserver.onDirty();
                mObserver.requestRenderWhenDirty(SettingTopBarButtonTexture.this);
            }
        }, ROTATE_ANIM_DURATION, rotate, rotate + diff, Animation.RepeatMode.RESTART, 0);
        rAnim.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(rAnim, 0);
    }

    public void setButtonState(ButtonState state) {
        mButtonState = state;
        setAlpha(mButtonState.getAlpha());
    }

    public ButtonState getButtonState() {
        return mButtonState;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Kept locally so canClickable can report the last value set here.
        mClickable = clickable;
    }

    public boolean canClickable() {
        return mClickable;
    }

    public void setSelected(boolean selected) {
        if (selected) {
            mBgTexture.setColors(new int[] {SELECTED_COLOR, SELECTED_COLOR, SELECTED_COLOR, SELECTED_COLOR});
        } else {
            mBgTexture.setColors(new int[] {mBgColor, mBgColor, mBgColor, mBgColor});
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Touch events are never consumed by this texture.
        return false;
    }
}
