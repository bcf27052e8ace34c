/*
 * Draws the live camera preview as a GL component, along with a half-resolution offscreen copy of
 * a preview frame, a highlight rectangle and a background frame behind it. stateChanged drives
 * everything else: mode switches, camera switches, captures, gallery opening and app close each
 * update the shared mFlags set, start fade, flip or cross-fade animations, or show and enable the
 * preview texture. onSurfaceChanged takes new view and preview sizes and rebuilds the four
 * projection matrices. It applies them at once, or during a camera switch parks them in
 * mStoredPreviewHolder until the flip animation reaches its closing step. The draw callbacks copy
 * or clear the offscreen framebuffer on request and choose a draw order from the scissor mode.
 * Each preview image is also packed into one YUV byte array for MotFaceMask, and touch events are
 * rescaled and fed to gesture detectors that forward to the preview texture.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.SurfaceManager;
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
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.CameraSwitchAnimation;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.ScissorAnimation;
import com.motorola.camera.ui.widgets.gl.textures.CameraPreviewProcessingTexture;
import com.motorola.camera.ui.widgets.gl.textures.CameraPreviewTexture;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.OffScreenTexture;
import com.motorola.camera.ui.widgets.gl.textures.RectangleTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.Flags;
import com.dranoto.facemask.item.FrameFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;

/*
 * Camera component unit to draw the captured preview image onto the scene.
 */
public class CameraPreview extends iGlComponent {
    private static final String TAG = "CameraPreview";
    /**
     * The eye sits VIEW_EYE_Z = 20 units from the origin, so a near plane at 19.99 places the
     * frustum bounds of ±halfWidth almost exactly on the z = 0 plane. Geometry at the origin plane
     * therefore keeps nearly one unit per view-size unit in the perspective projection.
     */
    public static final float PROJ_PERSP_NEAR_CLIP = 19.99f;
    /**
     * With the eye at z = 20, a far distance of 36 reaches 16 units behind the origin plane.
     */
    public static final float PROJ_FAR_CLIP = 36.0f;
    /**
     * Ortho projections start 10 units from the eye, i.e. at z = 10 in front of the origin plane.
     */
    private static final float PROJ_ORTHO_NEAR_CLIP = 10.0f;
    /**
     * The offscreen buffer is half the enlarged screen size in each axis. copyFrame scales the
     * view matrix by this factor to fit the preview into it, and loadTextures pre-scales the
     * offscreen texture by its inverse.
     */
    private static final float OFF_SCREEN_SCALE = 0.5f;
    private static final long CAPTURE_ANIM_DURATION = 200L;
    private static final long GALLERY_ANIM_DURATION = 300L;
    /**
     * Read only by darkenPreview.
     */
    private static final float CAMERA_DARKEN_PREVIEW_ALPHA = 0.37f;

    /**
     * The camera-switch fade takes the preview from alpha 1 down to CAMERA_SWITCH_FADE_ALPHA, and
     * cameraSwitchLockTexture pins the alpha to that same value.
     */
    private static final long CAMERA_SWITCH_FADE_DURATION = 750L;
    private static final float CAMERA_SWITCH_FADE_ALPHA = 0.33f;
    /**
     * Take aspect ratios 1.333 before and 1.778 after: they differ by about 0.44, which is beyond
     * 0.1, so checkPreviewSizeForAnim picks the image-ratio (scissor) animation. Going from 1.333
     * to 1.35 stays inside the band and gets a plain cross-fade.
     */
    private static final float PREVIEW_SIZE_ANIM_TOLERANCE = 0.1f;
    private static final long IMAGE_RATIO_ANIM_DURATION = 200L;

    /**
     * Keys under which animations are registered in mAnimationTracker. cameraSwitchLockTexture
     * cancels by key, so each kind needs its own value.
     */
    private static final int CAMERA_SWITCH_ANIM = 10;
    private static final int IMAGE_RATIO_ANIM = 25;
    private static final int CAPTURE_BLACK_ANIM = 40;
    private static final int CAMERA_SWITCH_FADE_ANIM = 30;
    private static final int GALLERY_FADE_ANIM = 50;

    /**
     * Sizes in density-independent units; loadTextures multiplies each one by the surface density.
     */
    private static final float HIGHLIGHT_HEIGHT = 150f;
    private static final float HIGHLIGHT_WIDTH = 84f;
    private static final float HIGHLIGHT_HEIGHT_BOX = 138f;
    private static final float HIGHLIGHT_PADDING = 6f;
    private static final float HIGHLIGHT_Y_OFFSET = 360f;

    /**
     * Resolved from app resources when the class is initialised, so the application instance must
     * exist before this class is first used.
     */
    public static final int COLOR_DARK_BG = ARselfieApp.getInstance().getColor(R.color.minimap_bg_color);
    /**
     * The single background color repeated four times, in the array form that FrameTexture takes.
     */
    public static final int [] COLOR_MINIMAP_BG = {COLOR_DARK_BG, COLOR_DARK_BG, COLOR_DARK_BG, COLOR_DARK_BG};

    /**
     * Subclassed in the constructor so every preview image is also passed to MotFaceMask.
     */
    private CameraPreviewProcessingTexture mCameraPreviewTex;
    /**
     * Holds a snapshot of the preview taken at mode-switch teardown. It stays visible during the
     * cross-fade and is hidden when that animation ends.
     */
    private OffScreenTexture mOffscreenTex;
    private RectangleTexture m360HighlightTex;
    private FrameTexture mMinimapBgTex;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    /**
     * Fixed on each ACTION_DOWN and applied to every later event of the same touch stream.
     */
    private boolean mProcessUiEvent;

    /**
     * SURFACE_READY and SET_REPEATING_COMPLETE must both be present before the preview is shown
     * and enabled. CAMERA_SWITCH_ACTIVE defers the next surface change, and the two ANIMATE_ flags
     * choose which viewfinder animation runs.
     */
    private enum Flag {
        CAMERA_SWITCH_ACTIVE, ANIMATE_FOR_IMAGE_RATIO, COPY_COMPLETE,
        CAPTURE_ACTIVE, COPY_FRAME_FOR_PREVIEW_CHANGE,
        ANIMATE_FOR_CROSS_FADE, PHOTO_ROLL_STATE,
        SURFACE_READY, SET_REPEATING_COMPLETE
    }

