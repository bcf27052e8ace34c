/*
 * Shows the latest capture as a GL thumbnail and opens the gallery from it. State-machine events
 * in stateChanged set visibility and clickability, create a placeholder for a new single shot, and
 * run the gallery-opening sequence. Save callbacks and an asynchronous last-capture query pass
 * captures in through updateState, which loads them into a pending texture (mThumbnailTextureAlt).
 * onPreDraw makes that pending texture the displayed one once it is no longer a PLACE_HOLDER. Most
 * methods are synchronized on the component, so event handlers, save callbacks and drawing see the
 * two texture fields in a consistent state.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRollInterface;
import com.motorola.camera.ui.widgets.gl.photoroll.QueryLastCaptureTask;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailManager;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailType;
import com.motorola.camera.ui.widgets.gl.textures.GalleryThumbnailTexture;

import java.lang.ref.WeakReference;
import java.util.Collection;

import static com.motorola.camera.Util.DEBUG;
import static com.motorola.camera.Util.VERBOSE;
import static com.motorola.camera.fsm.camera.Trigger.Event.OPEN_PHOTO;
import static com.motorola.camera.fsm.camera.Trigger.Event.OPEN_SECURE_PHOTO;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_CLOSE_CAMERA_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.MODE_WAIT_LOADING_KEY;
import static com.motorola.camera.fsm.camera.states.CameraModeSwitch.isUseCase;
import static com.motorola.camera.fsm.camera.states.ErrorState.ERROR_KEY;
import static com.motorola.camera.fsm.camera.states.FirstUseStates.FIRST_USE_KEY;
import static com.motorola.camera.fsm.camera.states.GalleryStates.GALLERY_KEY;
import static com.motorola.camera.fsm.camera.states.GalleryStates.GALLERY_OPENING_KEY;
import static com.motorola.camera.fsm.camera.states.GalleryStates.GALLERY_OPEN_KEY;
import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_DRAG_KEY;
import static com.motorola.camera.fsm.camera.states.PhotoRollStates.PHOTO_ROLL_OPENING_KEY;
import static com.motorola.camera.fsm.camera.states.SingleShotStates.SS_CAPTURE_KEY;
import static com.motorola.camera.fsm.camera.states.SingleShotStates.SS_CAPTURE_TIMER_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_STOP_CAPTURE_KEY;
import static com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailType.EMPTY;
import static com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailType.PLACE_HOLDER;

/**
 * Acts as a renderer component, a photo-roll callback target passed to each texture it creates,
 * and a SaveImageService listener registered from app init until app closing.
 */
public class GalleryThumbnail extends iGlComponent implements PhotoRollInterface, SaveListener
{
    final private static String TAG = "GalleryThumbnail";

    @Override
    protected String getTag()
    {
        return TAG;
    }

    /**
     * The vertical margins are density-independent values; getPosition multiplies them by the
     * surface density, and the device's navigation-bar setup chooses which one is used.
     */
    private final static float POSITION_Y_WITHOUT_NAVBAR = 60.0f;
    private final static float POSITION_Y_WITH_NAVBAR = 36.0f;
    private final static float POSITION_Y_WITH_NAVBAR_18_9 = 52.0f;

    /**
     * Gap between the thumbnail's right edge and the view's right edge, also scaled by surface
     * density in getPosition.
     */
    private final static float RIGHT_MARGIN = 16.0f;

    /**
     * Extra vertical offset added last in getPosition; it is recomputed in loadTexturesDeferred
     * and whenever the surface changes.
     */
    private float mTsbOffset;

    /**
     * The requested visibility and clickability are kept here even with no texture, so onPreDraw
     * can copy them to a texture when it becomes the displayed one.
     */
    private boolean mVisible = true;
    private boolean mClickable = true;
    /**
     * Set by launchGallery when the displayed texture has no CameraData yet; onSaveComplete
     * consumes it once and retries the launch.
     */
    private boolean mLaunchGalleryOnSave;

    /**
     * Kept only so cancelLastCapture can cancel the query; the task clears it itself when it
     * delivers a result.
     */
    private QueryLastCaptureTask mQueryLastCaptureTask;
    /**
     * mThumbnailTexture is the texture that is drawn and receives touches; mThumbnailTextureAlt is
     * a pending texture that getThumbnailTexture creates for a newer capture.
     */
    private GalleryThumbnailTexture mThumbnailTexture;
    private GalleryThumbnailTexture mThumbnailTextureAlt;

