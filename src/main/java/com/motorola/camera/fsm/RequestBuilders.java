package com.motorola.camera.fsm;

import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.SparseArray;

import com.motorola.camera.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class is used to store repeating and one-shot preview request builders
 * as well as capture and reprocess request builders.
 */

public class RequestBuilders {

    private static final String TAG = RequestBuilders.class.getSimpleName();

    // request type IDs
    public static final int REPEATING_PREVIEW_REQUEST = 1;
    public static final int ONESHOT_PREVIEW_REQUEST = 2;
    public static final int CAPTURE_IMAGE_REQUEST = 3;
    /**
     * These ids are keys into the SparseArray. They must be unique within a single addAll call and
     * against the builders already stored.
     */
    public static final int CAPTURE_IMAGE_REPROC_REQUEST = 4;
    public static final int CAPTURE_VIDEO_REQUEST = 5;
    public static final int REPEATING_PREVIEW_REQUEST_SLV = 6;
    public static final int CAPTURE_IMAGE_REQUEST_SLV = 7;
    public static final int ONESHOT_PREVIEW_REQUEST_SLV = 8;


    // all preview request IDs
    public static final List<Integer> ALL_PREVIEW_REQUESTS;
    static {
        List<Integer> list = new ArrayList<>();
        list.add(REPEATING_PREVIEW_REQUEST);
        list.add(ONESHOT_PREVIEW_REQUEST);
        list.add(REPEATING_PREVIEW_REQUEST_SLV);
        list.add(ONESHOT_PREVIEW_REQUEST_SLV);
        ALL_PREVIEW_REQUESTS = Collections.unmodifiableList(list);
    }

    // all capture request IDs
    private static final List<Integer> ALL_CAPTURE_REQUESTS;
    static {
        List<Integer> list = new ArrayList<>();
        list.add(CAPTURE_IMAGE_REQUEST);
        list.add(CAPTURE_VIDEO_REQUEST);
        list.add(CAPTURE_IMAGE_REQUEST_SLV);
        ALL_CAPTURE_REQUESTS = Collections.unmodifiableList(list);
    }

    // request IDs used while capturing video
    public static final List<Integer> ALL_CAPTURE_VIDEO_REQUESTS;
    static {
        List<Integer> list = new ArrayList<>();
        list.add(ONESHOT_PREVIEW_REQUEST);
        list.add(CAPTURE_VIDEO_REQUEST);
        ALL_CAPTURE_VIDEO_REQUESTS = Collections.unmodifiableList(list);
    }

    private SparseArray<RequestWrapper> mBuilders =
            new SparseArray<>(3); // initial capacity of 3

    /**
     * This is filled only in debug builds, with the stack traces of earlier addAll calls, so a
     * duplicate id can be traced back to where it came from.
     */
    private ArrayList<String> mAddAllHistory = new ArrayList<>(2);

    /**
     * Set or overwrite a specific builder
     *
     * @param wrapper New wrapper
     */
    public synchronized void setBuilder(RequestWrapper wrapper) {
        // Unlike addAll, this silently replaces any wrapper that already has this id.
        mBuilders.put(wrapper.mId, wrapper);
    }


    /**
     * Retrieve a specific builder.
     *
     * @param id the Request builder id
     * @return CaptureRequest.Builder, if not found throws an exception
     */
    public synchronized CaptureRequest.Builder getBuilder(int id) throws NoSuchElementException {
        // A stored wrapper always has a non-null entry here, but its mBuilder field may itself
        // still be null.
        if (mBuilders.get(id) == null) {
            throw new NoSuchElementException("No builder of type " + id);
        }
        return mBuilders.get(id).mBuilder;
    }

    /**
     * Reset all builders
     */
    public synchronized void clearBuilders() {
        if (Util.DEBUG) Log.d(TAG, "clear all builders");
        mBuilders.clear();
        mAddAllHistory.clear();
    }

