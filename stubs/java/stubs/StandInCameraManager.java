package stubs;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Stand-in for the phone's camera service (not part of the app), beside Robolectric's: a camera
 * that another app holds answers an open with ERROR_CAMERA_IN_USE, as the camera service does,
 * and the removal of an availability callback that was never registered is ignored, as the phone's
 * camera manager ignores it (Robolectric's rejects a null one).
 */
@Implements(value = CameraManager.class, isInAndroidSdk = false)
public class StandInCameraManager extends ShadowCameraManager {
    private static final Set<String> sHeldByOtherApps = new HashSet<>();

    /**
     * Another app opens the camera and keeps it.
     */
    static void holdInOtherApp(String cameraId) {
        sHeldByOtherApps.add(cameraId);
    }

    @Implementation
    @Override
    protected void unregisterAvailabilityCallback(CameraManager.AvailabilityCallback callback) {
        if (callback != null) {
            super.unregisterAvailabilityCallback(callback);
        }
    }

    /**
     * A held camera is refused only on SDK 35; on other levels the open goes through.
     */
    @Implementation(minSdk = 35, maxSdk = 35)
    @Override
    protected CameraDevice openCameraDeviceUserAsync(String cameraId,
            CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset,
            int rotationOverride) {
        CameraDevice.StateCallback answer = callback;
        if (sHeldByOtherApps.contains(cameraId)) {
            answer = new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    callback.onError(camera, ERROR_CAMERA_IN_USE);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    callback.onDisconnected(camera);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    callback.onError(camera, error);
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    callback.onClosed(camera);
                }
            };
        }
        return super.openCameraDeviceUserAsync(cameraId, answer, executor, uid, oomScoreOffset,
                rotationOverride);
    }
}
