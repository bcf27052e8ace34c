package com.dranoto.dsg.mmas.api.advancevideomixer;

import java.util.List;

/**
 * Told when the set of players that may be added to the output changes.
 */
public interface OnCanAddStateChangedListener {
    void onCanAddStateChanged(List<VmMediaPlayer> players);
}
