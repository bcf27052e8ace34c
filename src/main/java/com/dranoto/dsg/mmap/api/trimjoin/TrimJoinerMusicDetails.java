package com.dranoto.dsg.mmap.api.trimjoin;

/**
 * The music track of a trim-and-join; only native code reads it.
 */
public class TrimJoinerMusicDetails {
}
