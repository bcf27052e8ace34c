/*
 * A CallableListener of Long that declares no members of its own.
 */
package com.motorola.camera.device.callables;

public interface RecorderStartListener extends CallableListener<Long> {
}
