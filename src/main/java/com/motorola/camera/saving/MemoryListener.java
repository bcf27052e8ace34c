package com.motorola.camera.saving;

/**
 * Told when the saving service has room for another capture.
 */
public interface MemoryListener {
    /**
     * Takes no arguments; the call alone says there is room.
     */
    void onMemoryAvailable();
}