    /**
     * Emptied in loadTextures and unloadTextures, so no flag outlives a texture reload.
     */
    private Flags<Flag> mFlags;
    /**
     * Sizes received during a camera switch; cameraSwitchFlip applies them at the animation's
     * closing step.
     */
    private PreviewHolder mStoredPreviewHolder = new PreviewHolder();
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Set by copyPreviewFrame and reset by copyFrame, so each request yields one copy on the next
     * FBO pass.
     */
    private volatile boolean mCopyFrame;  // draw camera preview to offscreen FBO
    /**
     * Set on texture load and when the cross-fade ends; cleared after the next FBO pass has wiped
     * the offscreen buffer.
     */
    private volatile boolean mClearFrame;
    /**
     * While this is SINGLE, onSurfaceChanged ignores surface changes.
     */
    private CaptureType mCaptureType = CaptureType.NONE;
    /**
     * Orthographic projection sized to the half-resolution offscreen buffer, built in
     * loadTextures.
     */
    private float [] mOffScreenPrj;
    private ScissorAnimation mScissorAnimation; //animation for an image ratio change
    private Scissor mScissor; //signals when scissor animation should be enabled and which type
    /**
     * Preview size read from settings when the capture session closes, i.e. before the surface
     * changes.
     */
    private PreviewSize mStartPreviewSize;
    /**
     * Preview size read from settings when waiting for surfaces; it is compared with
     * mStartPreviewSize to pick the animation.
     */
    private PreviewSize mEndPreviewSize;
    /**
     * Kept even before textures are loaded, because each animation is started with it.
     */
    private int mOrientation;
    private boolean mSkipGestureDetector; // when more than one pointer is down for any event
    private byte[] mYUVBuffer; //work buffer
    /**
     * True only between entering and leaving the idle or video-capturing states.
     */
    private boolean mEnableUiEvent;
    /**
     * Display density divided by surface density. With densities 3 and 2 it is 1.5: touch
     * coordinates are multiplied by it and gesture distances divided by it.
     */
    private float mUiEventScale;

    /**
     * Chooses which of the two preview textures onDraw clips with mScissorAnimation; NONE draws
     * both unclipped along with the highlight and background.
     */
    private enum Scissor {
        CAMERA_PREVIEW, OFFSCREEN, NONE, ;
    }

    /**
     * A single shared array that each getViewMatrixOrigin call overwrites, so every caller holds
     * the same instance.
     */
    private static final float [] VIEW_MATRIX = new float[16];
    public static final float VIEW_EYE_Z = 20f;

    /**
     * Pairs a view size with a preview size so both can be stored together and applied together
     * through applyPreviewChange.
     */
    private static final class PreviewHolder {
        PreviewHolder() {}

        PreviewHolder(PreviewSize viewSize, PreviewSize previewSize) {
            mViewSize.set(viewSize);
            mPreviewSize.set(previewSize);
        }

        private PreviewSize mViewSize = new PreviewSize();
        private PreviewSize mPreviewSize = new PreviewSize();
    }

