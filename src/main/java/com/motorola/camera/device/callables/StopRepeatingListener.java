package com.motorola.camera.device.callables;

/**
 * Told when a camera's repeating request has stopped.
 */
public interface StopRepeatingListener {
    /**
     * Takes no arguments; the call alone reports the stop.
     */
    void onStopRepeating();
}
