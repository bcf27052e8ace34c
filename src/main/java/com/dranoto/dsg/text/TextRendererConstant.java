package com.dranoto.dsg.text;

/**
 * Marker shared by the text renderer classes.
 */
public interface TextRendererConstant {
}
