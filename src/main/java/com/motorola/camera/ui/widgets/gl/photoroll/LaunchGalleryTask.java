/*
 * Builds an activity launch request off the main thread, then hands it to the renderer on the main
 * thread and clears the first-time gallery flag. The request first tries a review intent handled
 * by a Google Photos package. If none resolves, it falls back to a view intent for the item's
 * media store URI, or to a main selector intent for the gallery app category when there is no
 * item. The request carries the item's orientation, or 0 without an item.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Util;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;

public class LaunchGalleryTask extends AsyncTask<Void, Void, Util.ActivityLaunchRequestInfo> {

    public static final String EXTRA_BRIGHTNESS = "brightness";

    private static final String TAG = LaunchGalleryTask.class.getSimpleName();
    private static final String VIDEO = "video/*";
    private static final String IMAGE = "image/*";
    private static final String PACKAGE_GOOGLE_PHOTOS = "com.google.android.apps.photos";
    /**
     * Action of the review intent. Activities are queried for it, so the Photos request is built
     * only when some package handles it.
     */
    private static final String ACTION_REVIEW = "com.android.camera.action.REVIEW";

    private final CameraData mData;
    private final iRenderer mRenderer;

    public LaunchGalleryTask(CameraData id, iRenderer renderer) {
        mData = id;
        mRenderer = renderer;
    }

    private static Util.ActivityLaunchRequestInfo getGalleryIntent(CameraData selectedItem) {
        Util.ActivityLaunchRequestInfo requestInfo = getCameraRollLaunchRequest(selectedItem);

        // Null means no Photos activity handles the review intent, or no item was given.
        if (requestInfo == null) {
            requestInfo = getDefaultGalleryLaunchRequest(selectedItem);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "getGalleryIntent result:" + (requestInfo == null ? null : requestInfo.intent));
        }

        return requestInfo;
    }

    private static Util.ActivityLaunchRequestInfo getDefaultGalleryLaunchRequest(CameraData selectedItem) {
        Intent gallerIntent;

        // With no item there is nothing to view, so the gallery is launched by app category
        // instead.
        if (selectedItem == null) {
            gallerIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                    Intent.CATEGORY_APP_GALLERY);
        } else {
            Uri imageUri = getIntentUri(selectedItem);
            gallerIntent = new Intent(Intent.ACTION_VIEW, imageUri);
        }

        Util.ActivityLaunchRequestInfo requestInfo = new Util.ActivityLaunchRequestInfo(
                gallerIntent, null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY,
                selectedItem == null ? 0 : selectedItem.getOrientation());
        return requestInfo;
    }

    private static Util.ActivityLaunchRequestInfo getCameraRollLaunchRequest(CameraData selectedItem) {
        Util.ActivityLaunchRequestInfo requestInfo = null;

        if (selectedItem != null) {
            final Intent reviewIntent = new Intent(ACTION_REVIEW);
            String dataType = getDataType(selectedItem);

            // Only set a URI when the item has an id; otherwise set the type alone.
            if (selectedItem.getId() > 0) {
                reviewIntent.setDataAndType(getIntentUri(selectedItem), dataType);
            } else {
                reviewIntent.setType(dataType);
            }

            List<ResolveInfo> activities = getActivitiesForIntent(reviewIntent);
            if (activities.size() > 0) {
                // Each matching activity overwrites the request, so the last Photos package in the
                // resolved list is the one targeted; setPackage pins the intent to it.
                for (ResolveInfo info : activities) {
                    if (info.activityInfo != null && info.activityInfo.packageName != null) {
                        if (info.activityInfo.packageName.startsWith(PACKAGE_GOOGLE_PHOTOS)) {
                            reviewIntent.setPackage(info.activityInfo.packageName);
                            Util.ActivityLaunchRequestInfo request = new Util.ActivityLaunchRequestInfo(
                                    reviewIntent, null,
                                    Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY,
                                    selectedItem == null ? 0 : selectedItem.getOrientation());

                            requestInfo = request;
                        }
                    }
                }
            }
        }
        return requestInfo;
    }

    private static Uri getIntentUri(CameraData cameraData) {
        String dataType = getDataType(cameraData);

        Uri uri;
        if (dataType.contains("image")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(cameraData.getId())).build();
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(cameraData.getId())).build();
        }
        return uri;
    }

    private static String getDataType(CameraData cameraData) {
        int dataType = cameraData.getDataType();
        // Data type 0 is an image and any other value is a video. QueryLastCaptureTask creates
        // items with 0 for images and 1 for videos.
        return (dataType == 0) ? IMAGE : VIDEO;
    }

    private static List<ResolveInfo> getActivitiesForIntent(Intent reviewIntent) {
        final ARselfieApp app = ARselfieApp.getInstance();
        final PackageManager pm = app.getPackageManager();
        // GET_RESOLVED_FILTER asks for the matching intent filter in each result.
        int flags = PackageManager.GET_RESOLVED_FILTER;
        List<ResolveInfo> activities = pm.queryIntentActivities(reviewIntent, flags);
        return activities;
    }

    @Override
    protected Util.ActivityLaunchRequestInfo doInBackground(Void... voids) {
        if (Util.DEBUG) Log.d(TAG, "Launch gallery: " + (mData != null ? mData.getUri() : "null"));
        // The default request is built whenever the Photos one is missing, so the renderer
        // receives a request in both cases.
        return getGalleryIntent(mData);
    }

    @Override
    protected void onPostExecute(Util.ActivityLaunchRequestInfo requestInfo) {
        mRenderer.startActivity(requestInfo);
        SettingsManager.set(SettingsManager.FIRST_TIME_GALLERY_USE, false);
    }
}
