package com.dranoto.dsg.mmas.api.advancevideomixer;

/**
 * A media source that plays on the mixer's time line and can be synced with others.
 */
public interface VmPlayer {
    void play(boolean loop, boolean immediately, long seekUs);

    void stop(VmMediaPlayer.OnCompleListener onCompleListener);

    void seek(long seekUs);

    long getCurrentTimeUs();
}