    /**
     * Add all wrappers from a list; duplicate ids are rejected with an exception
     */
    public synchronized void addAll(List<RequestWrapper> builders) {
        if (Util.DEBUG) Log.d(TAG, "add all builders");

        for (RequestWrapper builder : builders) {

            int keySearchResult = mBuilders.indexOfKey(builder.mId);
            // Ids that were already added before the duplicate stay stored, so a failed call
            // leaves a partial update.
            if (keySearchResult >= 0) {
                if (Util.DEBUG) dumpErrorReason(builder, builders);

                throw new IllegalArgumentException("Can't have duplicate CaptureRequest IDs");
            }
            mBuilders.put(builder.mId, builder);
        }

        if (Util.DEBUG) {
            String stackTrace = Log.getStackTraceString(new Exception("will add: " + Arrays.toString(builders.toArray())));
            mAddAllHistory.add(stackTrace);
        }
    }

    private void dumpErrorReason(RequestWrapper currentBuilder, List<RequestWrapper> wouldBeBuilders) {
        Log.d(TAG, "duplicate error occurred, dump reason start");

        Log.d(TAG, "dump history start");
        for (String stackTrace : mAddAllHistory) {
            Log.d(TAG, stackTrace);
        }
        Log.d(TAG, "dump history end");

        Log.d(TAG, "dump mBuilders start");
        for (int i = 0; i < mBuilders.size(); i++) {
            int key = mBuilders.keyAt(i);
            RequestWrapper value = mBuilders.valueAt(i);
            Log.d(TAG, String.format("key=%d request=%s", key, value));
        }
        Log.d(TAG, "dump mBuilders end");

        String wouldBeBuildersStr = Arrays.toString(wouldBeBuilders.toArray());
        Log.d(TAG, "duplicate request array: " + wouldBeBuildersStr);
        Log.d(TAG, "duplicate request: " + currentBuilder);
        Log.d(TAG, "duplicate error occurred, dump reason end");
    }

    /**
     * @return A list of all non-null repeating and one shot builders
     */
    public synchronized List<RequestWrapper> getPreviewBuilders() {
        List<RequestWrapper> previewBuilders = new ArrayList<>();

        // Results come back in the fixed order of ALL_PREVIEW_REQUESTS, not in insertion order.
        for (Integer previewBuilder : ALL_PREVIEW_REQUESTS) {
            if (mBuilders.indexOfKey(previewBuilder) >= 0) {
                previewBuilders.add(mBuilders.get(previewBuilder));
            }
        }

        return previewBuilders;
    }


    /**
     * @return A list of all the valid capture builders that can be used
     */
    public synchronized List<RequestWrapper> getCaptureBuilders() {
        List<RequestWrapper> captureBuilders = new ArrayList<>();

        for (Integer captureBuilder : ALL_CAPTURE_REQUESTS) {
            if (mBuilders.indexOfKey(captureBuilder) >= 0) {
                captureBuilders.add(mBuilders.get(captureBuilder));
            }
        }

        return captureBuilders;
    }

    /**
     * @return A list of streaming wrappers to use when streaming. All non-streaming builders are
     * taken out.
     */
    public synchronized List<RequestWrapper> getStreamingWrappers() {
        List<RequestWrapper> streamingWrappers = new ArrayList<>();
        for (int i = 0; i < mBuilders.size(); i++) {
            RequestWrapper wrapper = mBuilders.valueAt(i);
            // Wrappers are inactive until setStreamingWrappers marks them active.
            if (wrapper.mActive) {
                streamingWrappers.add(wrapper);
            }
        }
        return streamingWrappers;
    }

    /**
     * Set the streaming builders. Builders whose ids are in the given list are set to active,
     * all others are set to inactive.
     */
    public synchronized void setStreamingWrappers(List<Integer> ids) {
        for (int i = 0; i < mBuilders.size(); i++) {
            // Ids in the list that have no builder are ignored; every other builder is switched
            // off.
            mBuilders.valueAt(i).mActive = ids.contains(mBuilders.keyAt(i));
        }
    }
}
