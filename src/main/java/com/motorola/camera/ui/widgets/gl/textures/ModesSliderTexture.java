/*
 * Draws and animates a horizontal strip of four mode buttons on a GL surface, with a header text
 * and a thin line above it. The buttons sit as fixed-width columns in one row of a
 * ModeLayoutTexture. setSize sets mSliderPos and the three stop positions (left, middle, right)
 * that onItemClick and animateMoveSlider read. Clicks become switchToCameraMode calls on the
 * component. animateMoveSlider then slides the strip to the stop for the new mode, reselects the
 * matching button and may post an EXIT trigger. Most animations register an integer id in
 * mRenders, so continuous rendering stays on until each one has ended.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ModeSliderComponent;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.modes.ButtonCell;
import com.motorola.camera.ui.widgets.gl.textures.modes.ModeLayoutTexture;
import com.motorola.camera.ui.widgets.gl.textures.modes.TableRow;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ModesSliderTexture extends AnimatedButtonTexture {
    private static final String TAG = "ModesSliderTexture";
    /**
     * LINE_WIDTH and the other size constants are in density-independent units and are multiplied
     * by mDensity where used.
     */
    private static final int LINE_WIDTH = 56;
    private static final int TOP_LINE_HEIGHT = 2;
    private static final int HEADER_SIZE = 14;
    private static final int HEADER_COLOR =
            ARselfieApp.getInstance().getColor(R.color.app_theme);
    private static final int SHADOW_COLOR =
            ARselfieApp.getInstance().getColor(R.color.primary_shadow);

    private final ModeLayoutTexture mSlider; //Slider texture
    /**
     * Also used as each column's fixed width and as the step between the three slider stops.
     */
    private static final int SLIDER_OFFSET_X = 48;//mode x postion
    private static final int SLIDER_Y = 160; // top line y position
    private static final int SLIDER_LARGE_WITH_TSB_Y = 192; // move for TSB.
    private static final int SLIDER_SIZE = 40;
    private static final int SLIDER_GAP = 8; // bottom gap
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids of the running animations that need continuous rendering; ids come from the ANIM_
     * constants below.
     */
    private Set<Integer> mRenders = Collections.newSetFromMap(new WeakHashMap<Integer, Boolean>());
    private TextTexture mModeText;
    private FrameTexture mTopLine;

    private ButtonCell mPhotoBtn;
    private ButtonCell mVideoBtn;
    private ButtonCell mModeBtn;
    private ButtonCell mMenuBtn;
    private TableRow mRows;
    private float mDensity;
    private Vector3F mSliderPos;
    /**
     * Instance fields despite the constant-style names; setSize computes them from the surface
     * size and density.
     */
    private Vector3F SLIDER_LEFT, SLIDER_MIDDLE, SLIDER_RIGHT;

    /**
     * ANIM_ ids key animations in mAnimationTracker and entries in mRenders; SLIDER_MOVE is a
     * distance, not an id.
     */
    private static final int ANIM_MOVE = 1;
    private static final int SLIDER_MOVE = 15;
    private static final int ANIM_ROTATE = 3;
    private static final int ANIM_TEXT = 4;
    private static final int ANIM_TEXT_HIDE = 5;
    /**
     * Duration of one unit of animated value; the text animations scale it by delay + 1.
     */
    private static final long TRANSLATE_DURATION = 260; //ms

    private AnimationTracker mAnimationTracker;

    public ModesSliderTexture(iTextureManager texManager, iRenderer renderer, iGlComponent iGlComponent) {
        super(renderer, iGlComponent);
        mSlider = new ModeLayoutTexture(texManager, renderer, iGlComponent);
        mSlider.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        mAnimationTracker = new AnimationTracker();
        mDensity = mRenderer.getSurfaceDensity();
        initModesSlider();
    }

    public ModeLayoutTexture getSlider() {
        return mSlider;
    }

    private void initModesSlider() {
        mTopLine = new FrameTexture(mRenderer, GlToolBox.Color.PRIMARY, false);
        // The x post-scale is half of LINE_WIDTH times density, e.g. 28 × 3 = 84 at density 3; the
        // y scale is one density unit.
        mTopLine.setPostScale((LINE_WIDTH / 2) * mDensity, 1 *  mDensity, 0);

        mModeText = new TextTexture(mRenderer, null, HEADER_SIZE, HEADER_COLOR
        , 0, TextTexture.SANS_SERIF_MEDIUM, 2, 2, 2, SHADOW_COLOR);

        // A single row of height SLIDER_SIZE holds every button; layout fills its columns.
        mRows = mSlider.row().height(SLIDER_SIZE).gravity(2).bg(GlToolBox.Color.BLUE);
        mVideoBtn = new ButtonCell(mRenderer, mComponent, 76, 77);
        mPhotoBtn = new ButtonCell(mRenderer, mComponent, 74, 75);
        mModeBtn = new ButtonCell(mRenderer, mComponent, 71, 70);
        mMenuBtn = new ButtonCell(mRenderer, mComponent, 72, 73);
    }

    /**
     * Applies the current display orientation as a z-axis pre-rotation to every button, then
     * rebuilds the row.
     */
    public void layout() {
        mVideoBtn.setPreRotation(mDisplayOrientation, 0,0,1);
        mPhotoBtn.setPreRotation(mDisplayOrientation, 0,0,1);
        mMenuBtn.setPreRotation(mDisplayOrientation, 0,0,1);
        mModeBtn.setPreRotation(mDisplayOrientation, 0,0,1);

        // Clearing first means repeated calls, one per loadTexture, do not append duplicate
        // columns.
        mRows.clear();
        // Each column is SLIDER_OFFSET_X wide and SLIDER_SIZE tall, so the row spans 4 × 48 = 192
        // units.
        mRows.col(mVideoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        mRows.col(mPhotoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        mRows.col(mModeBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        mRows.col(mMenuBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        mSlider.setDirty();
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        mVideoBtn.setDisplayOrientation(displayOrientation);
        mPhotoBtn.setDisplayOrientation(displayOrientation);
        mModeBtn.setDisplayOrientation(displayOrientation);
        mMenuBtn.setDisplayOrientation(displayOrientation);

        // Runs a 520 ms animation from 0 to 1 on mSlider for the new orientation. Unlike the text
        // and move animations, it switches continuous rendering on and off directly rather than
        // through mRenders.
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            @Override
            public void onAnimationStart(Animation animation) {
                mSlider.requestRenderContinuously(mSlider);
                mRenderer.requestRenderContinuesly(mComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSlider.requestRenderWhenDirty(mSlider);
                mRenderer.requestRenderWhenDirty(mComponent);
            }
        }, 520L, 0f, 1f,
                Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(mSlider, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_ROTATE);
    }

    /*
    * Handles a click on one of the slider buttons */
    public synchronized void onItemClick(final ButtonCell p) {
        if (Util.DEBUG) Log.d(TAG, "onItemClick");
        // Clicking the button whose stop the slider already holds does nothing. The mode button
        // only disables input, the menu button asks for mode 1000, photo for mode 0 and video for
        // mode 1.
        if (p.equals(mModeBtn) && (!mSliderPos.equals(SLIDER_LEFT))) {
            setClickable(false);
        } else if (p.equals(mMenuBtn) && !mMenuBtn.isSelected()) {
            ((ModeSliderComponent)mComponent).switchToCameraMode(1000);
        } else if (p.equals(mPhotoBtn) && !mSliderPos.equals(SLIDER_MIDDLE)) {
            ((ModeSliderComponent)mComponent).switchToCameraMode(0);
        } else if (p.equals(mVideoBtn) && !mSliderPos.equals(SLIDER_RIGHT)) {
            ((ModeSliderComponent)mComponent).switchToCameraMode(1);
        }
    }

    /**
     * modeId is only logged. The mode button is always selected and, once setSize has run, the
     * slider x is moved to the left stop.
     */
    public synchronized void updateSliderPosText(int modeId) {
        if (Util.DEBUG) Log.d(TAG, "updateSliderPosText mode="
                + SettingsHelper.getCurrentMode()
                + ",fromMode=" + modeId);

        mModeBtn.setSelected(true);
        // mSliderPos stays null until setSize; in that case only the header text is refreshed.
        if (mSliderPos != null) {
            mSliderPos.x = SLIDER_LEFT.x;
        }
        updateText();

        if (mSliderPos != null) {
            mSlider.setPostTranslation(mSliderPos);
        } else {
            if (Util.DEBUG) Log.d(TAG, "not init");
        }
    }

    private void selectedAll(boolean selected) {
        mVideoBtn.setSelected(selected);
        mPhotoBtn.setSelected(selected);
        mModeBtn.setSelected(selected);
        mMenuBtn.setSelected(selected);
    }

    private void unpressedAll() {
        mVideoBtn.setPressed(false);
        mPhotoBtn.setPressed(false);
        mModeBtn.setPressed(false);
        mMenuBtn.setPressed(false);
    }

    /**
     * Works as a reference count over ids: adding an id twice keeps a single entry, and continuous
     * rendering is requested on every call.
     */
    public synchronized void requestRenderContinuously(Integer id) {
        mRenders.add(id);
        mRenderer.requestRenderContinuesly(mComponent);
    }

    public synchronized void requestRenderWhenDirty(Integer id) {
        mRenders.remove(id);
        // The renderer falls back to render-when-dirty only after the last registered animation
        // has removed its id.
        if (mRenders.isEmpty()) {
            mRenderer.requestRenderWhenDirty(mComponent);
        }
    }

    /**
     * Resets the header and line to hidden, zero-width state. It cancels both text animations so a
     * running show or hide cannot overwrite that state.
     */
    public synchronized void hideModeText() {
        mModeText.setAlpha(0);
        mTopLine.setAlpha(0);
        mTopLine.setScale(0, 1, 0);

        mAnimationTracker.cancelAnimation(ANIM_TEXT);
        mAnimationTracker.cancelAnimation(ANIM_TEXT_HIDE);
    }

    public synchronized void animateShowModeText(final int mode, final int delay) {
        if (Util.DEBUG) Log.d(TAG, "animateShowModeText mode "+mode + " delay "+delay);
        hideModeText();

        final Vector3F begin = mTopLine.getPostTranslation();
        final Vector3F end = mTopLine.getPostTranslation();
        // Vertical travel of the header, e.g. 15 × 3 = 45 at density 3.
        final float distance = mDensity * SLIDER_MOVE;
        end.add(0, distance, 0);
        // The value runs from 0 to delay + 1 over (delay + 1) × 260 ms. The first delay units do
        // nothing, and the last unit drives val from 0 to 1. For example, with delay 1 the
        // animation lasts 520 ms and the text starts moving after 260 ms.
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            @Override
            public void onAnimationStart(Animation animation) {
                requestRenderContinuously(ANIM_TEXT);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                // Visibility is set on every frame, including during the delay. The line is
                // therefore shown early, still at the zero alpha and scale set by hideModeText.
                // The text stays hidden for mode 1000.
                mModeText.setVisibility(mode != 1000);
                mTopLine.setVisibility(true);
                if (value < delay) {
                    return;
                }
                float val = value - delay;
                Vector3F tmp = new Vector3F(begin);
                tmp.add(0, distance * val, 0);
                mModeText.setPostTranslation(tmp);
                mTopLine.setAlpha(val);
                mModeText.setAlpha(val);
                // The line grows from zero to full width in x, in step with the fade-in.
                mTopLine.setScale(val, 1, 0);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                requestRenderWhenDirty(ANIM_TEXT);
                mTopLine.setAlpha(1);
                mModeText.setAlpha(1);
                mModeText.setPostTranslation(end);
                mTopLine.setScale(1, 1, 0);
            }
        }, (delay + 1) * TRANSLATE_DURATION, 0f, (delay + 1) * 1f, Animation.RepeatMode.RESTART,
                0);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(mModeText, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_TEXT);
    }

    /**
     * Mirrors animateShowModeText with val falling from 1 to 0 after the delay, so the text moves
     * back down toward begin while fading out.
     */
    public synchronized void animateHideModeText(final int delay) {
        if (Util.DEBUG) Log.d(TAG, "animateHideModeText "+delay);

        final Vector3F begin = mTopLine.getPostTranslation();
        final float distance = mDensity * SLIDER_MOVE;
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            @Override
            public void onAnimationStart(Animation animation) {
                requestRenderContinuously(ANIM_TEXT_HIDE);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                if (value < delay) {
                    return;
                }
                // With delay 0 and value 0.25, val is 0.75: the alpha is 0.75 and the text sits
                // 0.75 × distance above begin.
                float val = 1 - (value - delay);
                Vector3F tmp = new Vector3F(begin);
                tmp.add(0, distance * val, 0);
                mModeText.setPostTranslation(tmp);
                mTopLine.setAlpha(val);
                mModeText.setAlpha(val);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                requestRenderWhenDirty(ANIM_TEXT_HIDE);
                mTopLine.setAlpha(0);
                mTopLine.setVisibility(false);
                mModeText.setVisibility(false);
                mModeText.setAlpha(0);
                // The text returns to begin, so the next show animation starts from the resting
                // position.
                mModeText.setPostTranslation(begin);
            }
        }, (delay + 1) * TRANSLATE_DURATION, 0f, (delay + 1) * 1f, Animation.RepeatMode.RESTART,
                0);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(mTopLine, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_TEXT_HIDE);
    }

    /**
     * Mode 0 targets the middle stop, mode 1 the right stop, and any other mode, including 1000,
     * the left stop. begin is read before mSliderPos.x changes, so the move runs from the current
     * position to the new stop.
     */
    public synchronized void animateMoveSlider(final int mode, final boolean result) {
        if(Util.DEBUG) Log.d(TAG, "animateMoveSlider " + mode);
        Vector3F begin = mSlider.getPostTranslation();
        if (mode == 0) {
            mSliderPos.x = SLIDER_MIDDLE.x;
        } else if (mode == 1) {
            mSliderPos.x = SLIDER_RIGHT.x;
        } else {
            mSliderPos.x = SLIDER_LEFT.x;
        }
        // All buttons are deselected and input is disabled while the strip moves; the end callback
        // reselects one button.
        selectedAll(false);
        setClickable(false);

        TranslateAnimation animation = new TranslateAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        requestRenderContinuously(ANIM_MOVE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        requestRenderWhenDirty(ANIM_MOVE);
                        // These are three separate checks against the stop the move was aimed at;
                        // the button matching that stop is selected.
                        if (mSliderPos.equals(SLIDER_RIGHT)) {
                            mVideoBtn.setSelected(true);
                        } if (mSliderPos.equals(SLIDER_MIDDLE)) {
                            mPhotoBtn.setSelected(true);
                        } if (mSliderPos.equals(SLIDER_LEFT)) {
                            mModeBtn.setSelected(true);
                        }
                        mSlider.setDirty();
                        // Pins the final position exactly at the stop after the interpolated
                        // frames.
                        mSlider.setPostTranslation(mSliderPos);

                        if (result) {
                            // The EXIT trigger is posted to the main-thread handler rather than
                            // dispatched from the animation callback.
                            mHandler.post(() -> mRenderer.dispatchEvent(
                                    new Trigger(Trigger.Event.EXIT)));
                        }
                    }
                }, TRANSLATE_DURATION, begin,
                mSliderPos,
                Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(mSlider, mDisplayOrientation);
        animation.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(animation, ANIM_MOVE);
    }

    @Override
    protected Trigger getButtonEvent(long finger, long buttons) {
        return null;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Clicking, long clicking and dragging are always switched together.
        mSlider.setClickable(clickable);
        mSlider.setLongClickable(clickable);
        mSlider.setDraggable(clickable);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Only down and up events are forwarded to the slider; any other action returns false
        // unhandled. On up, pressed states are cleared before the slider handles the event.
        if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_DOWN)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                unpressedAll();
                mSlider.setDirty();
            }
            return mSlider.onUiEvent(event);
        }
        return false;
    }

    /**
     * Sets the header to the uppercase face-filters string, then re-lays out the slider.
     */
    public void updateText() {
        String priHeaderText = ARselfieApp.getInstance().getString(R.string.face_filters);
        if (mModeText.getText() == null || !TextUtils.equals(mModeText.getText(), priHeaderText)) {
            mModeText.setText(priHeaderText.toUpperCase());
        }
        mSlider.doLayout();
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        // The row is rebuilt before the slider loads, so the slider loads with the current buttons
        // and orientation.
        layout();
        mModeText.loadTexture();
        // The header and line start hidden; animateShowModeText reveals them.
        mModeText.setVisibility(false);

        mSlider.loadTexture();
        mTopLine.loadTexture();
        mTopLine.setVisibility(false);

        updateSliderPosText(SettingsHelper.getCurrentMode());

        // Drops ids left over from before the reload so stale entries cannot keep continuous
        // rendering on.
        mRenders.clear();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mModeText.unloadTexture();
        mSlider.unloadTexture();
        mTopLine.unloadTexture();
    }

    @Override
    public synchronized void setVisibility(boolean visible) {
        super.setVisibility(visible);
        mSlider.setVisibility(visible);
        mSlider.setDirty();
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projMatrix) {
        super.onPreDraw(viewMatrix, projMatrix);
        // Animations are advanced before the children pre-draw, so values set this frame are in
        // place when the children compute their matrices.
        mAnimationTracker.animationUpdate(viewMatrix);
        mModeText.onPreDraw(viewMatrix, projMatrix);
        mTopLine.onPreDraw(viewMatrix, projMatrix);
        mSlider.onPreDraw(viewMatrix, projMatrix);
    }

    @Override
    protected void onDrawFbo(float[] viewMatrix, float[] projMatrix) {
        // Only the slider takes part in the offscreen framebuffer pass.
        mSlider.onDrawFbo(viewMatrix, projMatrix);
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projMatrix) {
        // Builds this texture's matrix from its model and view matrices, then draws the header,
        // line and slider in that order.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mModeText.draw(viewMatrix, projMatrix);
        mTopLine.draw(viewMatrix, projMatrix);
        mSlider.draw(viewMatrix, projMatrix);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mModeText.setAlpha(alpha);
        mSlider.setAlpha(alpha);
        mTopLine.setAlpha(alpha);
    }

    @Override
    public Vector3F getPostTranslation() {
        // Position and size come from the slider, so callers laying out this texture see the
        // strip's bounds.
        return mSlider.getPostTranslation();
    }

    @Override
    public PointF getLayoutSize() {
        return mSlider.getLayoutSize();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Worked example with height 1920, density 3 and top 160: x = -(48 / 2) × 3 = -72 (integer
     * halving), and the slider y = -960 + (160 - 20) × 3 = -540. The stops are left 72, middle -72
     * and right -216. The line y is -960 - 3 + 480 = -483.
     */
    public void setSize(PreviewSize size) {
        mSlider.setSize(size.width, SLIDER_SIZE * mDensity);
        float top = SLIDER_Y;
        // On large screens with a soft TSB, the slider and line sit 32 units higher.
        if (ARselfieApp.getInstance().isLargeScreen() && ARselfieApp.getInstance().hasSoftTSB()) {
            top = SLIDER_LARGE_WITH_TSB_Y;
        }

        float x = -SLIDER_OFFSET_X/2 * mDensity;
        mSlider.setPostTranslation(x, -(float)size.height / 2f
                + (top - (SLIDER_SIZE / 2)) * mDensity, 0);
        // mSliderPos is the live position object that the move and click logic later edit in x
        // only.
        mSliderPos = mSlider.getPostTranslation();
        SLIDER_LEFT = new Vector3F(x + SLIDER_OFFSET_X * mDensity, mSliderPos.y, 0f);
        SLIDER_MIDDLE = new Vector3F(mSliderPos);
        SLIDER_RIGHT = new Vector3F(x - SLIDER_OFFSET_X * mDensity, mSliderPos.y, 0f);

        mTopLine.setPostTranslation(
                0,
                -(float)size.height / 2f - 1 * mDensity + top * mDensity,
                0);
    }

    public float getSliderTop() {
        // Top edge of the line: its center y minus half its layout height.
        return (mTopLine.getPostTranslation().y - mTopLine.getLayoutSize().y /2f);
    }

    /**
     * Static form of the same top calculation, usable before an instance exists; it omits the
     * half-row and one-unit offsets. With height 1920 and density 3 it returns -960 + 480 = -480,
     * one density unit above the line at -483.
     */
    public static float getTopYPosition(float density, float previewHeight) {
        float top = SLIDER_Y;
        if (ARselfieApp.getInstance().isLargeScreen() && ARselfieApp.getInstance().hasSoftTSB()) {
            top = SLIDER_LARGE_WITH_TSB_Y;
        }
        return -previewHeight / 2f
                + (top) * density;
    }
}
