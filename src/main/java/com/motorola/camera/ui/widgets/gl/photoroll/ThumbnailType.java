/*
 * Content kinds a thumbnail shows; ThumbnailManager assigns only PHOTO or VIDEO.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

public enum ThumbnailType {
    EMPTY,
    SECURE_LOCK,
    PHOTO,
    VIDEO,
    PLACE_HOLDER
}
