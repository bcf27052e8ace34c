/*
 * Base for rotatable popups that appear with a grow-and-fade animation and hide with a
 * shrink-and-fade one. showPopup makes the view visible, applies the orientation through
 * RotateLayout, restarts the fade-in and takes focus. dismissPopup starts the fade-out and sets
 * the view to GONE, and isShowing reads the visibility these two set.
 */
package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.motorola.camera.R;

public abstract class Popup extends RotateLayout {

    protected Animation mFadeIn;

    protected Animation mFadeOut;

    public Popup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFadeIn = AnimationUtils.loadAnimation(context, R.anim.setting_popup_grow_fade_in);
        mFadeOut = AnimationUtils.loadAnimation(context, R.anim.setting_popup_shrink_fade_out);
    }

    public void showPopup(int orientation) {
        this.setVisibility(View.VISIBLE);
        setOrientation(orientation);
        // Clearing first cancels a fade that is still running, so the fade-in always starts from
        // its beginning.
        this.clearAnimation();
        this.startAnimation(mFadeIn);
        requestFocus();
    }

    /**
     * Show this popup.
     */
    public void showPopup() {
        showPopup(0);
    }

    /**
     * Remove this Popup.
     */
    public void dismissPopup() {
        this.clearAnimation();
        this.startAnimation(mFadeOut);
        this.setVisibility(View.GONE);
    }

    /**
     * Determine if the popup is being shown.
     * 
     * @return true if the popup is being shown, false otherwise.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }
}
