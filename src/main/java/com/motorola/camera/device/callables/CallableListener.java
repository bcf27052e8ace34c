/*
 * Receives the outcome of a queued operation: a value on success, or the exception.
 */
package com.motorola.camera.device.callables;

public interface CallableListener<T> {
    void onComplete(T t);

    void onError(Exception exception);
}
