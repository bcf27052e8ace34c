package com.motorola.camera;

import android.graphics.Rect;

/**
 * Whether a touch on the preview may trigger a capture: touches inside the keep-out rectangle
 * that ARselfieApp holds (the controls' area) do not.
 */
public class TouchBorder {

    private TouchBorder() {
    }

    public static boolean isTouchAllowed(float x, float y) {
        Rect keepOut = ARselfieApp.getInstance().getTouchKeepOut();
        // The coordinates are truncated toward zero. Rect.contains includes the left and top edges
        // but not the right and bottom ones.
        return !keepOut.contains((int) x, (int) y);
    }
}
