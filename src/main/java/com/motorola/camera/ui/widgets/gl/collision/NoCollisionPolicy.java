/*
 * Collision policy that never reports a collision, always lets clicks through and keeps no state,
 * so clearing it does nothing.
 */
package com.motorola.camera.ui.widgets.gl.collision;

import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iGlComponent;

/**
 * Empty collision policy.
 */
public final class NoCollisionPolicy extends CollisionPolicy {

    @Override
    public final boolean onCollisionCheck(iGlComponent component, RectWrapper rect) {
        return false;
    }

    @Override
    public final boolean isClickEnabled() {
        return true;
    }

    @Override
    public final void clearCollision() {
    }
}
