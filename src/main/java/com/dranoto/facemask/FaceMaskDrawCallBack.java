/*
 * Listener contract for a swap event and numbered action events.
 */
package com.dranoto.facemask;

public interface FaceMaskDrawCallBack {
    void onSwap();

    void onAction(int sequenceNumber);
}
