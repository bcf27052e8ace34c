package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A theme applied to the whole timeline; only native code reads it.
 */
public class Theme {
}
