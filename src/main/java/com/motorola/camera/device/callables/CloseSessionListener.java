package com.motorola.camera.device.callables;

/**
 * Told when a camera's capture session has closed.
 */
public interface CloseSessionListener {
    /**
     * Takes no arguments; the call alone reports the close.
     */
    void onSessionClose();
}
