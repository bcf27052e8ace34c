/*
 * Combines three camera2 callbacks per frame (capture start, capture result and image) and
 * attaches each finished frame to the ImageCaptureRecord for its sequence. All the parts of one
 * frame are matched by sensor timestamp in a map of pending holders. When request, result and
 * image are all present, checkForProcessing moves the holder into its record, notifies queue
 * listeners and calls processCapture. Records are added and removed by sequence id. Most static
 * methods synchronize on the class. A separate pool of zero-shutter-lag holders (at most four) can
 * be queued to a reprocessing ImageWriter for each camera id.
 */
package com.motorola.camera.saving;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.ArraySet;
import android.util.Log;
import android.util.LongSparseArray;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.settings.ReturnResult;
import com.motorola.camera.settings.SettingsManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import static java.util.Objects.nonNull;

/**
 * Manages a sequence of captures.
 * Receives CaptureResult and ImageReader Image callbacks, combines them
 * together, and notifies consumers when elements of the sequence are complete.
 */
public class ImageCaptureManager {

    private static final String TAG = "ImageCaptureManager";

    /**
     * Called by processCapture with the number of remaining bytes in the first holder's image
     * data.
     */
    public static interface ImageSizeListener {
        public void onImageSize(int imageSize);
    }

    /**
     * Static and read on every processCapture call; while it is null no size is reported.
     */
    private static ImageSizeListener mImageSizeListener;

    /**
     * Gives each camera's writer its own lock, so queueing and closing on one writer never overlap
     * and neither needs the class lock.
     */
    private static class ReprocWriterHolder {
        final Object mImageWriterLock = new Object();
        ImageWriter mImageWriter;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE, and with it the handler thread, on the first
     * getInstance call, once and thread-safely.
     */
    private static final class LazyLoader {
        private static final ImageCaptureManager INSTANCE = new ImageCaptureManager();
    }
    /**
     * Pending holders keyed by sensor timestamp, kept until checkForProcessing finds request,
     * result and image all set and moves them to their record.
     */
    private final LongSparseArray<CaptureHolder> mCaptureMap;
    /**
     * LinkedHashMap keeps records in the order addCaptureRecord added them, which is also the
     * order the dump and markExitBeforeDone walk them in.
     */
    private final Map<SequenceIdentifier, ImageCaptureRecord> mCaptureRecordMap;
    /**
     * Keys are held weakly, so a listener that is no longer referenced elsewhere drops out of the
     * map; a null handler means a direct call.
     */
    private WeakHashMap<CaptureQueueListener, Handler> mCaptureListeners;
    /**
     * Zero-shutter-lag holders in insertion order, capped at ZSL_DEPTH by removeEldestEntry.
     */
    private final Map<Long, CaptureHolder> mZslCaptureMap;
    private final Map<Long, TotalCaptureResult> mZslResultMap;
    private Handler mHandler;

    public static final int ZSL_DEPTH = 4;
    /**
     * Keyed by camera id string; queueZslCapture looks up the current camera's entry,
     * closeReprocWriter removes one.
     */
    private Map<String, ReprocWriterHolder> mReprocWriterMap;
    /**
     * The holder last handed to the writer; once it is out of the ZSL map, eviction and
     * clearZslImages no longer close its image.
     */
    private CaptureHolder mReprocCaptureHolder;

    public interface SetResultListener {
        public void onResultComplete(ReturnResult returnResult);
    }

    public interface CaptureQueueListener {
        public void onJpegImageReceived(SequenceIdentifier id, long id1);
    }

