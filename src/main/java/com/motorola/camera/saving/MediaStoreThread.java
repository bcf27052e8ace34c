package com.motorola.camera.saving;

import android.content.ContentProviderClient;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;

/**
 * Background thread for insert images and videos into the MediaStore.
 */
public class MediaStoreThread extends HandlerThread {
    /** Debug TAG. */
    private static final String TAG = "MediaStoreThread";

    /**
     * Replaced on every connect, so callers should fetch it through getContentClient each time
     * rather than keep an old reference.
     */
    private ContentProviderClient mContentClient;

    final Object mLock = new Object();  // Dummy object to wait

    public MediaStoreThread(){
        super(TAG);
        connectContentClient();
    }

    /**
     * Gets the content provider client.
     *
     * @return  The content provider client.
     */
    public ContentProviderClient getContentClient() {
        return mContentClient;
    }

    /**
     * Reconnects the media store client.
     */
    public void reconnectContentClient() {
        // The old client is released before the wait so only one client is held at a time.
        releaseContentClient();
        try {
            // wait requires holding the monitor of mLock; the 300 ms timeout bounds the pause, and
            // an interrupt simply ends it early.
            synchronized (mLock) {
                // Wait a bit before trying to connect.
                mLock.wait(300);
            }
        } catch (InterruptedException e) {
        }
        // Runs even after an interrupt, so the thread always ends up with a fresh client.
        connectContentClient();
    }

    /**
     * Releases the content provider client.
     */
    public void releaseContentClient() {
        // A second release of the same client may throw IllegalStateException, which is ignored
        // here.
        if(mContentClient != null) {
            try {
                boolean status = mContentClient.release();
                if (Util.DEBUG) {
                    Log.d(TAG, "releaseContentClient: " + status);
                }
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Connects to the content provider client used to insert the images/videos.
     */
    public void connectContentClient(){
        if (Util.DEBUG) Log.d(TAG, "connectContentClient");
        ARselfieApp ctx = ARselfieApp.getInstance();
        // An unstable client lets the caller survive the media provider process dying instead of
        // being killed with it.
        mContentClient = ctx.getContentResolver().acquireUnstableContentProviderClient(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }
}
