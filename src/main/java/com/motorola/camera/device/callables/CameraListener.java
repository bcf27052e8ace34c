/*
 * Listener for operations that complete without a value; onComplete gets null.
 */
package com.motorola.camera.device.callables;

public interface CameraListener extends CallableListener<Void> {}
