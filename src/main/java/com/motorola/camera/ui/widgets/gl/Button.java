package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Base for GL buttons backed by an AnimatedButtonTexture. Subclasses supply the Trigger fired on
 * tap and, optionally, on long press.
 */
public abstract class Button extends iGlComponent {

    protected AnimatedButtonTexture mButtonTexture;

    public Button(iTextureManager textureHandler, iRenderer renderer) {
        super(textureHandler, renderer);
        
        // Runs from the constructor, so an override of setupTexture executes before the subclass's
        // own fields are initialised.
        setupTexture();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onRotate(int degrees) {
        super.onRotate(degrees);
        
        // Skips orientation until the texture is set up. onSurfaceChanged relies on this when it
        // re-applies mOrientation.
        if (isTexInitialized()) {
            mButtonTexture.setDisplayOrientation(degrees);
        }
    }
 
    /** {@inheritDoc} */
    @Override
    public boolean onUiEvent(MotionEvent e) {
        return mButtonTexture.onUiEvent(e);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean loadTexturesDeferred() {
        mButtonTexture.loadTexture();
        // A freshly loaded button starts hidden. Callers must call show or animateShow to make it
        // appear.
        mButtonTexture.hide();
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public void unloadTextures() {
        mButtonTexture.unloadTexture();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void onDraw(float[] mvpMatrix, float[] transformedMatrix, float[] textureMatrix) {
        mButtonTexture.draw(mvpMatrix, textureMatrix);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean onPreDraw(float[] mvpMatrix, float[] transformedMatrix,
            float[] textureMatrix) {
        
        mButtonTexture.onPreDraw(mvpMatrix, textureMatrix);
        // The returned flag reports the texture's visibility after its pre-draw step.
        return mButtonTexture.mVisible;
    }

    /** {@inheritDoc} */
    @Override
    public void onSurfaceChanged(PreviewSize previewSize, PreviewSize oldPreviewSize) {
        onRotate(mOrientation);
    }

    /**
     * Make the button visible.
     */
    public synchronized void show() {
        mButtonTexture.show();
    }

    /**
     * Hide the button.
     */
    public synchronized void hide() {
        mButtonTexture.hide();
    }

    /**
     * Make the button animate in.
     */
    public synchronized void animateShow() {
        mButtonTexture.animateShow();
    }

    /**
     * Make the button animate out.
     */
    public synchronized void animateHide() {
        mButtonTexture.animateHide();
    }

    /**
     * Set the clickable flag for the button.
     * 
     * @param click Flag indicating if button is clickable or not.
     */
    public void enableClick(boolean click) {
        mButtonTexture.setClickable(click);
    }

    /**
     * Set the long clickable flag for the button.
     * 
     * @param longClick Flag indicating if button is long clickable or not.
     */
    public void enableLongClick(boolean longClick) {
        mButtonTexture.setLongClickable(longClick);
    }

    /** {@inheritDoc} */
    @Override
    public PointF getLayoutSize() {
        return mButtonTexture.getLayoutSize();
    }

    /**
     * Set all the button state resource indexes to use for the button texture.
     * 
     * @param normal Normal button resource index.
     * @param pressed Pressed button resource index.
     * @param disabled Disabled button resource index.
     * @param focused Focused button resource index.
     */
    public synchronized void setButtonResources(int normal, int pressed, int disabled, int focused) {
        mButtonTexture.setButtonResources(normal, pressed, disabled, focused);
    }

    /**
     * Setup the texture for the button.
     */
    protected void setupTexture() {
        // The anonymous texture sends its event and tag callbacks back to this button, so subclass
        // overrides decide which Trigger fires.
        mButtonTexture = new AnimatedButtonTexture(mRenderer, this) {
            @Override
            protected Trigger getButtonEvent(long downTime, long eventTime) {
                return Button.this.getButtonEvent(downTime, eventTime);
            }
            
            @Override
            protected Trigger getButtonLongPressEvent(boolean isSingle, long downTime, long eventTime) {
                return Button.this.getButtonLongPressEvent(isSingle, downTime, eventTime);
            }
            
            @Override
            protected String getTag() {
                return Button.this.getTag();
            }
        };

        setCollisionPolicy(new FadeCollisionPolicy() {
            @Override
            protected void applyAlpha(float alpha) {
                // The max alpha is set first and the current alpha to the same value. The
                // collision fade then caps later alpha changes as well.
                mButtonTexture.setMaxAlpha(alpha);
                mButtonTexture.setAlpha(alpha);
            }
            
            @Override
            protected Texture getTexture() {
                return mButtonTexture;
            }
            
            @Override
            protected void setClickEnable(boolean click) {
                // The collision policy can switch clicking off, which overrides enableClick until
                // it is switched back on.
                mButtonTexture.setClickable(click);
            }
        });
    }

    /**
     * Implement this method in a derived class to return the <code>Trigger</code> to fire based on
     * a button event.
     * 
     * @param downTime
     * @param eventTime
     * @return return <code>Trigger</code> object that will be used to fire a button event.
     */
    protected abstract Trigger getButtonEvent(long downTime, long eventTime);
    
    /**
     * Derived class can use this method to define which <code>Trigger</code> object to return for a long/single press.
     * 
     * @param isSingle typically start/stop tag for a long press.
     * @param downTime represents the time of the begin of the event.
     * @param eventTime represents the time of the end of the event.
     * @return <code>Trigger</code> object that will be used to fire a long press event.
     */
    protected Trigger getButtonLongPressEvent(boolean isSingle, long downTime, long eventTime) {
        // Returning null by default means a long press fires no Trigger unless a subclass
        // overrides this.
        return null;
    }
}
