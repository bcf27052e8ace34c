package com.motorola.camera.saving.location;

import android.content.Intent;

/**
 * Implemented by locations that react to media broadcasts routed through the pool.
 */
interface OnStorageEvent {

    /**
     * Method called whenever a storage event occurs
     *
     * @param intent containing the event type
     * @return true if affects the current {@link StorageLocation}, false otherwise
     */
    boolean OnStorageEventReceived(Intent intent);
}
