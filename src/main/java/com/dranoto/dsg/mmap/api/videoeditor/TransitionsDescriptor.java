package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A transition between two clips; only native code reads it.
 */
public class TransitionsDescriptor {
}
