/*
 * Wraps a native mixing session that init configures with a license file name and a log level, and
 * that setAudioSourceList configures with the sources. save takes a progress listener and returns
 * a native status, while cancel and close forward to native calls with no Java handle. The MV_
 * constants are shared status values; AudioEncoder.init tests its native result against MV_OK.
 */
package com.dranoto.dsg.mmap.api.audiomixer;

public class AudioMixerApp {
    private static final String TAG = "com.dranoto.dsg.mmap.api.audiomixer.AudioMixerApp";

    // Return codes.
    public static final int MV_OK = 0;
    public static final int MV_ERROR = 1;
    public static final int MV_CANCEL = 2;
    public static final int MV_TIMEOUT = 3;
    public static final int MV_OVERFLOW = 4;
    public static final int MV_UNDERFLOW = 5;
    public static final int MV_EOF = 6;
    public static final int MV_MEMORY_FAIL = 7;
    public static final int MV_NOT_ENOUGH_DATA = 8;
    public static final int MV_UNSUPPORTED = 9;
    public static final int MV_FILE_IO_ERROR = 10;
    public static final int MV_BAD_DATA_ERROR = 11;
    public static final int MV_PAUSED = 12;
    public static final int MV_NOT_FOUND = 13;

    public void init(String licFileName, int logLevel) {
        nativeInit(licFileName, logLevel);
    }

    public void close() {
        nativeUninit();
    }

    public void setAudioSourceList(AudioSource[] inputParams, AudioSourceType audioSourceType) {
        nativeSetAudioSourceList(inputParams, audioSourceType);
    }

    /**
     * The only wrapper here that returns its native int; init, close, setAudioSourceList and
     * cancel discard theirs.
     */
    public int save(OnProgressUpdateListener listener) {
        int ret_code = nativeSave(listener);
        return ret_code;
    }

    /**
     * Forwards to nativeCancel with no arguments, so it acts on native state rather than on a
     * Java-held handle.
     */
    public void cancel() {
        nativeCancel();
    }

    private native int nativeInit(String licFileName, int logLevel);

    private native int nativeUninit();

    private native int nativeCancel();

    private native int nativeSetAudioSourceList(AudioSource[] inputSources, AudioSourceType soureType);

    private native int nativeSave(OnProgressUpdateListener listener);


}
