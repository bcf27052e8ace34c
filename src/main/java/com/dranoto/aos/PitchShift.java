/*
 * Declares a Java front end whose methods are all native and bound to the PitchShift library.
 * PitchShiftProfile.apply drives its four setters.
 */
package com.dranoto.aos;

import java.nio.ByteBuffer;

public class PitchShift {
    static {
        // This runs once, when the class is initialized. If the library cannot be found,
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("PitchShift");
    }

    public native void init(int sampleRate, int inc, int n_channels);
    public native void loadAudio(ByteBuffer raw_data, int size);
    public native int getSrcLen();
    public native void generate(ByteBuffer buffer, int numSamples);
    public native void clearSynthBuf();
    public native void setSrcPos(int pos);
    public native int getSrcPos();
    public native void setF0Ratio(float ratio);
    public native void setSpeed(float speed);
    public native void setWarping(float warping);
    public native void setF0Dynamic(float f0Dynamic);
    public native int cancel();
}
