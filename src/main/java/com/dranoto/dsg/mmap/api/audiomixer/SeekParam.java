package com.dranoto.dsg.mmap.api.audiomixer;

/**
 * The seek target for AudioMixer.seekToTime; only native code reads it.
 */
public class SeekParam {
}
