/*
 * Runs a GL strip of capture thumbnails that sits beyond the camera preview. The user drags the
 * view away from the preview, the view matrix animates to the nearest thumbnail, and a
 * state-machine event then opens the gallery or reports a failed drag. State-machine and
 * save-service callbacks add or update thumbnails in mPhotos through addPhoto, which lays them out
 * along the axis of the current orientation and rebuilds the draw lists. mCurrentPos is the shared
 * view offset: the negated translation of the thumbnail being viewed, with the origin meaning the
 * live preview. Evicted thumbnails and post-view frames wait in fields until onPreDraw handles
 * them on the GL thread.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_BOUNCE_TAB_KEY;
import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_CLEANUP_KEY;
import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_DRAG_KEY;
import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_EMPTY_KEY;
import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_OPENING_KEY;
import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_OPEN_PHOTO_KEY;
import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_SECURE_KEY;
import static com.motorola.camera.fsm.camera.states.SingleShotStates.SS_CAPTURE_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_STOP_CAPTURE_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.isRecordingError;

import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.BatchDraw;
import com.motorola.camera.ui.widgets.gl.CameraPreview;
import com.motorola.camera.ui.widgets.gl.DragBehavior;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.TextureManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.ViewMatrixAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.iTextureManager.Projection;
import com.motorola.camera.ui.widgets.gl.textures.BatchDrawTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.ThumbnailTexture;
import com.motorola.camera.ui.widgets.gl.textures.ThumbnailTexture.ThumbnailLoadState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class PhotoRoll extends iGlComponent implements SaveListener, PhotoRollInterface {

    static final private String TAG = PhotoRoll.class.getSimpleName();

    /**
     * Zero point of the roll. A view offset here shows the camera preview, and it is the near
     * limit for dragging and the reference for every distance check.
     */
    private static final Vector3F ORIGIN = new Vector3F(0.f, 0.f, 0.f);

    /**
     * Multiplied by the view width (or height when rotated) to get the range around the current
     * position in which thumbnails are loaded and drawn.
     */
    private static final float VISIBLE_WINDOW_OFFSET = 3.0f;

    /**
     * The animation speed is clamped between these two. The maximum is also the default speed
     * ratio in animateToPhoto and the speed used when the opening state animates to the newest
     * photo.
     */
    private static final float ANIMATE_GALLERY_MAX_VELOCITY = 6.0f;
    private static final float ANIMATE_GALLERY_MIN_VELOCITY = 1.0f;

    /**
     * Depth given to the view when it settles on a photo in an empty or secure roll, so those
     * photos are seen in perspective.
     */
    private static final float EMPTY_GALLERY_Z_POSITION = -10.f;

    /**
     * Fraction of the view width (or height) used as the gap between neighbouring photos and
     * between the preview and the first photo.
     */
    private static final float PADDING = 0.05f;

    /**
     * Ordinals serve as ids in mAnimationTracker. animateView registers under VIEW, and app
     * closing cancels the ids of all three values.
     */
    private enum ANIMATION {
        VIEW,
        DELETE,
        FAILED_DELETE
    }

    /**
     * Queue capacity in secure mode. Otherwise the queue holds a single thumbnail, so each new
     * capture evicts the previous one.
     */
    private static final int MAX_SECURE_PHOTO_COUNT = 50;

    /**
     * Thumbnails drawn one at a time (post view, secure lock, placeholder). Every other visible
     * thumbnail goes through mBatchDrawer. Both are rebuilt by updateDrawList.
     */
    private List<BatchDrawTexture> mNormalDrawList = new ArrayList<BatchDrawTexture>();

    /**
     * Tied to the looper of the thread that constructs the roll. Used to defer state-machine
     * dispatches, layout and the last-capture query out of the current call.
     */
    private Handler mHandler = new Handler();

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Thumbnails evicted from mPhotos. They are unloaded in onPreDraw so their textures are
     * released on the GL thread.
     */
    private List<ThumbnailTexture> mRemoveList = new ArrayList<ThumbnailTexture>();
    /**
     * Set when the query is started and cleared by the task when it delivers. Cancelled on app
     * closing.
     */
    private QueryLastCaptureTask mQueryLastCaptureTask;

    /**
     * Index 0 is the newest thumbnail. Created anew by initCaptureData each time textures load.
     */
    private ThumbnailQueue<ThumbnailTexture> mPhotos;

    private BatchDraw mBatchDrawer = new BatchDraw();

    /**
     * Gates onDraw. The thumbnail positions are refreshed on each hidden-to-visible change.
     */
    private boolean mVisible;

    /**
     * Cleared by onPostView and set again by onSaveComplete. While it is false, launchGallery
     * defers the launch until the save finishes.
     */
    private boolean mSaveComplete;

    // Flag is needed to to defer rotation until after drag operation
    private boolean mDragging;
    /**
     * Holds a rotation that arrived during a drag. It is applied when the secure-photo state is
     * entered.
     */
    private boolean mDeferredRotate;
    private int mDeferredOrientation;

    /**
     * When VIDEO, a save completion updates the newest thumbnail instead of looking one up by
     * sequence id.
     */
    private CaptureType mCaptureType = CaptureType.NONE;
    private CameraData mLastMsCameraData;
    /**
     * Set when the gallery cannot open yet. The next onSaveComplete then launches the gallery with
     * its data instead of adding a photo.
     */
    private boolean mLaunchGalleryOnSave;
    /**
     * False while a view animation runs. Drag input is ignored until the animation ends.
     */
    private boolean mAnimationCompleted = true;

    /**
     * Camera texture from onPostView. The value -1 means no frame is waiting to be copied in
     * onPreDraw.
     */
    private int mPostViewTextureId = -1;

    private float[] mPostViewTextureMatrix;
    private PreviewSize mPostViewSize;

    /**
     * Makes save and query callbacks return early once the app is closing. Reset by
     * initCaptureData.
     */
    private boolean mClosing;

    public PhotoRoll(iTextureManager manager, iRenderer renderer) {
        super(manager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Covers app init and closing, every photo-roll state, single-shot capture and video stop.
     * Only these events reach stateChanged.
     */
    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getAppInitStateKeys())
                .add(PHOTO_ROLL_BOUNCE_TAB_KEY, PHOTO_ROLL_CLEANUP_KEY,
                        PHOTO_ROLL_DRAG_KEY, PHOTO_ROLL_EMPTY_KEY,
                        PHOTO_ROLL_OPEN_PHOTO_KEY, PHOTO_ROLL_OPENING_KEY,
                        PHOTO_ROLL_SECURE_KEY, SS_CAPTURE_KEY,
                        VIDEO_STOP_CAPTURE_KEY)
                .build();

    }

    /**
     * The first if-chain handles state exits and the second handles entries, so one event can
     * trigger both. The early return in the drag branch ends the whole method.
     */
    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (Util.DEBUG) {
            Log.d(TAG, "stateChanged " + event);
        }

        if (StateHelper.isExitingAppInit(event)) {
            // Save completions feed onSaveComplete from here until app closing removes the
            // listener.
            SaveImageService.addSaveListener(this);
        } else if (StateHelper.isExitingAppClosing(event)) {
            // If our app is closing we should stop rendering our photo rool
            mClosing = true;
            setPhotosVisibility(false);
            // Resetting both offsets means the next showing starts at the camera preview.
            mCurrentPos = new Vector3F();
            mLastPos = new Vector3F();
        } else if (event.isExiting(PHOTO_ROLL_BOUNCE_TAB_KEY)) {
            setPhotosVisibility(false);
        }

        if (StateHelper.isEnteringAppClosing(event)) {
            // Set before the cleanup below, so save or query results arriving in the meantime are
            // dropped.
            mClosing = true;
            //Make sure all animations are cancelled to ensure no updates from them after
            //cleanup
            for (ANIMATION animation : ANIMATION.values()) {
                mAnimationTracker.cancelAnimation(animation.ordinal());
            }

            if (mQueryLastCaptureTask != null) {
                // cancel(false) does not interrupt a running query, but AsyncTask skips
                // onPostExecute for a cancelled task.
                mQueryLastCaptureTask.cancel(false);
            }

            ThumbnailManager.getInstance().cancelThumbnailTasks();

            SaveImageService.removeSaveListener(this);
        }

        else if (event.isEntering(PHOTO_ROLL_DRAG_KEY) || event.isReentering(PHOTO_ROLL_DRAG_KEY)) {
            // Drag input is ignored while a view animation is still moving the view.
            if (mAnimationCompleted) {
                // While potentially scrolling the bottom bar, we may not have started loading
                // photos yet. Do not attempt to scroll in this situation.
                synchronized (this) {
                    // onDragStart reads the last photo as its drag limit, so dragging an empty
                    // queue would index -1.
                    if (mPhotos.isEmpty()) {
                        return;
                    }
                }

                setPhotosVisibility(true);
                Bundle bundle = event.getContext().getBundle(BundleType.PHOTO_ROLL);
                // DragBehavior reads origin, delta and enable flag from the bundle and calls back
                // into mDragBehavior's start, apply and end methods.
                mDragBehavior.drag((PointF)bundle.getParcelable("ORIGIN"),
                        bundle.getFloat("DELTA_VALUE"),
                        bundle.getBoolean("ENABLE"), this);
            }
        }

        else if (event.isEntering(PHOTO_ROLL_OPEN_PHOTO_KEY)) {
            Bundle bundle = event.getContext().getBundle(BundleType.PHOTO_ROLL);
            PointF optionalLocation = null;
            if (bundle != null) {
                optionalLocation = (PointF) bundle.get("LOCATION");
            }

            // False means there is nothing to open (empty placeholder or no photo at all).
            // OPEN_EMPTY is then posted to run after this callback returns.
            if (!launchGallery(optionalLocation)) {
                mHandler.post(() -> mRenderer.dispatchEvent(new Trigger(Event.OPEN_EMPTY)));
            }
        }

        else if (event.isEntering(PHOTO_ROLL_EMPTY_KEY)) {

        }

        else if (event.isEntering(PHOTO_ROLL_CLEANUP_KEY)) {
            synchronized (PhotoRoll.this) {
                // Returns to the camera view: preview on, roll hidden, view offset back to the
                // origin and orthographic projection.
                CameraPreview mCameraPreview = (CameraPreview)(mTextureManager.getComponent(
                        TextureManager.DrawOrder.CAMERA_PREVIEW));
                mCameraPreview.setCameraView(true, true);
                setPhotosVisibility(false);
                mCurrentPos = new Vector3F();
                mTextureManager.setViewMatrixOffsetFromOrigin(mCurrentPos);
                mTextureManager.setProjection(iTextureManager.Projection.ORTHO);
            }
        }

        else if (event.isEntering(PHOTO_ROLL_BOUNCE_TAB_KEY)) {
            setPhotosVisibility(true);
        }

        else if (event.isEntering(PHOTO_ROLL_SECURE_KEY)) {
            // Possible to rotate screen in secure gallery, we need to complete rotation of
            // photos
            synchronized (PhotoRoll.this) {
                if (mDeferredRotate) {
                    onRotate(mDeferredOrientation);
                    mDeferredRotate = false;
                }
            }

        }

        else if (event.isEntering(SS_CAPTURE_KEY)) {
            Bundle bundle = event.getContext().getBundle(BundleType.SINGLE_SHOT);
            // The placeholder is keyed by this sequence id. The later save carries the same SEQ_ID
            // in its bundle and fills the same thumbnail, and onPostView's frame is copied into it
            // first.
            SequenceIdentifier seqId = (SequenceIdentifier) bundle
                    .getParcelable("SEQ_ID");
            if (Util.DEBUG) {
                Log.d(TAG, "SS_CAPTURE" + seqId);
            }
            if (seqId != null) {
                addPhoto(ThumbnailType.PLACE_HOLDER, seqId);
            }
        }
        else if (event.isEntering(PHOTO_ROLL_OPENING_KEY)) {
            setPhotosVisibility(true);
            animateToPhoto(0, ANIMATE_GALLERY_MAX_VELOCITY);
        }

        else if (event.isExiting(VIDEO_STOP_CAPTURE_KEY) && !isRecordingError(event.getContext())) {
            // The random id only needs to differ from the others. With mCaptureType VIDEO, the
            // save completion updates the newest thumbnail instead of looking up this id.
            int seqId = UUID.randomUUID().hashCode();
            addPhoto(ThumbnailType.PLACE_HOLDER,
                    SequenceIdentifier.getNewInstance(seqId, ShotType.VIDEO));
        }

    }

    /**
     * Called once textures can be created. It rebuilds the queue, then fills it asynchronously:
     * with a lock placeholder in secure mode, otherwise with the last saved capture. mSaveComplete
     * starts true because no save is pending yet.
     */
    @Override
    protected synchronized boolean loadTexturesDeferred() {


        mCurrentPos = new Vector3F();

        initCaptureData();
        if (isSecure()) {
            // Runs after this method returns, then applies the current orientation to the new lock
            // placeholder.
            mHandler.post(() -> {
                // Add just the secure lock placeholder if secure
                addPhoto(ThumbnailType.SECURE_LOCK);
                onRotate(mOrientation);
            });
        } else {
            getLastCapture();
        }
        mSaveComplete = true;

        return true;
    }

    /**
     * Skipped if textures were never loaded. Pending handler work is dropped first so no posted
     * add, query or dispatch runs against the cleared lists.
     */
    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        mHandler.removeCallbacksAndMessages(null);

        for (ThumbnailTexture thumbnail : mPhotos.getList()) {
            thumbnail.unloadTexture();
        }

        mPhotos.clear();
        mRemoveList.clear();
        mNormalDrawList.clear();
        mBatchDrawer.clearDrawList();
    }

    /**
     * Runs under the roll's lock before each frame: it releases evicted textures, copies any
     * waiting post-view frame, then advances view animations.
     */
    @Override
    public boolean onPreDraw(float[] mvpMatrix, float[] mTextureMatrix, float[] projectionMatrix) {
        synchronized (PhotoRoll.this) {

            // Flush removal list on gl thread
            if (!mRemoveList.isEmpty()) {
                for (ThumbnailTexture photo : mRemoveList) {
                    if (Util.VERBOSE) {
                        Log.v(TAG, "Deleting thumbnail: " + photo);
                    }
                    photo.unloadTexture();
                }
                mRemoveList.clear();
            }

            //If postview is available copy the camera texture.
            if (mPostViewTextureId != -1) {
                // The frame goes into every PLACE_HOLDER thumbnail. The fields are then cleared so
                // each onPostView is copied only once.
                for (int i = 0; i < mPhotos.size(); i++) {
                    ThumbnailTexture thumbnail = mPhotos.get(i);
                    ThumbnailType type = thumbnail.getThumbnailType();
                    if (Util.DEBUG) {
                        Log.d(TAG, "thumbnailType:" + type);
                    }
                    if (type == ThumbnailType.PLACE_HOLDER) {
                        thumbnail.copyTexture(mPostViewTextureId, mPostViewTextureMatrix,
                                mPostViewSize);
                    }
                }
                mPostViewTextureId = -1;
                mPostViewTextureMatrix = null;
                mPostViewSize = null;
            }
            mAnimationTracker.animationUpdate(mvpMatrix);
        }
        return true;
    }

    /**
     * Individually drawn thumbnails go first, then the batch. Nothing is drawn while the roll is
     * hidden.
     */
    @Override
    public synchronized void onDraw(float[] mvpMatrix, float[] mTextureMatrix,
                                    float[] projectionMatrix) {
        if (!mVisible) {
            return;
        }

        for (BatchDrawTexture thumbnail : mNormalDrawList) {
            thumbnail.draw(mvpMatrix, mTextureMatrix);
        }

        mBatchDrawer.batchDraw(mvpMatrix, mTextureMatrix);

    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSize, PreviewSize hudSize) {
        // One size object is shared by all thumbnails. A relayout follows because photo spacing
        // depends on the view size.
        PreviewSize size = new PreviewSize(previewSize.width, previewSize.height);
        for (ThumbnailTexture thumbnail : mPhotos.getList()) {
            thumbnail.setViewSize(size);
        }

        reLayoutPhotos();
    }

    /**
     * Only records the frame. The copy into the placeholder happens in onPreDraw on the GL thread.
     */
    public synchronized void onPostView(int cameraTexture, float[] textureMatrix,
            PreviewSize previewSize) {
        if (Util.DEBUG) {
            Log.d(TAG, "onPostView textureId:" + cameraTexture + " size:" + previewSize);
        }
        mPostViewTextureId = cameraTexture;
        mPostViewTextureMatrix = textureMatrix;
        mPostViewSize = previewSize;
        mSaveComplete = false;
    }

    /**
     * Ignores the result when closing, uninitialised, without a thumbnail to receive it, or
     * without data. A pending gallery launch consumes the data instead of adding it. Otherwise
     * addPhoto attaches it to the matching placeholder or creates a thumbnail.
     */
    @Override
    public synchronized void onSaveComplete(CameraData cameraData) {
        // If we are closing or Surface is null, or Data is null stop processing here.
        if (mClosing || !isTexInitialized()) {
            return;
        }

        if (mPhotos.isEmpty()){
            return;
        }

        if (cameraData == null) {
            return;
        }

        mSaveComplete = true;
        if (Util.DEBUG) {
            Log.d(TAG, "onSaveComplete begin " + cameraData);
        }
        if (!isSecure()) {
            mLastMsCameraData = cameraData;
        }

        if (mLaunchGalleryOnSave) {
            new LaunchGalleryTask(cameraData, mRenderer).executeOnExecutor(
                    AsyncTask.SERIAL_EXECUTOR, (Void)null);
            mLaunchGalleryOnSave = false;
        } else {
            addPhoto(cameraData, false);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onSaveComplete:" + cameraData.getId() + " image list size: " + mPhotos.size());
        }

    }

    @Override
    public void onSaveError(CameraData result) {
        // TODO Handle save error
    }

    /**
     * Keeps the view on the photo it was showing. The closest index is found before the relayout,
     * and the view then moves to that photo's new translation.
     */
    @Override
    public synchronized void onRotate(int orientation) {
        // Rotating mid-drag would move the drag limits under the finger, so the orientation is
        // stored for later.
        if (isTexInitialized() && mDragging) {
            mDeferredRotate = true;
            mDeferredOrientation = orientation;
            return;
        }

        super.onRotate(orientation);

        if (!isTexInitialized() || mViewSize == null) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onRotate:" + orientation);
        }

        // Example: at index 0, a rotation to 90 relays the photo to (0, t, 0), so mCurrentPos
        // becomes (0, -t, -10). At index -1 the view goes back to the origin.
        int idxCur = getClosestPhotoTo(mCurrentPos);
        for (ThumbnailTexture photo : mPhotos.getList()) {
            photo.setDisplayOrientation(orientation);
            photo.setPreRotation(orientation, 0, 0, 1);
            photo.setPhotoScale(false);
        }

        reLayoutPhotos();

        mCurrentPos = (idxCur == -1 ? new Vector3F() : mPhotos.get(idxCur).getPostTranslation());
        mCurrentPos.multiply(-1.f);
        if (idxCur > -1) {
            mCurrentPos.set(mCurrentPos.x, mCurrentPos.y, EMPTY_GALLERY_Z_POSITION);
        }

        if (mVisible) {
            updateDrawList();
        }
        mRenderer.requestRenderSurface();

    }

    /***
     * Exposed for invoke to re-layout photos from
     * GL thread. See {@link PhotoRollInterface}
     */
    @Override
    public void requestRelayout() {
        // Posted so the relayout runs on the handler's thread under the roll's lock, not on the
        // caller's thread.
        mHandler.post(this::reLayoutPhotos);
    }

    /***
     * Launches the gallery app if appropriate.
     *
     * @param startLoc point indicating current touch location of gestures.
     * @return true if we have attempted to launch gallery, false otherwise (empty)
     */
    private boolean launchGallery(PointF startLoc) {
        ThumbnailTexture photo = null;
        // Both blocks lock the same monitor, which Java allows re-entering.
        synchronized (PhotoRoll.this) {

            synchronized (this) {
                if (startLoc != null) {
                    photo = mPhotos.get(getThumbnailIndexForTouchLocation(startLoc));
                } else {
                    int photoPos = getClosestPhotoTo(mCurrentPos);

                    // At the origin no photo is closest, so the newest photo is used.
                    if (photoPos == -1 && !mPhotos.isEmpty()) {
                        photoPos = 0;
                    }
                    if (photoPos == -1) {
                        return false;
                    }
                    photo = mPhotos.get(photoPos);
                }
            }
            if (mSaveComplete) {
                if (Util.DEBUG) {
                    Log.d(TAG, "launchGallery on current photo: " + photo);
                }
                //If cameraData is null and we are not in secure lock hint
                //delay launch of gallery until save complete to avoid race
                //condition with retrieving photo to show.
                if (photo.getCameraData() == null &&
                        photo.getThumbnailType() != ThumbnailType.SECURE_LOCK) {
                    //Do not try and delay the launch if we are empty, this will
                    //cause the "bounce back" to fail.
                    if (photo.getThumbnailType() == ThumbnailType.EMPTY) {
                        return false;
                    }
                    if (Util.DEBUG) {
                        Log.d(TAG, "Unable to launch gallery yet without camera data!");
                    }
                    mLaunchGalleryOnSave = true;
                    return true;
                }

                // All gallery launches and the last-capture query share AsyncTask.SERIAL_EXECUTOR,
                // so they run one at a time in submission order.
                new LaunchGalleryTask(photo.getCameraData(), mRenderer).
                        executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
            }
            //launch gallery will be called after media is saved
            else{
                if (Util.DEBUG) {
                    Log.d(TAG, "Waiting for media save complete!");
                }
                mLaunchGalleryOnSave = true;
            }
        }

        return true;
    }



    /**
     * The query runs on the serial executor, and QueryLastCaptureTaskExt hands its result to
     * handleLastCapture.
     */
    private void getLastCapture() {
        mHandler.post(() -> {
            mQueryLastCaptureTask = new QueryLastCaptureTaskExt(PhotoRoll.this);
            mQueryLastCaptureTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
        });
    }

    /**
     * Found data is added with updateTexture true, so its thumbnail starts loading at once. No
     * capture gives an EMPTY placeholder, so the roll still has something to drag to.
     */
    private synchronized void handleLastCapture(CameraData lastCapture) {

        // If we are closing or surface is null then stop processing here.
        if (mClosing || !isTexInitialized()) {
            return;
        }

        if (lastCapture != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "handleLastCapture: " + lastCapture.getFileName());
            }
            addPhoto(lastCapture, true);

        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "handleLastCapture: Empty");
            }
            addPhoto(ThumbnailType.EMPTY);
        }
        reLayoutPhotos();
    }

    /**
     * Places photos outward from the origin along the axis of the orientation. Example:
     * orientation 0 with a view width of 1080 gives padding 54 and translate 594. Photo 0 goes to
     * x = 1134, and translate becomes 1728. Photo 1 goes to x = 2268, so centres are one width
     * plus one gap apart. Secure mode uses each photo's scaled width instead of the view width.
     */
    private synchronized void reLayoutPhotos() {
        if (!isTexInitialized()) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "reLayoutPhotos->orientation:" + mOrientation);
        }

        final float padding = getPadding();
        // Because each photo has different offset from edge and it contains certain padding,
        // It makes more sense if we keep it without simple memory transform matrix
        // Also one case can not be covered that the padding ratio will be different if the
        // screen aspect ratio is different. Although it may not keep the absolute aspect ratio,
        // the distance between photos should be fixed
        float translate = padding
                + ((mOrientation == 0 || mOrientation == 180) ? mViewSize.width : mViewSize.height)
                / 2.0f;

        for (ThumbnailTexture photo : mPhotos.getList()) {
            float width;
            if (isSecure()) {
                width = photo.getScaledWidth();
            } else {
                width = (mOrientation == 0 || mOrientation == 180) ? mViewSize.width
                        : mViewSize.height;
            }

            if (Util.VERBOSE) {
                Log.v(TAG, "reLayoutPhotos->width:" + width);
            }

            translate += width / 2;

            // 180 and 270 mirror 0 and 90 with negative offsets. Any other orientation leaves the
            // translation untouched.
            switch (mOrientation) {
                case 0:
                    photo.setPostTranslation(translate, 0, 0);
                    break;
                case 90:
                    photo.setPostTranslation(0, translate, 0);
                    break;
                case 180:
                    photo.setPostTranslation(-translate, 0, 0);
                    break;
                case 270:
                    photo.setPostTranslation(0, -translate, 0);
                    break;
                default:
                    break;
            }
            translate += width / 2 + padding;
        }
    }

    private synchronized void initCaptureData() {
        if (Util.DEBUG) {
            Log.d(TAG, "isSecure: " + isSecure());
        }
        // reset flag for resume
        mClosing = false;

        // Capacity is 50 in secure mode, otherwise 1, so outside secure mode only the latest
        // capture is kept.
        mPhotos = new ThumbnailQueue<>(isSecure() ? MAX_SECURE_PHOTO_COUNT : 1, isSecure());
    }

    /**
     * Uses sequence id 0 with no data, so a later call of the same type with id 0 updates this
     * thumbnail instead of adding another.
     */
    private void addPhoto(ThumbnailType type) {
        addPhoto(type, SequenceIdentifier.getNewInstance(0,
                ShotType.SINGLE),null);
    }

    /**
     * Starts with sequence id 0. The three-argument addPhoto replaces it with the SEQ_ID in the
     * data's bundle when there is one. Returns early only through a null photo, which means the
     * capture was skipped.
     */
    private void addPhoto(CameraData cameraData, boolean updateTexture) {
        final ShotType dataType;

        if (cameraData == null) {
            dataType = ShotType.SINGLE;
        } else {
            // data type 1 is a video capture
            dataType = cameraData.getDataType()
                    == 1 ? ShotType.VIDEO : ShotType.SINGLE;
        }
        ThumbnailTexture photo = addPhoto(ThumbnailType.PLACE_HOLDER, SequenceIdentifier
                .getNewInstance(0, dataType), cameraData);
        if (updateTexture && photo != null) {
            photo.loadThumbnail();
        }
    }

    private ThumbnailTexture addPhoto(ThumbnailType type, @NonNull SequenceIdentifier seqChange) {
        return addPhoto(type, seqChange, null);
    }

    /**
     * Resolves the sequence id, then finds a thumbnail to update or creates one at the front of
     * the queue. It relays out and rebuilds the draw lists in either case. Returns the thumbnail,
     * or null when an older still capture arrives after a newer one.
     */
    private synchronized ThumbnailTexture addPhoto(ThumbnailType type,
                                                   @NonNull SequenceIdentifier seqChange,
                                                   CameraData cameraData) {
        if (Util.DEBUG) {
            Log.d(TAG, "addPhoto type:" + type + " seqId:" + seqChange +
                    " data:" + cameraData);
        }
        Bundle bundle = cameraData == null ? null : cameraData.getBundle();
        boolean isBestShot = false;

        if (bundle != null) {
            SequenceIdentifier seqId = (SequenceIdentifier) bundle
                    .getParcelable("SEQ_ID");
            if (seqId != null) {
                seqChange = seqId;
            }
            // isBestShot is only logged here.
            isBestShot = bundle.getBoolean("BEST_SHOT");
        }

        if (Util.DEBUG) {
            Log.d(TAG, "mCaptureType:" + mCaptureType);
        }

        ThumbnailTexture photo = null;
        // In video mode a save updates the newest thumbnail, whatever its sequence id.
        if (mCaptureType == CaptureType.VIDEO && cameraData != null && mPhotos != null
                && mPhotos.size() > 0) {
            photo = mPhotos.get(0);
        } else {
            photo = mPhotos.getSeqId(seqChange);
        }

        if (photo != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "addPhoto update " + photo.getSeqId()
                    +" to " + seqChange + " bestShot:" + isBestShot);
            }
            // Update similar thumbnail
            if (cameraData != null) {
                photo.setCameraData(cameraData);
            }
            photo.setPhotoScale(false);
        } else {
            ThumbnailTexture cmpPhoto = null;
            if (mPhotos.size() > 0) {
                cmpPhoto = mPhotos.get(0);
            }

            //New Photo requested, but this is older photo then current.
            if (cmpPhoto != null && cmpPhoto.getSeqId().mSeqId > seqChange.mSeqId &&
                    cameraData != null &&
                    cameraData.getDataType() == 0) {

                if (Util.DEBUG) {
                    Log.d(TAG, "Newer capture available, skipping...");
                }
                return null;
            }
            if (Util.DEBUG) {
                Log.d(TAG, "addPhoto create " + seqChange + " bestShot:" + isBestShot);
            }
            // Create new thumb nail
            photo = new ThumbnailTexture(mRenderer, seqChange, type, this);
            photo.setViewSize(new PreviewSize(mViewSize.width, mViewSize.height));
            if (cameraData != null) {
                photo.setCameraData(cameraData);
            }
            photo.setDisplayOrientation(mOrientation);
            photo.setPreRotation(mOrientation, 0, 0, 1);
            photo.setPhotoScale(false);
            // add may evict an entry once the queue is at capacity. The evicted thumbnail is
            // queued so onPreDraw unloads it on the GL thread.
            ThumbnailTexture removedPhoto = mPhotos.add(0, photo);
            if (removedPhoto != null) {
                mRemoveList.add(removedPhoto);
            }
        }

        reLayoutPhotos();
        updateDrawList();

        return photo;
    }

    /**
     * Toggle the visibility of according to visible
     */
    private synchronized void setPhotosVisibility(boolean visible) {
        if (Util.VERBOSE) {
            Log.v(TAG, "setPhotosVisibility: " + visible);
        }

        // Photos are relaid out on each hidden-to-visible change, before drawing resumes.
        if (mVisible != visible) {
            if (visible) {
                reLayoutPhotos();
            }
            mVisible = visible;
        }
    }

    private boolean isSecure() {
        return ARselfieApp.getInstance().isSecure();
    }

    /**
     * Example: orientation 0 with a width of 1080 gives 0.05 × 1080 = 54. In 90 and 270 the height
     * is used and divided by the view's aspect ratio.
     */
    private float getPadding() {
        float aspectRatio = mViewSize.getAspectRatio();
        return PADDING * (mOrientation == 0 || mOrientation == 180 ? mViewSize.width
                : mViewSize.height)
                * (mOrientation == 0 || mOrientation == 180 ? 1 : 1.f / aspectRatio);
    }

    /**
     * View offset. It is the negated translation of the photo in view, with the origin being the
     * preview. Its z is -10 while settled on a photo in perspective mode.
     */
    private Vector3F mCurrentPos = new Vector3F();
    /**
     * Position at drag start. animateToClosestTarget compares it with mCurrentPos to get the drag
     * direction.
     */
    private Vector3F mLastPos = new Vector3F();

    /**
     * Driven by mDragBehavior.drag in stateChanged. It clamps the view between the preview and the
     * oldest photo and snaps to a target when the drag ends.
     */
    private DragBehavior mDragBehavior = new DragBehavior() {
        // Negated translation of the last (oldest) photo, which is the far limit of the drag.
        private Vector3F mPosN;

        @Override
        public void onDragStart(PointF downPoint) {
            mLastPos = new Vector3F(mCurrentPos);
            synchronized (PhotoRoll.this) {
                // Current photo list may be reset during floating(removal or addition)
                // Need to get the last photo so we can get precise drag limitation
                mPosN = mPhotos.get(mPhotos.size() - 1).getPostTranslation();
            }
            mPosN.multiply(-1);
            // Defers rotations until the snap animation ends or the no-movement branch in
            // animateToClosestTarget clears it.
            mDragging = true;
        }

        @Override
        public void onDragError() {
            // Velocity 0 is raised to the minimum of 1 in animateToPhoto.
            animateToClosestTarget(0);
        }

        @Override
        public void onDragEnd(float averageVelocity) {
            animateToClosestTarget(averageVelocity);
        }

        // Moves the view along the roll's axis and clamps it between the origin and mPosN.
        // Example: orientation 0 with one photo at x = 1134 gives mPosN.x = -1134. A delta of 300
        // from 0 gives -300, which is kept. A delta of -300 gives 300, which is clamped to 0.
        @Override
        public void onDragApplyValue(float deltaValue) {
            Vector3F limitValue = new Vector3F(mCurrentPos);
            switch (mOrientation) {
                case 0:
                    limitValue.add(new Vector3F(-deltaValue, 0, 0));
                    limitValue.set(Math.min(ORIGIN.x, Math.max(mPosN.x, limitValue.x)),
                            limitValue.y, limitValue.z);
                    break;
                case 90:
                    limitValue.add(new Vector3F(0, deltaValue, 0));

                    limitValue.set(limitValue.x,
                            Math.min(ORIGIN.y, Math.max(mPosN.y, limitValue.y)),
                            limitValue.z);
                    break;
                case 180:
                    limitValue.add(new Vector3F(-deltaValue, 0, 0));
                    limitValue.set(Math.min(mPosN.x, Math.max(ORIGIN.x, limitValue.x)),
                            limitValue.y, limitValue.z);
                    break;
                case 270:
                    limitValue.add(new Vector3F(0, deltaValue, 0));

                    limitValue.set(limitValue.x,
                            Math.min(mPosN.y, Math.max(ORIGIN.y, limitValue.y)),
                            limitValue.z);
                    break;
            }

            if(Util.VERBOSE){
                Log.v(TAG,"posN - " + mPosN + ", pos0 - " + ORIGIN + ", limitValue - " + limitValue);
            }

            mCurrentPos.set(limitValue);

            // Also pushes the new offset to the texture manager's view matrix.
            updateDrawList();
        }
    };

    /**
     * Chooses where to settle after a drag: the photo one step from the start in the drag
     * direction, or back to the start if the drag covered less than a quarter of the gap. Example:
     * from the origin, dragging 300 toward a photo at 1134 passes 283.5 and opens photo 0.
     * Dragging 200 snaps back to -1, which ends in DRAG_FAILED.
     */
    private synchronized void animateToClosestTarget(float averageVelocity) {
        //TODO: Vector math getting messy in this class, consider
        //some helpers here.
        Vector3F vector = new Vector3F(mCurrentPos);
        vector.subtract(mLastPos);
        vector.normalize();
        // Negated so the vector points the same way as the photo translations, which is the order
        // of rising index.
        vector.multiply(-1.0f);

        // No movement counts as a tap: at the origin the drag fails, otherwise the photo in view
        // is opened.
        if (vector.length2() == 0.0f) { // gesture is aborted or not moved
            final Event event;
            if (mLastPos.distance(new Vector3F()) == 0.0f) {
                // Dragged to origin
                event = Event.DRAG_FAILED;
            } else {
                event = isSecure() ? Event.OPEN_SECURE_PHOTO : Event.OPEN_PHOTO;
            }
            mHandler.post(() -> mRenderer.dispatchEvent(new Trigger(event)));
            mDragging = false;
            return;
        }

        int posStart = getClosestPhotoTo(mLastPos);

        float dx;

        // Takes the component along the roll's axis, signed so that moving toward older photos is
        // positive. A drag along the axis gives 1 or -1.
        switch (mOrientation) {
            case 0:
                dx = vector.x;
                break;
            case 90:
                dx = vector.y;
                break;
            case 180:
                dx = -vector.x;
                break;
            default:
                dx = -vector.y;
        }

        int posEnd = posStart + (int) (dx);
        // -1 is allowed and means returning to the preview.
        posEnd = Math.min(mPhotos.size() - 1, Math.max(-1, posEnd));

        Vector3F posS = (posStart == -1 ? new Vector3F() : mPhotos.get(posStart)
                .getPostTranslation());
        Vector3F posE = (posEnd == -1 ? new Vector3F() : mPhotos.get(posEnd).getPostTranslation());

        Vector3F nowPost = new Vector3F(mCurrentPos);
        nowPost.multiply(-1.0f);
        // Depth is dropped so the distances compare only positions in the plane.
        nowPost.set(nowPost.x, nowPost.y, 0);

        float distanceTraveled = posS.distance(nowPost);
        float totalDistance = posS.distance(posE);
        if (totalDistance != 0 && distanceTraveled < totalDistance / 4.0f) {
            posEnd = posStart;
            posE = posS;
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "animateToClosestTarget\n"
                    + "    mLastPos: " + mLastPos
                    + " mCurrentPos: " + mCurrentPos
                    + " vector normalized: " + vector + "\n"
                    + "    posStart: " + posStart
                    + " posEnd: " + posEnd
                    + " photos.size: " + mPhotos.size() + "\n"
                    + "    start pos: " + posS
                    + " target: " + posE + "\n"
                    + "    distanceTraveled: " + distanceTraveled
                    + " distanceTarget: " + totalDistance
                    + "\n    chosen target: " + posE +" posEnd: " + posEnd
                    + "\n    averageVelocity: " +averageVelocity);
        }

        animateToPhoto(posE, posEnd, averageVelocity);
    }

    /**
     * Used by the opening state to animate to index 0 at maximum speed.
     */
    private synchronized void animateToPhoto(int pos, float averageVelocity) {
        ThumbnailTexture photo = mPhotos.get(pos);
        Vector3F posCamera = photo.getPostTranslation();
        animateToPhoto(posCamera, pos, averageVelocity);
    }

    /**
     * Negates mTargetPos in place to get a view offset, then picks the finish event: DRAG_FAILED
     * for -1, otherwise open photo (secure or not).
     */
    private synchronized void animateToPhoto(Vector3F mTargetPos, int photoPosition,
                                             float averageVelocity) {
        mTargetPos.multiply(-1.f);

        Event finishEvent;

        if (isSecure()) {
            finishEvent = photoPosition == -1 ? Event.DRAG_FAILED : Event.OPEN_SECURE_PHOTO;
        } else {
            finishEvent = photoPosition == -1 ? Event.DRAG_FAILED : Event.OPEN_PHOTO;
        }

        float ratio = ANIMATE_GALLERY_MAX_VELOCITY;
        float newVelocity = Math.abs(averageVelocity);
        //Make sure the velocity is within min/max boundaries
        newVelocity = Math.max(ANIMATE_GALLERY_MIN_VELOCITY,
                Math.min(newVelocity, ANIMATE_GALLERY_MAX_VELOCITY));

        Projection startProjection = Projection.ORTHO;
        Projection endProjection = Projection.ORTHO;

        // In empty or secure rolls the path also changes depth, so the speed is rescaled by the
        // ratio of the 3-D path length to the planar one. Example: from (-1134, 0, -10) to the
        // origin, the speed grows by about 1.00004. Zero planar distance leaves the ratio at 6.
        if (mPhotos.get(0).getThumbnailType() == ThumbnailType.EMPTY || isSecure()) {
            Vector3F scaleStartPos = new Vector3F(mCurrentPos);
            scaleStartPos.set(scaleStartPos.x, scaleStartPos.y, 0);
            if (scaleStartPos.distance(mTargetPos) != 0) {
                ratio = newVelocity / scaleStartPos.distance(mTargetPos);
            }
            startProjection = Projection.PERSPECTIVE;
            endProjection = photoPosition > -1 ? Projection.PERSPECTIVE : Projection.ORTHO;
            mTargetPos.set(mTargetPos.x, mTargetPos.y, photoPosition > -1 ? EMPTY_GALLERY_Z_POSITION : 0);
            newVelocity = mCurrentPos.distance(mTargetPos) * ratio;
            if (Util.VERBOSE) {
                Log.v(TAG, "new averageVelocity: "+newVelocity+" vRatio: "+ratio);
            }
        }

        animateView(newVelocity, mTargetPos, finishEvent, startProjection, endProjection);
    }

    /**
     * Maps the touch to world coordinates at a fixed depth. The result is negated into the
     * view-offset convention so getClosestPhotoTo can read it.
     */
    private int getThumbnailIndexForTouchLocation(PointF location) {
        float[] matrixPoints;
        matrixPoints = GlToolBox.mapTouchToWorldCoords(location.x, location.y,
                0.62523425f, mTextureManager.getViewMatrix(),
                mTextureManager.getHudProjectionMatrix(),
                mTextureManager.getViewPort());
        Vector3F positionVector = new Vector3F(matrixPoints[0],
                matrixPoints[1], 0);

        positionVector.multiply(-1.0f);

        return getClosestPhotoTo(positionVector);
    }

    /**
     * Compares only the distance from the origin, not the direction. It walks forward while the
     * difference shrinks, which depends on photos lying farther out as the index grows. Example:
     * with photos at 1134, 2268 and 3402, a distance of 2000 gives 1 and 5000 gives 2. An equal
     * difference keeps the earlier photo.
     */
    private synchronized int getClosestPhotoTo(Vector3F current) {
        Vector3F target = new Vector3F(current);
        target.multiply(-1.f);

        float distance = ORIGIN.distance(current);

        // At the origin, or with no photos, the result is -1, meaning the preview.
        if (distance == 0) {
            if (Util.VERBOSE) {
                Log.v(TAG, "getClosestPhotoTo " + current + " is -1");
            }

            return -1;
        }

        if (mPhotos.size() == 0) {
            if (Util.VERBOSE) {
                Log.v(TAG, "getClosestPhotoTo " + current + " is -1");
            }

            return -1;
        }

        float diff;
        float previousDiff = Float.MAX_VALUE;

        int i = 0;
        boolean found = false;
        while (i < mPhotos.size() && !found) {
            diff = Math.abs(mPhotos.get(i).getDistanceToOrigin() - distance);
            if (Util.VERBOSE) {
                Log.v(TAG, "getClosestPhotoTo idx:" + i + " diff:" + diff);
            }
            if (previousDiff > diff) {
                previousDiff = diff;
            } else {
                found = true;
                continue;
            }
            i++;
        }

        if (found) {
            i--;
        } else {
            i = mPhotos.size() - 1;
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "getClosestPhotoTo " + current + " is " + i);
        }

        return i;
    }

    /**
     * Animate to the target with animation
     */
    private void animateView(float averageVelocity, Vector3F position,
                          final Event finishEvent, final Projection startProjection,
                          final Projection endProjection) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateView");
        }
        ViewMatrixAnimation animation = new ViewMatrixAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTextureManager.setProjection(startProjection);
                mRenderer.requestRenderContinuesly(PhotoRoll.this);
                mAnimationCompleted = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCurrentPos = position;
                mDragging = false;
                mAnimationCompleted = true;
                mTextureManager.setProjection(endProjection);
                // The draw list is refreshed only when the animation ends away from the preview.
                if (mCurrentPos.distance(new Vector3F()) != 0) {
                    updateDrawList();
                }
                mRenderer.requestRenderWhenDirty(PhotoRoll.this);
                if (finishEvent != null) {
                    mHandler.post(() -> mRenderer.dispatchEvent(new Trigger(finishEvent)));
                }

            }
        }, averageVelocity, mCurrentPos, position);

        animation.startAnimation((Texture) null, mOrientation);
        mAnimationTracker.addAnimation(animation, ANIMATION.VIEW.ordinal());
    }

    /**
     * Read by addPhoto to decide whether a save updates the newest thumbnail.
     */
    public void setCaptureType(CaptureType captureType) {
        mCaptureType = captureType;
    }

    /**
     * Loads thumbnails within three view widths of the current position and unloads loaded ones
     * outside it. The preview is enabled while within that range of the origin, for example 3240
     * at a width of 1080. Unloaded thumbnails still in the list stay in it, while out-of-range
     * thumbnails that were never loaded are left out.
     */
    private synchronized void updateDrawList() {
        Vector3F position = new Vector3F(mCurrentPos);
        position.multiply(-1);
        position.set(position.x, position.y, 0);

        if (Util.VERBOSE) {
            Log.v(TAG, "updateDrawList position: "+position);
        }

        float visibleRange = VISIBLE_WINDOW_OFFSET
                * ((mOrientation == 0 || mOrientation == 180) ? mViewSize.width : mViewSize.height);

        float currentDistance = ORIGIN.distance(position);

        CameraPreview mCameraPreview = (CameraPreview)(mTextureManager.getComponent(
                TextureManager.DrawOrder.CAMERA_PREVIEW));

        mCameraPreview.setEnableForPhotoRoll(currentDistance < visibleRange);
        List<BatchDrawTexture> drawList = new ArrayList<BatchDrawTexture>();
        for (ThumbnailTexture photo : mPhotos.getList()) {
            float distance = Math.abs(photo.getDistanceToOrigin()  - currentDistance);
            if (distance < visibleRange) {
                if (photo.getThumbnailLoadState() == ThumbnailLoadState.UNLOADED) {
                    photo.loadThumbnail();
                }
                drawList.add(photo);
            } else if (photo.getThumbnailLoadState() != ThumbnailLoadState.UNLOADED) {
                photo.unloadThumbnail();
                drawList.add(photo);
            }

        }

        mNormalDrawList.clear();
        for (BatchDrawTexture drawTexture : drawList) {
            ThumbnailTexture textureCandidate = (ThumbnailTexture)drawTexture;
            // Post-view frames, lock and placeholder thumbnails are drawn one at a time. Only the
            // rest are batched.
            if (textureCandidate != null
                    && (textureCandidate.isPostView()
                    || textureCandidate.getThumbnailType() == ThumbnailType.SECURE_LOCK
                    || textureCandidate.getThumbnailType() == ThumbnailType.PLACE_HOLDER)) {
                // draw post view separately.
                mNormalDrawList.add(textureCandidate);
            }
        }
        
        drawList.removeAll(mNormalDrawList);

        mBatchDrawer.setDrawList(drawList);
        mTextureManager.setViewMatrixOffsetFromOrigin(mCurrentPos);
    }

    /**
     * Holds the roll weakly so a pending query does not keep it alive.
     */
    private static class QueryLastCaptureTaskExt extends QueryLastCaptureTask {

        WeakReference<PhotoRoll> mPhotoRoll;

        private QueryLastCaptureTaskExt(PhotoRoll photoRoll) {
            mPhotoRoll = new WeakReference<>(photoRoll);
        }

        @Override
        protected void onPostExecute(CameraData lastCapture) {
            // Do not bother with callback if we are not mounted
            PhotoRoll photoRoll = mPhotoRoll.get();
            // Delivers only if the roll still exists and the task was not cancelled, and clears
            // the roll's task field before handling the result.
            if (photoRoll != null && !isCancelled()) {
                photoRoll.mQueryLastCaptureTask = null;
                photoRoll.handleLastCapture(lastCapture);
            }
        }

    }
}
