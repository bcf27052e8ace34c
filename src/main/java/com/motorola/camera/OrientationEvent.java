package com.motorola.camera;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Custom extension of the {@code OrientationEventListener} class. This adds the limitation that
 * the orientation can only be one of four possible values: 0, 90, 180 and 270 degrees.
 */
public class OrientationEvent extends OrientationEventListener {

    /**
     * The threshold angle for a change in rotation.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;
    /**
     * The most recent rotation event.
     */
    private static int mCurrentOrientation;
    private static final String TAG = "OrientationEvent";
    /**
     * The rotation event listeners to be notified of changes.
     */
    private final Set<OnRotationChangeListener> mOnRotationChangeListeners = Collections
            .newSetFromMap(new WeakHashMap<OnRotationChangeListener, Boolean>());
    /**
     * Saved desired orienation value. This is compared to the actual hardware reading to see if
     * the orientation needs to be changed.
     */
    private int mOrientation;
    private int mDisplayRotation;

    /**
     * Constructs an instance of the {@code OrientationEvent}.
     *
     * @param context Application Context
     */
    public OrientationEvent(Context context) {
        super(context);
        // Read at construction; displayChanged() refreshes this value before re-dispatching.
        mDisplayRotation = getDisplayRotation();
    }

    /**
     * Listeners fire only when the rounded quadrant changes, not on every sensor reading.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        // We keep the last known orientation. So if the user
        // first orient the camera then point the camera to floor or sky,
        // we still have the correct orientation.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        mOrientation = roundOrientation(orientation, mOrientation);
        // mCurrentOrientation is static, so a second instance that already moved it suppresses
        // dispatch here.
        if (mCurrentOrientation != mOrientation) {
            setOrientation(mOrientation);
            dispatchOnRotationChanged();
        }
    }

    /**
     * Adds the orientation event listener to the list of
     * {@link OnRotationChangeListener}s.
     *
     * @param listener The listener to be added.
     */
    public void addOnRotationChangeListener(OnRotationChangeListener listener) {
        mOnRotationChangeListeners.add(listener);
        // A new listener gets the current state immediately, and so does every other listener.
        dispatchOnRotationChanged();
    }

    /**
     * Removes the orientation change listener from the list.
     *
     * @param listener The listener to be removed.
     */
    public void removeOnRotationChangeListener(OnRotationChangeListener listener) {
        mOnRotationChangeListeners.remove(listener);
    }

    /**
     * Notify all listeners of the rotation change.
     */
    protected void dispatchOnRotationChanged() {
        // Iterates the live set; a listener that removes itself during this callback would modify
        // the set mid-loop.
        for (OnRotationChangeListener l : mOnRotationChangeListeners) {
            l.onRotationChanged(getOrientation(), mDisplayRotation);
        }
    }

    /**
     * @return the current rotation.
     */
    public static int getOrientation() {
        return mCurrentOrientation;
    }

    /**
     * Set the current rotation.
     *
     * @param orientation The given rotation.
     */
    private static void setOrientation(int orientation) {
        OrientationEvent.mCurrentOrientation = orientation;
    }

    public void displayChanged() {
        mDisplayRotation = getDisplayRotation();

        dispatchOnRotationChanged();
    }

    /**
     * @param orientation        The degrees that the phone has orientation from the natural orientation
     * @param orientationHystersis The previously rounded orientation
     * @return The accurate orientation, rounded to 0, 90, 180 or 270 degrees.
     */
    private static int roundOrientation(int orientation, int orientationHystersis) {
        boolean changeOrientation = false;
        if (orientationHystersis == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHystersis);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHystersis;
    }

    /**
     * @return Device current display rotation, in degrees, measured in increments from the "natural"
     * state of the device.
     */
    private int getDisplayRotation() {
        WindowManager wm = (WindowManager)
                ARselfieApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break; // Natural orientation
            case Surface.ROTATION_90:
                degrees = 90;
                break; // Landscape left
            case Surface.ROTATION_180:
                degrees = 180;
                break; // Upside down
            case Surface.ROTATION_270:
                degrees = 270;
                break; // Landscape right
            default:
                degrees = 0;
        }
        return degrees;

    }

    /**
     * <p>Interface definition for a callback to be invoked when the rotation changes.</p>
     */
    public interface OnRotationChangeListener {

        /**
         * Called when the rotation changes.
         *
         * @param orientation The device orientation.
         * @param displayRotation The display rotation.
         */
        void onRotationChanged(int orientation, int displayRotation);
    }
}
