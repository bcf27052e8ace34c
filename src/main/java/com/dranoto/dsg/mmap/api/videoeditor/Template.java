package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A template the timeline is built from; only native code reads it.
 */
public class Template {
}
