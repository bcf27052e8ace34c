package com.motorola.camera;

/**
 * The kind of capture a request or a record is for.
 */
public enum ShotType {
    SINGLE,
    VIDEO,
    VIDEO_SNAPSHOT;

    /**
     * @return true for a recording; a snapshot taken while recording is a picture.
     */
    public boolean isVideo() {
        // Only VIDEO is a recording; any new recording kind would need adding here.
        return this == VIDEO;
    }
}
