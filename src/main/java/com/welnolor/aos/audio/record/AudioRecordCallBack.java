package com.welnolor.aos.audio.record;

/**
 * Receives 16-bit PCM from the microphone; a null buffer marks the end of the recording.
 */
public interface AudioRecordCallBack {
    /**
     * Only size bytes from offset are valid; with a null buffer both are 0.
     */
    void onAudioFrame(byte[] buffer, int offset, int size);
}