    // This may be accessed in both UI thread and renderer thread, so lock object when reading/writing
    private volatile boolean mLaunchingGallery = false;

    // This may be accessed in both UI thread and renderer thread, so lock object when reading/writing
    private volatile boolean mRecordingVideo = false;

    /**
     * Only the most recent orientation received while the gallery is launching is kept;
     * applyDeferredRotate replays it on entering idle.
     */
    private boolean mDeferredRotate = false;
    private int mDeferredOrientation;

    GalleryThumbnail(iTextureManager textureManager, iRenderer renderer)
    {
        super(textureManager, renderer);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor()
    {
        // Each key here is tested in stateChanged; a key left out of this collection would never
        // reach that method.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getIdleKeys())
                .add(MODE_CLOSE_CAMERA_KEY)
                .add(MODE_WAIT_LOADING_KEY)
                .add(ERROR_KEY)
                .add(FIRST_USE_KEY)
                .add(GALLERY_KEY)
                .add(GALLERY_OPEN_KEY)
                .add(GALLERY_OPENING_KEY)
                .add(PHOTO_ROLL_DRAG_KEY)
                .add(PHOTO_ROLL_OPENING_KEY)
                .add(SS_CAPTURE_KEY)
                .add(SS_CAPTURE_TIMER_KEY)
                .add(VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                .add(VIDEO_STOP_CAPTURE_KEY)
                .build();
    }

    /**
     * Two separate if-chains run in order, exit checks first and enter checks second, so one event
     * can match one branch in each; for example, leaving the self-timer state shows the thumbnail
     * in the first chain before the second chain reacts to the state being entered.
     */
    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event)
    {
        if (StateHelper.isExitingAppInit(event))
        {
            // Save callbacks are accepted only after app init, and the closing branch below
            // removes the listener again.
            SaveImageService.addSaveListener(this);
        }
        else if (event.isExiting(MODE_WAIT_LOADING_KEY)
                && isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT))
        {
            show();
        }
        else if (event.isExiting(SS_CAPTURE_TIMER_KEY))
        {
            // The self timer is over; make the thumbnail visible again.
            animateShow();
        }

        if (StateHelper.isEnteringAppClosing(event))
        {
            // The pending query and thumbnail tasks are cancelled before the listener is removed,
            // so no late result updates a closing component.
            cancelLastCapture();
            ThumbnailManager.getInstance().cancelThumbnailTasks();
            SaveImageService.removeSaveListener(this);
        }
        else if (StateHelper.isEnteringIdle(event))
        {
            // Both flags are cleared before applyDeferredRotate, because onRotate would defer the
            // replayed rotation again while mLaunchingGallery is still true.
            mLaunchingGallery = false;
            mRecordingVideo = false;
            applyDeferredRotate();
            animateShow();
        }
        else if (event.isEntering(SS_CAPTURE_KEY))
        {
            // Display a placeholder for the new capture.
            SequenceIdentifier seqId = event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT)
                    .getParcelable("SEQ_ID");
            if (seqId != null)
            {
                updateState(PLACE_HOLDER, seqId);
            }
        }
        else if (event.isEntering(SS_CAPTURE_TIMER_KEY))
        {
            // Hide the thumbnail while the self timer runs
            animateHide();
        }
        else if (event.isEntering(MODE_CLOSE_CAMERA_KEY))
        {
            // Disable the thumbnail while the camera closes
            setClickable(false);
        }
        else if (event.isEntering(ERROR_KEY))
        {
            animateHide();
        }
        else if (event.isEntering(FIRST_USE_KEY)
                || event.isEntering(PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(PHOTO_ROLL_OPENING_KEY))
        {
            hide();
        }
        else if (event.isEntering(VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY))
        {
            // While this flag is set, getThumbnailTexture returns null, so saves and queries
            // during recording create or update no thumbnail.
            mRecordingVideo = true;
            hide();
        }
        else if (event.isEntering(VIDEO_STOP_CAPTURE_KEY))
        {
            // Recording can also end through idle, which clears this flag as well.
            mRecordingVideo = false;
        }
        else if (event.isEntering(GALLERY_KEY))
        {
            // Checked by onRotate() to defer rotations while the gallery is launching
            mLaunchingGallery = true;
        }
        else if (event.isEntering(GALLERY_OPENING_KEY))
        {
            animateToFullScreen();
        }
        else if (event.isEntering(GALLERY_OPEN_KEY))
        {
            launchGallery();
        }
    }

