/*
 * Offers file-to-file audio operations: extract, crop and convert. Each is a single call that
 * forwards its file names, options and a progress listener to a native method and returns the
 * native int result. No Java state is kept between calls, so the methods need no setup order.
 */
package com.dranoto.dsg.mmap.api.audiotools;

public class AudioTools {
    private static final String TAG = "com.dranoto.dsg.mmap.api.audiotools.AudioTools";

    /*
     * Common APIs
     */
    public int extractAudio(String inputFileName, String outputFileName, OnProgressUpdateListener progressListener) {
        return nativeExtractAudio(inputFileName, outputFileName, progressListener);
    }

    public int cropAudio(String inputFileName, String outputFileName, int startTime, int endTime, OnProgressUpdateListener progressListener) {
        return nativeCropAudio(inputFileName, outputFileName, startTime,
                endTime, progressListener);
    }

    /**
     * Takes channel count before sample rate, the reverse of AudioDecoder.init(String, int, int),
     * which takes rate then channels, so check argument order when moving values between the two.
     */
    public int convertAudio(String inputFileName, String outputFileName,
                            int numberOfChannel, int sampleRate,
                            OnProgressUpdateListener progressListener) {
        return nativeConvertAudio(inputFileName, outputFileName, numberOfChannel,
                sampleRate, progressListener);
    }

    private native int nativeExtractAudio(String inputFileName, String outputFileName, OnProgressUpdateListener progressListener);

    private native int nativeCropAudio(String inputFileName, String outputFileName, int startTime, int endTime, OnProgressUpdateListener progressListener);
    private native int nativeConvertAudio(String inputFileName, String outputFileName, int numberOfChannel, int sampleRate, OnProgressUpdateListener progressListener);
    private native int nativeConvertAndCropAudio(String inputFileName, String outputFileName, int startTime, int endTime, OnProgressUpdateListener progressListener);
}
