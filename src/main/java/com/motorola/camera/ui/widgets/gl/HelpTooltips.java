/*
 * Shows one help tooltip at a time over the GL camera view, driven by camera state changes,
 * touches and key events. When app init ends, each tooltip reads its persisted state. When the
 * camera enters idle while tooltips are suppressed, checkTooltips picks the first eligible
 * tooltip. setCurrentTooltip then lays out the shared tooltip and gradient textures, and a fade-in
 * makes them visible. Entering busy states such as capture, mode switch or viewfinder only hides
 * the tooltip, so it stays eligible. The tooltip's action, or a shouldDismiss match, dismisses it
 * for good through markDismissed and then looks for the next one. mHideTooltip and mCurrentTooltip
 * are the shared state, and most entry points are synchronized on this layer.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.SizeF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.textures.GradientTexture;
import com.motorola.camera.ui.widgets.gl.textures.TooltipTexture;

import java.util.Collection;

/**
 * Layer for tooltips.
 * Tooltips will be animated in and out. Adding a tooltip should be as simple as extending the
 * Tooltip class, adding logic to determine when it should be shown, and adding it to the tooltips
 * array.
 */
public class HelpTooltips extends iGlComponent {
    /** Logging tag */
    private static final String TAG = "HelpTooltips";

    /**
     * Keys for the two fade animations kept in mAnimationTracker; doAction checks the fade-out key
     * before starting another.
     */
    private static final int FADE_IN_ANIM = 0;
    private static final int FADE_OUT_ANIM = 1;

    /**
     * Durations passed to GeneralAnimation; the fade-in runs longer than the fade-out.
     */
    private static final long FADE_IN_DURATION = 300;
    private static final long FADE_OUT_DURATION = 200;

    /** Indicates whether the tooltip should be hidden. */
    private boolean mHideTooltip = true;

    /** Current tooltip */
    private Tooltip mCurrentTooltip;

    /** All tooltips */
    private Tooltip[] mTooltips = {
            new CinemaViewfinderTooltip()
    };

    /** Animation tracker for fading animations */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /** Render the tooltip */
    private TooltipTexture mTooltipTexture = new TooltipTexture(mRenderer) {
        // Runs the tooltip's action by starting a fade-out, unless one is already tracked. A
        // second fade-out would end in a second dismissCurrentTooltip, which could dismiss
        // whichever tooltip checkTooltips picked after the first.
        @Override
        protected void doAction() {
            if (!mAnimationTracker.hasAnimation(FADE_OUT_ANIM)) {
                animateDismissCurrentTooltip();
            }
        }
    };

    /**
     * Backdrop drawn behind the tooltip; it is made visible only for tooltips whose mHasGradient
     * is true, and setCurrentTooltip places it from the tooltip's gradient fields.
     */
    private GradientTexture mGradientTexture = new GradientTexture(mRenderer, GlToolBox.Color.WHITE, GradientTexture.DIRECTION.RIGHT);

    /**
     * HelpTooltips constructor.
     *
     * @param textureManager Texture manager
     * @param renderer       Renderer
     */
    public HelpTooltips(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    /**
     * @return Logging tag.
     */
    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Both textures are loaded hidden; they become visible only when a fade-in starts.
     */
    @Override
    public synchronized boolean loadTexturesDeferred() {
        mTooltipTexture.loadTexture();
        mTooltipTexture.setVisibility(false);

        mGradientTexture.loadTexture();
        mGradientTexture.setVisibility(false);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing was loaded, so there is nothing to release.
        if (!isTexInitialized()) {
            return;
        }
        mTooltipTexture.unloadTexture();
        mGradientTexture.unloadTexture();
    }

    @Override
    public @NonNull Collection<StateKey> getStatesToListenFor() {
        // @formatter:off
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_KEY)
                .add(CameraModeSwitch.MODE_CHANGE_KEY)
                .add(Main.CLOSE_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_KEY)
                .add(SingleShotStates.SINGLE_SHOT_KEY)
                .add(VideoStates.VIDEO_CALL_CAPTURE_KEY)
                .add(ViewfinderStates.VIEWFINDER_KEY)
                .add(TopBarStates.TOP_BAR_KEY)
                .add(GalleryStates.GALLERY_OPENING_KEY)
                .build();
        // @formatter:on
    }

