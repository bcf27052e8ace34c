package com.motorola.camera.ui.widgets.gl.callback;

/**
 * Interface for getting callbacks when loading textures.
 */
public interface LoadingCallback {
    /**
     * Called when texture loading has completed.
     */
    void onDone();
}
