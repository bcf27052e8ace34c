package com.motorola.camera.ui.widgets.gl.collision;

import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Collision policy that fades a collidable texture as it intersects
 * with a colliding element.
 */
public abstract class FadeCollisionPolicy extends CollisionPolicy {
    private static final float CLICK_DISABLE_THRESHOLD = 0.2f;
    private static final float DEFAULT_FADE_PADDING = 20.0f;

    private float mPadding;
    private boolean mClickEnable;

    /**
     * Default constructor
     */
    public FadeCollisionPolicy() {
        this(DEFAULT_FADE_PADDING);
    }

    /**
     * Constructs with custom padding.
     * @param padding For use in fading out.
     */
    public FadeCollisionPolicy(float padding) {
        mPadding = padding;
        mClickEnable = true;
    }

    /**
     * Specifies padding to use while fading out.
     * @param padding In density independent pixels.
     */
    public void setPadding(float padding) {
        mPadding = padding;
    }

    @Override
    public boolean onCollisionCheck(iGlComponent component, RectWrapper rect) {
        final Texture texture = getTexture();
        final RectWrapper textureRect = texture.getRect();

        // Uses the static intersects() check, which only tests for overlap.
        final boolean collision = RectWrapper.intersects(textureRect, rect);
        float alpha = 1.0f;

        if (collision) {
            // If we are colliding, fade immediately.
            alpha = 0.0f;
        } else {
            // If not pressed, fade based on rect.
            final float padding = mPadding * texture.getRenderer().getSurfaceDensity();
            // A negative inset expands the rect by the padding on every side, giving a fade band
            // around the texture.
            textureRect.inset(-padding, -padding);
            // intersect() replaces textureRect with the overlap, so its size below is the
            // overlap's size.
            if (textureRect.intersect(rect)) {
                // Alpha falls as the overlap deepens. With 40 px of padding, an overlap whose
                // smaller side is 10 px gives 0.75.
                alpha = 1.0f - Math.min(textureRect.height(), textureRect.width()) / padding;
            }
        }

        applyAlpha(alpha);
        // Clicks are disabled once alpha is at or below 0.2, i.e. the overlap is at least 80% of
        // the padding.
        mClickEnable = alpha > CLICK_DISABLE_THRESHOLD;
        setClickEnable(mClickEnable);
        // Only a direct overlap is reported; the fade band alone returns false.
        return collision;
    }

    @Override
    public boolean isClickEnabled() {
        return mClickEnable;
    }

    @Override
    public void clearCollision() {
        // Re-enables clicks but leaves the applied alpha unchanged.
        mClickEnable = true;
    }

    /**
     * Applies an alpha value to the fading object.
     */
    protected abstract void applyAlpha(float alpha);

    /**
     * Updates click enable state for fading object.
     */
    protected abstract void setClickEnable(boolean enable);

    /**
     * Retrieves fading object's texture.
     */
    protected abstract Texture getTexture();
}
