/*
 * Wraps a native audio decoder behind Java methods that each forward their arguments to a matching
 * native method. It has two init overloads. One takes a parameter object with a configuration
 * buffer and uses the same frame-parameter type as decodeFrame. The other takes a file name,
 * output sample rate and channel count, and returns the native status. The public getters read
 * sample rate, channel count, sample count, sample size and duration back from native code. Only
 * close, seek and getFrame also pass the nativeObject field.
 */
package com.dranoto.dsg.mmap.api.audiodecoder;

import java.nio.ByteBuffer;

public class AudioDecoder {
    private static final String TAG = "com.dranoto.dsg.mmap.api.audiodecoder.AudioDecoder";

    /**
     * Handle passed to nativeClose, nativeSeek and nativeGetFrame; no Java code in this class
     * assigns it, so from Java's side it starts at 0.
     */
    private long nativeObject;

    public void init(AudioDecoderInitParams inputParams) {
        // Returns nothing, so the int from nativeInit does not reach callers; the file-based init
        // overload does return its native result.
        nativeInit(inputParams);
    }

    public void close() {
        nativeClose(nativeObject);
    }

    public void decodeFrame(AudioDecoderDecodeFrameParams inputParams) {
        // The params object carries the input buffer, its byte count and the output buffer in one
        // call; the native int result is not returned.
        nativeDecodeFrame(inputParams);
    }

    public int getSampleRate() {
        int ret_code = nativeGetSampleRate();
        return ret_code;
    }

    public void setMp4Stream(int stream_no) {
        nativeSetMp4Stream(stream_no);
    }

    public void setSampleRate(int freq) {
        nativeSetSampleRate(freq);
    }

    public int getNumChannels() {
        int ret_code = nativeGetNumChannels();
        return ret_code;
    }

    public int getNumSamples() {
        int ret_code = nativeGetNumSamples();
        return ret_code;
    }

    public int getSampleSize() {
        int ret_code = nativeGetSampleSize();
        return  ret_code;
    }

    public int getDuration() {
        int ret_code = nativeGetDuration();
        return ret_code;
    }

    private ByteBuffer getOutputBuffer() {
        ByteBuffer ret_code = nativeGetOutputBuffer();
        return ret_code;
    }

    /**
     * Passes the path and the requested output sample rate and channel count, in that order,
     * straight to native code and returns its int result unchanged.
     */
    public int init(String fileName, int outSampleRate, int outNumChannel) {
        int ret_code = nativeInitFile(fileName, outSampleRate, outNumChannel);
        return ret_code;
    }

    /**
     * The position is in milliseconds, so 1500 means one and a half seconds; the native result is
     * returned as is.
     */
    public int seek(int milliseconds) {
        return nativeSeek(nativeObject, milliseconds);
    }

    /**
     * Takes the same params type as decodeFrame, but it also passes nativeObject and returns the
     * native int result.
     */
    public int getFrame(AudioDecoderDecodeFrameParams inputParams) {
        int ret_code = nativeGetFrame(nativeObject, inputParams);
        return ret_code;
    }

    private int reset() {
        int ret_code = nativeReset();
        return ret_code;
    }

    private int skipFrames(int numberOfFrames) {
        int ret_code = nativeSkipFrames(numberOfFrames);
        return ret_code;
    }

    private int getProgress() {
        int percentage = nativeGetProgress();
        return percentage;
    }

    private int getTimeStamp() {
        int timestamp = nativeGetTimeStamp();
        return timestamp;
    }

    private int resetMP3FileInfo() {
        int ret_code = nativeResetMp3FileInfo();
        return ret_code;
    }

    private int resetMP3FullDecodeFlag() {
        int ret_code = nativeResetMp3FullDecodeFlag();
        return ret_code;
    }

    private int setMp3FullDecodeFlag() {
        int ret_code = nativeSetMp3FullDecodeFlag();
        return ret_code;
    }


    private native int nativeInit(AudioDecoderInitParams inputParam);

    private native int nativeDecodeFrame(AudioDecoderDecodeFrameParams inputParam);

    private native int nativeSetSampleRate(int frequency);

    private native int nativeGetSampleRate();

    private native int nativeGetNumChannels();

    private native int nativeGetNumSamples();

    private native int nativeGetSampleSize();

    private native int nativeGetDuration();

    private native ByteBuffer nativeGetOutputBuffer();

    private native int nativeClose(long nativeObject);

    private native int nativeInitFile(String path ,int sampleRate, int
            numberOfChannels);

    private native int nativeSeek(long nativeObject, int milliSeconds);

    private native int nativeGetFrame(long nativeObject, AudioDecoderDecodeFrameParams inputParams);

    private native int nativeSetMp4Stream(int streamNo);

    private native int nativeReset();

    private native int nativeSkipFrames(int numberOfFrames);

    private native int nativeGetProgress();

    private native int nativeGetTimeStamp();

    private native int nativeResetMp3FileInfo();

    private native int nativeResetMp3FullDecodeFlag();

    private native int nativeSetMp3FullDecodeFlag();


}
