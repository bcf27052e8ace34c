/*
 * Callbacks for a video recorder: surface creation, pitch-shift start and progress, overall
 * progress and completion by request id.
 */
package com.welnolor.aos.encode;

import android.view.Surface;

public interface VideoRecorderCallBack {

    void onSurfaceCreated(Surface surface);

    void onStartPitchShift();

    void onPitchShiftProgressUpdate(Object... args);

    void onProgressUpdate(Object... args);

    void onCompleted(int requestId);

}
