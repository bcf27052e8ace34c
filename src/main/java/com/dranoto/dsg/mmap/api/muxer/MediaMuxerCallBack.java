package com.dranoto.dsg.mmap.api.muxer;

/**
 * Progress and completion of AOSMediaMuxer. Progress comes as ("video" or "audio", time in us);
 * completion has no result argument, unlike the recorder's muxer callback.
 */
public interface MediaMuxerCallBack {
    void onProgressUpdate(Object... progresses);

    /**
     * Called once the muxer has finished; no status is passed with it.
     */
    void onCompleted();
}
