/*
 * Adds no members; both repeating callables take this listener type.
 */
package com.motorola.camera.device.callables;

public abstract class SetRepeatingRequestListener extends CaptureRequestListener {
}
