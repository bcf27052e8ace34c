/*
 * Watches camera state changes to learn when a photo or video capture ends, then on the next
 * frame-buffer pass draws a copy of the camera preview into a half-scale off-screen target and
 * hands the copied preview texture, with its texture matrix, to the photo roll. stateChanged
 * records the capture type and calls createPostCaptureFrame, which fetches a preview copy and
 * raises mCopyFrame. onPreDraw then asks for drawing, and onDrawFbo does the copy, hands it over
 * and lowers the flag. An app-closing flag, set on entering app-closing and cleared on reaching
 * idle, makes the copy step skip rendering.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRoll;
import com.motorola.camera.ui.widgets.gl.textures.CameraPreviewTexture;
import com.motorola.camera.ui.widgets.gl.textures.OffScreenTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.Flags;

import java.util.Collection;

/**
 * {@link iGlComponent} that copies the camera preview frame after a capture into an off screen texture and hands it
 * to the {@link PhotoRoll}.
 */
class PostCapture extends iGlComponent {
    private static final String TAG = "PostCapture";
    private final AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Set by createPostCaptureFrame and cleared by onDrawFbo after the handoff; volatile because
     * onPreDraw reads it without taking the lock.
     */
    private volatile boolean mCopyFrame;
    private CaptureType mCaptureType = CaptureType.NONE;
    /**
     * Vertical offset from the renderer, refreshed on every surface change and applied to the
     * off-screen texture when a post-capture frame is created.
     */
    private float mTsbOffset;
    private Flags<Flag> mFlags = new Flags<PostCapture.Flag>(Flag.class);

    private static final float OFF_SCREEN_SCALE = 0.5f;
    private final OffScreenTexture mOffscreenTex = new OffScreenTexture(mRenderer);
    private CameraPreviewTexture mCameraPreviewCopyTex;
    /**
     * Orthographic projection sized to the off-screen texture, built in loadTextures and used when
     * drawing the preview copy.
     */
    private float[] mOffScreenProjection;

    private enum Flag {
        APP_CLOSING
    }

    /**
     * Amount of time for the Post Capture animation to fully complete
     */
    static final long POST_CAPTURE_DURATION = 250;

