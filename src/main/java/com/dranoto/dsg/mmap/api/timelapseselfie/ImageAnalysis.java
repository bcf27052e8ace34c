/*
 * Delegates brightness and sharpness measurement of a YUV frame buffer to native code, passing
 * width, height and buffer through unchanged and logging each call.
 */
package com.dranoto.dsg.mmap.api.timelapseselfie;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Checks the brightness and sharpness of a frame buffer.
 */
public class ImageAnalysis {
    private static final String TAG = "com.dranoto.dsg.mmap.api.timelapseselfie.ImageAnalysis";

    public double checkBrightness(int width, int height, ByteBuffer yuvBuffer) {
        Log.d(TAG, "::checkBrightness");
        // The brightness result is a double while both sharpness results are ints, so the two
        // single checks return different types.
        double brightnessValue = nativeCheckBrightness(width, height, yuvBuffer);
        Log.d(TAG, "checkBrightness = " + brightnessValue);
        return brightnessValue;
    }

    public int checkSharpness(int width, int height, ByteBuffer yuvBuffer) {
        Log.d(TAG, "::checkSharpness");
        int sharpnessValue = nativeCheckSharpness(width, height, yuvBuffer);
        Log.d(TAG, "checkSharpness = " + sharpnessValue);
        return sharpnessValue;
    }

    /**
     * Unlike the two single checks, the combined native result is returned without being logged.
     */
    public int checkBrightnessAndSharpness(int width, int height, ByteBuffer yuvBuffer) {
        Log.d(TAG, "::checkBrightnessAndSharpness");
        return nativeCheckBrightnessAndSharpness(width, height, yuvBuffer);
    }

    /**
     * These natives have package access rather than private, so other classes in this package can
     * call them directly.
     */
    native double nativeCheckBrightness(int frameWidth, int frameHeight, ByteBuffer yuvBuffer);

    native int nativeCheckSharpness(int frameWidth, int frameHeight, ByteBuffer yuvBuffer);

    native int nativeCheckBrightnessAndSharpness(int frameWidth, int frameHeight, ByteBuffer yuvBuffer);

}
