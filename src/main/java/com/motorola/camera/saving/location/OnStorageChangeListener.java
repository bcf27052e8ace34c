package com.motorola.camera.saving.location;

/**
 * Storage implements this itself and relays each change to its registered listeners.
 */
public interface OnStorageChangeListener {

    /**
     * Called every time there is updates in the user's storage space. The
     * information must be retrieved from {@link Storage#getStorageLocations()}
     *
     */
    void onStorageChanged();
}
