package com.motorola.camera.ui.widgets.gl.photoroll;

/**
 * Callback used to ask for a new layout pass.
 */
public interface PhotoRollInterface {
    /**
     * Requests a new layout.
     */
    public void requestRelayout();
}
