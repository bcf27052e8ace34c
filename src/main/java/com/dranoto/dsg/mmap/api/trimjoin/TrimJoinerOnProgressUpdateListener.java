package com.dranoto.dsg.mmap.api.trimjoin;

/**
 * Progress listener handed to the native trim-joiner; no Java code calls it, so it names no method.
 */
public interface TrimJoinerOnProgressUpdateListener {
}
