/*
 * Receives processed audio chunks, the start signal and progress updates from pitch shifting.
 */
package com.welnolor.aos.encode;

public interface PitchShiftCallBack {
    void onFrameAvaiable(byte[] frame, int doff, int avaiable);

    void onStartPitchShift();

    void onPitchShiftProgressUpdate(Object... args);
}
