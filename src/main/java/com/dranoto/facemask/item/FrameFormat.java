/*
 * Enumerates three image pixel formats: NV21, RGB and YUV420.
 */
package com.dranoto.facemask.item;

public enum FrameFormat {
    FRAME_FORMAT_NV21,
    FRAME_FORMAT_RGB,
    FRAME_FORMAT_YUV420,
}
