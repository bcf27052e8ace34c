package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * The GL target the native editor renders into: it sets EGL up, shows each frame and closes it.
 */
public interface PreviewSurface {
    /**
     * Called after each frame is drawn, between setUpEgl and closeEgl.
     */
    void swap();

    void setUpEgl();

    void closeEgl();
}
