package com.dranoto.dsg.mmas.api.advancevideomixer;

/**
 * The listener the mixer hands to its recorder; the code calls no method on it.
 */
public interface OnProgressUpdateListener {
}
