package com.motorola.camera.ui;

import android.view.KeyEvent;
import android.view.View;

import com.motorola.camera.OrientationEvent;

/**
 * Represents the lifecycle of the ui.
 */
public interface UI extends OrientationEvent.OnRotationChangeListener, View.OnTouchListener
{

    /**
     * Called when the user interface is started. Allows the UI to start any
     * components
     */
    public void start();

    /**
     * Called when the user interface is paused. Allows the UI to pause any
     * components or resources.
     */
    public void pause();

    /**
     * Called when the user interface is resumed from a pause. Allows the UI
     * time to reclaim any resources it paused
     */
    public void resume();

    /**
     * Called when the user interface is destroyed. Allows the UI time to tear
     * down any components.
     */
    public void destroy();

    /**
     * Called on a key down event.
     */
    public boolean onKeyDown(KeyEvent event);

    /**
     * Called on a key up event.
     */
    public boolean onKeyUp(KeyEvent event);

    /**
     * Called when the screen orientation changes
     *
     * @param orientation orientation in degrees
     */
    public void orientationChanged(int orientation);

    /**
     * Called when the window of the activity gains focus
     */
    public void windowHasFocus();

}
