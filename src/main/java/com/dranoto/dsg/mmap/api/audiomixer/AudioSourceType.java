package com.dranoto.dsg.mmap.api.audiomixer;

/**
 * The role of a source list in the mix. The ordinal is what native code receives, so the order is
 * fixed.
 */
public enum AudioSourceType {
    /**
     * Add new kinds at the end so the existing ordinals keep their meaning.
     */
    EMvAudioSourceSync,
    EMvAudioSourceMusic,
    EMvAudioSourceVoice,
}