    private ImageCaptureManager() {
        mReprocWriterMap = new HashMap<String, ReprocWriterHolder>(1);
        mCaptureMap = new LongSparseArray<>();
        mCaptureRecordMap = new LinkedHashMap<>();
        mCaptureListeners = new WeakHashMap<>();
        // Runs after each put: with four entries, adding a fifth makes size() 5 > 4, so the eldest
        // holder's image is closed and that entry dropped, leaving four.
        mZslCaptureMap = new LinkedHashMap<Long, CaptureHolder>(ZSL_DEPTH) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, CaptureHolder> eldest) {
                boolean removeIt = (size() > ZSL_DEPTH);
                if (removeIt && (eldest.getValue() != null) && (eldest.getValue().mImage != null)) {
                    if (Util.VERBOSE) {
                        Log.v(TAG, "releasing zslImage timestamp:" + eldest.getValue().mImage.getTimestamp());
                    }
                    eldest.getValue().mImage.close();
                }
                return removeIt;
            }
        };
        // Same cap for results, but nothing needs closing, so the eldest entry is simply removed.
        mZslResultMap = new LinkedHashMap<Long, TotalCaptureResult>(ZSL_DEPTH) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, TotalCaptureResult> eldest) {
                return (size() > ZSL_DEPTH);
            }
        };

        // A dedicated looper thread; getHandler hands it out to callers so they can post camera
        // work onto it.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    private static ImageCaptureManager getInstance() {
        return LazyLoader.INSTANCE;
    }

    public static Handler getHandler() {
        return getInstance().mHandler;
    }

    /**
     * Each image taken from the reader is passed to onImage, which matches it to its capture by
     * timestamp.
     */
    public static ImageReader.OnImageAvailableListener getImageAvailableListener() {
        return (imageReader) -> {
            try {
                // acquireNextImage throws IllegalStateException when the reader already has its
                // maximum of images acquired; that frame is only logged.
                onImage(imageReader.acquireNextImage());
            } catch (IllegalStateException ise) {
                Log.e(TAG, "onImage", ise);
            }
        };
    }

    public static ImageReader.OnImageAvailableListener getReprocImageAvailableListener() {
        return (imageReader) -> {
            try {
                // acquireLatestImage() will release any older images.
                // The reprocessed images are just discarded.
                Image reprocImage = imageReader.acquireLatestImage();
                if (reprocImage == null) {
                    return;
                }
                reprocImage.close();
            } catch (IllegalStateException ise) {
                // ignored
            }
        };
    }

    /**
     * Also publishes the new queue size through Notifier so observers can track outstanding
     * captures.
     */
    public static synchronized void addCaptureRecord(final ImageCaptureRecord record) {
        if(Util.DEBUG){
            Log.d(TAG, "addCaptureRecord " + record.mSeqId);
        }
        final ImageCaptureManager manager = getInstance();
        // Map.put: a record with an existing sequence id replaces the earlier one.
        manager.mCaptureRecordMap.put(record.mSeqId, record);
        Notifier.getInstance().notify(Notifier.TYPE.CAPTURE_QUEUE, manager.mCaptureRecordMap.size());
    }

    /**
     * Throws instead of returning null; onCaptureStarted, onCaptureCompleted and
     * checkForProcessing catch this to handle frames with no record.
     */
    public static synchronized ImageCaptureRecord getCaptureRecord(final SequenceIdentifier seqId)
            throws NoSuchElementException {
        final ImageCaptureRecord record = getInstance().mCaptureRecordMap.get(seqId);
        if (null == record) {
            throw new NoSuchElementException(
                    ImageCaptureRecord.class.getSimpleName() + " not found for " + seqId);
        }
        return record;
    }

    /**
     * Closes the normal and raw image of every holder before dropping the record, so removal
     * releases the reader buffers those images hold.
     */
    public static synchronized ImageCaptureRecord removeCaptureRecord(final SequenceIdentifier seqId)
            throws NoSuchElementException {
        if(Util.DEBUG){
            Log.d(TAG, "removeCaptureRecord " + seqId);
        }
        final ImageCaptureManager manager = getInstance();
        final ImageCaptureRecord record = manager.mCaptureRecordMap.get(seqId);
        if (null == record) {
            throw new NoSuchElementException(
                    ImageCaptureRecord.class.getSimpleName() + " not found for " + seqId);
        }
        // close any remaining image explicitly
        // shouldn't be any outstanding images, but to double-guard,
        // close them all
        for(final CaptureHolder holder : record.mCaptureHolders) {
            // Null holders in the list are skipped.
            if(null == holder) {
                continue;
            }
            if(null != holder.mImage || null != holder.mRawImage) {
                if(nonNull(holder.mImage)) {
                    holder.mImage.close();
                    holder.mImage = null;
                }
                if(nonNull(holder.mRawImage)) {
                    holder.mRawImage.close();
                    holder.mRawImage = null;
                }
            }
        }
        manager.mCaptureRecordMap.remove(seqId);
        Notifier.getInstance().notify(Notifier.TYPE.CAPTURE_QUEUE, manager.mCaptureRecordMap.size());
        return record;
    }

    /**
     * Linear scan of the pending holders; Objects.equals lets a null id match a holder whose id
     * was never set by onCaptureStarted.
     */
    private static synchronized CaptureHolder getCaptureHolderForSeqId(SequenceIdentifier seqId) {
        final ImageCaptureManager manager = getInstance();
        CaptureHolder foundHolder = null;
        for(int i=0; i< manager.mCaptureMap.size(); i++){
            if(Objects.equals(manager.mCaptureMap.valueAt(i).mSeqId,seqId)){
                foundHolder = manager.mCaptureMap.valueAt(i);
                break;
            }
        }
        return foundHolder;
    }

    public static synchronized boolean isCaptureQueueEmpty() {
        return getInstance().mCaptureRecordMap.size()==0;
    }

    public static synchronized int captureRecordSize() {
        return getInstance().mCaptureRecordMap.size();
    }

    /**
     * Returns a copy of the keys, so callers can iterate it while records are added or removed.
     */
    public static synchronized Set<SequenceIdentifier> getOutstandingCaptureRecords(){
        ImageCaptureManager manager = getInstance();
        Set<SequenceIdentifier> retIds = new ArraySet<>(manager.mCaptureRecordMap.size());
        retIds.addAll(manager.mCaptureRecordMap.keySet());
        return retIds;
    }

    public static synchronized void dumpCaptureQueue(){
        if(!Util.DEBUG){
            return;
        }
        ImageCaptureManager manager = getInstance();
        Log.d(TAG, "Outstanding Capture Queue:" + captureRecordSize());
        for(CaptureRecord record : manager.mCaptureRecordMap.values()){
            Log.d(TAG, record.toString());
        }
        Log.d(TAG,"Outstanding Capture Map:" + manager.mCaptureMap.size());
        for(int i=0; i< manager.mCaptureMap.size(); i++){
            Log.d(TAG, manager.mCaptureMap.valueAt(i).toString());
        }
    }

    /**
     * Flags every outstanding record; records added afterwards are not flagged.
     */
    public static synchronized void markExitBeforeDone() {
        ImageCaptureManager manager = getInstance();
        for(CaptureRecord record : manager.mCaptureRecordMap.values()) {
            record.mExitBeforeDone = true;
        }
    }

    /**
     * Throws RuntimeException when no record exists for the id.
     */
    public static synchronized void setReviewResult(final SequenceIdentifier seqId,
                                                    boolean accept, SetResultListener listener) {
        ImageCaptureManager manager = getInstance();
        ImageCaptureRecord record = manager.mCaptureRecordMap.get(seqId);

        if(null == record) {
            throw new RuntimeException("Setting result on invalid capture!");
        } else {
            record.mShotBundle.putBoolean("REVIEW_ACCEPT", accept);
        }

        CaptureHolder foundHolder = getCaptureHolderForSeqId(seqId);

        // Held weakly, so the record does not keep the listener alive.
        record.mSetResultListener = new WeakReference<>(listener);

        // No pending holder means every frame has already been moved to the record (or none
        // arrived), so the record is processed directly; otherwise the pending one is rechecked.
        if(null == foundHolder){
            processCapture(record);
        } else {
            checkForProcessing(foundHolder);
        }
    }

    /**
     * Creates or reuses the pending holder for this sensor timestamp and stamps it with the
     * request and sequence id. Returns false only when the request has no tag.
     */
    public static synchronized boolean onCaptureStarted(
            final String cid, final CaptureRequest request, final long timestamp) {
        final ImageCaptureManager manager = getInstance();
        // The tag must be a SequenceIdentifier; any other type throws ClassCastException.
        final SequenceIdentifier seqId = (SequenceIdentifier) request.getTag();
        if(null == seqId) {
            Log.e(TAG, "CaptureRequest tag is null!");
            return false;
        }
        if(Util.DEBUG){
            Log.d(TAG, "onCaptureStarted timestamp:"+timestamp + " " +seqId);
        }
        ImageCaptureRecord record;
        try {
            record = getCaptureRecord(seqId);
        } catch (NoSuchElementException e) {
            Log.e(TAG, "No capture record found for timestamp:"+timestamp + " "+seqId);
            // A missing record is logged but still reported as handled (true).
            return true;
        }

        record.onCaptureStarted();

        Notifier.getInstance().postNotify(Notifier.TYPE.SHUTTER, null);
        // The image may arrive before this callback; onImage then has already made a holder under
        // the same timestamp, and it is reused here.
        CaptureHolder holder = manager.mCaptureMap.get(timestamp);
        if(null == holder){
            holder = new CaptureHolder();
        }
        holder.mSeqId = seqId;
        holder.mRequest = request;
        holder.mSensorTimestamp = timestamp;
        // Wall-clock milliseconds, unlike the sensor timestamp used as the map key.
        holder.mCaptureTimestamp = System.currentTimeMillis();
        manager.mCaptureMap.put(timestamp, holder);

        if(Util.DEBUG) Log.d(TAG, "onCaptureStarted: FaceMask");
        MotFaceMask.captureImage(record);

        return true;
    }

    /**
     * Attaches the result to the pending holder with the same sensor timestamp and then checks
     * whether that frame is complete.
     */
    public static synchronized boolean onCaptureCompleted(final String cid,
            final CaptureRequest request, final TotalCaptureResult result) {
        final ImageCaptureManager manager = getInstance();
        final SequenceIdentifier seqId = (SequenceIdentifier)request.getTag();
        if(null == seqId) {
            Log.e(TAG, "CaptureRequest tag is null!");
            return false;
        }
        // SENSOR_TIMESTAMP is the key shared with onCaptureStarted and Image.getTimestamp.
        final Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if(null == timestamp){
            Log.e(TAG, "CaptureResult timestamp is null");
            return false;
        }
        if(Util.DEBUG){
            Log.d(TAG, "onCaptureCompleted timestamp:"+timestamp + " "+seqId);
        }

        ImageCaptureRecord  record;
        try {
            record = getCaptureRecord(seqId);
        } catch (NoSuchElementException e){
            Log.e(TAG, "No capture record found for timestamp:"+timestamp + " "+seqId);
            return true;
        }

        CaptureHolder  holder = manager.mCaptureMap.get(timestamp);

        // Without a pending holder the result is dropped and false returned.
        if(null == holder){
            Log.e(TAG, "No CaptureHolder matching timestamp:" + timestamp );
            return false;
        } else {
            holder.mResult = result;
            checkForProcessing(holder);
        }

        return true;
    }

    /**
     * Called when the {@link android.media.Image} captured from the camera device is ready.
     * Raw private images are kept apart from the other images of the capture.
     */
    private static synchronized void onImage(final Image image) {
        // The image timestamp equals the result's sensor timestamp, so it finds the holder created
        // by onCaptureStarted.
        final ImageCaptureManager manager = getInstance();
        final Long timestamp = image.getTimestamp();
        CaptureHolder holder = manager.mCaptureMap.get(timestamp);
        if(null == holder){
            // checkForProcessing does not wait for a raw image, so a raw frame can arrive after
            // its holder has left the pending map; it is attached to the first record holder with
            // the same timestamp and no raw image yet.
            if(image.getFormat() == ImageFormat.RAW_PRIVATE){
                // The capture may already have been moved to its record; the record then owns the raw image.
                for(ImageCaptureRecord record : manager.mCaptureRecordMap.values()){
                    for(CaptureHolder processed : record.mCaptureHolders){
                        if(null != processed && null == processed.mRawImage
                                && timestamp.equals(processed.mSensorTimestamp)){
                            processed.mRawImage = image;
                            return;
                        }
                    }
                }
            }
            // The image arrived first; the holder gets its request, sequence id and result later,
            // under the same timestamp.
            holder = new CaptureHolder();
        }
        holder.mSensorTimestamp = timestamp;
        holder.mCaptureTimestamp = System.currentTimeMillis();
        if(image.getFormat() == ImageFormat.RAW_PRIVATE){
            holder.mRawImage = image;
        } else {
            holder.mImage = image;
        }
        // Taken after the image is attached, so the size reflects the image set here.
        holder.mDataSize = holder.getDataSize();
        manager.mCaptureMap.put(timestamp, holder);
        if(Util.DEBUG){
            Log.d(TAG, "onImage timestamp:"+timestamp + " " + holder.mSeqId);
        }

        // Completes the frame if the request and result have already arrived.
        checkForProcessing(holder);
    }

    /**
     * Not synchronized on the class; only the writer's own lock guards the close, so it cannot run
     * while queueZslCapture is queueing into the same writer.
     */
    public static void closeReprocWriter(String cid) {
        if (Util.DEBUG) Log.d(TAG, "closeReprocWriter cid:" + cid);
        ImageCaptureManager icm = getInstance();
        ReprocWriterHolder reprocWriterHolder = icm.mReprocWriterMap.get(cid);
        if (reprocWriterHolder != null) {
            synchronized (reprocWriterHolder.mImageWriterLock) {
                if (reprocWriterHolder.mImageWriter != null) {
                    reprocWriterHolder.mImageWriter.close();
                    reprocWriterHolder.mImageWriter = null;
                }
            }
        }
        // Removed even if it had no writer, then every pending and ZSL image is released.
        icm.mReprocWriterMap.remove(cid);

        // Flush the ZSL capture queue
        clearZslImages();
    }

    /**
     * Closes each ZSL image, then each pending holder's main image, and empties both maps.
     */
    private static synchronized void clearZslImages() {
        if (Util.DEBUG) Log.d(TAG, "clearZslImages");
        ImageCaptureManager icm = getInstance();
        if (icm.mZslCaptureMap.isEmpty()) {
            return;
        }
        icm.mZslCaptureMap.values()
                .stream()
                .filter(imageCaptureHolder -> imageCaptureHolder != null && imageCaptureHolder.mImage != null)
                .forEach(holder -> holder.mImage.close());
        icm.mZslCaptureMap.clear();

        // Also close any images still in the capture map
        for (int i = 0; i < icm.mCaptureMap.size(); i++) {
            // Releases images of pending holders still waiting for their request or result.
            CaptureHolder holder = icm.mCaptureMap.valueAt(i);
            Log.d(TAG, "Releasing " + holder.toString());
            if (holder.mImage != null) {
                holder.mImage.close();
            }
        }
        icm.mCaptureMap.clear();
    }

    /**
     * Queues the oldest complete ZSL frame into the current camera's reprocess writer and returns
     * its capture result; returns null when the queue is empty or no entry has image, result and
     * request.
     */
    public static synchronized TotalCaptureResult queueZslCapture() {
        if (Util.DEBUG) Log.d(TAG, "queueZslCapture");
        ImageCaptureManager icm = getInstance();

        if (icm.mZslCaptureMap.isEmpty()) {
            if (Util.DEBUG) Log.d(TAG, "ZSL queue is empty");
            return null;
        }

        CaptureHolder holder = null;
        // Find the first capture holder with an image, a result and a request
        for (Iterator<CaptureHolder> iter = icm.mZslCaptureMap.values().iterator();
             iter.hasNext();) {
            // Values iterate in insertion order, so the oldest complete holder is chosen.
            CaptureHolder captureHolder = iter.next();
            if (captureHolder.mImage != null &&
                    captureHolder.mResult != null &&
                    captureHolder.mRequest != null) {
                holder = captureHolder;
                break;
            }
        }

        if (holder != null) {
            // send Image to ImageWriter
            icm.mReprocCaptureHolder = icm.mZslCaptureMap.remove(holder.mSensorTimestamp);

            // A null here means the holder was not stored under its own sensor timestamp.
            if (icm.mReprocCaptureHolder == null) {
                Log.e(TAG, "Attempting to remove recently found capture failed!");
                return null;
            }

            // Without a writer for the current camera, the image is not queued but the result is
            // still returned.
            ReprocWriterHolder reprocWriterHolder =
                    icm.mReprocWriterMap.get(SettingsManager.getCurrentCameraId());
            if (reprocWriterHolder != null) {
                synchronized (reprocWriterHolder.mImageWriterLock) {
                    reprocWriterHolder.mImageWriter.queueInputImage(icm.mReprocCaptureHolder.mImage);
                }
            }
            // The result is returned so the caller can build the reprocess request from it.
            return icm.mReprocCaptureHolder.mResult;
        } else {
            if (Util.DEBUG) Log.d(TAG, "No capture result with image, result, and request populated");
            dumpZslQueue();
            return null;
        }
    }

    private static void dumpZslQueue() {
        if(!Util.DEBUG){
            return;
        }
        ImageCaptureManager manager = getInstance();
        for(CaptureHolder holder : manager.mZslCaptureMap.values()) {
            Log.d(TAG, "    " + holder);
        }
    }

    /**
     * A frame is complete only when request, result and main image are all present; the raw image
     * is not required and is attached later by onImage if needed.
     */
    private static synchronized void checkForProcessing(final CaptureHolder holder) {
        if(null == holder.mRequest ||
                null == holder.mResult ||
                null == holder.mImage){
            return;
        }
        ImageCaptureRecord record = null;
        try {
            record = getCaptureRecord(holder.mSeqId);
        } catch (NoSuchElementException e){
            Log.e(TAG, "checkForProcessing -> no record matching " + holder.mSeqId);

            // With no record to own them, the images are closed here to free the reader buffers,
            // and the holder is dropped.
            if(nonNull(holder.mImage)) {
                holder.mImage.close();
                holder.mImage = null;
            }
            if(nonNull(holder.mRawImage)) {
                holder.mRawImage.close();
                holder.mRawImage = null;
            }

            getInstance().mCaptureMap.remove(holder.mSensorTimestamp);

            return;
        }


        // Removed from the pending map before being added to the record, so onImage's raw-image
        // lookup and getCaptureHolderForSeqId no longer see it as pending.
        getInstance().mCaptureMap.remove(holder.mSensorTimestamp);
        record.mCaptureHolders.add(holder);
        // Each listener is told the sequence id and timestamp, on its handler if one is given,
        // otherwise synchronously on this thread while the class lock is held.
        for (Map.Entry<CaptureQueueListener, Handler> entry : getInstance().mCaptureListeners.entrySet()) {
            Handler handler = entry.getValue();
            if (handler != null) {
                handler.post(() -> {
                    entry.getKey().onJpegImageReceived(holder.mSeqId, holder.mSensorTimestamp);
                });
            } else {
                entry.getKey().onJpegImageReceived(holder.mSeqId, holder.mSensorTimestamp);
            }
        }
        processCapture(record);
    }

    /**
     * Takes the data of the first holder of the record, reports its size to the size listener, and
     * passes the record to the face mask.
     */
    public static void processCapture(final ImageCaptureRecord record) {
        //For Review
        boolean reviewRequired = record.mShotBundle.getBoolean("REVIEW_REQUIRED");
        boolean reviewPresented = record.mShotBundle.containsKey("REVIEW_ACCEPT");
        boolean reviewAccepted = record.mShotBundle.getBoolean("REVIEW_ACCEPT");
        ByteBuffer data = null;

        // With one holder or several, the first holder's data is used.
        if(record.mCaptureHolders.size() == 1){
            data = record.mCaptureHolders.get(0).getImageData();
        } else if (record.mCaptureHolders.size() > 1){
            if(Util.DEBUG){
                Log.d(TAG, "record has "+record.mCaptureHolders.size() + " captures");
            }
            data = record.mCaptureHolders.get(0).getImageData();
        }

        if (mImageSizeListener != null) mImageSizeListener.onImageSize(data.remaining());
        MotFaceMask.setCaptureFrame(record);
    }

    /**
     * Saves as a normal snap.
     */
    private static void saveImage(final ImageCaptureRecord record, final ByteBuffer data) {
        saveImage(record, data, false);
    }

    /**
     * Marks the record for analytics logging and hands its data to SaveImageService; unknownSnap
     * selects SnapType.UNKNOWN with the extra flag set to true.
     */
    private static void saveImage(final ImageCaptureRecord record, final ByteBuffer data, boolean
            unknownSnap) {
        record.mAnalyticsLog = true;
        SaveImageService.saveImage(unknownSnap?
            new CapturedImageMediaData(data, record, CapturedImageMediaData.SnapType.UNKNOWN, true)
            : new CapturedImageMediaData(data, record));
    }

    /**
     * Builds media data from the record, parses its EXIF, and sends it to the app's post-capture
     * analytics.
     */
    private static void processForAnalytics(ImageCaptureRecord record, ByteBuffer data) {
        if(Util.DEBUG){
            Log.d(TAG,"processForAnalytics");
        }
        final CapturedImageMediaData capturedImageData =
                new CapturedImageMediaData(data, record);
        // Process exif data
        capturedImageData.processExif();
        ARselfieApp.getInstance().getAnalytics().logPostCapture(capturedImageData);
    }
}
