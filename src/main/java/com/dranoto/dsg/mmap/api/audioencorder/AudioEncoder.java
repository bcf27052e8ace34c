/*
 * Wraps a native audio encoder whose handle is the public nativeObject field, passed to every
 * native call except createDecoder. The constructor calls createDecoder. The setters pass channel
 * count, sample rate, sample size in bytes and bit rate, and init calls nativeInit and throws on
 * failure. encodeFrame and getFrame exchange data through parameter objects. Only init checks a
 * native status; the other wrappers return it raw or drop it.
 */
package com.dranoto.dsg.mmap.api.audioencorder;

import com.dranoto.dsg.mmap.api.audiomixer.AudioMixerApp;

public class AudioEncoder {

    private static final String TAG = "com.dranoto.dsg.mmap.api.audioencorder.AudioEncoder";

    /**
     * Never assigned by Java code in this class; each wrapper forwards it unchanged, so from
     * Java's side it starts at 0.
     */
    public long nativeObject;

    public AudioEncoder() {
        // The int returned by createDecoder is not checked.
        createDecoder();
    }

    /*
     * Setting Methods
     */
    public void setNoOfChannels(int noOfChannels){
        nativeSetNoOfChannels(nativeObject, noOfChannels);
    }

    public void setSampleRate(int sampleRate){
        nativeSetSampleRate(nativeObject, sampleRate);
    }

    public void setSampleSizeBytes(int sampleSizeBytes){
        nativeSetSampleSizeBytes(nativeObject, sampleSizeBytes);
    }

    public void setBitRate(int bitRate){
        nativeSetBitRate(nativeObject, bitRate);
    }

    public int getInputSamples(){
        int ret_code = nativeGetInputSamples(nativeObject);
        return ret_code;
    }

    public void setInputSamples(int inputSamples){
        nativeSetInputSamples(nativeObject, inputSamples);
    }

    public int getMaxOutBufferSize(){
        int ret_code = nativeGetMaxOutBufferSize(nativeObject);
        return ret_code;
    }

    /*
     * Common Methods
     */
    public void init() {
        // Any status other than MV_OK (0) becomes an IllegalStateException carrying the code; a
        // native result of 10 (MV_FILE_IO_ERROR) gives the message "nativeInit failed: 10".
        int ret_code = nativeInit(nativeObject);
        if (ret_code != AudioMixerApp.MV_OK) {
            throw new IllegalStateException("nativeInit failed: " + ret_code);
        }
    }

    public void close() {
        nativeClose(nativeObject);
    }

    /**
     * Returns the native status unchanged, without the MV_OK check that init applies.
     */
    public int encodeFrame(AudioEncoderEncodeFrameParams params){
        return nativeEncodeFrame(nativeObject, params);
    }

    /**
     * Native code writes out, size and timestamp into params and returns its status.
     */
    public int getFrame(AudioEncoderGetFrameParams params){
        return nativeGetFrame(nativeObject, params);
    }

    /**
     * Passes the boolean to nativeAddADTSFlag; its int result is not returned.
     */
    public void addADTSHeader(boolean flag){
        nativeAddADTSFlag(nativeObject, flag);
    }

    // Setting natives
    private native int nativeSetNoOfChannels(long nativeObject, int noOfChannels);
    private native int nativeSetSampleRate(long nativeObject, int sampleRate);
    private native int nativeSetSampleSizeBytes(long nativeObject, int sampleSizeBytes);
    private native int nativeSetBitRate(long nativeObject, int bitRate);
    // Setting natives end

    // Common natives
    private native int nativeInit(long nativeObject);
    private native int nativeClose(long nativeObject);
    private native int createDecoder();
    private native int nativeEncodeFrame(long nativeObject, AudioEncoderEncodeFrameParams inputParams);
    private native int nativeGetFrame(long nativeObject, AudioEncoderGetFrameParams returnParam);
    private native int nativeGetInputSamples(long nativeObject);
    private native int nativeAddADTSFlag(long nativeObject, boolean flag);
    private native int nativeSetInputSamples(long nativeObject, int inputSamples);
    private native int nativeGetMaxOutBufferSize(long nativeObject);
}
