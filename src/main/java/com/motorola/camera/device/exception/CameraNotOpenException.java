/*
 * Checked exception with no message or cause, so only its type carries meaning.
 */
package com.motorola.camera.device.exception;

public class CameraNotOpenException extends Exception {

    private static final long serialVersionUID = 1L;

    public CameraNotOpenException() {
        super();
    }
}
