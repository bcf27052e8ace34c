/*
 * Carries the outcome of one call. Each constructor fills one field and leaves the other null, and
 * CameraCallable checks the exception first.
 */
package com.motorola.camera.device.callables;

public class CallableReturn<T> {
    public final T value;
    public final Exception exception;

    public CallableReturn(T value) {
        this.value = value;
        exception = null;
    }

    public CallableReturn(Exception e) {
        this.exception = e;
        value = null;
    }

    public T getValue() {
        return value;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Exception getError() {
        return exception;
    }
}
