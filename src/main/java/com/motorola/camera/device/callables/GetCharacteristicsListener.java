/*
 * Callback type receiving characteristics keyed by camera id, as produced by
 * GetCharacteristicsCallable.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraCharacteristics;

import java.util.Map;

public interface GetCharacteristicsListener extends
        CallableListener<Map<String, CameraCharacteristics>> {

}
