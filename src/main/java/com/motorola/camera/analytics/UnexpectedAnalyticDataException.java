/*
 * Unchecked exception for analytics values that fail a sanity check, such as a zero-area video
 * format in debug builds.
 */
package com.motorola.camera.analytics;

public class UnexpectedAnalyticDataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnexpectedAnalyticDataException(String error) {
        super(error);
    }
}
