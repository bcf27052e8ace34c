/*
 * Rebuilds the shared per-camera info map from the camera service's current id list and returns
 * the characteristics of every listed camera. It fetches the CameraManager and stores it in the
 * shared data, clears the map, and adds a fresh CameraInfo for each id. It then queries
 * characteristics for each key, storing them both in the info entry and in a separate result map.
 */
package com.motorola.camera.device.callables;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.support.annotation.NonNull;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.device.CameraHandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Get the characteristics of all the cameras available in the hardware
 */
public class GetCharacteristicsCallable extends CameraCallable<Map<String, CameraCharacteristics>> {

    private static final String TAG = GetCharacteristicsCallable.class.getSimpleName();

    public GetCharacteristicsCallable(final GetCharacteristicsListener listener) {
        super(null, listener);
    }

    @NonNull
    @Override
    public CallableReturn<Map<String, CameraCharacteristics>> call() {

        final Map<String, CameraCharacteristics> result = new HashMap<>();
        try {
            final CameraHandlerThread.CameraData handlerDataCache = getCameraData();
            handlerDataCache.mCameraManager =
                    (CameraManager) ARselfieApp.getInstance()
                            .getSystemService(Context.CAMERA_SERVICE);
            // Clearing drops every previous CameraInfo along with any device or session references
            // it held. For ids "0" and "1", the map ends with exactly two fresh entries.
            handlerDataCache.mCameraInfoMap.clear();

            for (String id : handlerDataCache.mCameraManager.getCameraIdList()) {
                handlerDataCache.mCameraInfoMap.put(id, new CameraHandlerThread.CameraInfo());
            }

            for (String key : handlerDataCache.mCameraInfoMap.keySet()) {
                final CameraHandlerThread.CameraInfo currentInfo =
                        handlerDataCache.mCameraInfoMap.get(key);

                currentInfo.mCameraCharacteristics = handlerDataCache.mCameraManager
                        .getCameraCharacteristics(key);
                result.put(key, currentInfo.mCameraCharacteristics);
            }
        } catch (CameraAccessException e) {
            // If a query fails partway, the map keeps entries for all ids, but the later ones have
            // no characteristics.
            return new CallableReturn<>(e);
        }
        return new CallableReturn<>(result);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
