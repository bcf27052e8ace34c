package com.dranoto.dsg.mmap.api.resizetools;

/**
 * Source or target frame of a native resize; only native code reads it.
 */
public class ResizeFrameParam {
}
