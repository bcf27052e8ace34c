/*
 * Hosts the GL camera preview view and links it to the rest of the app. The preview view is handed
 * this component, and every EventListener method here forwards straight to mEventHandler. State
 * changes show the preview once the camera opens during initial start-up, tell the view when
 * repeating requests are set, and hide it on exit. Lifecycle, rotation, touch and key events pass
 * straight to the preview view. Surface holders are posted to the creating thread before being
 * dispatched as SET_SURFACE triggers.
 */
package com.motorola.camera.ui.uicomponents;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;

import java.util.Arrays;
import java.util.Collection;

/**
 * UIComponent that is the view for the camera preview.
 * It wraps the {@link PreviewSurfaceView} and forwards events to the event handler.
 */
public class GlCameraPreviewComponent
        extends AbstractComponent
        implements IglCameraPreviewComponent {

    private static final String TAG = "GlCameraPreviewComponent";

    private PreviewSurfaceView mPreviewSurfaceView;

    // Posts set surface events to the thread that created this component
    private Handler mHandler = new Handler();

    protected GlCameraPreviewComponent(View parentView, EventListener eventHandler) {
        super(parentView, eventHandler);

        // The view is looked up under the constructor argument and handed this component; any
        // calls it makes on that reference land in the forwarding methods below.
        mPreviewSurfaceView = parentView.findViewById(R.id.preview_surface);
        mPreviewSurfaceView.setCameraPreviewComponent(this);
    }

    @Override
    public void registerStateChangeListener(StateChangeListener listener) {
        mEventHandler.registerStateChangeListener(listener);
    }

    @Override
    public void registerStateChangeListener(StateChangeListener[] aListeners) {
        mEventHandler.registerStateChangeListener(aListeners);
    }

    @Override
    public void unregisterStateChangeListener(StateChangeListener listener) {
        mEventHandler.unregisterStateChangeListener(listener);
    }

    @Override
    public void unregisterStateChangeListener(StateChangeListener[] aListeners) {
        mEventHandler.unregisterStateChangeListener(aListeners);
    }

    /**
     * Left empty so the base class never changes the preview view's clickable flag.
     */
    @Override
    public void disableClick() {
        // Intentionally blank as the camera preview is not interactive
    }

    @Override
    public void enableClick() {
        // Intentionally blank as the camera preview is not interactive
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return Arrays.asList(
                CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                CameraModeSwitch.MODE_SET_REPEATING_KEY);
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // show() runs only when the camera opens as part of CAMERA_INIT; later mode switches leave
        // visibility unchanged here.
        if (event.isExiting(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            show();
        } else if (event.isExiting(CameraModeSwitch.MODE_SET_REPEATING_KEY)) {
            mPreviewSurfaceView.onPreviewStarted();
        } else if (event.isEntering(Main.EXIT_KEY)) {
            hide();
        }
    }

    @Override
    public void setSurface(final SurfaceManager.SurfaceHolder holder) {
        // The no-argument Handler is bound to the looper of the thread that built this component.
        // The trigger is therefore dispatched there later, and setSurface returns before the
        // dispatch happens.
        mHandler.post(
                () -> mEventHandler.dispatchEvent(new Trigger(Trigger.Event.SET_SURFACE, holder))
        );
    }

    @Override
    public boolean dispatchEvent(Trigger event) {
        // Returns whatever mEventHandler reports for the trigger.
        return mEventHandler.dispatchEvent(event);
    }

    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo activityLaunchInfo) {
        mEventHandler.startActivity(activityLaunchInfo);
    }

    @Override
    public void checkPermission(int request) {
        mEventHandler.checkPermission(request);
    }

    @Override
    public void displayLicensesDialog() {
        mEventHandler.displayLicensesDialog();
    }

    @Override
    public void pause() {
        // The base pause and resume are no-ops; the preview view does the real work.
        super.pause();
        mPreviewSurfaceView.onPause();
    }

    @Override
    public void resume() {
        super.resume();
        mPreviewSurfaceView.onResume();
    }

    /**
     * Sets the parent's orientation.
     *
     * @param orientation the orientation in degrees
     */
    @Override
    public void rotate(int orientation) {
        // The base call stores mOrientation; the view receives the same unmodified degrees.
        super.rotate(orientation);
        mPreviewSurfaceView.onRotate(orientation);
    }

    /**
     * Forwards the UI event to the preview surface view.
     */
    public boolean onUiEvent(MotionEvent event) {
        // The boolean result comes straight from the preview view, as it does for key events
        // below.
        return mPreviewSurfaceView.onUiEvent(event);
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return mPreviewSurfaceView.onKeyEvent(keyCode, event);
    }

    /** Returns the UI scale factor of the preview surface view */
    public float getUIScaleFactor() {
        return mPreviewSurfaceView.getUIScaleFactor();
    }
}