    @Override
    protected synchronized boolean loadTexturesDeferred()
    {
        if (DEBUG) Log.d(TAG, "isSecure:" + isSecure());
        // No texture is created here; the last-capture query result later reaches updateState
        // through handleLastCapture.
        mTsbOffset = getTsbOffset();
        queryLastCapture();
        return true;
    }

    @Override
    protected synchronized void unloadTextures()
    {
        // Before textures are initialised there is nothing to release.
        if (!isTexInitialized())
        {
            return;
        }

        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.unloadTexture();
            mThumbnailTexture = null;
        }
        if (mThumbnailTextureAlt != null)
        {
            mThumbnailTextureAlt.unloadTexture();
            mThumbnailTextureAlt = null;
        }
    }

    @Override
    public synchronized void onRotate(int orientation)
    {
        // While the gallery launches, super.onRotate is skipped, so mOrientation and both textures
        // keep the old orientation until idle.
        if (mLaunchingGallery)
        {
            mDeferredRotate = true;
            mDeferredOrientation = orientation;
        }
        else
        {
            super.onRotate(orientation);
            if (mThumbnailTexture != null)
            {
                mThumbnailTexture.setDisplayOrientation(mOrientation);
                // Neither the current texture nor the alt texture is scaled as a photo, matching
                // how getThumbnailTexture() sets up a newly created alt.
                mThumbnailTexture.setPhotoScale(false);
            }
            if (mThumbnailTextureAlt != null)
            {
                mThumbnailTextureAlt.setDisplayOrientation(mOrientation);
                mThumbnailTextureAlt.setPhotoScale(false);
            }
        }
    }

    private synchronized void applyDeferredRotate()
    {
        // The flag is cleared before calling onRotate; by then mLaunchingGallery is false, so the
        // rotation is applied instead of being deferred again.
        if (mDeferredRotate)
        {
            mDeferredRotate = false;
            onRotate(mDeferredOrientation);
        }
    }

    @Override
    public synchronized void onDraw(float[] projectionMatrix, float[] viewMatrix, float[] model)
    {
        // Only the displayed texture is drawn; the pending texture only gets onPreDraw calls until
        // it is promoted.
        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.draw(projectionMatrix, model);
        }
    }

    @Override
    public synchronized boolean onPreDraw(float[] projectionMatrix, float[] viewMatrix, float[] model)
    {
        // Promotion happens once the pending texture has a real type. The old displayed texture is
        // unloaded, the remembered visibility and clickability are applied to the new one, and
        // reLayout places it again because its size may differ.
        if ((mThumbnailTextureAlt != null) && (mThumbnailTextureAlt.getThumbnailType() != PLACE_HOLDER))
        {
            if (DEBUG) Log.d(TAG, "Replace mThumbnailTexture with mThumbnailTextureAlt");
            if (mThumbnailTexture != null)
            {
                mThumbnailTexture.unloadTexture();
            }
            mThumbnailTexture = mThumbnailTextureAlt;
            mThumbnailTexture.setVisibility(mVisible);
            mThumbnailTexture.setClickable(mClickable);
            mThumbnailTextureAlt = null;
            reLayout();
        }
        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.onPreDraw(projectionMatrix, model);
        }
        if (mThumbnailTextureAlt != null)
        {
            mThumbnailTextureAlt.onPreDraw(projectionMatrix, model);
        }
        // Reports true only when a displayed texture exists and is visible, which decides whether
        // this component takes part in the frame.
        return ((mThumbnailTexture != null) && mThumbnailTexture.isVisible());
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize)
    {
        if (!isTexInitialized())
        {
            return;
        }

        // The offset is recomputed because it depends on the surface, and the new view size is
        // passed to both textures so a later promotion keeps the right size.
        mTsbOffset = getTsbOffset();

        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.setViewSize(mViewSize);
        }
        if (mThumbnailTextureAlt != null)
        {
            mThumbnailTextureAlt.setViewSize(mViewSize);
        }
    }

    @Override
    public synchronized boolean onUiEvent(MotionEvent event)
    {
        // Touches go only to the displayed texture; a tap reaches onClick through the onSingleTap
        // override set when the texture was created.
        return ((mThumbnailTexture != null) && (mThumbnailTexture.onUiEvent(event)));
    }

    @Override
    public synchronized PointF getLayoutSize()
    {
        if (mThumbnailTexture == null)
        {
            // With no texture the layout size is (0, 0).
            return new PointF();
        }

        return new PointF(mThumbnailTexture.getScaledWidth(), mThumbnailTexture.getScaledHeight());
    }

    @Override
    public synchronized Vector3F getPosition()
    {
        if (mThumbnailTexture == null)
        {
            return new Vector3F();
        }

        Vector3F position = new Vector3F();

        // The origin is the view centre, so X is the right edge minus the margin minus half the
        // thumbnail width; for a 1080-wide view, density 3 and a 120-wide thumbnail, X = 540 - 48
        // - 60 = 432.
        float positionX = (mViewSize.width / 2.0f)
                - (RIGHT_MARGIN * mRenderer.getSurfaceDensity())
                - (getLayoutSize().x / 2.0f);

        // Y starts at the bottom edge and moves up by the chosen margin; for a 1920-high view with
        // no navigation bar and density 3, Y = -960 + 60 * 3 = -780, before mTsbOffset is added.
        float positionY = (-mViewSize.height / 2.0f);
        if (!ARselfieApp.getInstance().hasSoftTSB())
        {
            //When no navbar
            positionY += POSITION_Y_WITHOUT_NAVBAR * mRenderer.getSurfaceDensity();
        }
        else if (ARselfieApp.getInstance().isLargeScreen())
        {
            // On 18:9 device
            positionY += POSITION_Y_WITH_NAVBAR_18_9 * mRenderer.getSurfaceDensity();
        }
        else
        {
            positionY += POSITION_Y_WITH_NAVBAR * mRenderer.getSurfaceDensity();
        }
        positionY += mTsbOffset;
        position.set(positionX, positionY, 0);

        if (VERBOSE) Log.v(TAG, "getPosition:" + position);

        return position;
    }

    @Override
    public void requestRelayout()
    {
        if (DEBUG) Log.d(TAG, "requestRelayout");
        // The relayout is posted to mHandler and not run inline, so the texture's translation
        // changes on the handler's thread.
        mHandler.post(this::reLayout);
    }

    @Override
    public synchronized void onSaveComplete(CameraData cameraData)
    {
        if (DEBUG) Log.d(TAG, "onSaveComplete " + cameraData);

        // The capture goes through updateState as a PLACE_HOLDER with its saved data; if a texture
        // already exists for that sequence, it is reused and reloaded, and otherwise a new pending
        // texture is created.
        updateState(cameraData);

        // If the displayed texture still has no CameraData at this point, launchGallery sets the
        // flag again and waits for the next save.
        if (mLaunchGalleryOnSave)
        {
            mLaunchGalleryOnSave = false;
            launchGallery();
        }
    }

    /**
     * show and hide switch the texture at once, while animateShow and animateHide animate it; all
     * four also update the remembered flags so a texture promoted later matches.
     */
    private synchronized void show()
    {
        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.show();
        }

        mVisible = true;
        mClickable = true;
    }

    private synchronized void hide()
    {
        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.hide();
        }

        mVisible = false;
        mClickable = false;
    }

    private synchronized void animateShow()
    {
        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.animateShow();
        }

        mVisible = true;
        mClickable = true;
    }

    private synchronized void animateHide()
    {
        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.animateHide();
        }

        mVisible = false;
        mClickable = false;
    }

    /**
     * Unlike hide, this changes only clickability and leaves mVisible alone.
     */
    private synchronized void setClickable(final boolean clickable)
    {
        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.setClickable(clickable);
        }

        mClickable = clickable;
    }

    private synchronized void animateToFullScreen()
    {
        // The target is the full view size at the origin (the view centre); once the move
        // finishes, onFullScreen fires the open-photo trigger.
        PreviewSize previewSize = new PreviewSize(mViewSize.width, mViewSize.height);
        Vector3F position = new Vector3F();
        mThumbnailTexture.animateMove(previewSize, position, this::onFullScreen);
    }

    private synchronized void onFullScreen()
    {
        // Secure mode sends OPEN_SECURE_PHOTO instead of OPEN_PHOTO, in the same way as onClick.
        if (isSecure())
        {
            mRenderer.dispatchEvent(new Trigger(OPEN_SECURE_PHOTO));
        }
        else
        {
            mRenderer.dispatchEvent(new Trigger(OPEN_PHOTO));
        }
    }

    private synchronized void onClick()
    {
        mRenderer.dispatchEvent(new Trigger(isSecure() ? OPEN_SECURE_PHOTO : OPEN_PHOTO));
    }

    /**
     * Not synchronized itself; it relies on the synchronized getPosition, and it is called both
     * from onPreDraw and from the handler post.
     */
    private void reLayout()
    {
        if (mThumbnailTexture != null)
        {
            mThumbnailTexture.setPostTranslation(getPosition());
        }
    }

    /**
     * Uses the fixed single-shot id with sequence 0 and no camera data; handleLastCapture uses it
     * to show EMPTY in secure mode.
     */
    private void updateState(ThumbnailType thumbnailType)
    {
        updateState(thumbnailType, SequenceIdentifier.getNewInstance(0, ShotType.SINGLE), null);
    }

    private void updateState(CameraData cameraData)
    {
        // The SS SequenceIdentifier is always 0
        SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(0 /* take picture id */, ShotType.SINGLE);
        updateState(PLACE_HOLDER, seqId, cameraData);
    }

    private void updateState(ThumbnailType thumbnailType, @NonNull SequenceIdentifier seqId)
    {
        updateState(thumbnailType, seqId, null);
    }

    private synchronized void updateState(ThumbnailType thumbnailType, @NonNull SequenceIdentifier seqId1,
                                          CameraData cameraData)
    {
        if (DEBUG) Log.d(TAG, "updateState thumbnailType:" + thumbnailType
                + " seqId:" + seqId1 + " cameraData:" + cameraData);

        // A SEQ_ID stored in the capture's bundle overrides the id passed in; if the bundle has
        // none, the passed id is kept, for example sequence 0 from the CameraData overload.
        SequenceIdentifier seqId = seqId1;
        Bundle extras = (cameraData != null) ? cameraData.getBundle() : null;
        boolean isMcf = false;
        if (extras != null)
        {
            // Prefer the sequence id stored with the saved capture
            SequenceIdentifier cdSeqId = extras.getParcelable("SEQ_ID");
            if (cdSeqId != null) seqId = cdSeqId;
            isMcf = extras.getBoolean("MCF");
        }

        GalleryThumbnailTexture thumbnailTexture = getThumbnailTexture(seqId, isMcf, thumbnailType);
        // A null texture means the capture is ignored (recording, or older than the one shown), so
        // nothing is loaded.
        if (thumbnailTexture == null)
        {
            return;
        }

        if (cameraData != null)
        {
            // Camera data is attached before loadThumbnail so the load can use it; a placeholder
            // created from a state event gets none.
            thumbnailTexture.setCameraData(cameraData);
        }
        thumbnailTexture.loadThumbnail();
    }

    private synchronized void launchGallery()
    {
        // The gallery opens with the data of the displayed texture, not the pending one.
        CameraData cameraData = mThumbnailTexture.getCameraData();
        if (DEBUG) Log.d(TAG, "launchGallery cameraData:" + cameraData);
        if (cameraData != null)
        {
            // LaunchGalleryTask runs on the serial executor, so it is queued behind any earlier
            // serial task such as the last-capture query.
            new LaunchGalleryTask(cameraData, mRenderer).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{null});
        }
        else
        {
            // The request will be handled within onSaveComplete callback
            mLaunchGalleryOnSave = true;
        }
    }

    private GalleryThumbnailTexture getThumbnailTexture(@NonNull SequenceIdentifier seqId,
                                                        boolean isMcf, ThumbnailType thumbnailType)
    {
        if (DEBUG)
        {
            Log.d(TAG, "getThumbnailTexture seqId:" + seqId + " isMcf:" + isMcf
                    + " thumbnailType:" + thumbnailType);
        }

        // No texture is returned during video recording, so callers load nothing.
        if (mRecordingVideo)
        {
            if (DEBUG) Log.d(TAG, "mRecordingVideo:true");
            return null;
        }

        // A matching sequence reuses the displayed texture, so a save for the capture already
        // shown updates it in place.
        if ((mThumbnailTexture != null) && (mThumbnailTexture.getSeqId().equals(seqId)))
        {
            if (DEBUG) Log.d(TAG, "mThumbnailTexture seqId:" + seqId);
            return mThumbnailTexture;
        }

        // A matching pending texture is reused, so a placeholder and its later save share one
        // texture.
        if ((mThumbnailTextureAlt != null) && (mThumbnailTextureAlt.getSeqId().equals(seqId)))
        {
            if (DEBUG) Log.d(TAG, "Return mThumbnailTextureAlt");
            return mThumbnailTextureAlt;
        }

        // Ignore a capture older than the one already shown
        if ((mThumbnailTexture != null) &&
                (mThumbnailTexture.getSeqId().mSeqId > seqId.mSeqId))
        {
            if (DEBUG)
            {
                Log.d(TAG, "Capture is more recent; mThumbnailTexture.getSeqId():" + mThumbnailTexture.getSeqId());
            }
            return null;
        }

        if (DEBUG) Log.d(TAG, "Create mThumbnailTextureAlt");
        // Any previous pending texture is replaced by this one; its tap handler calls onClick,
        // which dispatches the open-photo trigger.
        mThumbnailTextureAlt = new GalleryThumbnailTexture(mRenderer, this, seqId, thumbnailType, this)
        {
            @Override
            protected void onSingleTap(PointF normalizedPos, long timeStamp, long combinedFlags)
            {
                GalleryThumbnail.this.onClick();
            }
        };
        // The new texture takes the current view size and orientation, as onRotate would set them,
        // so it matches the displayed one when onPreDraw promotes it.
        mThumbnailTextureAlt.setViewSize(mViewSize);
        mThumbnailTextureAlt.setPreRotation(mOrientation, 0.0f, 0.0f, 1.0f);
        mThumbnailTextureAlt.setDisplayOrientation(mOrientation);
        mThumbnailTextureAlt.setPhotoScale(false);

        return mThumbnailTextureAlt;
    }

    private GalleryThumbnailTexture getThumbnailTextureForPostView(SequenceIdentifier seqId)
    {
        // Returns the pending texture when its sequence number matches seqId, or, when seqId is
        // null, when the pending texture is still a placeholder; otherwise returns null.
        return ((mThumbnailTextureAlt != null)
                && ((seqId != null) ? (mThumbnailTextureAlt.getSeqId().mSeqId == seqId.mSeqId)
                : (mThumbnailTextureAlt.getThumbnailType() == PLACE_HOLDER)))
                ? mThumbnailTextureAlt : null;
    }

    // Called from loadTexturesDeferred()
    private synchronized void queryLastCapture()
    {
        if (DEBUG) Log.d(TAG, "queryLastCapture");
        // The task holds the component only weakly, and the serial executor runs queries one after
        // another.
        mQueryLastCaptureTask = new QueryLastCaptureTaskExt(this);
        mQueryLastCaptureTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    private synchronized void cancelLastCapture()
    {
        if (DEBUG) Log.d(TAG, "cancelLastCapture");
        if (mQueryLastCaptureTask != null)
        {
            // cancel(false) does not interrupt a query already running; onPostExecute checks
            // isCancelled and drops the result.
            mQueryLastCaptureTask.cancel(false);
            mQueryLastCaptureTask = null;
        }
    }

    @Override
    public void onSaveError(CameraData cameraData)
    {
    }

    static private class QueryLastCaptureTaskExt extends QueryLastCaptureTask
    {
        /**
         * A weak reference lets the component be collected while a query is still running.
         */
        WeakReference<GalleryThumbnail> mGalleryThumbnail;

        private QueryLastCaptureTaskExt(GalleryThumbnail galleryThumbnail)
        {
            mGalleryThumbnail = new WeakReference<>(galleryThumbnail);
        }

        @Override
        protected void onPostExecute(CameraData cameraData)
        {
            GalleryThumbnail galleryThumbnail = mGalleryThumbnail.get();
            // The result is discarded if the component is gone or the query was cancelled, so a
            // late result cannot change a closed component.
            if ((galleryThumbnail == null) || isCancelled())
            {
                return;
            }
            // Clearing the field first means a later cancelLastCapture has nothing left to cancel.
            galleryThumbnail.mQueryLastCaptureTask = null;
            galleryThumbnail.handleLastCapture(cameraData);
        }
    }

    private void handleLastCapture(final CameraData cameraData)
    {
        if (DEBUG) Log.d(TAG, "handleLastCapture " + cameraData);
        if (cameraData != null)
        {
            // In secure mode an EMPTY thumbnail is shown in place of the last capture; a null
            // result leaves the thumbnail as it is.
            if (isSecure())
            {
                updateState(EMPTY);
            }
            else
            {
                updateState(cameraData);
            }
        }
    }

    private boolean isSecure()
    {
        return ARselfieApp.getInstance().isSecure();
    }
}
