package com.dranoto.dsg.mmap.api.audiomixer;

/**
 * An effect entry for AudioMixer.setAudioEffectList; only native code reads it.
 */
public class AudioEffect {
}
