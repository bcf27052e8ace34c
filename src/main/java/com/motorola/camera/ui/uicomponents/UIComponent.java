package com.motorola.camera.ui.uicomponents;

/**
 * The UIComponent is abstracts functionality for view components.
 *
 */
public interface UIComponent {

    /**
     * Get UIComponent ready to be shown.
     */
    public void init();

    /**
     * Start the view component
     *
     * @deprecated use resume
     */
    @Deprecated
    public void start();

    /**
     * Remove listeners or services components before hiding.
     *
     * @deprecated use pause
     */
    @Deprecated
    public void stop();

    /**
     * Clean up component before remove.
     */
    public void remove();

    /**
     * Start the view component.
     */
    public void resume();

    /**
     * Remove listeners or services components before hiding.
     */
    public void pause();

    /**
     * Show the view component.
     */
    public void show();

    /**
     * Show the view component with animation.
     */
    public void animateShow();

    /**
     * Hide the view component.
     */
    public void hide();

    /**
     * Hide the view component with animation.
     */
    public void animateHide();

    /**
     * Make the view animate out and call remove when done.
     */
    public void animateRemove();

    /**
     * Set the view to be invisible.
     */
    public void invisible();

    /**
     * Enable touch clicks on the view.
     */
    public void enableClick();

    /**
     * Disable clicks on the view.
     */
    public void disableClick();

    /**
     * Rotate the UiComponent to the appropriate rotation.
     *
     * @param degree an int representing the desired view rotation
     */
    public void rotate(int degree);
}