    /**
     * Builds all four textures and both gesture detectors; sizes and GL resources are set up later
     * in loadTextures.
     */
    public CameraPreview(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mFlags = new Flags<>(Flag.class);
        mCameraPreviewTex = new CameraPreviewProcessingTexture(mRenderer,
                SurfaceManager.SurfaceType.PREVIEW, textureManager, this) {
            // Packs the three planes into one array and hands it to MotFaceMask before the texture
            // goes on with the image.
            @Override
            protected boolean processPreview(Image image) {
                // prepare for processing by copying frame into capable buffer
                Image.Plane[] planes;
                ByteBuffer bufY, bufCb, bufCr; // Cb, Cr to be swapped below
                int capYuv;

                planes = image.getPlanes();
                bufY = planes[0].getBuffer();
                bufCb = planes[1].getBuffer();
                bufCr = planes[2].getBuffer();

                // With plane capacities of 1000, 500 and 500 the array holds 2000 bytes: Y at
                // 0–999, Cr at 1000–1499 and Cb at 1500–1999.
                capYuv = bufY.capacity() + bufCb.capacity() + bufCr.capacity();

                // Sized from the three plane capacities, and reused for later frames until that
                // total changes.
                if (mYUVBuffer == null || mYUVBuffer.length != capYuv) {
                    mYUVBuffer = new byte[capYuv];
                }

                //NOTE: stored as Y, then Cr, then Cb
                planes[0].getBuffer().get(mYUVBuffer, 0, bufY.capacity());
                // The Cr plane (index 2) goes right after Y, and Cb (index 1) follows Cr.
                planes[2].getBuffer().get(mYUVBuffer, bufY.capacity(), bufCr.capacity());
                planes[1].getBuffer().get(mYUVBuffer, bufY.capacity() + bufCr.capacity(),
                        bufCb.capacity());

                ((Buffer) bufY).rewind();
                ((Buffer) bufCb).rewind();
                ((Buffer) bufCr).rewind();

                // The rewinds above undo the position advance caused by the bulk get() calls, so
                // the plane buffers can be read again from the start.
                MotFaceMask.setCameraFrame(mYUVBuffer, FrameFormat.FRAME_FORMAT_YUV420);

                return true;
            }
        };
        mOffscreenTex = new OffScreenTexture(mRenderer);

        // Outline drawn around the highlight area, with a line width of one density-independent
        // unit.
        m360HighlightTex = new RectangleTexture(mRenderer, GlToolBox.Color.WHITE);
        m360HighlightTex.setLineWidth(1.0f * mRenderer.getSurfaceDensity());

        //background frame for the preview highlight
        mMinimapBgTex = new FrameTexture(mRenderer, COLOR_MINIMAP_BG, false);
        // Display density over surface density; restoreUiEventScale and both gesture listeners use
        // it to convert between touch and surface coordinates.
        mUiEventScale =
                ARselfieApp.getInstance().getResources().getDisplayMetrics().density / mRenderer.getSurfaceDensity();
        // Both detectors get events only from onUiEvent and report to listeners that forward to
        // the preview texture.
        mGestureDetector = new GestureDetector(ARselfieApp.getInstance(), new MyGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(ARselfieApp.getInstance(),
                new MyScaleGestureListener());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        setViewMatrixOrigin();

        mCameraPreviewTex.setAlpha(1f);
        mCameraPreviewTex.setPreRotation(null);

        final Point screenSize = mRenderer.getMaxSurfaceSize();
        // Example: a 1080×2340 maximum surface becomes 1242×2691 here and 621×1345 for the
        // offscreen buffer. Its centre is 310.5×672.5 and the pre-scale is 621×1345.
        int screenWidth = (int) (screenSize.x * 1.15f);
        int screenHeight = (int) (screenSize.y * 1.15f);

        int offScreenWidth = (int)(screenWidth * OFF_SCREEN_SCALE);
        int offScreenHeight = (int)(screenHeight * OFF_SCREEN_SCALE);
        float offScreenCenterX = offScreenWidth / 2f;
        float offScreenCenterY = offScreenHeight / 2f;
        mOffscreenTex.setSize(offScreenWidth, offScreenHeight);
        mOffscreenTex.setPreScale(offScreenCenterX / OFF_SCREEN_SCALE,
                offScreenCenterY / OFF_SCREEN_SCALE, 1f);
        mOffscreenTex.setVisibility(false);
        mOffscreenTex.setAlpha(1f);

        mOffScreenPrj = new float[16];
        Matrix.setIdentityM(mOffScreenPrj, 0);
        // The depth range runs from z = 10 down to the origin plane (10 to 20 units from the eye).
        Matrix.orthoM(mOffScreenPrj, 0, -offScreenCenterX, offScreenCenterX, -offScreenCenterY,
                offScreenCenterY, PROJ_ORTHO_NEAR_CLIP,
                VIEW_EYE_Z);
        // Makes the first FBO pass clear the new offscreen buffer before anything reads it.
        mClearFrame = true;

        // At surface density 2 these come to 168 wide, 300 high and a 276 high box, with a
        // vertical offset of 732.
        float highlightWidth = HIGHLIGHT_WIDTH * mRenderer.getSurfaceDensity();
        float highlightHeight = HIGHLIGHT_HEIGHT * mRenderer.getSurfaceDensity();
        float highlightBoxHeight = HIGHLIGHT_HEIGHT_BOX * mRenderer.getSurfaceDensity();
        // highlight box sits below the minimap offset plus padding
        float verticalOffset = (HIGHLIGHT_Y_OFFSET + HIGHLIGHT_PADDING) * mRenderer.getSurfaceDensity();

        // A rectangle centred on the origin; at density 2 it spans (-84, -138) to (84, 138) before
        // translation.
        m360HighlightTex.setRect(new RectWrapper(
                (int) (-highlightWidth / 2f), (int) (-highlightBoxHeight / 2f),
                (int) (-highlightWidth / 2f) + (int) highlightWidth,
                (int) (-highlightBoxHeight / 2f) + (int) highlightBoxHeight));
        // Shifts the box centre to half the screen height minus the offset minus half the box
        // height. At density 2 on a 2340-high surface that is 1170 − 732 − 138 = 300.
        m360HighlightTex.setPostTranslation(0, (screenSize.y / 2f) - verticalOffset
                - highlightBoxHeight / 2f, 0);
        m360HighlightTex.setVisibility(false);

        //set frame wrapper to bound the minimap plus its content
        float frameWidth = mViewSize.width / 2f;
        // The background's centre works out to half the screen height minus 435 times the density,
        // the same as the highlight box's centre, so the two stay concentric at any density.
        float frameHeight = (highlightHeight / 2f);
        mMinimapBgTex.setPostScale(frameWidth, frameHeight, 1f);
        mMinimapBgTex.setPostTranslation(0, (screenSize.y / 2f) - (HIGHLIGHT_Y_OFFSET * mRenderer.getSurfaceDensity()) - frameHeight, 0);
        mMinimapBgTex.setVisibility(false);

        mCameraPreviewTex.loadTexture();
        mOffscreenTex.loadTexture();
        m360HighlightTex.loadTexture();
        mMinimapBgTex.loadTexture();

        // Runtime state goes back to its defaults here, so a reload drops any capture, scissor or
        // pending-flag state left from before.
        mCaptureType = CaptureType.NONE;
        mFlags.clear();
        mScissor = Scissor.NONE;

        mStartPreviewSize = new PreviewSize();
        mEndPreviewSize = new PreviewSize();

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        mCameraPreviewTex.unloadTexture();
        mOffscreenTex.unloadTexture();
        m360HighlightTex.unloadTexture();
        mMinimapBgTex.unloadTexture();

        mAnimationTracker.clearAnimations();

        if (mScissorAnimation != null && !mScissorAnimation.isFinished()) {
            mScissorAnimation.cancelAnimation();
        }
        mScissor = Scissor.NONE;
        mFlags.clear();
    }

    @Override
    public synchronized boolean onPreDraw(float[] view, float[] projection, float[] model) {
        mCameraPreviewTex.onPreDraw(view, projection);

        if (mCameraPreviewTex.mVisible) {
            mAnimationTracker.animationUpdate(view);
        }

        return mCameraPreviewTex.mVisible || mOffscreenTex.isVisible() || mCopyFrame || mClearFrame;
    }

    @Override
    public synchronized void onDrawFbo(float[] view, float[] proj, float[] model) {
        if (mCopyFrame) {
            copyFrame(view);
        }
        if (mClearFrame) {
            clearFrame();
        }
        mCameraPreviewTex.drawFbo(view, proj);
    }

    @Override
    public synchronized void onDraw(float[] view, float[] proj, float[] model) {
        switch (mScissor) {
            case CAMERA_PREVIEW:
                // mScissorAnimation is set in animateViewfinderChange together with a non-NONE
                // mScissor, so it is present whenever this branch runs.
                mScissorAnimation.animationUpdate(view);
                mScissorAnimation.onPreCut();
                mCameraPreviewTex.draw(view, proj);
                mScissorAnimation.onPostCut();
                mOffscreenTex.draw(view, proj);
                break;
            case OFFSCREEN:
                mCameraPreviewTex.draw(view, proj);
                mScissorAnimation.animationUpdate(view);
                mScissorAnimation.onPreCut();
                mOffscreenTex.draw(view, proj);
                mScissorAnimation.onPostCut();
                break;
            case NONE:
            default:
                //background frame
                mMinimapBgTex.draw(view,proj);
                mCameraPreviewTex.draw(view, proj);
                mOffscreenTex.draw(view, proj);
                //360 view highlight
                m360HighlightTex.draw(view, proj);
        }
    }

    /**
     * Renders the current preview into the half-size offscreen framebuffer. The view matrix is
     * copied before scaling by 0.5 so the caller's matrix stays untouched.
     */
    private void copyFrame(float[] view) {
        final float [] viewOffScreen = new float[16];
        System.arraycopy(view, 0, viewOffScreen, 0, viewOffScreen.length);
        Texture.scale(viewOffScreen, OFF_SCREEN_SCALE, OFF_SCREEN_SCALE, 1f);

        /*
         * Clear the offscreen color and depth buffers.
         */
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffscreenTex.getFb());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        //viewport of the offscreen buffer
        mOffscreenTex.setViewPort();

        drawPreviewToOffscreen(viewOffScreen, mOffScreenPrj);

        // For a mode switch, the live preview is hidden once the snapshot exists, so only the
        // frozen frame shows until the new session starts.
        if (mFlags.contains(Flag.COPY_FRAME_FOR_PREVIEW_CHANGE)) {
            mFlags.remove(Flag.COPY_FRAME_FOR_PREVIEW_CHANGE);

            // hide the live preview while the copied frame is shown
            setCameraView(false, false);
        }
        mCopyFrame = false;
    }

