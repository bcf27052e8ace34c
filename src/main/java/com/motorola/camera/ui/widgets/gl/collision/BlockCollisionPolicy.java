package com.motorola.camera.ui.widgets.gl.collision;

import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Collision policy that prevents objects from overlapping.
 */
public abstract class BlockCollisionPolicy extends CollisionPolicy {
    private static final float DEFAULT_PADDING = 20.0f;

    private float mPadding;

    /**
     * Default constructor.
     */
    public BlockCollisionPolicy() {
        mPadding = DEFAULT_PADDING;
    }

    /**
     * Constructor, specifies padding.
     * @param padding Padding for no overlapping in density independent pixels.
     */
    public BlockCollisionPolicy(float padding) {
        mPadding = padding;
    }

    @Override
    public boolean isClickEnabled() {
        // Blocking never stops clicks from being passed on.
        return true;
    }

    /**
     * Sets padding.
     * @param padding Padding in density independent pixels.
     */
    public void setPadding(float padding) {
        mPadding = padding;
    }

    /**
     * Applies collision policy.
     * @param component Component checking against the policy.
     * @param rect Pressed rect.
     * @return True if the object is colliding.
     */
    @Override
    public boolean onCollisionCheck(iGlComponent component, RectWrapper rect) {
        final Texture texture = getTexture();
        final RectWrapper textureRect = texture.getRect();
        // The padding is negated so inset() grows the rect outward, scaled by surface density. For
        // example, 20 dp at density 2 widens each side by 40 px.
        final float padding = -mPadding * texture.getRenderer().getSurfaceDensity();
        textureRect.inset(padding, padding);
        // Any press within the padded area counts as a collision, not only a direct overlap.
        return RectWrapper.intersects(textureRect, rect);
    }

    @Override
    public void clearCollision() {
    }

    /**
     * Retrieves the texture that blocks overlapping.
     */
    protected abstract Texture getTexture();
}
