package com.dranoto.dsg.mmas.api.advancevideomixer;

/**
 * Told when a mixer component (audio player, recorder) is ready.
 */
public interface OnComponentPreparedListener {
    void onPrepared(Object component);
}
