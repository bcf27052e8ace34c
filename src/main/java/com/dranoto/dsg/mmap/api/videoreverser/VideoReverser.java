/*
 * Forwards every call to native code, which does the reversing; the Java object keeps no state.
 * Callers initialize with the files, frame size and frame rate, then reverse, then uninitialize.
 * The native status codes are discarded.
 */
package com.dranoto.dsg.mmap.api.videoreverser;

public class VideoReverser {
    private final static String TAG = VideoReverser.class.getName();

    public VideoReverser() {
    }

    public void initReverser(String inputFile, String outputFile, int frameSize, int framePerSecond) {
        nativeInitReverser(inputFile, outputFile, frameSize, framePerSecond);
    }

    public void unInitReverser() {
        nativeUnInitReverser();
    }

    public void reverse(OnProgressUpdateListener onProgressUpdateListener) {
        // The listener is registered before the native reverse starts so that it receives progress
        // from the start.
        nativeUpdateCBFn(onProgressUpdateListener);
        nativeReverse();
    }

    public void cancel() {
        nativeCancelReverse();
    }

    private native int nativeInitReverser(String inputFile, String outputFile, int frameSize, int framePerSecond);

    private native int nativeUnInitReverser();

    private native int nativeReverse();

    private native int nativeCancelReverse();

    private native int nativeUpdateCBFn(OnProgressUpdateListener onProgressUpdateListener);
}
