/*
 * Receives the camera id on open, disconnect, error and close; onError also gets the camera2 error
 * code.
 */
package com.motorola.camera.device.callables;

public abstract class OpenCameraListener {

  public abstract void onOpened(String cid);

  public abstract void onDisconnected(String cid);

  public abstract void onError(String cid, int error);

  public abstract void onClosed(String cid);
}
