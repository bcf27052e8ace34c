package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A music track of the timeline; only native code reads it.
 */
public class MusicDescriptor {
}
