/*
 * Shows a review card for the shot just taken. The card is a white frame, a black inner panel and
 * the latest postview camera frame, composed once into an off-screen framebuffer and then drawn on
 * screen with accept, play and delete buttons over it. When a postview frame arrives in photo
 * mode, the inner preview texture sets a dirty flag. The next onDrawFbo pass then renders the card
 * pieces into the framebuffer, passes the preview texture to the photo roll and makes the
 * off-screen image visible. Touches go to the buttons and frame, which dispatch review triggers or
 * launch a viewer, while accept and delete run 250 ms animations that move, shrink or fade the
 * off-screen image before hiding everything. The object's monitor guards the dirty flag, the draw
 * passes and texture loading.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRoll;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.CameraPreviewProcessingTexture;
import com.motorola.camera.ui.widgets.gl.textures.CameraPreviewTexture;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.OffScreenTexture;

import java.util.Collection;

/**
 * PostCaptureReview class represents the post capture view of the photo being taken.
 */
public class PostCaptureReview extends iGlComponent {

    private static final String TAG = "PostCaptureReview";

    /**
     * Layout sizes in density-independent units; every use multiplies them by mDensity to get
     * pixels.
     */
    private static float BUTTON_INSET = 20f;
    private static float MARGIN_X = 15f;
    private static float PADDING_BUTTON = 16f;
    private static float BORDER = 5f;
    private static final int FRAME_COLOR = Color.WHITE;
    /**
     * Tapping this white border quad dispatches OPEN_PHOTO. Its visibility also decides whether
     * onPreDraw asks for drawing and whether onUiEvent handles touches.
     */
    private FrameTexture mFrameTexture;
    /**
     * Opaque black panel drawn inside the frame and behind the preview image; its bottom edge
     * anchors the button row.
     */
    private FrameTexture mBlackTexture;
    private CameraPreviewTextureExt mPreviewTexture;
    private AnimatedButtonTexture mAcceptBtn;
    private AnimatedButtonTexture mPlayBtn;
    private AnimatedButtonTexture mDeleteBtn;
    /**
     * Set from the SurfaceTexture frame callback while holding this object's monitor, and cleared
     * by onDrawFbo once the card has been composed.
     */
    private volatile boolean mDirty = false;
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Framebuffer target that the frame, panel and preview are drawn into. The accept and delete
     * animations transform only this one texture, not each piece.
     */
    private OffScreenTexture mOffScreenTexture;
    /**
     * Pixels per density-independent unit, read again in onSurfaceChanged.
     */
    private float mDensity;
    /**
     * Orthographic projection centred on the origin and spanning the view size, used for every
     * draw into the off-screen buffer.
     */
    private float[] mOffScreenProj;
    /**
     * Type and URI that become the data of the ACTION_VIEW intent launched by the play button.
     */
    private String mMimeType;
    private Uri mUri;
    /**
     * When non-null, this texture replaces mPreviewTexture for layout and for the next
     * composition; onDrawFbo sets it back to null after using it once.
     */
    private CameraPreviewTexture mCameraPreviewCopyTex;

    /**
     * Constructor.
     * @param textureManager The texture Manager.
     * @param renderer The renderer
     */
    PostCaptureReview(iTextureManager textureManager, iRenderer renderer) {
        // Only creates the child textures. The preview is loaded in loadTextures and everything
        // else in loadTexturesDeferred.
        super(textureManager, renderer);

        mPreviewTexture = new CameraPreviewTextureExt(mRenderer, textureManager);
        // Accept reports a REVIEW_ACCEPT trigger as its button event; delete below reports
        // REVIEW_CANCEL.
        mAcceptBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected Trigger getButtonEvent(long downTime, long eventTime) {
                return new Trigger(Trigger.Event.REVIEW_ACCEPT);
            }
            protected String getTag() {
                return  null;
            }
        };
        mDeleteBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected Trigger getButtonEvent(long downTime, long eventTime) {
                return new Trigger(Trigger.Event.REVIEW_CANCEL);
            }