    /**
     * Only the first matching branch of the if-else chain runs; afterwards the current tooltip is
     * asked once more whether this change dismisses it. Hiding clears mCurrentTooltip but keeps
     * the tooltip eligible, while dismissing marks it permanently through markDismissed.
     */
    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        // Each tooltip restores its dismissed state from settings before it can be checked.
        if (StateHelper.isExitingAppInit(change)) {
            initializeTooltips();
        }
        else if (StateHelper.isEnteringIdle(change)) {
            // Only check tooltips when we were hiding them
            if (mHideTooltip) {
                // Idle is the only state that lifts suppression, and only a suppressed-to-idle
                // transition re-runs checkTooltips, so repeated idle entries do not relay out the
                // tooltip.
                mHideTooltip = false;
                checkTooltips();
            }
        }
        else if (change.isEntering(CameraModeSwitch.MODE_KEY)
                 || change.isEntering(PhotoRollStates.PHOTO_ROLL_KEY)
                 || change.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                 || change.isEntering(VideoStates.VIDEO_CALL_CAPTURE_KEY)
                 || change.isEntering(ViewfinderStates.VIEWFINDER_KEY)) {
            // Busy or capture states suppress tooltips until the next idle, without marking them
            // dismissed.
            mHideTooltip = true;
            if (mCurrentTooltip != null) {
                hideCurrentTooltip();
            }
        }
        else if (change.isExiting(CameraModeSwitch.MODE_KEY)
                && !SettingsHelper.isPhotoMode()) {
            // Leaving a mode switch into a non-photo mode ends tutorial playback.
            // resetForPlayTutorial(false) only clears the flag, and any visible tooltip is hidden.
            if (ARselfieApp.getInstance().isPlayingTutorial()) {
                resetForPlayTutorial(false);

                if (mCurrentTooltip != null) {
                    hideCurrentTooltip();
                }
            }
        }
        else if (change.isEntering(Main.CLOSE_KEY)
                || change.isEntering(GalleryStates.GALLERY_OPENING_KEY)) {
            // Closing the app or opening the gallery ends tutorial playback as well, and
            // suppresses and hides the tooltip.
            if (ARselfieApp.getInstance().isPlayingTutorial()) {
                resetForPlayTutorial(false);
            }
            mHideTooltip = true;
            if (mCurrentTooltip != null) {
                hideCurrentTooltip();
            }
        }
        else if (change.isEntering(TopBarStates.TOP_BAR_KEY)) {
            // Opening the top bar either dismisses the tooltip for good or, when the tooltip
            // declines, suppresses it. With the base shouldDismiss, which returns false, this
            // always takes the hide path.
            if (mCurrentTooltip != null && mCurrentTooltip.shouldDismiss(change)) {
                dismissCurrentTooltip();
            }
            else {
                mHideTooltip = true;
                if (mCurrentTooltip != null) {
                    hideCurrentTooltip();
                }
            }
        }

        // Checked for every change. After a hide branch mCurrentTooltip is null, so this only
        // matters for changes that left the tooltip in place.
        if (mCurrentTooltip != null && mCurrentTooltip.shouldDismiss(change)) {
            dismissCurrentTooltip();
        }
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {
        // Dismissal does not consume the key; the event still goes to the base handler, whose
        // result is returned.
        if (mCurrentTooltip != null && mCurrentTooltip.shouldDismiss(keyEvent)) {
            dismissCurrentTooltip();
        }

        return super.onKeyEvent(keyCode, keyEvent);
    }

