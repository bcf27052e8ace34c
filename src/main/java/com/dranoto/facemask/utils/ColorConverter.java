package com.dranoto.facemask.utils;

/**
 * Turns a camera frame stored as the Y plane followed by the V and U planes (YUV 4:2:0) into
 * packed 8-bit RGB, the layout the tracker takes as FRAME_FORMAT_RGB.
 */
public class ColorConverter {
    private byte[] rgb;

    /**
     * The chroma planes may be planar (one byte per sample) or taken from an interleaved buffer
     * (every other byte), which shows in their size: a quarter of the Y plane, or about a half.
     * The returned array is reused by the next call with the same size.
     */
    public byte[] convert(int width, int height, byte[] yuv) {
        int ySize = width * height;
        // This is the length of each chroma plane, taken from whatever follows the Y plane.
        int chromaSize = (yuv.length - ySize) / 2;
        // For example, 640x480 has a ySize of 307200. Planar chroma planes hold 76800 bytes and
        // interleaved ones 153599 or 153600, and the threshold of 153599 accepts a plane one byte
        // short.
        int pixelStride = chromaSize >= ySize / 2 - 1 ? 2 : 1;
        // A chroma row is 320 bytes planar or 640 bytes interleaved at width 640.
        int rowStride = (width / 2) * pixelStride;
        int vStart = ySize;
        int uStart = ySize + chromaSize;
        // A caller that keeps a result must copy it before the next call of the same size
        // overwrites it.
        if (rgb == null || rgb.length != ySize * 3) {
            rgb = new byte[ySize * 3];
        }
        int out = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int chroma = (row / 2) * rowStride + (col / 2) * pixelStride;
                int y = yuv[row * width + col] & 0xff;
                int v = (yuv[vStart + chroma] & 0xff) - 128;
                int u = (yuv[uStart + chroma] & 0xff) - 128;
                // Full-range BT.601, as camera JPEG/YUV output uses, in 10-bit fixed point.
                rgb[out++] = clamp(y + ((1436 * v) >> 10));
                rgb[out++] = clamp(y - ((352 * u + 731 * v) >> 10));
                rgb[out++] = clamp(y + ((1815 * u) >> 10));
            }
        }
        return rgb;
    }

    private static byte clamp(int value) {
        return (byte) (value < 0 ? 0 : (value > 255 ? 255 : value));
    }
}
