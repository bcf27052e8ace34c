/*
 * Extends the event listener contract with a way to hand over the preview surface holder.
 */
package com.motorola.camera.ui.uicomponents;

import com.motorola.camera.EventListener;
import com.motorola.camera.fsm.camera.SurfaceManager;

public interface IglCameraPreviewComponent extends EventListener {
    /**
     * Set the surface holder
     */
    void setSurface(SurfaceManager.SurfaceHolder holder);
}
