/*
 * Checked exception that carries no message and no added state.
 */
package com.motorola.camera.analytics;

public class UnsupportedException extends Exception {
    private static final long serialVersionUID = 1L;
}
