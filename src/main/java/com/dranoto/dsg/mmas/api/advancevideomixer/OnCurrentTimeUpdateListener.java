package com.dranoto.dsg.mmas.api.advancevideomixer;

/**
 * Told the time of each frame a player shows.
 */
public interface OnCurrentTimeUpdateListener {
    void onCurrentTimeUpdate(VmMediaPlayer player, long timeUs);
}
