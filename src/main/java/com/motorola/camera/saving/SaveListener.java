package com.motorola.camera.saving;

import com.motorola.camera.CameraData;

/**
 * Interface used by classes that need to be notified about images and videos
 * saving events.
 */
public interface SaveListener {
    /**
     * Called when an image or video is successfully saved.
     *
     * @param newCameraData the saved data.
     */
    public void onSaveComplete(CameraData newCameraData);

    /**
     * Called when an error occurred while saving the media.
     */
    public void onSaveError(CameraData currentData);
}