    @Override
    public synchronized boolean onPreDraw(float[] currTransform, float[] limits, float[] surface2screen) {
        // Advances any running fade each frame. Returns the tooltip texture's visibility, which is
        // false from load, hide or dismiss until the next fade-in starts.
        mAnimationTracker.animationUpdate(currTransform);

        return mTooltipTexture.isVisible();
    }

    @Override
    public synchronized void onDraw(float[] currTransform, float[] limits, float[] surface2screen) {
        // Both textures are drawn each frame, with the gradient issued before the tooltip.
        mGradientTexture.draw(currTransform, surface2screen);
        mTooltipTexture.draw(currTransform, surface2screen);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSize, PreviewSize fullScreenSize) {
        // Do nothing
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Touches reach the tooltip texture only once textures are loaded; before that the event
        // is reported as not handled.
        return isTexInitialized() && mTooltipTexture.onUiEvent(event);
    }

    @Override
    public void onRotate(int orientation) {
        // The current tooltip is laid out again only if tooltips are not suppressed, it still
        // passes shouldShow and it is rotatable. setCurrentTooltip with the same tooltip signals
        // focus loss, and the fade-in end restores focus.
        super.onRotate(orientation);

        if (isTexInitialized() && !mHideTooltip && mCurrentTooltip != null) {
            if (mCurrentTooltip.shouldShow(mTextureManager) && mCurrentTooltip.mCanRotate) {
                setCurrentTooltip(mCurrentTooltip);
                animateDisplayCurrentTooltip();
            }
        }
    }

    private void initializeTooltips() {
        // Each tooltip recomputes mDismissed; for CinemaViewfinderTooltip this comes from the
        // first-time-use setting.
        for (Tooltip tooltip : mTooltips) {
            tooltip.initialize();
        }
    }

    /**
     * Only turning playback on re-initializes tooltips, making previously dismissed ones eligible
     * again; turning it off just clears the app flag.
     */
    private void resetForPlayTutorial(boolean playTutorial) {
        ARselfieApp.getInstance().setPlayingTutorial(playTutorial);
        if (playTutorial) {
            initializeTooltips();
        }
    }

    /**
     * The array order is the priority: the first tooltip that passes shouldShow wins, and the loop
     * stops there even if it is already current. If none passes, the current tooltip is left
     * unchanged.
     */
    private void checkTooltips() {
        for (Tooltip tooltip : mTooltips) {
            if (tooltip.shouldShow(mTextureManager)) {
                if (mCurrentTooltip != tooltip) {
                    setCurrentTooltip(tooltip);
                    animateDisplayCurrentTooltip();
                }
                break;
            }
        }
    }

    /**
     * Layout runs in two passes. The first updateDisplay sizes the texture from the tooltip's
     * design size, the texture fits itself to the content, and the measured size is stored back
     * divided by surface density. The second updateDisplay then positions the tooltip using that
     * measured size.
     */
    private void setCurrentTooltip(Tooltip tooltip) {
        // Stop receiving UI events from the current tooltip
        if (mCurrentTooltip != null) {
            // The outgoing tooltip loses focus first; on rotation it is the same tooltip, which
            // regains focus when the fade-in ends.
            mCurrentTooltip.onCurrentChanged(false, mTextureManager);
        }

        mCurrentTooltip = tooltip;

        // Only rotatable tooltips follow the display orientation; others keep the texture's last
        // orientation.
        if (mCurrentTooltip.mCanRotate) {
            mTooltipTexture.setDisplayOrientation(mOrientation);
        }

        mCurrentTooltip.updateDisplay(mRenderer, mTextureManager, mOrientation);
        mTooltipTexture.setViewSize(mCurrentTooltip.mTextureSize);
        mTooltipTexture.setContent(mCurrentTooltip.mTitleResource,
                mCurrentTooltip.mTextResource, mCurrentTooltip.mActionResource);
        mTooltipTexture.setArrowDirection(mCurrentTooltip.mArrowDirection, mCurrentTooltip.mArrowPosition);

        mTooltipTexture.adjustHeight();
        mTooltipTexture.adjustWidth();

        // Converts the measured pixel layout back into density-independent units. For example,
        // 480×160 at density 2 becomes 240×80, which updateDisplay multiplies back to 480×160.
        SizeF size = new SizeF(mTooltipTexture.getLayoutSize().x / mRenderer.getSurfaceDensity(),
                mTooltipTexture.getLayoutSize().y / mRenderer.getSurfaceDensity());
        mCurrentTooltip.setSize(size);
        // Repeated so the position, which depends on mTextureSize, reflects the measured height
        // rather than the design size.
        mCurrentTooltip.updateDisplay(mRenderer, mTextureManager, mOrientation);

        mTooltipTexture.setPostTranslation(mCurrentTooltip.mTexturePosition);
        mGradientTexture.setPostScale(mCurrentTooltip.mGradientSize);
        mGradientTexture.setPostTranslation(mCurrentTooltip.mGradientPosition);
        mGradientTexture.setPreRotation(mCurrentTooltip.mGradientRotation);
    }

