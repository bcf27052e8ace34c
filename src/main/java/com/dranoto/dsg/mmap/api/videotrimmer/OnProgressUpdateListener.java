package com.dranoto.dsg.mmap.api.videotrimmer;

/**
 * Progress listener handed to the native engine; no Java code calls it, so it names no method.
 */
public interface OnProgressUpdateListener {
}
