package com.motorola.camera.ui.uicomponents;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;

import com.motorola.camera.EventListener;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Common AbstractComponent base used by UIComponent subclasses.
 */
public class AbstractComponent
        extends StateChangeListener
        implements UIComponent {

    public enum Type {
        CAMERA_SWITCH,
        CAMERA_VIEW,
        DIALOG_POPUP,
        INACTIVITY,
        PERMISSIONS_REQUEST,
        SHUTTER_BUTTON,
        TOAST,
        TOP_BAR
    }

    private static final long ANIMATION_DURATION = 200;

    /**
     * The event handler used to dispatch events and register listeners
     */
    protected final EventListener mEventHandler;

    /**
     * The {@link ViewStub} that holds the {@link View} to be made visible.
     */
    protected ViewStub mViewStub;

    /**
     * The parent view containing the UIComponent
     */
    protected View mParentView;

    /**
     * The current orientation value in degrees
     */
    protected int mOrientation;

    /**
     * Construct a new AbstractComponent
     *
     * @param parentView the view that contains the AbstractComponent
     * @param eventHandler an event handler to be notified when the state changes
     */
    protected AbstractComponent(View parentView, EventListener eventHandler) {
        // Use the specified View directly as the parent. If the View is a
        // ViewStub, keep a reference to allow lazy inflation. The viewStub
        // will be inflated the first time it should be made visible.
        if (parentView instanceof ViewStub) {
            mViewStub = (ViewStub) parentView;
        } else {
            // Exactly one of mParentView and mViewStub is set; every view method below does
            // nothing while mParentView is null.
            mParentView = parentView;
        }

        mEventHandler = eventHandler;
        // Runs before any subclass constructor body, so an override of init() sees the subclass
        // fields still unset.
        init();
    }

    @Override
    public void init() {
        // No work to do by default.
    }

    @Override
    public void start() {
        // No work to do by default.
    }

    @Override
    public void resume() {
        // No work to do by default.
    }

    @Override
    public void pause() {
        // No work to do by default.
    }

    @Override
    public void stop() {
        // No work to do by default.
    }

    @Override
    public void show() {
        if (mParentView != null) {
            mParentView.setAlpha(1f);
            mParentView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void animateShow() {
        if (mParentView == null) {
            return;
        }
        ViewPropertyAnimator animator = mParentView.animate();
        if (animator == null) {
            return;
        }
        // Cancelling first stops the end action of a pending show or hide from running after this
        // call.
        animator.cancel();
        // The alpha is checked as well, so a view that is visible but partly faded still animates
        // back to opaque.
        if (mParentView.getVisibility() == View.VISIBLE && mParentView.getAlpha() == 1f) {
            // The view is already fully visible
            return;
        }
        animator.setDuration(ANIMATION_DURATION)
                .alpha(1f)
                .withLayer()
                .withStartAction(() -> mParentView.setVisibility(View.VISIBLE))
                .withEndAction(() -> show());
    }

    @Override
    public void hide() {
        if (mParentView != null) {
            mParentView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void animateHide() {
        if (mParentView == null) {
            return;
        }
        ViewPropertyAnimator animator = mParentView.animate();
        if (animator == null) {
            return;
        }
        animator.cancel();
        // A view that is not VISIBLE is left alone, so the alpha it had stays as it was.
        if (mParentView.getVisibility() != View.VISIBLE) {
            // The view is already not visible
            return;
        }
        animator.setDuration(ANIMATION_DURATION)
                .alpha(0f)
                .withLayer()
                .withEndAction(() -> hide());
    }

    @Override
    public void remove() {
        if (mParentView != null) {
            mParentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void animateRemove() {
        if (mParentView == null) {
            return;
        }
        ViewPropertyAnimator animator = mParentView.animate();
        if (animator == null) {
            return;
        }
        animator.cancel();
        if (mParentView.getVisibility() != View.VISIBLE) {
            // The view is already not visible
            return;
        }
        animator.setDuration(ANIMATION_DURATION)
                .alpha(0f)
                .withLayer()
                .withEndAction(() -> remove());
    }

    @Override
    public void invisible() {
        if (mParentView != null) {
            mParentView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void disableClick() {
        if (mParentView != null) {
            mParentView.setClickable(false);
        }
    }

    @Override
    public void enableClick() {
        if (mParentView != null) {
            mParentView.setClickable(true);
        }
    }

    @Override
    public void rotate(int orientation) {
        mOrientation = orientation;
    }

    /*************************************************************************/
    /************************** State Change Methods *************************/

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return Collections.emptyList();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Inflate any pending ViewStub when the associated State is entered.
        if (ChangeEvent.Type.ENTERING == event.mType) {
            checkViewStubInflation(event.mState);
        }
    }

    /**
     * Get a list of states where inflation should take place.
     *
     * @return the states to inflate on
     */
    protected List<StateKey> viewStubInflationStates() {
        return Collections.emptyList();
    }

    /**
     * Check to see if the ViewStub is inflated or not.
     *
     * @return true if the ViewStub is null, false otherwise
     */
    protected boolean isViewStubInflated() {
        return mViewStub == null;
    }

    /**
     * Check to see if we are in a state where the ViewStub should be inflated
     * and if so, inflate it. Sub-classes that do not want automatic inflation
     * should override at least one of the methods called here.
     *
     * @param currentState the current state of the FSM
     */
    protected void checkViewStubInflation(StateKey currentState) {
        if (!isViewStubInflated()
                && viewStubInflationStates().contains(currentState)) {
            inflateViewStub();
        }
    }

    /**
     * Inflate the view stub and set mParentView to be the inflated view
     */
    protected void inflateViewStub() {
        // No work to do by default.
    }
}
