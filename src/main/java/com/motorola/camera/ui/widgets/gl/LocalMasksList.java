/*
 * Shows a horizontally scrolling row of the face-mask themes returned by MasksManager, followed
 * after a reload by a License entry, with a text tip above it listing the face actions an
 * interactive mask reacts to. Selecting a row applies its theme through MotFaceMask.setMask,
 * refreshes the tip and marks the row selected. Camera state changes drive showing, hiding,
 * dimming and reloading; a reload runs through mHandler, then loads textures on the GL thread.
 * mMaskElements and mLocalThemes share indices, so mCurrentSelection addresses both. Face-action
 * callbacks hide or restore the tip after short delays on the same handler.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.facemask.MasksManager;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.facemask.Theme;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.MasksListStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.callback.LoadingCallback;
import com.motorola.camera.ui.widgets.gl.textures.CircleTouchFeedbackTexture;
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.MaskListElement;
import com.motorola.camera.ui.widgets.gl.textures.ScrollableHorizListTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.Flags;
import com.dranoto.facemask.item.FaceAction;

import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalMasksList extends iGlComponent implements MotFaceMask.FaceActionListener
{
    /**
     * Name given to the trailing entry; a click on an element with this name dispatches the
     * LICENSES trigger instead of selecting a theme.
     */
    private static final String MASK_NAME_LICENSE = "License";

    /**
     * Layout osf mode chooser when there's no tsb
     */
    public static final float PADDING_BOTTOM_WITHOUT_TSB = 160f;

    /**
     * Layout of mode chooser when tsb small is active
     */
    public static final float PADDING_BOTTOM_TSB = 112f;

    /**
     * Layout of mode chooser when tsb large is active. Only applies to 18:9 screen.
     */
    public static final float PADDING_BOTTOM_TSB_18_9 = 144f;

    /**
     * Gap between the top of the list and the bottom of the tip, multiplied by mDensity in
     * setPostTranslation.
     */
    private static final float TIP_PADDING_VERTICAL = 24f;
    /**
     * Margin on each side of the tip; the wrap limit is the view width minus twice this value
     * times mDensity.
     */
    private static final float TIP_PADDING_HORIZONTAL = 32.0f;
    private static final float TIP_TEXT_SIZE_SP = 14.0f;
    /**
     * Milliseconds before the tip reacts to a switch between a face action and no action; added to
     * SystemClock.uptimeMillis.
     */
    private static final int FACE_ACTION_DELAY = 50;
    /**
     * Milliseconds before the tip of a newly selected interactive theme appears.
     */
    private static final int FACE_ACTION_DELAY_INITIAL = 500;
    /**
     * What code of the only message mHandler acts on; it runs reloadFaceFilters on the handler's
     * thread.
     */
    private static final int MSG_RELOAD_FILTERS = 1;

    private enum Flag
    {
        /**
         * Added at the end of loadTexturesDeferred; preShow shows the list only once it is
         * present.
         */
        LOCAL_MASK_ACTIVE;
    }

    private static final String TAG = LocalMasksList.class.getSimpleName();

    /**
     * Surface density, refreshed on deferred load and on surface change; scales every padding
     * constant.
     */
    private float mDensity;
    /**
     * Index of the selected row, valid in both mMaskElements and mLocalThemes; starts at 0 and is
     * never set to the License row's index.
     */
    private int mCurrentSelection;
    private float mTsbOffset;

    /**
     * Copy-on-write, so each loop over the rows works on a snapshot even if a reload clears and
     * refills the list meanwhile.
     */
    private CopyOnWriteArrayList<MaskListElement> mMaskElements = new CopyOnWriteArrayList<>();

    private Theme mCurrentTheme;

    /**
     * True while the last reported face action was an expression rather than NO_ACTION, so the tip
     * is rescheduled only when that changes.
     */
    private boolean mHasActionLastTime = false;

    /**
     * Themes in list order; replaced on every initFaceFilters call and holds no License entry.
     */
    private Vector<Theme> mLocalThemes;

    private Flags<Flag> mFlags = new Flags<>(Flag.class);

    /**
     * Scroll position saved when the app starts closing and restored by updateScrollPosition after
     * a reload or a gallery visit.
     */
    private float mScrollPercent;

    private MaskListElement mLicenseElement;

    /**
     * Set on entering the open gallery and cleared on entering idle, after show has already used
     * it to restore the saved scroll.
     */
    private boolean mLaunchGallery;

    private ListTexture.OnItemClickListener mOnClickListener = new ListTexture.OnItemClickListener() {
        @Override
        public void onItemClick(ListTexture listTexture, Texture texture, int position) {
            String maskName = mMaskElements.get(position).getMaskName();
            if (Util.DEBUG) Log.d(TAG, "onItemClick position:" + position + " maskName:" + maskName);
            // Returning here avoids reapplying the same mask and rescheduling its tip.
            if (mCurrentSelection == position) {
                return;
            }

            // The License row is checked before updateTheme, so its index, one past the last
            // theme, never reaches mLocalThemes.get.
            if (TextUtils.equals(maskName, MASK_NAME_LICENSE)) {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.LICENSES));
            } else {
                mCurrentSelection = position;
                updateTheme(position);
            }
        }

        @Override
        public void onEmptySpaceTouched(ListTexture listTexture) {
        }

        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture texture, int position) {
            // Each row is a MaskListElement, so the cast lets it show its own press feedback.
            MaskListElement element = (MaskListElement)texture;
            element.onTouchDown();
        }

        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture texture, int position) {
            MaskListElement element = (MaskListElement)texture;
            element.onTouchUp();
        }

    };

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread
     * constructing this component; reloads and delayed tip changes both run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (MSG_RELOAD_FILTERS == message.what) {
                reloadFaceFilters();
            }
        }
    };

    /**
     * The scrollable list.
     */
    private ScrollableHorizListTexture mMasksListTexture;

    /**
     * The list adapter.
     */
    private ListAdapter mMasksListAdapter;

    /**
     * The face action tip texture.
     */
    private TextTexture mTipTexture;

    public LocalMasksList(iTextureManager textureManager, iRenderer renderer)
    {
        super(textureManager, renderer);

        mMasksListTexture = new ScrollableHorizListTexture(this, mTextureManager, mRenderer, false);
        mMasksListAdapter = new ListAdapter();
        mTipTexture = new TextTexture(mRenderer, "", TIP_TEXT_SIZE_SP, Color.WHITE, 0);
        mTipTexture.setTypeface(TextTexture.SANS_SERIF);
        mTipTexture.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);

        // Loads themes synchronously and applies the first one as the current mask; the License
        // row is added only by reloadFaceFilters.
        initFaceFilters(renderer.getActivity(), true);

        // Registers for onFaceAction callbacks, which drive the tip visibility.
        MotFaceMask.addActionListener(this);
    }

    /**
     * Load face filters in this thread.
     */
    private void initFaceFilters(Context context, boolean setDefault) {
        // The theme list is replaced but mMaskElements is only appended to, so a caller must clear
        // the rows first, as reloadFaceFilters does.
        mLocalThemes = new Vector<>();
        boolean select = false;

        for (Theme theme : MasksManager.getLocalThemes(context)) {
            mLocalThemes.add(theme);
        }

        for (Theme theme : mLocalThemes) {
            if (Util.DEBUG) Log.d(TAG, "LocalTheme:" + theme.toString());
            // A row starts selected when no theme is current yet or its mask type equals the
            // current one's; with setDefault the first theme becomes current, so later themes are
            // compared against it.
            if ((mCurrentTheme == null) || (mCurrentTheme.getMaskType() == theme.getMaskType())) {
               select = true;
            }
            MaskListElement maskListElement = new MaskListElement(mRenderer, 9, 10,
                theme.getIcon(), 8, select);
            mMaskElements.add(maskListElement);
            // set first theme as current
            if (select && setDefault) {
                mCurrentTheme = theme;
                MotFaceMask.setMask(mCurrentTheme.getMaskType());
            }
            // Reset so each theme is tested on its own.
            select = false;
        }
    }

    private void reloadFaceFilters() {
        // The current theme is kept across the reload because setDefault is false here.
        mMaskElements.clear();
        initFaceFilters(mRenderer.getActivity(), false);

        // Appended last, so its index equals the number of themes.
        mLicenseElement = new MaskListElement(mRenderer, 8, 66);
        mLicenseElement.setMaskName(MASK_NAME_LICENSE);
        mMaskElements.add(mLicenseElement);

        // The adapter is refilled on the GL thread only after every element texture has loaded,
        // then the saved selection and scroll are reapplied.
        mRenderer.runOnGlThread(() -> {
                loadTextures(mMaskElements, () -> {
                    mMasksListAdapter.clear();
                    mMasksListAdapter.addAll(mMaskElements);
                    mMasksListTexture.onDirty();

                    // mCurrentSelection survives the reload, so the row at the same index is
                    // selected again and its mask applied.
                    updateTheme(mCurrentSelection);
                    // Passing true makes the list scroll back to mScrollPercent.
                    updateScrollPosition(true);
                });
            }
        );
    }

    private synchronized void updateTheme(int position) {
        // the tip layout needs the view size
        if (mViewSize == null) {
            // Before the view size is known nothing is applied, not even the mask.
            return;
        }

        Theme theme = mLocalThemes.get(position);
        if (Util.DEBUG) Log.d(TAG, "updateTheme position:" + position + " " + theme.toString());
        MotFaceMask.setMask(theme.getMaskType());
        mCurrentTheme = theme;

        boolean interactive = mCurrentTheme.isInteractive();
        String str = parseActionTips(interactive);

        // set tip text
        mTipTexture.setText(str);

        // set align
        int maxTextWidth = (int) (mViewSize.width - TIP_PADDING_HORIZONTAL * mDensity * 2);
        // Example: a 1080-pixel view at density 3 gives a limit of 1080 - 2 * 32 * 3 = 888; text
        // measuring 1000 wraps at 888 and is left-aligned, text measuring 600 gets -1 and is
        // centered.
        int tipTextWidth = mTipTexture.getTextSize(mTipTexture.getText()).x;
        mTipTexture.setWordWrapWidth(maxTextWidth < tipTextWidth ? maxTextWidth : -1);
        mTipTexture.setTextAlign(maxTextWidth < tipTextWidth ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_CENTER);

        // set view visibility with delay
        setTipVisibilityDelay(interactive, interactive ? FACE_ACTION_DELAY_INITIAL : 0);
        // Reset so the first face action after a theme change schedules the tip to hide.
        mHasActionLastTime = false;

        // set button states
        for (MaskListElement element : mMaskElements) {
            // Rows are matched by identity with the element at mCurrentSelection, so only that row
            // receives true.
            if (element == mMaskElements.get(mCurrentSelection)) {
                element.onItemClick(true);
            } else {
                element.onItemClick(false);
            }
        }
    }

    /**
     * Builds the tip from the theme's action string, which holds integer string-resource ids; a
     * non-interactive theme yields an empty tip.
     */
    private String parseActionTips(boolean interactive) {
        if (!interactive) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();

        String str = mCurrentTheme.getActionStringId();
        // Example: "id1;id2" gives text(id1) + " " + separator + " " + text(id2), with no
        // separator after the last part; a part that is not a number makes Integer.parseInt throw
        // NumberFormatException.
        if (str.contains(";")) {
            String[] strs = str.split(";");
            for (int i = 0; i < strs.length; i++) {
                buffer.append(ARselfieApp.getInstance().getString(Integer.parseInt(strs[i])));
                if (i != strs.length - 1) {
                    buffer.append(" ");
                    buffer.append(ARselfieApp.getInstance().getString(R.string.mask_tip_separation));
                    buffer.append(" ");
                }
            }
        } else {
            buffer.append(ARselfieApp.getInstance().getString(Integer.parseInt(str)));
        }

        if (Util.DEBUG) Log.d(TAG, "Current them action string:" + buffer.toString());
        return buffer.toString();
    }

    @Override
    public synchronized boolean loadTexturesDeferred()
    {
        // Reads density, loads every row and the list, fills the adapter and wires the click
        // listener; mViewSize must already be set, since the tip width below is computed from it.
        mDensity = mRenderer.getSurfaceDensity();
        mTsbOffset = getTsbOffset();

        for (MaskListElement element : mMaskElements) {
            CircleTouchFeedbackTexture touchTex = element.getTouchTex();
            if (touchTex != null) {
                touchTex.setObserver(mMasksListTexture);
            }
            element.loadTexture();
        }
        mMasksListAdapter.clear();
        mMasksListAdapter.addAll(mMaskElements);

        mMasksListTexture.setOnItemClickListener(mOnClickListener);
        mMasksListTexture.setAdapter(mMasksListAdapter);

        // The list stays hidden until a state change calls preShow.
        mMasksListTexture.setVisibility(false);
        mMasksListTexture.loadTexture();

        mTipTexture.loadTexture();

        // Same wrap rule as updateTheme, applied to whatever text the tip holds now.
        int maxTextWidth = (int) (mViewSize.width - TIP_PADDING_HORIZONTAL * mDensity * 2);
        int tipTextWidth = mTipTexture.getTextSize(mTipTexture.getText()).x;
        mTipTexture.setWordWrapWidth(maxTextWidth < tipTextWidth ? maxTextWidth : -1);
        mTipTexture.setTextAlign(maxTextWidth < tipTextWidth ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_CENTER);

        // Added last, so preShow cannot show the list before its textures exist.
        mFlags.add(Flag.LOCAL_MASK_ACTIVE);

        return true;
    }

    @Override
    protected synchronized void unloadTextures()
    {
        // Nothing to release if textures were never loaded.
        if (!isTexInitialized()) {
            return;
        }

        mMasksListTexture.unloadTexture();
        mMasksListAdapter.clear();

        // Rows are unloaded after the list and adapter no longer hold them.
        mMaskElements.forEach(MaskListElement::unloadTexture);

        mTipTexture.unloadTexture();
    }

    @Override
    public Collection<StateKey> getStatesToListenFor()
    {
        return new StateKeyCollectionBuilder ()
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getIdleKeys())
                .add(
                    CameraModeSwitch.MODE_CLOSE_CAMERA_KEY,
                    CameraModeSwitch.MODE_KEY,
                    ErrorState.ERROR_KEY,
                    GalleryStates.GALLERY_OPEN_KEY,
                    GalleryStates.GALLERY_OPENING_KEY,
                    MasksListStates.MASKS_LIST_LICENSES_KEY,
                    PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                    SingleShotStates.SS_CAPTURE_KEY,
                    SingleShotStates.SS_CAPTURE_TIMER_KEY,
                    SingleShotStates.SINGLE_SHOT_KEY,
                    VideoStates.VIDEO_CAPTURING_KEY).build ();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change)
    {
        // Branches are tested in order and only the first match runs.
        if (change.isExiting(CameraModeSwitch.MODE_KEY)) {
            if (CameraModeSwitch.getUseCase(change.getContext()) == Constants.UseCase.CAMERA_INIT) {
                // Only the camera-init use case reloads, and the reload is posted so it runs on
                // mHandler's thread instead of inside this callback.
                mHandler.sendEmptyMessage(MSG_RELOAD_FILTERS);
            }
        } else if (StateHelper.isEnteringIdle(change)) {
            // Idle shows the list if loaded and restores full opacity and clicks; mLaunchGallery
            // is cleared only after show has read it.
            preShow();
            applyAlpha(false);
            mMasksListTexture.setClickable(true);
            mLaunchGallery = false;
        } else if (change.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // After the timer ends the list is shown again but stays unclickable for the capture.
            preShow();
            mMasksListTexture.setClickable(false);
        } else if (change.isEntering(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY)
                || change.isEntering(ErrorState.ERROR_KEY)
                || change.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || change.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || change.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            hide();
        } else if (change.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                || change.isEntering(VideoStates.VIDEO_CAPTURING_KEY)) {
            // During capture the list and tip are dimmed and the list can be neither clicked nor
            // dragged.
            applyAlpha(true);
            mMasksListTexture.setClickable(false);
        } else if (change.isExiting(SingleShotStates.SS_CAPTURE_KEY)) {
            applyAlpha(false);
        } else if (change.isEntering(MasksListStates.MASKS_LIST_LICENSES_KEY)) {
            mRenderer.displayLicensesDialog();
        } else if (StateHelper.isEnteringAppClosing(change)) {
            // Saved so a later reload or gallery return can restore the scroll.
            mScrollPercent = mMasksListTexture.mScrollPc;
            MasksManager.clearLocalThemes();
        } else if (change.isEntering(GalleryStates.GALLERY_OPEN_KEY)) {
            mLaunchGallery = true;
        }
    }

    /**
     * Uses the saved scroll after a gallery visit or a reload, otherwise the list's own current
     * value, so an ordinary show keeps its position.
     */
    private void updateScrollPosition(boolean fromTheme) {
        float scrollPercent;
        if (mLaunchGallery || fromTheme) {
            scrollPercent = mScrollPercent;
        } else {
            scrollPercent = mMasksListTexture.mScrollPc;
        }
        if (Util.DEBUG) Log.d(TAG, "Scroll to percent:" + scrollPercent);
        mMasksListTexture.scrollTo(scrollPercent);
    }

    private void applyAlpha(boolean transparent) {
        // Dimming sets alpha 0.5 and disables dragging; undimming sets 1.0 and enables it.
        float alpha = transparent ? 0.5f : 1.0f;
        mTipTexture.setAlpha(alpha);
        mMasksListTexture.setAlpha(alpha);
        mMasksListTexture.setDragable(!transparent);
    }

    @Override
    public boolean onPreDraw(float[] vpMatrix, float[] matrix, float[] previewMatrix)
    {
        boolean isVisible = false;
        mMasksListTexture.onPreDraw(vpMatrix, previewMatrix);
        mTipTexture.onPreDraw(vpMatrix, previewMatrix);
        // Only the list's visibility is reported; the tip is prepared but does not count.
        isVisible |= mMasksListTexture.mVisible;
        return isVisible;
    }

    @Override
    public void onDrawFbo(float[] vpMatrix, float[] matrix, float[] previewMatrix)
    {
        if (mMasksListTexture.mVisible) {
            mMasksListTexture.drawFbo(vpMatrix, previewMatrix);
        }
    }

    @Override
    public void onDraw(float[] vpMatrix, float[] matrix, float[] previewMatrix) {
        mMasksListTexture.draw(vpMatrix, previewMatrix);
        mTipTexture.draw(vpMatrix, previewMatrix);
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        // Positions are not recomputed here but in setPostTranslation on the next show.
        mDensity = mRenderer.getSurfaceDensity();
        mTsbOffset = getTsbOffset();
    }

    @Override
    public Vector3F getPosition() {
        final PreviewSize previewSize = new PreviewSize((Size) SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());
        float y = 0.0f;
        Vector3F vector3F;
        // For 16:9 and square previews the list bottom sits a fixed distance above the view
        // bottom. Example: a 2160-pixel-tall view at density 3 without a soft TSB gives -1080 +
        // 160 * 3 = -600, plus mTsbOffset.
        if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.HD_WIDESCREEN)
                || PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.SQUARE)) {
            float offset;
            if (ARselfieApp.getInstance().hasSoftTSB()) {
                if (ARselfieApp.getInstance().isLargeScreen()) {
                    offset = mRenderer.getSurfaceDensity() * PADDING_BOTTOM_TSB_18_9;
                } else {
                    offset = mRenderer.getSurfaceDensity() * PADDING_BOTTOM_TSB;
                }
            } else {
                offset = mRenderer.getSurfaceDensity() * PADDING_BOTTOM_WITHOUT_TSB;
            }

            y = -mViewSize.height / 2.0f + offset + mTsbOffset;

        }

        else if (PreviewSize.isAspectRatio(previewSize, PreviewSize.AspectRatio.STANDARD)) {
            // For 4:3 previews the list bottom aligns with the bottom of the preview rectangle,
            // converted from surface to world coordinates.
            Point surfaceSizePoint = (Point)SettingsManager.get(SettingsManager.SURFACE_SIZE).getValue();
            PreviewSize surfaceSize = new PreviewSize(surfaceSizePoint.x, surfaceSizePoint.y);
            Rect previewArea = ARselfieApp.getInstance().getPreviewRect();
            y = GlToolBox.convertToWorldCoords(new Vector3F(0,
                ((float) previewArea.bottom), 0), surfaceSize).y;
        }

        // Adding half the list height turns that bottom edge into the list's center; any other
        // aspect ratio keeps y at 0 before this step.
        y += mMasksListTexture.getLayoutSize().y / 2.0f;
        vector3F = new Vector3F(0, y, 0);
        if (Util.DEBUG) Log.d(TAG, "getPosition:" + vector3F);
        return vector3F;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Touches reach the list only while it is visible; otherwise the event is not consumed.
        if (mMasksListTexture != null && mMasksListTexture.isVisible()) {
            return mMasksListTexture.onUiEvent(event);
        }
        return false;
    }

    @Override
    public synchronized void onRotate(int rotation) {
        super.onRotate(rotation);
        mMasksListTexture.setDisplayOrientation(rotation);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Sets the post translation of our textures so that they
     * are in new layout positions.
     */
    private void setPostTranslation()
    {
        final Vector3F posTranslate = getPosition();
        if (mMasksListTexture.getPostTranslation() == posTranslate) {
            return;
        }
        mMasksListTexture.setPostTranslation(posTranslate);

        // The tip's center goes above the list's top edge by half the tip height plus the padding;
        // at density 3 that padding is 24 * 3 = 72 pixels.
        float y = posTranslate.y + mMasksListTexture.getLayoutSize().y / 2 + mTipTexture.getLayoutSize().y / 2
            + TIP_PADDING_VERTICAL * mDensity;
        mTipTexture.setPostTranslation(0, y, 0);
    }

    private synchronized void hide() {
        mMasksListTexture.setVisibility(false);

        mTipTexture.setVisibility(false);
    }

    private synchronized void preShow() {
        if (mFlags.contains(Flag.LOCAL_MASK_ACTIVE)) {
            show();
        }
    }

    private synchronized void show()
    {
        // An already visible list keeps its layout and scroll, so nothing is redone.
        if (mMasksListTexture.isVisible()) {
            return;
        }

        // Bounds, position and scroll are set before the list becomes visible, so its first
        // visible frame uses them.
        setLayoutBounds();
        setPostTranslation();
        updateScrollPosition(false);

        mMasksListTexture.setVisibility(true);
        // The tip appears only for interactive themes, so mCurrentTheme must already be set here.
        mTipTexture.setVisibility(mCurrentTheme.isInteractive());
    }

    @Override
    public void onFaceAction(FaceAction faceAction) {
        switch (faceAction)
        {
            // Any expression hides the tip after FACE_ACTION_DELAY, but only at the start of a run
            // of actions, so a steady stream does not keep rescheduling it.
            case MOUTH_OPEN:
            case SMILE:
            case KISS:
            case BROWS_RAISE:
            case BROWS_FROWN:
            case EYES_BLINK:
            case LEFT_EYE_BLINK:
            case RIGHT_EYE_BLINK:
            case SURPRISE:
            {
                if (!mHasActionLastTime) {
                    setTipVisibilityDelay(false, FACE_ACTION_DELAY);
                }
                mHasActionLastTime = true;
                break;
            }
            case NO_ACTION: {
                // When actions stop, the tip returns after the delay if the current theme is
                // interactive.
                if (mHasActionLastTime) {
                    setTipVisibilityDelay(mCurrentTheme.isInteractive(), FACE_ACTION_DELAY);
                }
                mHasActionLastTime = false;
                break;
            }
            default: {
                // Other values set the tip at once, without going through the handler.
                mTipTexture.setVisibility(mCurrentTheme.isInteractive());
                mHasActionLastTime = false;
                break;
            }
        }
    }

    private void setTipVisibilityDelay(boolean visible, int delay) {
        // Clears pending tip-visibility changes only, so only the latest one takes effect.
        mHandler.removeCallbacksAndMessages(this);
        // Even a delay of 0 goes through the handler, so it runs later and a newer call can still
        // cancel it.
        mHandler.postAtTime(() -> mTipTexture.setVisibility(visible), this, SystemClock.uptimeMillis() + delay);
    }

    private void setLayoutBounds() {
        // A zero height means the bounds were never set; they become the full surface width by the
        // list's layout height and are then kept.
        if (mMasksListTexture.getLayoutBounds().getHeight() == 0) {
            mMasksListTexture
                .setLayoutBounds(new LayoutBounds(mRenderer.getSurfaceSize().x, (int) (mMasksListTexture.getLayoutSize().y)));
        }
    }

    private void loadTextures(List<MaskListElement> elements, LoadingCallback loadingCallback) {
        // Loads synchronously on the calling thread, here the GL thread, and calls back only after
        // every element has loaded; a null callback is skipped.
        for (MaskListElement element : elements) {
            element.loadTexture();
        }
        if (loadingCallback != null) {
            loadingCallback.onDone();
        }
    }
}
