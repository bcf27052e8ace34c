/*
 * Checked exception that wraps the underlying cause passed to its constructor.
 */
package com.motorola.camera.device.exception;

public class DriveStateUnknownException extends Exception {
    private static final long serialVersionUID = 1L;

    public DriveStateUnknownException(Throwable e) {
        super(e);
    }
}