            @Override
            protected void onSingleTap(PointF normalizedPoint, long downTime, long eventTime) {
                super.onSingleTap(normalizedPoint, downTime, eventTime);
            }
            @Override
            protected String getTag() {
                return  null;
            }
        };

        // Play replaces the single-tap handling, so its getButtonEvent returns null. It cancels
        // the touch behaviour and asks the renderer to start a viewer activity with read
        // permission granted on the URI, so the receiving app can open the file.
        mPlayBtn = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected void onSingleTap(PointF normalizedPoint, long downTime, long eventTime) {
                mTouchBehavior.cancel();

                Intent videoPlayIntent = new Intent(Intent.ACTION_VIEW);
                videoPlayIntent.setDataAndType(PostCaptureReview.this.mUri, PostCaptureReview.this.mMimeType);
                videoPlayIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Util.ActivityLaunchRequestInfo info = new Util.ActivityLaunchRequestInfo(
                        videoPlayIntent,
                        null,
                        Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.VIDEO_PLAYER,
                        0);
                mRenderer.startActivity(info);
            }

            @Override
            protected Trigger getButtonEvent(long downTime, long eventTime) {
                return null;
            }
            @Override
            protected String getTag() {
                return  null;
            }
        };

        // The same colour at all four entries gives a uniformly white frame.
        mFrameTexture = new FrameTexture(mRenderer, new int[]{FRAME_COLOR, FRAME_COLOR, FRAME_COLOR, FRAME_COLOR},
                false) {
            @Override
            protected void onSingleTap(PointF normalizedPoint, long downTime, long eventTime) {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.OPEN_PHOTO));
            }
        };

        mBlackTexture = new FrameTexture(mRenderer, new int[]{Color.BLACK, Color.BLACK,
                Color.BLACK, Color.BLACK}, false);
        mOffScreenTexture = new OffScreenTexture(mRenderer);

        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // Resets the preview texture to fully opaque, enabled, unrotated and with frame-rate
        // reporting off before loading it, so settings left from earlier use do not carry over.
        mPreviewTexture.setAlpha(1f);
        mPreviewTexture.setEnabled(true);
        mPreviewTexture.setRotation(0, 0, 0, 1);
        mPreviewTexture.reportFps(false);
        mPreviewTexture.loadTexture();

        return false;
    }

    @Override
    protected boolean loadTexturesDeferred() {
        // Loads the remaining textures and sizes the off-screen buffer to the view. It needs
        // mViewSize, mDensity and mPreviewSize to be set, because setFrameSizes reads all three.
        mAcceptBtn.setButtonResources(2, 3, 52, 52);
        mPlayBtn.setButtonResources(2, 3, 79, 79);
        mDeleteBtn.setButtonResources(2, 3, 51, 51);

        mFrameTexture.loadTexture();
        mBlackTexture.loadTexture();
        mAcceptBtn.loadTexture();
        mPlayBtn.loadTexture();
        mDeleteBtn.loadTexture();
        mOffScreenTexture.setSize(mViewSize.width, mViewSize.height);
        mOffScreenTexture.setViewScale();
        mOffScreenTexture.loadTexture();
        mOffScreenTexture.setVisibility(false);
        mOffScreenProj = new float[16];
        Matrix.setIdentityM(mOffScreenProj, 0);
        // The projection puts the origin at the view centre, so the centred translations from
        // setFrameSizes map straight to the middle of the buffer. Depth runs from 10 to 20.
        Matrix.orthoM(mOffScreenProj, 0, -mViewSize.width / 2f,
                mViewSize.width / 2f, -mViewSize.height / 2f, mViewSize.height / 2f, 10, 20);
        setFrameSizes();
        // Starts hidden; the off-screen image also stays invisible until onDrawFbo has composed a
        // frame.
        setVisibility(false, false);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Returns early when the textures were never initialised, so children that were never
        // loaded are not unloaded.
        if (!isTexInitialized()) {
            return;
        }

        mFrameTexture.unloadTexture();
        mBlackTexture.unloadTexture();
        mPreviewTexture.unloadTexture();
        mAcceptBtn.unloadTexture();
        mPlayBtn.unloadTexture();
        mDeleteBtn.unloadTexture();
        mOffScreenTexture.unloadTexture();
    }

    /**
     * Set the aspect ratio sizes
     */
    private void setFrameSizes() {
        // Fits a portrait 9:16 card into the view height left after the orientation offset. It
        // removes a horizontal margin and then a border to get the video area, and sizes the
        // preview to the video width at its own aspect ratio.
        float aspectRatio = 9 / 16f;
        PointF tsbOffSet = mRenderer.getTsbOffsetBasedOnOrientation();
        float offset = tsbOffSet.y;

        final float widthDiff = MARGIN_X * 2 * mDensity;
        final float borderOffset = BORDER * 2 * mDensity;

        // Example with view height 2000, offset 200 and density 3: maxWidth = 1800 × 0.5625 =
        // 1012.5. The frame width is 1012.5 − 90 = 922.5, the video width is 922.5 − 30 = 892.5,
        // the video height is about 1586.7 and the frame height about 1616.7.
        float maxWidth = (mViewSize.height - offset) * aspectRatio;

        float frameWidth = maxWidth - widthDiff;

        // Need to apply a margin
        float videoWidth = frameWidth  - borderOffset;

        float videoHeight = videoWidth * (16f / 9f);

        float frameHeight = videoHeight + borderOffset;


        // A pending copy texture takes the preview's place, so it is laid out exactly where it
        // will be drawn.
        CameraPreviewTexture cameraPreviewTexture = mCameraPreviewCopyTex != null ?
                                                    mCameraPreviewCopyTex : mPreviewTexture;

        // Scales are set to half of each computed size. The halved frame width is read back below
        // to get the preview width.
        mFrameTexture.setPostScale(frameWidth / 2, frameHeight / 2, 0);
        mBlackTexture.setPostScale(videoWidth / 2, videoHeight / 2, 0);

        // Place the item through the middle of the screen
        Vector3F previewOffset = new Vector3F(0, offset / 2, 0);
        mFrameTexture.setPostTranslation(previewOffset);
        mBlackTexture.setPostTranslation(previewOffset);
        cameraPreviewTexture.setPostTranslation(previewOffset);

        // The preview gets the panel's half width (frame half width minus one border, that is
        // videoWidth / 2). Its height comes from the preview aspect ratio, so the image is not
        // stretched. For example, 446.25 / (1080/1920) ≈ 793.3.
        float previewRatio = (float) mPreviewSize.height / mPreviewSize.width;

        float widthNoBorder = mFrameTexture.getPostScale().x - BORDER * mDensity;

        float heightNoBorder = widthNoBorder / previewRatio;
        cameraPreviewTexture.setPostScale(widthNoBorder, heightNoBorder, 1);
    }

    /**
     * Set the buttons correct location.
     */
    private void setButtonPositions(boolean showCheckMark) {
        PointF buttonSize = mAcceptBtn.getLayoutSize();

        // Puts the button centres one inset plus half a button above the panel's bottom edge, so
        // the row sits inside the panel.
        float y = mBlackTexture.getPostTranslation().y - mBlackTexture.getPostScale().y
                    + BUTTON_INSET * mDensity + buttonSize.y / 2;
        float xPadding = PADDING_BUTTON * mDensity + buttonSize.x / 2;
        // When play is shown in the middle, accept and delete move out by another half button.
        // With density 3 and 150 px buttons, x goes from 123 to 198, which leaves a 48 px gap on
        // each side of play instead of an overlap.
        float x = (showCheckMark) ? xPadding + buttonSize.x / 2 : xPadding;
        mAcceptBtn.setPostTranslation(x, y, 0);
        mPlayBtn.setPostTranslation(0, y, 0);
        mDeleteBtn.setPostTranslation(-x, y, 0);

        // Pre-rotation turns each icon to the device orientation while its position on the card
        // stays fixed.
        mAcceptBtn.setPreRotation(mOrientation, 0, 0, 1);
        mPlayBtn.setPreRotation(mOrientation, 0, 0, 1);
        mDeleteBtn.setPreRotation(mOrientation, 0, 0, 1);
    }

    @Override
    public synchronized void onDrawFbo(float[] mvpMatrix, float[] modelMatrix, float[] projection) {
        // Recomposes only when a new frame has arrived. It clears to transparent so areas outside
        // the frame are see-through, then draws frame, panel and preview in that order, so each
        // layer covers the one before.
        if (mDirty) {
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
                    mOffScreenTexture.getFb());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            mOffScreenTexture.setViewPort();

            mFrameTexture.draw(mvpMatrix, mOffScreenProj);
            mBlackTexture.draw(mvpMatrix, mOffScreenProj);

            CameraPreviewTexture cameraPreviewTexture = mCameraPreviewCopyTex != null ?
                    mCameraPreviewCopyTex : mPreviewTexture;

            cameraPreviewTexture.draw(mvpMatrix, mOffScreenProj);

            float[] stMatrix = new float[16];
            // The SurfaceTexture transform and texture id go to the photo roll, so it can draw the
            // same frame. A new PreviewSize is built from the current values rather than passing
            // the field itself.
            cameraPreviewTexture.getTextureMatrix(stMatrix, 0);

            // Create copy of PreviewSize to be passed to photoRoll.onPostView
            PreviewSize previewSizeCopy = new PreviewSize(mPreviewSize.width, mPreviewSize.height);
            PhotoRoll photoRoll = (PhotoRoll) mTextureManager
                    .getComponent(TextureManager.DrawOrder.PHOTO_ROLL);
            photoRoll.onPostView(cameraPreviewTexture.getTextureId(),
                    stMatrix,
                    previewSizeCopy);

            // A copy texture is used for one composition only; later frames come from
            // mPreviewTexture again.
            if (mCameraPreviewCopyTex != null) {
                // Delete it after done drawing
                mCameraPreviewCopyTex = null;
            }

            // Clearing the flag stops recomposition until the next frame. Making the off-screen
            // texture visible lets onDraw show the result.
            mDirty = false;
            mOffScreenTexture.setVisibility(true);
        }
    }

    @Override
    public boolean onPreDraw(float[] mvpMatrix, float[] modelMatrix, float[] projection) {
        // Advances the running accept or delete animations before the button animations. The
        // return value follows frame visibility, so the component asks to be drawn only while the
        // review is up.
        mAnimationTracker.animationUpdate(mvpMatrix);
        mAcceptBtn.onPreDraw(mvpMatrix, projection);
        mPlayBtn.onPreDraw(mvpMatrix, projection);
        mDeleteBtn.onPreDraw(mvpMatrix, projection);
        return mFrameTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize, PreviewSize viewSize) {
        // Skips layout until a view size exists, and for a zero height, which would make maxWidth
        // negative.
        if(mViewSize == null || viewSize.height == 0) {
            return;
        }
        mDensity = mRenderer.getSurfaceDensity();
        mPreviewTexture.applyManualSensorTransform(false, SettingsManager.getCurrentCameraId());
        mPreviewTexture.setSizes(previewSize, viewSize);
        setFrameSizes();
    }

    @Override
    public synchronized void onDraw(float[] mvpMatrix, float[] modelMatrix, float[] projection) {
        // Draws the composed image and then the buttons on top. The frame, panel and preview quads
        // are not drawn here, because they live inside the off-screen texture.
        mOffScreenTexture.draw(mvpMatrix, projection);
        mAcceptBtn.draw(mvpMatrix, projection);
        mDeleteBtn.draw(mvpMatrix, projection);
        mPlayBtn.draw(mvpMatrix, projection);
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY).build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> transition) {
        // Every transition is ignored while the post-capture review setting is off.
        if (!SettingsHelper.isPostCaptureReview()) {
            return;
        }

        // Waiting for surfaces sets up the postview surface. Entering app closing hides the
        // review, and a capture session created for camera init clears the closing flag on the
        // preview texture.
        if (transition.isEntering(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)) {
            initSurface();
        } else if (transition.isEntering(StateHelper.getAppClosingKeys())) {
            setVisibility(false, false);
        } else if (transition.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY) &&
                   CameraModeSwitch.isUseCase(transition.getContext(),
                                              Constants.UseCase.CAMERA_INIT)) {
            setCameraClosing(false);
        } else if (StateHelper.isEnteringAppClosing(transition)) {
            setCameraClosing(true);
        }
    }

    private void dismissReview(boolean accept) {
        // Accept slides the card off screen; delete shrinks and fades it in place.
        if (accept) {
            animateAcceptReview();
        } else {
            animateDeleteReview();
        }
    }

    @Override
    public void onRotate(int toDegree) {
        //apply rotation
        super.onRotate(toDegree);
        // Buttons are updated only after texture initialisation, since before that they have not
        // been loaded.
        if(!isTexInitialized()) {
            return;
        }
        mAcceptBtn.setDisplayOrientation(mOrientation);
        mPlayBtn.setDisplayOrientation(mOrientation);
        mDeleteBtn.setDisplayOrientation(mOrientation);
    }

    /**
     * Auto-dismiss treats a timeout as if the user had accepted.
     */
    private Runnable mDismissRunnable = new Runnable() {
            @Override
            public void run() {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.REVIEW_ACCEPT));
            }
    };

    private void doDelayedDismiss() {
        // The setting holds seconds and is converted to milliseconds, so 3 becomes 3000. Zero or a
        // negative value schedules nothing.
        int dismissTime = (int) SettingsManager.get(SettingsManager.POST_CAPTURE_REVIEW).getValue();
        if (dismissTime > 0) {
            mHandler.postDelayed(mDismissRunnable, dismissTime * 1000);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Any touch while the review shows cancels a pending auto-dismiss. Handlers are tried in
        // order and the first that handles the event wins, so a tap on a button never reaches the
        // frame's OPEN_PHOTO handler.
        if (mFrameTexture.isVisible()) {
            mHandler.removeCallbacks(mDismissRunnable);
            boolean handled = mAcceptBtn.onUiEvent(event);
            handled = handled || mPlayBtn.onUiEvent(event);
            handled = handled || mDeleteBtn.onUiEvent(event);
            handled = handled || mFrameTexture.onUiEvent(event);
            return handled;
        }

        return false;
    }

    private synchronized void setCameraClosing(boolean toClose) {
        // The null check covers the time before the preview texture exists.
        if (mPreviewTexture != null) {
            mPreviewTexture.setClosing(toClose);
        }
    }

    /**
     * Set the visibility for this post capture view.
     * @param visible The visibility.
     */
    private void setVisibility(boolean visible, boolean showCheckMark) {
        // Positions are computed only when showing. Scale and alpha are reset so the final state
        // of an earlier delete animation does not carry over. Play visibility follows
        // showCheckMark, not visible.
        if(visible){
            setButtonPositions(showCheckMark);
        }
        mOffScreenTexture.setPostScale(1.0f, 1.0f, 1.0f);
        mOffScreenTexture.setAlpha(1.0f);
        mFrameTexture.setClickable(visible);
        mFrameTexture.setVisibility(visible);
        mBlackTexture.setVisibility(visible);
        mPlayBtn.setVisibility(showCheckMark);
        mAcceptBtn.setVisibility(visible);
        mDeleteBtn.setVisibility(visible);
    }

    /**
     * Initiate Surface.
     */
    private void initSurface() {
        // The mono flag for the current camera is handed to the preview surface setup.
        boolean isMono = SettingsHelper.isMonoCamera(SettingsManager.getCurrentCameraId());
        mPreviewTexture.initSurface(isMono);
    }

    /**
     * Animate post capture review.
     */
    private void animateAcceptReview() {

        // At 0° and 180° the card slides along x, and at 90° and 270° along y. At 180° and 270°
        // the end value is negated. For example, at 270° with a 1920 px view height, y moves from
        // its current value to −1920.
        boolean isPortrait = mOrientation == 0 || mOrientation == 180;
        boolean addValue = mOrientation == 270 || mOrientation == 180;

        float startValue = isPortrait
                ?  mOffScreenTexture.getPostTranslation().x
                :  mOffScreenTexture.getPostTranslation().y;

        float endValue = isPortrait
                ? mViewSize.width : mViewSize.height;
        if(addValue){
            endValue*= -1;
        }

        // Buttons are hidden at once, so only the composed image moves.
        mAcceptBtn.setVisibility(false);
        mPlayBtn.setVisibility(false);
        mDeleteBtn.setVisibility(false);

        GeneralAnimation animation = new GeneralAnimation(

                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Rendering runs continuously while the animation plays and goes back to
                        // dirty-only rendering when it ends.
                        mRenderer.requestRenderContinuesly(PostCaptureReview.this);
                    }

                    @Override
                    public synchronized void applyValue(Animation animation, float value) {
                        //update value here
                        Vector3F pos = mOffScreenTexture.getPostTranslation();
                        if(isPortrait){
                            pos.x = value;
                        }else{
                            pos.y = value;
                        }
                        mOffScreenTexture.setPostTranslation(pos);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //handle end here
                        setVisibility(false, false);
                        // The translation is reset after hiding, so the next review starts
                        // centred.
                        mOffScreenTexture.setPostTranslation(new Vector3F());
                        mRenderer.requestRenderWhenDirty(PostCaptureReview.this);
                    }
                },
                250L, startValue, endValue,
                Animation.RepeatMode.RESTART, 0);

        animation.startAnimation(mOffScreenTexture, mOrientation);
        animation.setInterpolator(new AccelerateInterpolator());
        // Tracking the animation lets onPreDraw advance it on each frame.
        mAnimationTracker.addAnimation(animation, 0);
    }

    /**
     * Animate post capture review.
     */
    private void animateDeleteReview() {

        // Buttons hide immediately, while the image shrinks and fades.
        mAcceptBtn.setVisibility(false);
        mPlayBtn.setVisibility(false);
        mDeleteBtn.setVisibility(false);

        GeneralAnimation animation = new GeneralAnimation(

                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuesly(PostCaptureReview.this);
                    }

                    @Override
                    public synchronized void applyValue(Animation animation, float value) {
                        //update value here
                        mOffScreenTexture.setAlpha(value);
                        // Alpha and scale use the same value, running from the current alpha down
                        // to 0, so the image fades and collapses towards its centre together.
                        mOffScreenTexture.setPostScale(value, value, 1);

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //handle end here
                        setVisibility(false, false);
                        // Scale, alpha and translation are restored after hiding, so the next
                        // review appears at full size and opacity.
                        mOffScreenTexture.setPostScale(1.0f, 1.0f, 1.0f);
                        mOffScreenTexture.setAlpha(1.0f);
                        mOffScreenTexture.setPostTranslation(new Vector3F());
                        mRenderer.requestRenderWhenDirty(PostCaptureReview.this);
                    }
                },
                250L, mOffScreenTexture.getAlpha(), 0,
                Animation.RepeatMode.RESTART, 0);

        animation.startAnimation(mOffScreenTexture, mOrientation);
        animation.setInterpolator(new AccelerateInterpolator());
        mAnimationTracker.addAnimation(animation, 0);
    }

    /**
     * Class that extends a processing texture in order
     * to draw itself into the PostCaptureReview
     */
    private class CameraPreviewTextureExt extends CameraPreviewProcessingTexture {

        /**
         * Binds this texture to the POSTVIEW surface rather than the live preview.
         */
        public CameraPreviewTextureExt(iRenderer renderer, iTextureManager textureManager) {
            super(renderer, SurfaceManager.SurfaceType.POSTVIEW, textureManager);
        }

        @Override
        protected boolean processPreview(Image frame) {
            // Frames are accepted without any processing; the texture content is used as
            // delivered.
            return true;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // After the base handling, it sets mDirty under the outer object's monitor, matching
            // the synchronized onDrawFbo. Only photo mode does this, so frames in other modes
            // never trigger a recomposition.
            super.onFrameAvailable(surfaceTexture);
            synchronized (PostCaptureReview.this) {
                if (SettingsHelper.isPhotoMode()) {
                    mDirty = true;
                }
            }
        }
    }
}
