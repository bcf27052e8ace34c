package com.motorola.camera.device.callables;

import android.view.Surface;

/**
 * Callback type for prepare results; the Surface is the recorder's input surface.
 */
public interface RecorderPrepareListener extends CallableListener<Surface> {
}