    /**
     * Dismissal hides both textures, removes focus, persists the dismissal and clears the current
     * tooltip. Unless tooltips are suppressed, the next eligible one is then faded in.
     */
    private void dismissCurrentTooltip() {
        mTooltipTexture.setVisibility(false);
        mGradientTexture.setVisibility(false);
        if (mCurrentTooltip != null) {
            mCurrentTooltip.onCurrentChanged(false, mTextureManager);
            mCurrentTooltip.markDismissed();
            mCurrentTooltip = null;
        }

        if (!mHideTooltip) {
            checkTooltips();
        }
    }

    /**
     * Unlike dismissal this neither marks the tooltip nor calls onCurrentChanged, so the same
     * tooltip is selected again on the next idle check.
     */
    private void hideCurrentTooltip() {
        mTooltipTexture.setVisibility(false);
        mGradientTexture.setVisibility(false);
        mCurrentTooltip = null;
    }

    /**
     * Fades alpha from 0 to 1. Visibility is switched on at alpha 0 in onAnimationStart, so no
     * full-alpha frame appears, and focus is granted only at the end.
     */
    private void animateDisplayCurrentTooltip() {
        // @formatter:off
        GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The fade-in does nothing if the tooltip was hidden before its first frame ran.
                if (mCurrentTooltip == null) {
                    return;
                }
                mTooltipTexture.setAlpha(0f);
                mTooltipTexture.setVisibility(true);

                mGradientTexture.setAlpha(0f);
                mGradientTexture.setVisibility(mCurrentTooltip.mHasGradient);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                mTooltipTexture.setAlpha(value);
                mGradientTexture.setAlpha(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A tooltip hidden during the fade-in gets no focus callback.
                if (mCurrentTooltip != null) {
                    mCurrentTooltip.onCurrentChanged(true, mTextureManager);
                }
            }
        }, FADE_IN_DURATION, 0f, 1f, Animation.RepeatMode.RESTART, 0);
        // @formatter:on

        anim.startAnimation(mTooltipTexture, mOrientation);
        mAnimationTracker.addAnimation(anim, FADE_IN_ANIM);
    }

    /**
     * Fades alpha from 1 to 0, then dismisses permanently. If the tooltip was hidden meanwhile,
     * dismissCurrentTooltip only hides the textures and rechecks when not suppressed.
     */
    private void animateDismissCurrentTooltip() {
        // @formatter:off
        GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void applyValue(Animation animation, float value) {
                mTooltipTexture.setAlpha(value);
                mGradientTexture.setAlpha(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissCurrentTooltip();
            }
        }, FADE_OUT_DURATION, 1f, 0f, Animation.RepeatMode.RESTART, 0);
        // @formatter:on

        anim.startAnimation(mTooltipTexture, mOrientation);
        mAnimationTracker.addAnimation(anim, FADE_OUT_ANIM);
    }

    /**
     * Tap-to-record hint, shown in photo mode while the face-filter first-use setting is true;
     * dismissing it writes that setting false. It has no title and no gradient, it rotates with
     * the display, and it is placed next to the shutter button.
     */
    private static class CinemaViewfinderTooltip extends Tooltip {
        protected static final float DEFAULT_WIDTH = 240.0f;
        protected static final float DEFAULT_HEIGHT = 80.0f;

        /**
         * Half of this padding, scaled by density, separates the tooltip from the button; at
         * density 3 that is 20 × 3 / 2 = 30.
         */
        protected static final float BUTTON_PADDING = 20.0f;

        private static final SizeF SIZE = new SizeF(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        /**
         * Uses mask 0, no title, the record-video text and a got-it action, with a 240×80 design
         * size. The arrow initially points down, with no gradient and rotation allowed.
         */
        CinemaViewfinderTooltip() {
            // @formatter:off
            super(0,
                    R.string.tooltip_tap_to_record_video,
                    R.string.dialog_got_it,
                    SIZE,
                    TooltipTexture.ArrowDirection.BOTTOM,
                    false,
                    true);
            // @formatter:on
        }

        /**
         * The first-use setting is the source of truth: true means not yet dismissed.
         */
        @Override
        void initialize() {
            // check when the user came in first time
            mDismissed = !(boolean) SettingsManager.get(SettingsManager.FIRST_TIME_USE_FACE_FILTERS)
                    .getValue();
        }

        @Override
        void markDismissed() {
            // The setting is persisted as well as the flag, so initialize keeps the tooltip
            // dismissed on later app inits.
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_FACE_FILTERS, false);
            mDismissed = true;
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int orientation) {
            // The base pass sets mTextureSize from mSize and resets the position and arrow offset
            // before they are recomputed here.
            super.updateDisplay(renderer, textureManager);

            ShutterButton button = (ShutterButton) textureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON);
            Vector3F buttonPos = button.getPosition();
            PointF buttonSize = button.getLayoutSize();

            // For an orientation other than 0, 90, 180 or 270, pos stays 0 and the arrow keeps its
            // previous direction.
            float pos = 0.0f;
            float textureInterval = BUTTON_PADDING * renderer.getSurfaceDensity() / 2.0f;

            // Each case offsets y by the button's half height, half the tooltip's extent along y
            // and the padding interval. At 90 and 270 the width is used because the rotated
            // tooltip lies sideways. Example at 0: button y 100, height 200, tooltip height 160,
            // interval 30 gives 100 + 100 + 80 + 30 = 310.
            switch (orientation) {
                case 0:
                    mArrowDirection = TooltipTexture.ArrowDirection.BOTTOM;
                    pos = buttonPos.y + buttonSize.y / 2 + mTextureSize.height / 2.0f + textureInterval;
                    break;
                case 90:
                    mArrowDirection = TooltipTexture.ArrowDirection.LEFT;
                    pos = buttonPos.y + buttonSize.y / 2 + mTextureSize.width / 2.0f + textureInterval;
                    break;
                case 180:
                    mArrowDirection = TooltipTexture.ArrowDirection.TOP;
                    pos = buttonPos.y + buttonSize.y / 2 + mTextureSize.height / 2.0f + textureInterval;
                    break;
                case 270:
                    mArrowDirection = TooltipTexture.ArrowDirection.RIGHT;
                    pos = buttonPos.y + buttonSize.y / 2 + mTextureSize.width / 2.0f + textureInterval;
                    break;
            }

            // Only y varies; x and z stay 0.
            mTexturePosition.set(0.0f, pos, 0);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            // All three checks must hold: not dismissed, photo mode, and the first-use setting
            // still true.
            return super.shouldShow(textureManager)
                    && SettingsHelper.isPhotoMode()
                    && (boolean) SettingsManager.get(SettingsManager.FIRST_TIME_USE_FACE_FILTERS).getValue();
        }
    }

    /**
     * Base class for a help tooltip.
     */
    private static abstract class Tooltip {
        // @formatter:off
        final long mMask;
        /**
         * The seven-argument constructor sets this to 0.
         */
        final int mTitleResource;
        final int mTextResource;
        final boolean mHasGradient;
        final boolean mCanRotate;

        int mActionResource;
        /**
         * mTextureSize holds mSize scaled by surface density, while mSize is in
         * density-independent units and is replaced by the measured size in setCurrentTooltip.
         */
        PreviewSize mTextureSize = new PreviewSize();
        Vector3F mTexturePosition = new Vector3F();
        SizeF mSize;

        /**
         * Read by setCurrentTooltip to place and orient the gradient texture.
         */
        Vector3F mGradientPosition;
        Vector3F mGradientSize;
        Rotation mGradientRotation;

        float mArrowPosition;
        TooltipTexture.ArrowDirection mArrowDirection;

        /**
         * Written by initialize and markDismissed and read by the base shouldShow.
         */
        boolean mDismissed;
        // @formatter:on

        Tooltip(long mask, int textResource, int actionResource, SizeF size,
                TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            // Delegates with a title resource of 0.
            this(mask, 0, textResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        Tooltip(long mask, int titleResource, int textResource,
                int actionResource, SizeF size,
                TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            mMask = mask;
            mTitleResource = titleResource;
            mTextResource = textResource;
            mActionResource = actionResource;
            mSize = size;
            mArrowDirection = arrowDirection;
            mHasGradient = hasGradient;
            mCanRotate = canRotate;
        }

        void updateDisplay(iRenderer renderer, iTextureManager textureManager) {
            // The cast truncates: 240 × 1.5 gives 360, and 80 × 2.625 gives 210.
            mTextureSize.width = (int) (mSize.getWidth() * renderer.getSurfaceDensity());
            mTextureSize.height = (int) (mSize.getHeight() * renderer.getSurfaceDensity());

            // Position and arrow offset reset on every pass, so an override starts from a clean
            // state.
            mTexturePosition.set(0.0f, 0.0f, 0.0f);
            mArrowPosition = 0.0f;
        }

        /**
         * The base version ignores orientation; CinemaViewfinderTooltip overrides it to use it.
         */
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int orientation) {
            updateDisplay(renderer, textureManager);
        }

        void updateActionResource(int resource) {
            mActionResource = resource;
        }

        /**
         * Should the tooltip be dismissed by the event of this change
         *
         * @param change State change event.
         * @return True if the tooltip should be dismissed and not shown again.
         */
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> change) {
            // The base never dismisses on state changes.
            return false;
        }

        /**
         * Should the tooltip be dismissed by this key event
         *
         * @param key Key event
         */
        boolean shouldDismiss(KeyEvent key) {
            return false;
        }

        /**
         * Callback for when the tooltip is set as the tooltip in focus
         *
         * @param inFocus       True if the tooltip has gained focus, false if not.
         * @param textureManager Texture manager.
         */
        void onCurrentChanged(boolean inFocus, iTextureManager textureManager) {
        }

        /**
         * Check for whether the tooltip should be shown or not.
         *
         * @param textureManager Texture manager.
         * @return True if the tooltip should be displayed on the screen, false if not.
         */
        boolean shouldShow(iTextureManager textureManager) {
            // The base eligibility rule is only that the tooltip has not been dismissed; overrides
            // add conditions.
            return !mDismissed;
        }

        /**
         * Initializes the tooltip based on user preferences and other factors.
         */
        abstract void initialize();

        /**
         * Mark this tooltip as shown by user.
         */
        abstract void markDismissed();

        /**
         * Called with the measured size before the second layout pass.
         */
        public void setSize(SizeF size) {
            mSize = size;
        }
    }
}
