package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that turns its content to follow the device orientation, as RotateLayout does.
 */
public class RotateImageView extends ImageView {

    private int mDegree;

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the image against the device rotation, so it stays upright for the user.
     *
     * @param degree the device orientation in degrees
     */
    public void setDegree(int degree) {
        // Normalised to 0..359, so -90 and 270 give the same result.
        degree = ((degree % 360) + 360) % 360;
        // A repeat of the current angle makes no setRotation call. mDegree starts at 0, so a first
        // call with 0 does nothing.
        if (degree == mDegree) {
            return;
        }
        mDegree = degree;
        // The sign is negative so the view turns against the device: 90 gives -90.
        setRotation(-mDegree);
    }
}
