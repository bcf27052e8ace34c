package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Kind of an audio effect; no code names one.
 */
public enum AudioEffectType {
}
