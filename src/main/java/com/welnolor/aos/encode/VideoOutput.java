/*
 * Builder-style settings for a video output, namely file path, frame size and a file descriptor,
 * with each setter returning this for chaining.
 */
package com.welnolor.aos.encode;

public class VideoOutput {
    /**
     * The default path embeds the current time in milliseconds, taken when the object is created.
     */
    private String path = "/sdcard/output/output-" + System.currentTimeMillis() + ".mp4";
    private int width = 1280, height = 720;
    private int fileDescriptor = 0;

    public String getPath() {
        return path;
    }

    public VideoOutput setPath(String path) {
        this.path = path;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public VideoOutput setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public VideoOutput setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getFileDescriptor() {
        return fileDescriptor;
    }

    public VideoOutput setFileDescriptor(int fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
        return this;
    }
}
