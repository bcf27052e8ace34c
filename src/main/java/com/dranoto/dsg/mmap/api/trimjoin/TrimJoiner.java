/*
 * Wraps a native trim-and-join job in which every call returns an int status; each wrapper throws
 * RuntimeException unless that status equals MV_OK.
 */
package com.dranoto.dsg.mmap.api.trimjoin;

public class TrimJoiner {
    private static final String TAG = "com.dranoto.dsg.mmap.api.trimjoin.TrimJoiner";
    /**
     * Declared without an initializer, so Java starts it at 0 and that is the status each wrapper
     * accepts.
     */
    private static int MV_OK;
    private native int nativeInit(TrimJoinerMediaDetails[] medias, TrimJoinerMusicDetails music, String folder);
    private native int nativeUnInit();
    private native int nativeSave(TrimJoinerOnProgressUpdateListener onProgressUpdateListener);
    private native int nativeCancel();

    public void init(TrimJoinerMediaDetails[] medias, TrimJoinerMusicDetails music, String folder) {
        int iReturn = nativeInit(medias, music, folder);
        if (iReturn != MV_OK) {
            throw new RuntimeException("int native failed");
        }
    }
    public void unInit() {
        int iReturn = nativeUnInit();
        if (iReturn != MV_OK) {
            throw new RuntimeException("int native failed");
        }
    }
    /**
     * The listener goes to native code for progress callbacks; the method returns only if saving
     * reports MV_OK.
     */
    public void save(TrimJoinerOnProgressUpdateListener onProgressUpdateListener) {
        int iReturn = nativeSave(onProgressUpdateListener);
        if (iReturn != MV_OK) {
            throw new RuntimeException("int native failed");
        }
    }

    public void cancel() {
        int iReturn = nativeCancel();
        if (iReturn != MV_OK) {
            throw new RuntimeException("int native failed");
        }
    }
}
