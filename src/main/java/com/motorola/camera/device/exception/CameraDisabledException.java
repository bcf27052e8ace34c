/*
 * Checked exception with no message or cause, so only its type carries meaning.
 */
package com.motorola.camera.device.exception;

public class CameraDisabledException extends Exception {

    private static final long serialVersionUID = 1L;

    public CameraDisabledException() {
        super();
    }
}
