/*
 * Draws a GL top bar of camera setting buttons (flash, torch, timer) and a drop-down list of
 * values for the selected button, all driven by camera state machine events. stateChanged handles
 * the state keys: a mode switch rebuilds the buttons in updateSettingsForMode, idle fades the bar
 * in, and capture or gallery states dim or fade it. Tapping a button stores mSelectedSettingIdx
 * and dispatches TOP_BAR_OPEN. Entering TOP_BAR_IDLE then builds the list in showDropDownList, and
 * onListSizeChange places it over that column. Tapping a list item applies its value and
 * dispatches TOP_BAR_UPDATE. Fades run on the GL thread through the show and hide runnables, and
 * the fade collision policy sets the alpha cap they fade to.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.limitbrightness.BatterySaverLimiter;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.GridLayoutTexture;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.SettingTopBarButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.TopBarControlsTexture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Top bar showing the camera setting buttons and their drop down lists
 */
public class SettingTopBar extends iGlComponent implements ListTexture.ListSizeChanged,
        ExposureStateMachine.ExposureListener, BatterySaverLimiter.BatterySaverListener {

    private static final String TAG = "SettingTopBar";

    /**
     * Duration passed to both the show and the hide GeneralAnimation.
     */
    public static final int FADE_DURATION = 200;
    /**
     * These colors are read from the app instance when the class loads, so ARselfieApp must
     * already exist by then. BACKGROUND_COLOR fills the drop-down list, and the TO/FROM pair forms
     * the background frame's four corner colors.
     */
    private static final int BACKGROUND_COLOR =
                    ARselfieApp.getInstance().getColor(R.color.topbar_list_background);
    private static final int BACKGROUND_COLOR_TO =
                    ARselfieApp.getInstance().getColor(android.R.color.transparent);
    private static final int BACKGROUND_COLOR_FROM =
                    ARselfieApp.getInstance().getColor(R.color.primary_gradient_background);

    /** List has a fixed item width of 144 dp */
    private static final float LIST_ITEM_WIDTH = 144f;
    /** List has a fixed item height of 48 dp */
    private static final float LIST_ITEM_HEIGHT = 48f;
    /** Offset (in dp) of the drop down from the selected setting in portrait */
    private static final float DIST_EDGE_VERTICAL = 24f;
    /** Margin (in dp) for large screens and the landscape icon position */
    private static final float DIST_EDGE_HORIZONTAL = 32f;
    /** Max alpha value for the top bar background and icons */
    private static final float MAX_ALPHA = 1.0f;

    /**
     * Candidate settings in button order, left to right. Only those with more than one allowed
     * value make it into mSupportedSettings.
     */
    private static final List<SettingsManager.Key> SETTINGS_MAP = new ArrayList<>();

    /** The height of the top bar background */
    public static final int BG_HEIGHT = 48;
    /**
     * Used in dp as the background frame's vertical post-scale in loadTextures.
     */
    public static final float TOP_BAR_MIN_MARGIN = 24;
    /**
     * Vertical drift in dp allowed after a handled press before the touch is cancelled in
     * onUiEvent.
     */
    private static final float TOUCH_THRESHOLD = 5;
    /**
     * Extra dp the bar is moved toward the top on large screens when hasSoftTSB() is false.
     */
    public static final int MARGIN_TOP_18V9_NONAV = 32;

    static {
        SETTINGS_MAP.addAll(Arrays.asList(
            SettingsManager.FLASH, SettingsManager.TORCH,
            SettingsManager.TIMER));
    }

    /**
     * Drawn in this order: background, then buttons, then the drop-down list on top.
     */
    private FrameTexture mBackgroundTex;
    private GridLayoutTexture mTopBarTexture;
    private ListTexture mDropDownListTexture;

    /**
     * Insertion order matches mSupportedSettings. Iteration therefore follows the column order and
     * the indexes used by mSelectedSettingIdx.
     */
    private Map<SettingsManager.Key, SettingTopBarButtonTexture> mTopBarSettingsList;
    private List<SettingsManager.Key> mSupportedSettings;
    /**
     * Pool of drop-down item textures reused across settings. It only grows here, and
     * unloadTextures empties it.
     */
    private List<TopBarControlsTexture> mDropDownList;

    private ListAdapter mDropDownListAdapter;
    private ListAdapter mTopBarSettingsAdapter;

    /**
     * -1 means no button is selected. The drop-down's overridden setVisibility resets it to -1
     * each time the list is hidden.
     */
    private int mSelectedSettingIdx = -1;
    private float mDensity;
    /**
     * Recorded on each down or up event and used as the reference for the move threshold.
     */
    private PointF mDownPosition;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * IDs passed to mAnimationTracker with the running fade. SHOW is the message code for a
     * delayed show.
     */
    private static final int ANIM_FADE_IN = 1;
    private static final int ANIM_FADE_OUT = 2;
    private static final int SHOW = 100;
    /**
     * When the flash setting's value is 2, this picks the flash button icon: 55 if true, 54 if
     * false.
     */
    private boolean mFlashRequired = false;
    /**
     * True when the last down or up event was consumed by the list or the bar. Only then are move
     * events examined.
     */
    private boolean mHandled;
    /**
     * Set in onSurfaceChanged. When false, a finished show makes the bar clickable even if the
     * collision policy disables clicks.
     */
    private boolean mIsWideScreen;

    /**
     * Handler created without a looper, so it uses the looper of the constructing thread.
     * animateShow uses it for a delayed show, and it forwards the show to the GL thread.
     */
    private Handler mShowHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (SHOW == msg.what) {
                mRenderer.runOnGlThread(mShowRunnable);
            }
            return true;
        }
    });

    /** Max alpha of the overlay when shown after another component (i.e. shutter) has diminished it */
    private float mMaxAlpha = MAX_ALPHA;
    /**
     * mCacheAlpha holds the bar alpha captured on entering the capture timer. mUseCacheAlpha is a
     * one-shot flag telling the next show to fade back to that value.
     */
    private float mCacheAlpha;
    private boolean mUseCacheAlpha;
    /**
     * Set by animateShow and animateHide when a fade is queued, and cleared when it ends or is
     * cancelled. While true, the collision policy leaves alpha alone.
     */
    private boolean mAnimationRunning;

    /**
     * Dims the bar when another component overlaps it. The alpha it applies becomes mMaxAlpha, so
     * later shows fade only up to that cap.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {

        @Override
        protected void applyAlpha(float newAlpha) {
            // Skipped during a fade so the policy and the animation do not overwrite each other's
            // alpha.
            if (mAnimationRunning) {
                return;
            }
            mMaxAlpha = newAlpha;
            mBackgroundTex.setAlpha(newAlpha);
            mTopBarTexture.setAlpha(newAlpha);
        }

        @Override
        protected Texture getTexture() {
            return mBackgroundTex;
        }

        @Override
        protected void setClickEnable(boolean b) {
            setClickable(b);
        }
    };

    /** Show the top bar Runnable */
    private Runnable mShowRunnable = new Runnable() {

        @Override
        public void run() {
            // Check if the texture is ready to display
            if (!isTexInitialized()) {
                return;
            }

            // Example: the timer starts at alpha 0.5, so mCacheAlpha becomes 0.5. The timer then
            // finishes without a cancel, so this show fades back to 0.5. The flag is then cleared,
            // so later shows use mMaxAlpha.
            float newAlpha = mUseCacheAlpha ? mCacheAlpha : mMaxAlpha;
            if (mUseCacheAlpha) {
                mUseCacheAlpha = false;
            }
            // Fades from the bar's current alpha, so a show that interrupts a half-done hide
            // continues from wherever that hide left off.
            Animation tAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Textures are made visible first, because a completed hide turned them off.
                    // Rendering stays continuous for the length of the fade.
                    mBackgroundTex.setVisibility(true);
                    mTopBarTexture.setVisibility(true);
                    mTopBarTexture.setDisplayOrientation(mOrientation);
                    mTopBarTexture.requestRenderContinuously(mTopBarTexture);
                    mRenderer.requestRenderContinuesly(SettingTopBar.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    synchronized (SettingTopBar.this) {
                        // Returns to render-on-dirty and restores clicks: clicks are enabled when
                        // the collision policy allows them or when the surface is not HD
                        // widescreen.
                        mTopBarTexture.requestRenderWhenDirty(mTopBarTexture);
                        mRenderer.requestRenderWhenDirty(SettingTopBar.this);
                        setClickable(
                                mCollisionPolicy.isClickEnabled() || !mIsWideScreen);
                    }
                    mAnimationRunning = false;
                }

                @Override
                public void onAnimationCancel(Animation animation) {
                    mAnimationRunning = false;
                }

                @Override
                public void applyValue(Animation animation, float value) {
                    synchronized (SettingTopBar.this) {
                        mBackgroundTex.setAlpha(value);
                        mTopBarTexture.setAlpha(value);
                    }
                }

            }, FADE_DURATION, mTopBarTexture.getAlpha(),
                    newAlpha, Animation.RepeatMode.RESTART, 0);

            // Any running fade is cancelled before this one starts. The lock is the same one
            // applyValue takes, so alpha writes never interleave.
            synchronized (SettingTopBar.this) {
                mAnimationTracker.cancelAnimations();
                tAnim.startAnimation(mTopBarTexture, mOrientation);
                mAnimationTracker.addAnimation(tAnim, ANIM_FADE_IN);
            }
        }
    };

    /** Hide the top bar Runnable */
    private Runnable mHideRunnable = new Runnable() {

        @Override
        public void run() {
            // Check if the texture is ready to display
            if (!isTexInitialized()) {
                return;
            }
            Animation tAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Clicks are disabled as soon as the fade-out begins, not when it ends.
                    setClickable(false);
                    mTopBarTexture.requestRenderContinuously(mTopBarTexture);
                    mRenderer.requestRenderContinuesly(SettingTopBar.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    synchronized (SettingTopBar.this) {
                        // Textures are hidden only when the fade completes. A show that cancels
                        // this fade part way therefore keeps them visible.
                        if (!animation.isCanceled()) {
                            setVisible(false);
                        }
                        mTopBarTexture.requestRenderWhenDirty(mTopBarTexture);
                        mRenderer.requestRenderWhenDirty(SettingTopBar.this);
                    }
                    mAnimationRunning = false;
                }

                @Override
                public void onAnimationCancel(Animation animation) {
                    mAnimationRunning = false;
                }

                @Override
                public void applyValue(Animation animation, float value) {
                    synchronized (SettingTopBar.this) {
                        mBackgroundTex.setAlpha(value);
                        mTopBarTexture.setAlpha(value);
                    }
                }

            }, FADE_DURATION, mTopBarTexture.getAlpha(), 0f,
                    Animation.RepeatMode.RESTART, 0);

            synchronized (SettingTopBar.this) {
                mAnimationTracker.cancelAnimations();
                tAnim.startAnimation(mTopBarTexture, mOrientation);
                mAnimationTracker.addAnimation(tAnim, ANIM_FADE_OUT);
            }
        }
    };

    /** Callback for the list dropped down list. */
    private ListTexture.OnItemClickListener mDropDownListener
            = new ListTexture.OnItemClickListener() {

        @Override
        public void onEmptySpaceTouched(ListTexture texture) {
            // Closing goes through the state machine, whose exit from TOP_BAR_IDLE then hides the
            // list in stateChanged.
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_CLOSE));
        }

        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture item, int index) {

            // Clears the highlight on every pooled item, including ones not in the current list,
            // so only the touched item is left selected.
            Iterator<TopBarControlsTexture> it = mDropDownList.iterator();
            while (it.hasNext()) {
                TopBarControlsTexture dropDownListItem = it.next();
                dropDownListItem.setSelected(false);
            }

            ((TopBarControlsTexture)item).setSelected(true);
            mDropDownListTexture.setDirty();
        }

        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture item, int index) {

            ((TopBarControlsTexture)item).applyValue();
            Bundle tData = new Bundle();
            // mSelectedSettingIdx is valid here, because the list is only visible while a button
            // is selected. Hiding the list resets the index.
            tData.putString("SETTING",
                    mSupportedSettings.get(mSelectedSettingIdx).mName);

            for (SettingsManager.Key a : mTopBarSettingsList.keySet()) {
                SettingTopBarButtonTexture topBarListItem = mTopBarSettingsList.get(a);
                topBarListItem.updateIcon();
                // The flash button's icon then depends on mFlashRequired whenever the flash value
                // is 2, overriding the icon updateIcon picked.
                if (a.equals(SettingsManager.FLASH)) {
                    if (2 == ((Integer) SettingsManager.get(SettingsManager.FLASH).getValue()).intValue()) {
                        topBarListItem.setIcon(mFlashRequired ? 55 : 54);
                    }
                }
            }

            mTopBarTexture.setDirty();
            // The trigger carries the changed setting's name under the key "SETTING".
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_UPDATE, tData));
        }

        @Override
        public void onItemClick(ListTexture listTexture, Texture item, int index) {
        }
    };

    /** Callback for item click on the top bar. */
    private ListTexture.OnItemClickListener mTopBarListener
            = new ListTexture.OnItemClickListener() {

        @Override
        public void onEmptySpaceTouched(ListTexture texture) {
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_CLOSE));
        }

        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture item, int index) {
            // Touch-down on a button only checks canClickable and does nothing else.
            if (!((SettingTopBarButtonTexture)item).canClickable()) {
                return;
            }

        }

        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture item, int index) {
            if (!((SettingTopBarButtonTexture)item).canClickable()) {
                return;
            }

            final int itemIndex = index;
            // Tapping the button whose list is already open closes it instead of reopening it.
            if (mSelectedSettingIdx == itemIndex && mDropDownListTexture.isVisible()) {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_CLOSE));
                return;
            }
            // Hiding first resets mSelectedSettingIdx to -1 through the overridden setVisibility.
            // The posted task then sets the new index after that reset. Once TOP_BAR_IDLE is
            // entered or re-entered, stateChanged reads this index in showDropDownList.
            hideDropDownList();
            mHandler.post(() -> {
                mSelectedSettingIdx = itemIndex;
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_OPEN));
            });
        }

        @Override
        public void onItemClick(ListTexture listTexture, Texture item, int index) {
        }
    };

    @Override
    public void onChange() {
        // Set the background color of the top bar
        if (isTexInitialized()) {
            setBackgroundColor();
        }
    }

    public SettingTopBar(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // Gradient corners are {TO, TO, FROM, FROM}. setBackgroundColor rebuilds the same array
        // when battery saver is not limiting.
        mBackgroundTex = new FrameTexture(mRenderer,
                new int[] {BACKGROUND_COLOR_TO, BACKGROUND_COLOR_TO,
                        BACKGROUND_COLOR_FROM, BACKGROUND_COLOR_FROM}, false);
        mTopBarTexture = new GridLayoutTexture(textureManager, renderer, this);

        mTopBarSettingsList = new LinkedHashMap<>();
        mTopBarSettingsAdapter = new ListAdapter();

        // Every hide path, including setVisible(false), goes through this override. It clears the
        // selection and returns all buttons to ENABLED and unselected.
        mDropDownListTexture = new ListTexture(textureManager, renderer, this) {
            @Override
            public synchronized void setVisibility(boolean isVisible) {
                super.setVisibility(isVisible);
                if (!isVisible) {
                    mSelectedSettingIdx = -1;
                    setTopBarIconAlpha(null,
                            SettingTopBarButtonTexture.ButtonState.ENABLED);
                }
            }
        };

        mSupportedSettings = new ArrayList<>();

        mDropDownList = new ArrayList<>();
        mDropDownListAdapter = new ListAdapter();

        setCollisionPolicy(mFadeCollisionPolicy);
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Only these keys reach stateChanged; its branches test each of them.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_CREATE_STREAMING_REQ_KEY,
                        CameraModeSwitch.MODE_SET_REPEATING_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_TIMER_KEY,
                        TopBarStates.TOP_BAR_IDLE_KEY,
                        VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent) {
        super.stateChanged(changeEvent);

        // Entering idle fades the bar in to its undimmed cap after a 10 delay, but only when some
        // setting is supported.
        if (StateHelper.isEnteringIdle(changeEvent)) {
            if (!mSupportedSettings.isEmpty()) {
                applyAlpha(false);
                animateShow(10);
            }
        } else if (changeEvent.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            // During a single shot, clicks are off and alpha is capped at 0.5. For example,
            // mMaxAlpha 1.0 gives 0.5, and mMaxAlpha 0.3 stays 0.3.
            setClickable(false);
            applyAlpha(true);
        } else if (changeEvent.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // Record the current alpha
            mCacheAlpha = mTopBarTexture.getAlpha();

            // Hide
            animateHide();
        } else if (changeEvent.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // If exit the SS_CAPTURE_TIMER Keep current alpha,
            // Otherwise if timer cancel, just use Max alpha
            Bundle sessionBundle = changeEvent.getContext().getBundle(FsmContext.BundleType.SESSION);
            // A completed timer (no TIMER_CANCEL flag in the session bundle) returns to the alpha
            // captured on entry. A cancelled timer returns to mMaxAlpha.
            mUseCacheAlpha = !sessionBundle.getBoolean("TIMER_CANCEL", false);
            animateShow(0);
        } else if (changeEvent.isExiting(SingleShotStates.SS_CAPTURE_KEY)) {
            applyAlpha(false);
        } else if (changeEvent.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            // A finished mode load resets the collision cap to full alpha.
            resetMaxAlpha(MAX_ALPHA);
        } else if (changeEvent.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            animateHide();
        } else if (changeEvent.isEntering(ErrorState.ERROR_KEY)
                || changeEvent.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || changeEvent.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)) {
            animateHide();
        } else if (changeEvent.isEntering(TopBarStates.TOP_BAR_IDLE_KEY)
                || changeEvent.isReentering(TopBarStates.TOP_BAR_IDLE_KEY)) {
            // Re-entering happens when another button is tapped while a list is open. The list is
            // then rebuilt for the new index.
            showDropDownList();
        } else if (changeEvent.isExiting(TopBarStates.TOP_BAR_IDLE_KEY)) {
            hideDropDownList();
        } else if (changeEvent.isExiting(CameraModeSwitch.MODE_SET_REPEATING_KEY)) {
            // Buttons are rebuilt once the new mode's repeating request is set, because allowed
            // values depend on the current camera.
            updateSettingsForMode();
        } else if (changeEvent.isEntering(CameraModeSwitch.MODE_CREATE_STREAMING_REQ_KEY)) {
            // The exposure listener is added when the streaming request is created and removed
            // when the app closes. It feeds mFlashRequired.
            changeEvent.getContext()
                    .getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE)
                    .addStateListener(this);
        } else if (StateHelper.isEnteringAppClosing(changeEvent)) {
            changeEvent.getContext()
                    .getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE)
                    .removeStateListener(this);
            // Clears the per-session flags so the next session starts with the plain flash icon
            // and uses mMaxAlpha on its first show.
            mFlashRequired = false;
            mUseCacheAlpha = false;
            BatterySaverLimiter.unregisterListener(this);
        } else if (changeEvent.isEntering(VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY)) {
            setClickable(false);
            applyAlpha(true);
        } else if (StateHelper.isExitingAppInit(changeEvent)) {
            // Registration also happens in loadTextures. Both unregister in the closing branch and
            // in unloadTextures.
            BatterySaverLimiter.registerListener(this);
        }
    }

    private void applyAlpha(boolean dimed) {
        // Only the button texture is dimmed; the background keeps its alpha. Dimming caps at 0.5
        // but never raises alpha above mMaxAlpha.
        float newAlpha = dimed ? Math.min(0.5f, mMaxAlpha) : mMaxAlpha;
        mTopBarTexture.setAlpha(newAlpha);
    }

    private void resetMaxAlpha(float newAlpha) {
        mMaxAlpha = newAlpha;
    }

    /**
     * Update icons and settings when camera mode has changed.
     */
    private synchronized void updateSettingsForMode() {
        // Doesn't make sense to perform any actions if we don't know the size yet
        if (mViewSize == null) {
            // Tile widths come from the view size, so nothing can be built before the surface size
            // is known.
            return;
        }

        // The old buttons are snapshotted before the map is cleared, then unloaded on the GL
        // thread.
        final Set<Texture> oldButtons = new HashSet<>(mTopBarSettingsList.values());
        mRenderer.runOnGlThread(() -> unloadSettingButtonTexture(oldButtons, null));

        mTopBarSettingsAdapter.clear();
        mTopBarSettingsList.clear();
        mSupportedSettings.clear();
        String cameraId = SettingsManager.getCurrentCameraId();

        // Example: if flash allows only one value on this camera, only torch and timer become
        // buttons.
        for (SettingsManager.Key key : SETTINGS_MAP) {
            if (SettingsManager.get(key)
                    .getAllowedSupportedValues(cameraId).size() > 1) {
                mSupportedSettings.add(key);
            }
        }

        // With no supported setting the adapter stays empty, so onPreDraw returns false and idle
        // does not show the bar.
        if (mSupportedSettings.size() == 0) {
            return;
        }

        // Example: a 1080 px wide view with 3 settings gives 360 px tiles. The height is 48 dp,
        // which is 132 px at density 2.75.
        final PreviewSize tileSize = new PreviewSize(
                mViewSize.width / mSupportedSettings.size(), (int) (BG_HEIGHT * mDensity));

        for (SettingsManager.Key key : mSupportedSettings) {
            SettingTopBarButtonTexture topBarListItem =
                    new SettingTopBarButtonTexture(mRenderer, key, mTopBarTexture);
            topBarListItem.setViewSize(tileSize);
            topBarListItem.updateIcon();
            topBarListItem.setDisplayOrientation(mOrientation);
            if (key.equals(SettingsManager.FLASH)) {
                if (2 == ((Integer) SettingsManager.get(SettingsManager.FLASH).getValue()).intValue()) {
                    topBarListItem.setIcon(mFlashRequired ? 55 : 54);
                }
            }
            mTopBarSettingsList.put(key, topBarListItem);
        }

        mTopBarTexture.setColumns(mTopBarSettingsList.size());
        mTopBarTexture.setElementFixedSize(tileSize.width, tileSize.height);

        final Set<Texture> newButtons = new HashSet<>(mTopBarSettingsList.values());
        // The adapter is filled only after the new textures load on the GL thread, so the grid
        // never holds unloaded buttons. The callback reads the map when it runs, not when it is
        // posted.
        mRenderer.runOnGlThread(
                () -> loadSettingButtonTexture(newButtons, () -> mTopBarSettingsAdapter.addAll(
                        mTopBarSettingsList.values())));
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDraw(float[] proj, float[] view, float[] meshProjectionMatrix) {
        mBackgroundTex.draw(proj, meshProjectionMatrix);
        mTopBarTexture.draw(proj, meshProjectionMatrix);
        mDropDownListTexture.draw(proj, meshProjectionMatrix);
    }

    @Override
    public void onDrawFbo(float[] proj, float[] view, float[] meshProjectionMatrix) {
        // The background is left out of the FBO pass.
        mTopBarTexture.drawFbo(proj, meshProjectionMatrix);
        mDropDownListTexture.drawFbo(proj, meshProjectionMatrix);
    }

    @Override
    public boolean onPreDraw(float[] proj, float[] view, float[] meshProjectionMatrix) {
        // Advances any running fade before the bar lays out. The result reports whether there are
        // buttons to show.
        mAnimationTracker.animationUpdate(proj);
        mTopBarTexture.onPreDraw(proj, view);
        return !mTopBarSettingsAdapter.isEmpty();
    }

    @Override
    protected boolean loadTextures() {
        // The density must be read first, because every dp size below and in later layout
        // multiplies by it.
        mDensity = mRenderer.getSurfaceDensity();

        mBackgroundTex.loadTexture();
        mBackgroundTex.setPostScale(mViewSize.width / 2f, TOP_BAR_MIN_MARGIN * mDensity, 1f);

        // Coordinates are centered on the view. Example: height 2160 and a scaled background
        // height of 132 give topY = 1080 - 66 = 1014.
        float topY = mViewSize.height / 2f - mBackgroundTex.getScaledHeight() / 2f;
        if (ARselfieApp.getInstance().isLargeScreen()
                && !ARselfieApp.getInstance().hasSoftTSB()) {
            topY -= MARGIN_TOP_18V9_NONAV * mDensity;  // Subtract 32dp margin to top
        }
        mBackgroundTex.setPostTranslation(0, topY, 0);
        mBackgroundTex.setVisibility(true);
        setBackgroundColor();

        // The buttons share the background's translation, so they sit over it.
        mTopBarTexture.setPostTranslation(mBackgroundTex.getPostTranslation());
        mTopBarTexture.setAdapter(mTopBarSettingsAdapter);
        mTopBarTexture.setOnItemClickListener(mTopBarListener);
        mTopBarTexture.loadTexture();

        // Setup Camera Settings Drop Down List
        mDropDownListTexture.setBackgroundColor(BACKGROUND_COLOR);
        mDropDownListTexture.setAdapter(mDropDownListAdapter);
        mDropDownListTexture.setOnItemClickListener(mDropDownListener);
        mDropDownListTexture.setListSizeChangeListener(this);
        mDropDownListTexture.loadTexture();

        mTopBarTexture.setDisplayOrientation(mOrientation);

        BatterySaverLimiter.registerListener(this);

        return true;
    }

    @Override
    protected void unloadTextures() {
        BatterySaverLimiter.unregisterListener(this);
        // Adapters are emptied before their textures unload, so no list still holds unloaded
        // items. The pool is cleared too, so createDropDownList builds new items later.
        mTopBarSettingsAdapter.clear();
        mDropDownListAdapter.clear();
        mBackgroundTex.unloadTexture();
        mTopBarTexture.unloadTexture();
        mDropDownListTexture.unloadTexture();

        for (Texture texture: mTopBarSettingsList.values()) {
            texture.unloadTexture();
        }
        for (Texture texture: mDropDownList) {
            texture.unloadTexture();
        }
        mTopBarSettingsList.clear();
        mDropDownList.clear();
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        // Sets mIsWideScreen, which decides clickability after a show.
        mIsWideScreen = PreviewSize.isAspectRatio(newSize, PreviewSize.AspectRatio.HD_WIDESCREEN);
    }

    @Override
    public PointF getLayoutSize() {
        float w = 0;
        float h = 0;
        // Reports zero size until loadTextures has set the density and view size.
        if (isTexInitialized()) {
            w = mViewSize.width;
            h = BG_HEIGHT * mDensity;
        }
        return new PointF(w, h);
    }

    /**
     * Create the dropdown list from the selected setting key
     * @param key the setting key to use for the drop down list
     */
    private void createDropDownList(final SettingsManager.Key key) {
        // Reuses pooled items by position and creates only the ones missing. Example: a 4-value
        // list after a 3-value list reuses 3 items and creates 1. Only the new item is loaded.
        final Setting mSettingsToShow = SettingsManager.get(key);
        mDropDownListAdapter.clear();
        final List<?> values = mSettingsToShow
                .getAllowedSupportedValues(SettingsManager.getCurrentCameraId());
        PreviewSize tileSize = new PreviewSize(
                (int) (LIST_ITEM_WIDTH * mDensity),
                (int) (LIST_ITEM_HEIGHT * mDensity));

        Set<Texture> listItems = new HashSet<>();
        // Items past values.size() stay in the pool but are not added to the adapter.
        for (int i = 0; i < values.size(); i++) {
            TopBarControlsTexture item;
            if (i < mDropDownList.size()) {
                item = mDropDownList.get(i);
            } else {
                // If we run out of values create new one
                item = new TopBarControlsTexture(mRenderer);
                listItems.add(item);
                mDropDownList.add(item);
            }
            item.setViewSize(tileSize);
            item.setData(key, values.get(i));
        }
        // The adapter fill, the width fix and showing the list run only after any new items load
        // on the GL thread.
        mRenderer.runOnGlThread(() -> loadSettingButtonTexture(listItems, () -> {
            for (int i = 0; i < values.size(); i++) {
                mDropDownListAdapter.add(mDropDownList.get(i));
            }
            adjustWidths();
            mDropDownListTexture.setVisibility(true);
        }));
    }

    private void adjustWidths() {
        // Finds the largest overflow among the items, then widens every item to the first item's
        // width plus that overflow, so all rows match. Example: 432 px items with a largest
        // overflow of 60 all become 492 px.
        float excessWidth = 0f;
        for (Texture texture: mDropDownListAdapter) {
            excessWidth = Math.max(excessWidth,
                    ((TopBarControlsTexture)texture).getExcessWidth());
        }
        if (excessWidth > 0) {
            float originalWidth = mDropDownListAdapter.get(0).getLayoutSize().x;
            for (Texture texture: mDropDownListAdapter) {
                ((TopBarControlsTexture)texture).setViewSize(
                        new PreviewSize((int)(originalWidth + excessWidth),
                                (int)(LIST_ITEM_HEIGHT * mDensity)));
            }
            // Tells the list its items changed size so it can lay out again.
            mDropDownListTexture.onChanged();
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent motionEvent) {
        // Events are ignored while the bar is hidden.
        if (mTopBarTexture.isVisible()) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                    || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mDownPosition = new PointF(motionEvent.getX(), motionEvent.getY());
                // The drop-down list gets the first chance at the event. A down or up that neither
                // the list nor the bar takes closes an open list and is consumed.
                mHandled = mDropDownListTexture.onUiEvent(motionEvent)
                        || mTopBarTexture.onUiEvent(motionEvent);
                if (!mHandled && mDropDownListTexture.isVisible()) {
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_CLOSE));
                    return true;
                }
                return mHandled;
            } else if (mHandled && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // If slide outside the topbar, cancel touch event
                if (Math.abs(motionEvent.getY() - mDownPosition.y)
                        > mRenderer.getSurfaceDensity() * TOUCH_THRESHOLD) {
                    for (SettingTopBarButtonTexture texture : mTopBarSettingsList.values()) {
                        texture.cancelTouch();
                    }
                    mTopBarTexture.cancelTouch();
                    mHandled = false;
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        mTopBarTexture.setDisplayOrientation(mOrientation);
        if (isTexInitialized()) {
            // Rotation changes where the list goes, so its position is recomputed once textures
            // exist.
            onListSizeChange();
        }
    }

    /**
     * Show the top bar
     */
    public synchronized void animateShow(long delay) {
        // A positive delay goes through mShowHandler, which then posts to the GL thread. The flag
        // is set immediately, so the collision policy holds off even while the show is still
        // waiting.
        if (delay > 0) {
            mShowHandler.sendMessageDelayed(mShowHandler.obtainMessage(SHOW), delay);
        } else {
            mRenderer.runOnGlThread(mShowRunnable);
        }
        mAnimationRunning = true;
    }

    private synchronized void animateHide() {
        mRenderer.runOnGlThread(mHideRunnable);
        mAnimationRunning = true;
    }

    /**
     * Run after a batch of textures finishes loading or unloading.
     */
    private interface LoadingCallback {
        void onDone();
    }

    /**
     * Called inside runOnGlThread tasks, so loading happens on the GL thread. The callback is
     * optional and runs after the whole batch.
     */
    private static void loadSettingButtonTexture(Collection<Texture> setting, LoadingCallback loadingCallback) {
        for (Texture texture : setting) {
            texture.loadTexture();
        }

        if (loadingCallback != null) {
            loadingCallback.onDone();
        }
    }

    private static void unloadSettingButtonTexture(Collection<Texture> setting, LoadingCallback loadingCallback) {
        for (Texture texture : setting) {
            texture.unloadTexture();
        }

        if (loadingCallback != null) {
            loadingCallback.onDone();
        }
    }

    /**
     * Mark the active setting button selected and set the state of all other buttons
     * @param activeSetting the active setting which drop down list is showing
     * @param state the new state of other buttons
     */
    private void setTopBarIconAlpha(SettingsManager.Key activeSetting,
            SettingTopBarButtonTexture.ButtonState state) {
        // Keys are compared by identity. A null activeSetting matches no key, so every button gets
        // the given state and is deselected.
        for (SettingsManager.Key key : mTopBarSettingsList.keySet()) {
            SettingTopBarButtonTexture topBarListItem =
                    mTopBarSettingsList.get(key);
            if (key == activeSetting) {
                topBarListItem.setSelected(true);
            } else {
                topBarListItem.setButtonState(state);
                topBarListItem.setSelected(false);
            }
        }
        mTopBarTexture.setDirty();
    }

    /**
     * Sets all the textures that this component manages visible
     * @param isVisible true if visible otherwise false.
     */
    private void setVisible(boolean isVisible) {
        mBackgroundTex.setVisibility(isVisible);
        mTopBarTexture.setVisibility(isVisible);
        // Showing never opens the drop-down; it stays visible only if it already was. Hiding also
        // hides it, which resets the selection.
        mDropDownListTexture.setVisibility(isVisible
                && mDropDownListTexture.isVisible());
    }

    public boolean isVisible() {
        // Visibility follows the background texture, which the show and hide paths toggle along
        // with the buttons.
        return mBackgroundTex.isVisible();
    }

    @Override
    public synchronized void onListSizeChange() {
        // Skipped until a button is selected and its list items exist and are in the adapter.
        if (mSupportedSettings.isEmpty() || mSelectedSettingIdx <= -1
                || mDropDownList.isEmpty() || mDropDownListAdapter.isEmpty()) {
            return;
        }
        mDropDownListTexture.setPreRotation(mOrientation, 0f, 0f, 1f);
        mDropDownListTexture.setDisplayOrientation(mOrientation);
        PointF listSize = mDropDownListTexture.getLayoutSize();
        float itemFixWidth =  mViewSize.width / mSupportedSettings.size();
        float halfScreenWidth = mViewSize.width / 2f;
        // Place the dropdown on top of the selected setting
        float newX = -(mViewSize.width / 2f) + (itemFixWidth / 2f)
                + itemFixWidth * mSelectedSettingIdx;
        float newY;
        // At 90 or 270 degrees the list is rotated, so this branch uses listSize.y as its
        // horizontal extent and listSize.x as its vertical extent.
        if (mOrientation != 0 && mOrientation != 180) {
            PointF itemSize = mDropDownList.get(0).getLayoutSize();
            newY = (mViewSize.height / 2f) - mBackgroundTex.getScaledHeight()
                    - (listSize.x / 2f);
            if (ARselfieApp.getInstance().isLargeScreen()
                    && !ARselfieApp.getInstance().hasSoftTSB()) {
                newY -= (DIST_EDGE_HORIZONTAL * mDensity);
            }

            // If the list would cross the left edge, it is shifted right; if it would cross the
            // right edge, it is shifted left.
            Vector3F position = new Vector3F(newX + (itemSize.y / 2f)
                    - (listSize.y / 2f), newY, 0f);
            // Adjust position to stay within screen
            if (position.x - (listSize.y / 2f) < -halfScreenWidth) {
                position.x = newX - (itemSize.y / 2f) + (listSize.y / 2f); // move right
            }
            if (position.x + (listSize.y / 2f) > halfScreenWidth) { // move left
                position.x = newX + (itemSize.y * 3f / 2f) - (listSize.y / 2f);
            }
            mDropDownListTexture.setPostTranslation(position);
            // Set controls icon position relative to the drop down list
            for (TopBarControlsTexture topBarControlsTexture : mDropDownList) {
                // Each item's icon sits 32 dp from one end of its row, and 270 degrees selects the
                // opposite end from 90.
                topBarControlsTexture.setIconPosition(
                        mOrientation == 270
                                ? (DIST_EDGE_HORIZONTAL * mDensity)
                                : (itemSize.x - (DIST_EDGE_HORIZONTAL * mDensity)));
            }
        } else {
            newY = ((mViewSize.height / 2f) - mBackgroundTex.getScaledHeight()
                    - (listSize.y / 2f));
            if (ARselfieApp.getInstance().isLargeScreen()
                    && !ARselfieApp.getInstance().hasSoftTSB()) {
                newY -= (DIST_EDGE_HORIZONTAL * mDensity);
            }
            // The list's left edge starts padding px left of the column center. Example: a 360 px
            // column at density 3 gives min(180, 72) = 72 px.
            float padding = Math.min(itemFixWidth / 2f, DIST_EDGE_VERTICAL * mDensity);
            // Example: newX 360 and a 432 px list give 504, whose right edge at 720 passes 540.
            // The list then moves so its right edge is newX + padding, giving 216.
            Vector3F position = new Vector3F(newX - padding + (listSize.x / 2f),
                    newY, 0f);
            // Adjust position to stay within screen
            if ((newX > 0f) && (position.x + (listSize.x / 2f) > halfScreenWidth)) {
                // move left
                position.x = newX + padding - (listSize.x / 2f);
            }
            mDropDownListTexture.setPostTranslation(position);
            // Set controls icon position relative to the drop down list
            float iconXPos = (mOrientation == 0)
                    ? newX - (position.x - (listSize.x / 2f))
                    : position.x + (listSize.x / 2f) - newX;
            for (TopBarControlsTexture topBarControlsTexture: mDropDownList) {
                topBarControlsTexture.setIconPosition(iconXPos);
            }
        }
        mDropDownListTexture.setDirty();
    }

    /**
     * No-op; of the exposure callbacks, only onExposureStateChange and onExposureModeChange act.
     */
    @Override
    public void onExposureChange(ExposureStateMachine.ExposureInfo info) {

    }

    @Override
    public void onExposureLockChange(boolean locked) {
    }

    @Override
    public void onExposureFlashStateChange(Integer state, Integer mode) {
    }

    @Override
    public void onExposureStateChange(Integer oldState, Integer newState) {
        // Update the flash icon when the flash-required exposure state changes
        if (2 == ((Integer) SettingsManager.get(SettingsManager.FLASH).getValue()).intValue()) {
            boolean toggled = false;
            // The icon is refreshed when the new state is non-null and not 1, or on a move from 4
            // to 1. Example: 4 to 1 sets mFlashRequired false and shows icon 54; a null new state
            // changes nothing.
            if ((newState != null
                    && (newState != 1))
                    || (oldState != null
                    && (oldState == 4)
                    && (newState != null
                    && (newState == 1)))) {
                toggled = true;
                mFlashRequired = newState == 4;
            }
            if (toggled) {
                updateFlashIcon();
            }
        }
    }

    @Override
    public void onExposureModeChange(int oldState, int newState) {
        // Reset flash required on other exposure modes
        if (newState != 2
                && newState != 4) {
            mFlashRequired = false;
        }
    }

    private void updateFlashIcon() {
        SettingTopBarButtonTexture topBarListItem =
                mTopBarSettingsList.get(SettingsManager.FLASH);
        // The flash button may be absent when flash is not supported for the current camera.
        if (topBarListItem != null) {
            topBarListItem.setIcon(mFlashRequired ? 55 : 54);
        }
        if (isTexInitialized()) {
            mTopBarTexture.onChanged();
        }
    }

    private void setClickable(boolean newValue) {
        // Affects only the button grid; the drop-down list handles its own touches.
        mTopBarTexture.setClickable(newValue);
        mTopBarTexture.setLongClickable(newValue);
        mTopBarTexture.setDraggable(newValue);
    }

    /**
     * Hide the drop down list
     */
    private void hideDropDownList() {
        mDropDownListTexture.setVisibility(false);
    }

    /**
     * Show the drop down list
     */
    private void showDropDownList() {
        // Requires mSelectedSettingIdx to index mSupportedSettings. It is set by the posted task
        // in mTopBarListener before TOP_BAR_OPEN is dispatched.
        SettingsManager.Key enabledSetting = mSupportedSettings.get(mSelectedSettingIdx);
        createDropDownList(enabledSetting);
        // The selected button stays highlighted while every other button goes to LIGHT until the
        // list hides.
        setTopBarIconAlpha(enabledSetting,
                SettingTopBarButtonTexture.ButtonState.LIGHT);
    }

    private void setBackgroundColor() {
        // A solid battery-saver color replaces the gradient only when the limiter is active and
        // the SDK is below Android O.
        if (BatterySaverLimiter.isHandlerLimited()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int color = ARselfieApp.getInstance().getResources()
                    .getColor(R.color.battery_saver_color, null);
            mBackgroundTex.setColors(new int[] {color, color, color, color});
        } else {
            mBackgroundTex.setColors(new int[] {BACKGROUND_COLOR_TO, BACKGROUND_COLOR_TO,
                    BACKGROUND_COLOR_FROM, BACKGROUND_COLOR_FROM});
        }
    }
}
