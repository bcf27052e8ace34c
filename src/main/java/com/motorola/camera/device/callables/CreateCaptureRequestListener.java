/*
 * Callback type for callables whose result is a single capture request builder.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CaptureRequest;

public interface CreateCaptureRequestListener extends CallableListener<CaptureRequest.Builder> {
}