    /**
     * The preview is forced visible and opaque for the offscreen render, so the snapshot is
     * complete even if the preview was faded or hidden; both values are restored afterwards.
     */
    private void drawPreviewToOffscreen(float [] viewOffScreen, float [] projOffScreen){
        //draw camera image to offscreen buffer
        boolean dumpVisible = mCameraPreviewTex.isVisible();
        float dumpAlpha = mCameraPreviewTex.getAlpha();
        mCameraPreviewTex.setVisibility(true);
        //forced opaque and opacity to be re-attached later
        mCameraPreviewTex.setAlpha(1f);
        mCameraPreviewTex.drawToOffscreen(viewOffScreen, projOffScreen);
        //re-attach original state
        mCameraPreviewTex.setVisibility(dumpVisible);
        mCameraPreviewTex.setAlpha(dumpAlpha);
    }

    /**
     * Clears the offscreen framebuffer to transparent black so a hidden or stale snapshot cannot
     * show through later.
     */
    private void clearFrame() {
        if (Util.DEBUG) {
            Log.d(TAG, "clearFrame");
        }

        /*
         * Clear the offscreen color and depth buffers.
         */
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffscreenTex.getFb());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


        mClearFrame = false;
    }

    @Override
    public synchronized void onRotate(int orientation) {
        mOrientation = orientation;
        if (!isTexInitialized()) {
            return;
        }

        mCameraPreviewTex.setDisplayOrientation(mOrientation);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getIdleKeys())
                .add(
                        CameraModeSwitch.MODE_CLOSE_CAMERA_KEY,
                        CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_SET_REPEATING_KEY,
                        CameraModeSwitch.MODE_TEARDOWN_KEY,
                        CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY,
                        ViewfinderStates.VIEWFINDER_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        PhotoRollStates.PHOTO_ROLL_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_KEY,
                        TopBarStates.TOP_BAR_UPDATE_KEY,
                        VideoStates.VIDEO_KEY,
                        VideoStates.VIDEO_CAPTURING_KEY
                ).build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        if (change.isExiting(SingleShotStates.SINGLE_SHOT_KEY)
                || change.isExiting(VideoStates.VIDEO_KEY)) {
            // On leaving single shot or video the capture type is reset, which lets
            // onSurfaceChanged act on surface changes again.
            setCaptureType(CaptureType.NONE);
            mFlags.remove(Flag.CAPTURE_ACTIVE);
            //non-animated reactivation
            setCameraView(true, true);
        } else if (change.isExiting(SingleShotStates.SS_CAPTURE_KEY)
                || change.isExiting(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            mFlags.remove(Flag.CAPTURE_ACTIVE);
        } else if (StateHelper.isExitingAppInit(change)) {
            // Highlight and background appear only if the preview texture reports a highlight.
            m360HighlightTex.setVisibility(mCameraPreviewTex.hasHighlight());
            mMinimapBgTex.setVisibility(mCameraPreviewTex.hasHighlight());
            mCameraPreviewTex.onInitStartPreviewExit();
        } else if (StateHelper.isExitingAppClosing(change)) {
            //hide and disable the preview
            setCameraView(false, false);
        } else if (StateHelper.isExitingIdle(change)
                || change.isExiting(VideoStates.VIDEO_CAPTURING_KEY)) {
            mEnableUiEvent = false;
        }  else if (change.isExiting(CameraModeSwitch.MODE_SET_REPEATING_KEY)) {
            // SET_REPEATING_COMPLETE is added for every use case; for mode switch, settings change
            // and init the preview is shown once SURFACE_READY is also present.
            final Constants.UseCase useCase = CameraModeSwitch.getUseCase(change.getContext());
            mFlags.add(Flag.SET_REPEATING_COMPLETE);

            if (Constants.UseCase.CAMERA_SWITCH == useCase) {
                // The flip applies the deferred sizes from mStoredPreviewHolder at its closing
                // step.
                cameraSwitchFlip();
                //camera swap - need to reactivate fps reporting
                enableFpsReporting();
            } else if (Constants.UseCase.MODE_SWITCH == useCase ||
                    Constants.UseCase.SETTINGS_CHANGE == useCase ||
                    Constants.UseCase.CAMERA_INIT == useCase) {

                if (mFlags.contains(Flag.SURFACE_READY) && mFlags.contains(Flag.SET_REPEATING_COMPLETE)) {
                    //activate once both the surface and the repeating request are ready
                    setCameraView(true, true);
                }

                // Asks for a frame so the change shows even when rendering only on dirty.
                mRenderer.requestRenderSurface();
            }
        } else if (change.isExiting(ViewfinderStates.VIEWFINDER_KEY)) {
            updateViewfinder();
        } else if (change.isExiting(TopBarStates.TOP_BAR_UPDATE_KEY)) {
            setCameraView(true, true);
        }

        if (change.isExiting(CameraModeSwitch.MODE_TEARDOWN_KEY)) {
            // copyPreviewFrame returns early unless the use case is MODE_SWITCH.
            copyPreviewFrame(change);
        } else if (change.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY) &&
                CameraModeSwitch.isUseCase(change.getContext(), Constants.UseCase.CAMERA_INIT)) {
            enableFpsReporting();
            setCameraClosing(false);
        } else if (change.isEntering(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY)
                && CameraModeSwitch.isUseCase(change.getContext(), Constants.UseCase.CAMERA_SWITCH)) {
            // Starts the fade to CAMERA_SWITCH_FADE_ALPHA and marks the switch active.
            cameraSwitchDarken();
        } else if (change.isEntering(CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY)) {
            // Both readiness flags are cleared so the preview is only enabled again after a new
            // surface and repeating request have both arrived.
            mFlags.remove(Flag.SET_REPEATING_COMPLETE);
            mFlags.remove(Flag.SURFACE_READY);

            // The start size is captured while the settings still hold the old preview size.
            storePreviewSize(); //store before surface change

            //keep the preview visible but disabled until the surface is ready again
            setCameraView(true, false);

        } else if (change.isEntering(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)) {
            // The animation type is chosen from start and end sizes before the surface is
            // re-initialised for the new session.
            checkPreviewSizeForAnim();
            initSurface(); //set surface for preview

            if (CameraModeSwitch.isUseCase(change.getContext(), Constants.UseCase.CAMERA_SWITCH)) {
                // Highlight and background are hidden for the whole camera switch;
                // updateViewfinder brings them back at the flip's closing step.
                m360HighlightTex.setVisibility(false);
                mMinimapBgTex.setVisibility(false);
            }
            if (CameraModeSwitch.isUseCase(change.getContext(), Constants.UseCase.CAMERA_INIT)) {
                // On camera init the viewfinder setting is reloaded from settings and the preview
                // position reset before preview starts.
                mCameraPreviewTex.setViewfinderSetting(
                        (Integer) SettingsManager.get(SettingsManager.VIEWFINDER).getValue());
                mCameraPreviewTex.resetPosition();
                mCameraPreviewTex.onInitStartPreviewEnter();
            }
        } else if (change.isEntering(CameraModeSwitch.MODE_SET_REPEATING_KEY) &&
                CameraModeSwitch.isUseCase(change.getContext(), Constants.UseCase.CAMERA_SWITCH)) {
            // Freezes the darkened texture and switches to perspective so the flip animation can
            // rotate it.
            cameraSwitchLockTexture();
        } else if (change.isEntering(CameraModeSwitch.MODE_SET_REPEATING_KEY) &&
                CameraModeSwitch.isUseCase(change.getContext(), Constants.UseCase.MODE_SWITCH)) {
            updateViewfinder();
        } else if (StateHelper.isEnteringIdle(change)
                || change.isEntering(VideoStates.VIDEO_CAPTURING_KEY)) {
            // Touch handling on the preview is active only in idle or video capturing.
            mEnableUiEvent = true;
        } else if (change.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            setCaptureType(CaptureType.SINGLE);
        } else if (change.isEntering(VideoStates.VIDEO_KEY)) {
            setCaptureType(CaptureType.VIDEO);
        } else if (change.isEntering(SingleShotStates.SS_CAPTURE_KEY) ||
                change.isEntering(VideoStates.VIDEO_WAIT_FOR_MEMORY_KEY)) {
            mFlags.add(Flag.CAPTURE_ACTIVE);
        } else if (change.isEntering(GalleryStates.GALLERY_OPENING_KEY)) {
            // Fades the preview from fully opaque to transparent while the gallery opens.
            animateFade(GALLERY_ANIM_DURATION, 1f, 0, GALLERY_FADE_ANIM);
        } else if (change.isExiting(Main.CLOSE_KEY)) {
            if (mCameraPreviewTex != null) {
                mCameraPreviewTex.clearRotation();
            }
        } else if (StateHelper.isEnteringAppClosing(change)) {
            setCameraClosing(true);
        } else if (change.isEntering(PhotoRollStates.PHOTO_ROLL_KEY)) {
            mFlags.add(Flag.PHOTO_ROLL_STATE);
        } else if (change.isExiting(PhotoRollStates.PHOTO_ROLL_KEY)) {
            mFlags.remove(Flag.PHOTO_ROLL_STATE);
        }
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        if (mViewSize == null) {
            //no view info available
            return;
        } else if (previewSize.height == 0) {
            return;
        }
        else if (mCaptureType == CaptureType.SINGLE) {
            return;
        } else {
            mFlags.add(Flag.SURFACE_READY);
        }

        if (Util.DEBUG) {
            final float viewRatio = viewSize.getAspectRatio();
            final float previewRatio = previewSize.getAspectRatio();
            Log.d(TAG, "onPreviewStarted viewRatio: " + viewRatio
                    + ", previewRatio: " + previewRatio);
        }

        if (mFlags.contains(Flag.CAMERA_SWITCH_ACTIVE)) {
            //in camera switch case, DON'T apply the change yet (deferred until turn complete)
            //just store the changes
            if (Util.DEBUG)
                Log.d(TAG, "surface changes deferred until camera switch");

            mStoredPreviewHolder.mViewSize.set(viewSize);
            mStoredPreviewHolder.mPreviewSize.set(previewSize);

            // Clearing the flag here means only the first surface change during a switch is
            // deferred; later ones are applied at once.
            mFlags.remove(Flag.CAMERA_SWITCH_ACTIVE);
        } else {
            //apply updates immediately
            applyPreviewChange(new PreviewHolder(viewSize, previewSize));

            mTextureManager.setProjection(iTextureManager.Projection.ORTHO);

            if (mFlags.contains(Flag.ANIMATE_FOR_IMAGE_RATIO) || mFlags.contains(Flag.ANIMATE_FOR_CROSS_FADE)) {
                //animate the change if one was requested
                animateViewfinderChange();
            }

            if (mFlags.contains(Flag.SURFACE_READY) && mFlags.contains(Flag.SET_REPEATING_COMPLETE)) {
                setCameraView(true, true);
            }
        }
    }

    public synchronized CameraPreviewTexture getCameraPreviewTexCopy(iGlComponent copyTarget) {
        // Builds a CameraPreviewTexture from the current processing texture for another component
        // to draw.
        return new CameraPreviewTexture(mCameraPreviewTex, copyTarget);
    }

    /**
     * Requests a snapshot of the current preview for the next FBO pass and shows the offscreen
     * texture at the origin, with the preview's alpha. It acts only for MODE_SWITCH teardowns.
     */
    synchronized private void copyPreviewFrame(ChangeEvent<StateKey, FsmContext> change) {
        if(CameraModeSwitch.getUseCase(change.getContext()) != Constants.UseCase.MODE_SWITCH) {
            return;
        }

        mFlags.add(Flag.COPY_FRAME_FOR_PREVIEW_CHANGE);
        mCopyFrame = true;
        mOffscreenTex.setVisibility(true);
        mOffscreenTex.setPostTranslation(0, 0, 0);
        mOffscreenTex.setAlpha(mCameraPreviewTex.getAlpha());
        mRenderer.requestRenderSurface();
    }

    /**
     * Builds the four projection matrices from half the view size; a 1080×2340 view gives bounds
     * of ±540 by ±1170. It then resizes and positions the preview and publishes its on-screen
     * rectangle.
     */
    private void applyPreviewChange(PreviewHolder previewHolder) {

        final float halfWidth = previewHolder.mViewSize.width / 2f;
        final float halfHeight = previewHolder.mViewSize.height / 2f;

        Matrices matrices = new Matrices();

        float [] perspective = matrices.get(Matrices.Type.CAMERA_PERSPECTIVE);
        Matrix.frustumM(perspective, 0, -halfWidth, halfWidth, -halfHeight,
                halfHeight, PROJ_PERSP_NEAR_CLIP, PROJ_FAR_CLIP);

        float [] ortho = matrices.get(Matrices.Type.CAMERA_ORTHO);
        Matrix.orthoM(ortho, 0, -halfWidth, halfWidth, -halfHeight,
                halfHeight, PROJ_ORTHO_NEAR_CLIP, PROJ_FAR_CLIP);

        // HUD_PERSPECTIVE is built with orthoM, using the perspective near clip, so HUD content
        // stays unprojected while sharing that depth range.
        float [] hudPerspective = matrices.get(Matrices.Type.HUD_PERSPECTIVE);
        Matrix.orthoM(hudPerspective, 0, -halfWidth, halfWidth, -halfHeight,
                halfHeight, PROJ_PERSP_NEAR_CLIP, PROJ_FAR_CLIP);

        float [] hudOrtho = matrices.get(Matrices.Type.HUD_ORTHO);
        Matrix.orthoM(hudOrtho, 0, -halfWidth, halfWidth, -halfHeight,
                halfHeight, PROJ_ORTHO_NEAR_CLIP, PROJ_FAR_CLIP);

        mTextureManager.setProjectionMatrices(matrices);
        mCameraPreviewTex.setSizes(previewHolder.mViewSize, previewHolder.mPreviewSize);

        // Read after setSizes, so it reflects the new sizes.
        Vector3F scale = mCameraPreviewTex.getPostScale();

        float offset = mCameraPreviewTex.getPreviewOffset();
        mCameraPreviewTex.setPostTranslation(0, offset, 0);
        mCameraPreviewTex.applyManualSensorTransform(false,
                SettingsManager.getCurrentCameraId());

        // Post-scale holds half extents. With scale (540, 720), view height 2340 and offset 100,
        // the rectangle is 1080×1440 with its top at (2340 − 1440) / 2 − 100 = 350.
        Rect previewRect = new Rect(0, 0, (int)(scale.x * 2f), (int) (scale.y * 2f));
        previewRect.offsetTo(0, (int) ((previewHolder.mViewSize.height - previewRect.height()) /
                2f - offset));

        ARselfieApp.getInstance().setPreviewRect(previewRect);

        if (Util.DEBUG) {
            Log.d(TAG, "applyPreviewChange viewScale: " + mCameraPreviewTex.getPostScale()
                    + ", translation: " + mCameraPreviewTex.getPostTranslation()
                    + ", previewRect: " + previewRect);
        }
    }

    /**
     * Visibility decides whether the preview is drawn; enable is passed separately to the texture,
     * so the preview can stay on screen while disabled.
     */
    synchronized public void setCameraView(boolean visible, boolean enable) {
        if (Util.DEBUG) {
            Log.d(TAG, "setCameraView visible:" + visible + " enable:" + enable);
        }
        mCameraPreviewTex.setVisibility(visible);
        mCameraPreviewTex.setEnabled(enable);
    }

    /**
     * Has an effect only while the photo-roll state is active.
     */
    synchronized public void setEnableForPhotoRoll(boolean enable) {
        if (mFlags.contains(Flag.PHOTO_ROLL_STATE)) {
            setCameraView(enable, enable);
        }
    }

    /**
     * The readiness flags are cleared whether the camera is closing or reopening, so the preview
     * is only enabled after the next surface and repeating request.
     */
    synchronized public void setCameraClosing(boolean isCameraClosing) {
        mFlags.remove(Flag.SET_REPEATING_COMPLETE);
        mFlags.remove(Flag.SURFACE_READY);

        if (mCameraPreviewTex != null) {
            mCameraPreviewTex.setClosing(isCameraClosing);
        }
    }

    /**
     * Runs on the GL thread and locks this component, so surface setup cannot interleave with the
     * synchronized draw callbacks.
     */
    private void initSurface() {
        mRenderer.runOnGlThread(() -> {
            synchronized (CameraPreview.this) {
                final boolean monoCam = SettingsHelper.isMonoCamera(
                        SettingsManager.getCurrentCameraId());
                mCameraPreviewTex.setProcessingEnable(true);
                mCameraPreviewTex.initSurface(monoCam);
                enableFpsReporting();
            }
        });
    }


    /**
     * Renders continuously while the fade runs. On end it pins the alpha to endA and returns to
     * rendering only when dirty. The animation is registered under animType so it can be
     * cancelled.
     */
    private synchronized void animateFade(long duration, float fromA, final float endA, int animType) {
        FadeAnimation fade = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(CameraPreview.this);
            }

            @Override
            public void onAnimationEnd(Animation a) {
                mCameraPreviewTex.setAlpha(endA);
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
            }
        }, duration, fromA, endA, Animation.RepeatMode.RESTART, 0);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.startAnimation(mCameraPreviewTex, mOrientation);
        mAnimationTracker.addAnimation(fade, animType);
    }

    private synchronized void cameraSwitchDarken() {
        // Makes the next onSurfaceChanged defer its sizes and checkPreviewSizeForAnim skip any
        // animation.
        mFlags.add(Flag.CAMERA_SWITCH_ACTIVE);
        animateFade(CAMERA_SWITCH_FADE_DURATION, 1f, CAMERA_SWITCH_FADE_ALPHA, CAMERA_SWITCH_FADE_ANIM);
    }

    private synchronized void cameraSwitchLockTexture() {
        // The fade may still be running; cancelling it first keeps it from overwriting the pinned
        // alpha.
        mAnimationTracker.cancelAnimation(CAMERA_SWITCH_FADE_ANIM);
        mCameraPreviewTex.setAlpha(CAMERA_SWITCH_FADE_ALPHA);
        mCameraPreviewTex.setEnabled(false);

        mTextureManager.setProjection(iTextureManager.Projection.PERSPECTIVE);
        mRenderer.requestRenderContinuesly(this);
    }

    private synchronized void cameraSwitchFlip() {
        if (Util.DEBUG) {
            Log.d(TAG, "cameraSwitchFlip begin");
        }

        // At the CLOSING step the stored sizes are applied and the preview is made opaque and
        // enabled again; at the end the ortho projection and origin view matrix are restored. The
        // step handling is skipped while the preview is hidden.
        CameraSwitchAnimation cameraSwitchAnimation = new CameraSwitchAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStep(Animation animation, int step) {
                        if (!mCameraPreviewTex.isVisible()) {
                            return;
                        }
                        if (CameraSwitchAnimation.ANIM_STEP.CLOSING.ordinal() == step) {
                            // The update is posted to mHandler instead of running inside the
                            // animation step callback.
                            mHandler.post(() -> {
                                updateViewfinder();
                                applyPreviewChange(mStoredPreviewHolder);
                                mCameraPreviewTex.setEnabled(true);
                                mCameraPreviewTex.setAlpha(1.0f);
                            });
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "cameraSwitchFlip end");
                        }

                        mTextureManager.setProjection(iTextureManager.Projection.ORTHO);
                        setViewMatrixOrigin();
                        mRenderer.requestRenderWhenDirty(CameraPreview.this);
                    }
                });
        cameraSwitchAnimation.startAnimation(mCameraPreviewTex, mOrientation);
        mAnimationTracker.addAnimation(cameraSwitchAnimation, CAMERA_SWITCH_ANIM);
        mRenderer.requestRenderContinuesly(this);
    }

    /**
     * Package-private hook for other components in this package to set the preview alpha.
     */
    void setPreviewAlpha(float alpha) {
        mCameraPreviewTex.setAlpha(alpha);
    }

    @SuppressWarnings("unused")
    private void darkenPreview(boolean darken) {
        mCameraPreviewTex.setAlpha(darken ? CAMERA_DARKEN_PREVIEW_ALPHA : 1f);
    }

    private void setViewMatrixOrigin() {
        float [] viewMatrix = getViewMatrixOrigin();
        mTextureManager.setViewMatrix(viewMatrix);
    }

    public static float [] getViewMatrixOrigin() {
        // Eye at (0, 0, 20) looking at the origin with +Y as up; the shared VIEW_MATRIX array is
        // overwritten on each call.
        Matrix.setLookAtM(VIEW_MATRIX, 0, 0, 0, VIEW_EYE_Z, 0f, 0f, 0f, 0f, 1.0f, 0f);
        return VIEW_MATRIX;
    }

    synchronized private void setCaptureType(CaptureType captureType) {
        mCaptureType = captureType;
    }

    synchronized private void storePreviewSize() {
        if (Util.DEBUG) {
            Log.d(TAG, "storePreviewSize");
        }
        // Reads the current PREVIEW_SIZE setting as the start of a possible viewfinder animation.
        mStartPreviewSize = new PreviewSize((Size) SettingsManager.get(
                SettingsManager.PREVIEW_SIZE).getValue());
    }

    synchronized private void checkPreviewSizeForAnim() {
        // Chooses between the image-ratio and cross-fade animations, making the two flags
        // exclusive. Nothing is set when either size is invalid or a camera switch is active.
        mEndPreviewSize = new PreviewSize((Size) SettingsManager.get(
                SettingsManager.PREVIEW_SIZE).getValue());
        if (Util.DEBUG) {
            Log.d(TAG, "checkPreviewSizeForAnim startPreview:" + mStartPreviewSize +
                    " endPreview:" + mEndPreviewSize);
        }
        if (!PreviewSize.isValid(mStartPreviewSize) || !PreviewSize.isValid(mEndPreviewSize)) {
            //nothing to animate without valid sizes
            return;
        }
        if (mFlags.contains(Flag.CAMERA_SWITCH_ACTIVE)) {
            //during camera switch, do not animate any surface change
            return;
        }

        final float startPreviewAspRatio = mStartPreviewSize.getAspectRatio();
        final float endPreviewAspRatio = mEndPreviewSize.getAspectRatio();
        // A ratio outside start ± 0.1 counts as an image-ratio change; see
        // PREVIEW_SIZE_ANIM_TOLERANCE for numbers.
        if (endPreviewAspRatio < startPreviewAspRatio - PREVIEW_SIZE_ANIM_TOLERANCE
                || endPreviewAspRatio > startPreviewAspRatio + PREVIEW_SIZE_ANIM_TOLERANCE) {
            if (Util.DEBUG) {
                Log.d(TAG, "Need to animate preview for image ratio change");
            }
            mFlags.remove(Flag.ANIMATE_FOR_CROSS_FADE);
            mFlags.add(Flag.ANIMATE_FOR_IMAGE_RATIO);
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "Need to animate preview for preview change");
            }
            mFlags.remove(Flag.ANIMATE_FOR_IMAGE_RATIO);
            mFlags.add(Flag.ANIMATE_FOR_CROSS_FADE);
        }
    }

    /**
     * Cross-fades from the snapshot to the live preview over IMAGE_RATIO_ANIM_DURATION. The value
     * runs from 0 up to the preview's current alpha; at value 0.5 from alpha 1, both textures sit
     * at 0.5. For an image-ratio change a scissor animation also morphs the clip rectangle from
     * the start size to the end size.
     */
    private void animateViewfinderChange() {
        if (Util.DEBUG) {
            Log.d(TAG, "animateViewfinderChange flags" + mFlags);
        }

        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void applyValue(Animation a, float value) {
                mOffscreenTex.setAlpha(1f - value);
                mCameraPreviewTex.setAlpha(value);
            }

            @Override
            public void onAnimationStart(Animation a) {
                mOffscreenTex.setVisibility(true);
                mOffscreenTex.setAlpha(1f);
                setCameraView(true, true);
                mRenderer.requestRenderContinuesly(CameraPreview.this);
            }

            @Override
            public void onAnimationEnd(Animation a) {
                mOffscreenTex.setVisibility(false);
                mOffscreenTex.setAlpha(1f);

                // Cleanup on end: the snapshot is hidden and cleared on the next FBO pass,
                // scissoring stops and the shutter is re-enabled through the shutter-button
                // component.
                mFlags.remove(Flag.COPY_COMPLETE);
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
                mClearFrame = true;
                mScissor = Scissor.NONE;
                ((ShutterButton)mTextureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON)).enableShutter();
            }
        }, IMAGE_RATIO_ANIM_DURATION, 0, mCameraPreviewTex.getAlpha(),
                Animation.RepeatMode.RESTART, 0);

        animation.startAnimation(new Texture[] { mOffscreenTex, mCameraPreviewTex }, mOrientation);

        mAnimationTracker.addAnimation(animation, IMAGE_RATIO_ANIM);

        // The scissor runs from the rectangle for the old size to the one for the new size. If the
        // old one is taller the offscreen texture is clipped, otherwise the live preview is.
        if (mFlags.contains(Flag.ANIMATE_FOR_IMAGE_RATIO)) {
            final Rect camPreviewScissorRect = getScissorRect(mStartPreviewSize);
            final Rect offscreenScissorRect = getScissorRect(mEndPreviewSize);
            ScissorAnimation scissorAnimation = new ScissorAnimation(null, IMAGE_RATIO_ANIM_DURATION,
                    camPreviewScissorRect, offscreenScissorRect);

            mScissor = camPreviewScissorRect.height() > offscreenScissorRect.height() ?
                    Scissor.OFFSCREEN : Scissor.CAMERA_PREVIEW;

            mScissorAnimation = scissorAnimation;
            mScissorAnimation.startAnimation((Texture) null, mOrientation);
        }

        // Both flags are cleared so a later surface change animates only after a new
        // checkPreviewSizeForAnim.
        mFlags.remove(Flag.ANIMATE_FOR_IMAGE_RATIO);
        mFlags.remove(Flag.ANIMATE_FOR_CROSS_FADE);
    }

    @SuppressWarnings("unused")
    synchronized private void animateCapture() {
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(CameraPreview.this);
            }

            @Override
            public void applyValue(Animation a, float value) {
                mCameraPreviewTex.setAlpha(value);
            }

            @Override
            public void onAnimationEnd(Animation a) {
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
            }
        }, CAPTURE_ANIM_DURATION, 0f, 1f, Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(mCameraPreviewTex, mOrientation);
        mAnimationTracker.addAnimation(animation, CAPTURE_BLACK_ANIM);
    }

    /**
     * Centres a rectangle for the given preview size in the view, then shifts it by the renderer's
     * offset. In portrait with different ratios the height is scaled: with a ratio quotient of 0.6
     * a 1080×2340 view gives height 1404, y 468 and (0, 468, 1080, 1872) before the shift. In
     * landscape the width is scaled instead.
     */
    private Rect getScissorRect(PreviewSize previewSize) {
        final int orientation =  ARselfieApp.getInstance().getResources().getConfiguration().orientation;
        final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        float heightRatio = mViewSize.isSameAspectRatio(previewSize) || isLandscape ?
                1.0f : previewSize.getAspectRatio() / mViewSize.getAspectRatio();
        float widthRatio =  !mViewSize.isSameAspectRatio(previewSize) && isLandscape ?
                 previewSize.getAspectRatio() / mViewSize.getAspectRatio() : 1.0f;

        int width = (int) (mViewSize.width * widthRatio);
        int height = (int) (mViewSize.height * heightRatio);
        int x = (mViewSize.width - width) / 2;
        int y = (mViewSize.height - height) / 2;
        Rect scissor = new Rect(x, y, x + width, y + height);
        scissor.offset(0, (int)mRenderer.getTsbOffsetIfNotWideScreen(previewSize));
        if (Util.DEBUG) {
            Log.d(TAG, "getScissorRect for " + previewSize + " is " + scissor);
        }
        return scissor;
    }

    /**
     * Turns fps reporting on or off each time a camera is set up, from the current camera and
     * SW_FLASH settings.
     */
    synchronized private void enableFpsReporting() {
        if (mCameraPreviewTex == null) {
            return;
        }
        // fps is reported for the front camera when the sw flash setting is 2
        final boolean isFront = SettingsManager.getCurrentCameraId().equals(SettingsManager.getFrontCamera());
        final int swFlashID = (int) SettingsManager.get(SettingsManager.SW_FLASH).getValue();
        final boolean isSwFlashOn = 2 == swFlashID;
        mCameraPreviewTex.reportFps(isFront && isSwFlashOn);
    }

    /**
     * Reloads the viewfinder setting, resets the preview position and makes highlight and
     * background follow the texture's highlight state.
     */
    private void updateViewfinder() {
        mCameraPreviewTex.setViewfinderSetting(
                (Integer)SettingsManager.get(SettingsManager.VIEWFINDER).getValue());
        mCameraPreviewTex.resetPosition();

        m360HighlightTex.setVisibility(mCameraPreviewTex.hasHighlight());
        mMinimapBgTex.setVisibility(mCameraPreviewTex.hasHighlight());
    }

    /**
     * Returns a scaled copy, leaving the caller's event unchanged. With scale 1.5 a touch at (100,
     * 200) becomes (150, 300).
     */
    private MotionEvent restoreUiEventScale(MotionEvent e) {
        MotionEvent event = MotionEvent.obtain(e);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setScale(mUiEventScale, mUiEventScale);
        event.transform(matrix);
        return event;
    }

    @Override
    synchronized public boolean onUiEvent(MotionEvent event) {
        if (mEnableUiEvent && mCameraPreviewTex.canTakeUiEvent()) {
            boolean multiTouch = false;

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // decide on touch down whether this event stream is handled here
                mProcessUiEvent = mCameraPreviewTex.shouldProcessUiEventStream(event.getX(), event.getY());
                mSkipGestureDetector = false;
            }

            if (!mProcessUiEvent) {
                return false;
            }

            event = restoreUiEventScale(event);
            if (event.getPointerCount() > 1) {
                multiTouch = true;
            }

            if (multiTouch) {
                // ignore any subsequent gesture detection until touch up
                mSkipGestureDetector = true;
            }
            if (!mSkipGestureDetector) {
                mGestureDetector.onTouchEvent(event);
            }

            mScaleGestureDetector.onTouchEvent(event);
            return true;
        }
        return false;
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // Distances are in scaled event units; dividing by mUiEventScale converts them back,
            // e.g. 30 at scale 1.5 becomes 20.
            return mCameraPreviewTex
                    .onScroll(distanceX / mUiEventScale, distanceY / mUiEventScale);
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return mCameraPreviewTex.onFling(velocityX / mUiEventScale, velocityY / mUiEventScale);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return mCameraPreviewTex.onDoubleTap();
        }
    }

    private class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Only the deviation from 1 is rescaled: a factor of 1.1 at scale 1.5 becomes (0.1 ×
            // 1.5) + 1 = 1.15.
            return mCameraPreviewTex.onScale((detector.getScaleFactor() - 1) * mUiEventScale + 1);
        }
    }
}
