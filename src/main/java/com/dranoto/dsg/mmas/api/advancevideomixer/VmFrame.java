package com.dranoto.dsg.mmas.api.advancevideomixer;

/**
 * Something the mixer can lay out and draw: a frame source with its own play clock.
 */
public interface VmFrame {
    /**
     * Called on the GL thread before the output is drawn, to get the frame's texture ready.
     */
    void prepare();

    boolean isFrameReady();

    void resume();

    void pause();

    void resumeAfter(long delayNs);

    TextureInfo getTextureInfo();
}
