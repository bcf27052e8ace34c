package com.dranoto.dsg.mmap.api.trimjoin;

/**
 * One input clip of a trim-and-join; only native code reads it.
 */
public class TrimJoinerMediaDetails {
}