    PostCapture(iTextureManager manager, iRenderer renderer) {
        super(manager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected synchronized boolean loadTextures() {
        Point displaySize = ARselfieApp.getInstance().getRawSize();
        // Example: a 1000x2000 display gives a 1150x2300 buffer, then a 575x1150 off-screen
        // texture with half-extents 287.5 and 575.
        int fboWidth = (int) (displaySize.x * 1.15f);
        int fboHeight = (int) (displaySize.y * 1.15f);

        // Setup VF FBO
        int offScreenWidth = (int) (fboWidth * OFF_SCREEN_SCALE);
        int offScreenHeight = (int) (fboHeight * OFF_SCREEN_SCALE);
        float posX = offScreenWidth / 2f;
        float posY = offScreenHeight / 2f;
        mOffscreenTex.setSize(offScreenWidth, offScreenHeight);
        // posX / OFF_SCREEN_SCALE equals the off-screen width (575 in the example), so the
        // pre-scale is the texture's own width and height.
        mOffscreenTex.setPreScale(posX / OFF_SCREEN_SCALE, posY / OFF_SCREEN_SCALE, 1.f);
        // Starts hidden, so onPreDraw only requests drawing while a copy is pending.
        mOffscreenTex.setVisibility(false);
        mOffScreenProjection = new float[16];
        Matrix.setIdentityM(mOffScreenProjection, 0);
        // Box centered on the origin spanning exactly the off-screen size, so the copied preview
        // fills the target.
        Matrix.orthoM(mOffScreenProjection, 0, -posX, posX, -posY, posY, 10, 20);
        mOffscreenTex.loadTexture();
        // Reset on every load so an earlier capture type is not reused.
        mCaptureType = CaptureType.NONE;
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing to release if loading never happened.
        if (!isTexInitialized()) {
            return;
        }
        // Queued handler work is dropped before the texture is released, so none of it runs after
        // the release.
        mHandler.removeCallbacksAndMessages(null);
        mOffscreenTex.unloadTexture();
    }

    @Override
    public boolean onPreDraw(float[] viewMtx, float[] projection, float[] texMtx) {
        mAnimationTracker.animationUpdate(viewMtx);
        // Drawing is needed while a copy is pending or while the off-screen texture is shown.
        return mCopyFrame || mOffscreenTex.isVisible();
    }

    @Override
    public synchronized void onDrawFbo(float[] viewMtx, float[] projection, float[] texMtx) {
        if (mCopyFrame) {
            // Renders the preview copy into the off-screen buffer. The handoff below uses the copy
            // texture's id and matrix even when copyFrame returned early during app closing.
            copyFrame(viewMtx);
            // Texture matrix of the copied preview frame
            float[] mtx = new float[16];
            mCameraPreviewCopyTex.getTextureMatrix(mtx, 0);

            PreviewSize previewSize = new PreviewSize(mPreviewSize.width, mPreviewSize.height);

            PhotoRoll photoRoll = (PhotoRoll) mTextureManager.getComponent(TextureManager.DrawOrder.PHOTO_ROLL);
            photoRoll.setCaptureType(mCaptureType);
            photoRoll.onPostView(mCameraPreviewCopyTex.getTextureId(), mtx, previewSize);

            // Dropping the reference and the flag together ends this capture's copy, so the next
            // draw pass does nothing until another capture sets them again.
            mCameraPreviewCopyTex = null;
            mCopyFrame = false;
        }
    }

    @Override
    public synchronized void onDraw(float[] viewMtx, float[] projection, float[] texMtx) {
        mOffscreenTex.draw(viewMtx, projection);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder().add(StateHelper.getAppClosingKeys())
                                              .add(StateHelper.getIdleKeys())
                                              .add(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                                                   CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY,
                                                   SingleShotStates.SS_CAPTURE_KEY,
                                                   VideoStates.VIDEO_KEY, VideoStates.VIDEO_STOP_CAPTURE_KEY)
                                              .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // nothing to do while post capture review is enabled
        if (SettingsHelper.isPostCaptureReview()) {
            return;
        }

        // Photo and video follow the same order. Entering a capture state records the type, and
        // leaving the matching state creates the frame. For video, no frame is created after a
        // recording error.
        if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY)) {
            setCaptureType(CaptureType.SINGLE);

        } else if (event.isExiting(SingleShotStates.SS_CAPTURE_KEY)) {
            createPostCaptureFrame(mCaptureType);
        } else if (event.isEntering(VideoStates.VIDEO_KEY)) {
            setCaptureType(CaptureType.VIDEO);

        } else if (event.isExiting(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            if (!VideoStates.isRecordingError(event.getContext())) {
                createPostCaptureFrame(mCaptureType);
            }

        } else if (event.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            setCameraClosing(false);

        } else if (StateHelper.isEnteringAppClosing(event)) {
            // Marks any pending copy as closing and sets the flag that makes copyFrame skip
            // rendering until idle is reached.
            setCameraClosing(true);
            mFlags.add(Flag.APP_CLOSING);

        } else if (StateHelper.isEnteringIdle(event) && mFlags.contains(Flag.APP_CLOSING)) {
            // was closing app
            mFlags.remove(Flag.APP_CLOSING);
        }
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        // Ignores changes before a view size is known and previews with zero height.
        if (mViewSize == null || previewSize.height == 0) {
            return;
        }

        if (Util.DEBUG) {
            float viewRatio = viewSize.getAspectRatio();
            float previewRatio = previewSize.getAspectRatio();
            Log.d(TAG, "onPreviewStarted viewRatio: " + viewRatio + ", previewRatio: " + previewRatio);
        }
        applyPreviewChange(viewSize, previewSize);
    }

    @Override
    public synchronized void onRotate(int orientation) {
        mOrientation = orientation;
        // The orientation is stored even when textures are not loaded yet.
        if (!isTexInitialized()) {
            return;
        }
    }

    private synchronized void setCameraClosing(boolean closing) {
        // With no copy pending there is nothing to mark.
        if (mCameraPreviewCopyTex != null) {
            mCameraPreviewCopyTex.setClosing(closing);
        }
    }

    private void applyPreviewChange(PreviewSize viewSize, PreviewSize previewSize) {
        mTsbOffset = mRenderer.getYOffsetIfNotWideScreen();
        mOffscreenTex.clearRotation();
    }

    private void copyFrame(float[] viewMtx) {
        if (mFlags.contains(Flag.APP_CLOSING)) {
            return;
        }
        float[] localMtx = new float[16];
        // Works on a copy so the scaling does not change the caller's view matrix.
        System.arraycopy(viewMtx, 0, localMtx, 0, 16);

        // Shrinks the scene by OFF_SCREEN_SCALE so it fits the half-size target.
        Texture.scale(localMtx, OFF_SCREEN_SCALE, OFF_SCREEN_SCALE, 1.f);

        // Bind to off screen & clear
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        // The clear color is set before binding, and the clear runs after binding, so only the
        // off-screen buffer is wiped to transparent black.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffscreenTex.getFb());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The viewport must match the off-screen size before drawing, or the copy would use the
        // screen's viewport.
        mOffscreenTex.setViewPort();

        if (mCameraPreviewCopyTex != null) {
            // A zero post-translation draws the copy centered in the target.
            mCameraPreviewCopyTex.setPostTranslation(new Vector3F());
            mCameraPreviewCopyTex.draw(localMtx, mOffScreenProjection);
        }
    }

    private synchronized void createPostCaptureFrame(CaptureType type) {
        mOffscreenTex.setPostTranslation(0f, mTsbOffset, 0);

        CameraPreview cameraPreview = (CameraPreview) mTextureManager.getComponent(TextureManager.DrawOrder.CAMERA_PREVIEW);
        // Asks the camera preview component for its own copy of the preview texture, passing this
        // component as the requester.
        mCameraPreviewCopyTex = cameraPreview.getCameraPreviewTexCopy(this);

        // Raised only after the copy texture is in place; onDrawFbo takes the same lock, so it
        // never sees the flag without the texture.
        mCopyFrame = true;
    }

    private synchronized void setCaptureType(CaptureType captureType) {
        mCaptureType = captureType;
    }

}
