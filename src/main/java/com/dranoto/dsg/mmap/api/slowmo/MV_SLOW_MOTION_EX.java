package com.dranoto.dsg.mmap.api.slowmo;

/**
 * Slow-motion effect kind passed through to native code; no Java code names a kind.
 */
public enum MV_SLOW_MOTION_EX {
}
