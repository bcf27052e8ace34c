package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * A slot of a template, as native code returns it; only native code reads it.
 */
public class TemplateSlotDesc {
}
