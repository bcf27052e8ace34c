/*
 * Opens a camera2 device for one camera id and keeps the shared per-camera record in step with the
 * device's life. call() checks that the camera is not already open and not disabled by device
 * policy, then asks the CameraManager to open it, so a success here only means the request was
 * issued. The device itself arrives later through mStateListener on mHandler. That listener stores
 * the device in mCameraInfoMap or clears it, and forwards each event to the OpenCameraListener.
 */
package com.motorola.camera.device.callables;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.exception.CameraDisabledException;

public class OpenCameraCallable extends CameraCallable<Void> {
   private static final String TAG = OpenCameraCallable.class.getSimpleName();

   private final OpenCameraListener mOpenCameraListener;
   private final Handler mHandler;
   /**
    * Camera2 invokes these callbacks on mHandler. Each one looks up the map entry by the device's
    * own id, so an entry for that id must exist before the camera opens.
    */
   private final CameraDevice.StateCallback mStateListener = new CameraDevice.StateCallback() {

      @Override
      public void onOpened(@NonNull CameraDevice cameraDevice) {
         String cid = cameraDevice.getId();
         if (Util.DEBUG) {
            Log.d(TAG, "onOpened cid:" + cid);
         }
         // The device is stored before the listener hears of it, so a listener that reads the map
         // finds it set. The error flag is reset in case an earlier open failed.
         getCameraData().mCameraInfoMap.get(cid).mCameraDevice = cameraDevice;
         getCameraData().mCameraError = false;
         mOpenCameraListener.onOpened(cid);
      }

      @Override
      public void onDisconnected(@NonNull CameraDevice cameraDevice) {
         String cid = cameraDevice.getId();
         if (Util.DEBUG) {
            Log.d(TAG, "onDisconnect cid:" + cid);
         }
         clearCameraInfo(cid);
         mOpenCameraListener.onDisconnected(cid);
      }

      @Override
      public void onError(@NonNull CameraDevice cameraDevice, int error) {
         String cid = cameraDevice.getId();
         if (Util.DEBUG) {
            Log.d(TAG, "onError cid:" + cid + " err:" + error);
         }
         getCameraData().mCameraError = true;
         clearCameraInfo(cid);
         mOpenCameraListener.onError(cid, error);
      }

      @Override
      public void onClosed(@NonNull CameraDevice cameraDevice) {
         String cid = cameraDevice.getId();
         if (Util.DEBUG) {
            Log.d(TAG, "onClosed cid:" + cid);
         }
         clearCameraInfo(cid);
         mOpenCameraListener.onClosed(cid);
      }

      // Drops the device, the capture session and the close-session listener together, so no
      // session is left attached to a device that is gone.
      private void clearCameraInfo(String cameraId) {
         final CameraHandlerThread.CameraInfo cameraInfo =
               getCameraData().mCameraInfoMap.get(cameraId);
         cameraInfo.mCameraDevice = null;
         cameraInfo.mCaptureSession = null;
         cameraInfo.mCloseSessionListener = null;
      }
   };

   public OpenCameraCallable(String cameraId, CameraListener cameraListener,
                             OpenCameraListener openCameraListener, Handler handler) {
      super(cameraId, cameraListener);
      mOpenCameraListener = openCameraListener;
      mHandler = handler;
   }

   @Override
   @NonNull
   public CallableReturn<Void> call() {
      // An already open camera is reported as success without a new open, and no
      // OpenCameraListener callback follows.
      if (getCameraData().mCameraInfoMap.get(mCameraId).mCameraDevice != null) {
         if (Util.DEBUG) {
            Log.d(TAG, "CameraAR is already opened");
         }
         return new CallableReturn<>((Void) null);
      }

      DevicePolicyManager dpm = (DevicePolicyManager)
            ARselfieApp.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);

      // Passing a null admin asks whether any device admin has disabled the camera.
      if (dpm.getCameraDisabled(null)) {
         return new CallableReturn<>(new CameraDisabledException());
      }

      try {
         getCameraData().mCameraManager.openCamera(mCameraId, mStateListener, mHandler);
      } catch (CameraAccessException e) {
         if (Util.DEBUG) {
            Log.d(TAG, "CameraAccessException: Can't open camera " + mCameraId);
         }
         return new CallableReturn<>(e);
      } catch (IllegalArgumentException | SecurityException e) {
         if (Util.DEBUG) {
            Log.d(TAG, e.getClass().getSimpleName() + ": Can't open camera " + mCameraId);
         }
         return new CallableReturn<>(e);
      }
      // The open is asynchronous, so this only confirms the request; onOpened or onError reports
      // the outcome.
      return new CallableReturn<>((Void) null);
   }

   @Override
   public String getTag() {
      return TAG;
   }
}
