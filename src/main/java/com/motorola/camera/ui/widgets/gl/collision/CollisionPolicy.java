package com.motorola.camera.ui.widgets.gl.collision;

import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iGlComponent;

/**
 * Abstract collision policy to be used with touch components.
 */
public abstract class CollisionPolicy {

    /**
     * Applies collision policy.
     *
     * @param component The component being checked for collision.
     * @param rect The rect that is being pressed.
     * @return True if the touchEvent was consumed.
     */
    public abstract boolean onCollisionCheck(iGlComponent component, RectWrapper rect);

    /**
     * Clears any collision consumed state.
     */
    public abstract void clearCollision();

    /**
     * Returns true if the touch event can be passed on.
     */
    public abstract boolean isClickEnabled();
}
