package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Receives the preview's PCM blocks while it plays.
 */
public interface AudioOutCallback {
    /**
     * Only the first size bytes of pcm hold data; the array may be longer.
     */
    void onAudioFrameUpdate(byte[] pcm, int size, long timeStampMsec);
}
