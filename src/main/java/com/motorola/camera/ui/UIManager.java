/*
 * Turns touch and key input into Trigger events for the camera controller. The constructor builds
 * the UI components, keeps a weak reference to the GL preview component, registers each component
 * for state changes, and makes this object the container's touch listener, with a
 * GestureRecognizer that calls back into the gesture methods. Those callbacks share fields that
 * track whether the current gesture is a drag, a pinch or a long press, and onUp clears them. The
 * preview component sees raw motion and key events first; if it takes a down, tap and long-press
 * callbacks are ignored until the next down. Controller state changes turn rotation handling on
 * and off.
 */
package com.motorola.camera.ui;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Controller;
import com.motorola.camera.EventListener;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.AbstractComponent;
import com.motorola.camera.ui.uicomponents.GlCameraPreviewComponent;
import com.motorola.camera.ui.uicomponents.UIComponent;
import com.motorola.camera.ui.uicomponents.UIComponentFactory;
import com.motorola.camera.ui.widgets.gl.Vector3F;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * Main class of the UI package. Coordinates all UI components and turns
 * touch and key input into triggers for the controller.
 */
public class UIManager extends StateChangeListener implements UI, EventListener, GestureRecognizer.Listener {
    private static final String TAG = UIManager.class.getSimpleName();

    /**
     * Limit on the accumulated horizontal drag distance in mCurrentPos; in onScaleBegin a
     * horizontal drag whose absolute total is below this is cancelled so that a pinch can start
     * instead.
     */
    private static final int DISPATCH_EVENT_THREASHOLD = 15;

    /**
     * Drag margin value, scaled by screen density.
     */
    private static final float DRAG_MARGIN = 50.0f;

    /**
     * Minimum drag distance, scaled by screen density.
     */
    private static final float DRAG_DISTANCE = 30.0f;

    /**
     * Ratio values for pinches.
     */
    private static final int PINCH_SCALE_RATIO = 10;

    /**
     * Set by onLongPress and cleared in onUp, which sends a second LONG_PRESS trigger whose
     * LONG_PRESS and ENABLE flags are false, marking the release.
     */
    private boolean mInLongPress = false;

    /**
     * Set while video waits for its tone and cleared on preview restart or app closing; while set,
     * onRotationChanged still records mOrientation but does not rotate the components.
     */
    private boolean mIgnoreRotationChanges = false;

    /**
     * Zoom value sent with scale events.
     */
    private float mScaleZoom = 0.0f;

    /**
     * True if the user is scaling, false otherwise.
     */
    private boolean mScaling = false;

    /**
     * True if the user is scrolling, false otherwise.
     */
    private boolean mScrolling = false;

    /**
     * Direction for dragging, <code>UNKNOWN</code> if not dragging.
     */
    private Trigger.DragOrientation mDragDirection = Trigger.DragOrientation.UNKNOWN;

    /**
     * Reference to the GL camera preview component.
     */
    private WeakReference<GlCameraPreviewComponent> mCameraPreviewComponent =
            new WeakReference<GlCameraPreviewComponent>(null);

    /**
     * Reference to the Controller.
     */
    private final Controller mController;

    /**
     * Gesture detector for touch events.
     */
    private GestureRecognizer mDetector;

    /**
     * List of all UI components to be supported by the camera UI.
     */
    private Collection<UIComponent> mComponents;

    /**
     * Start point of the current drag.
     */
    private PointF mDragStart;

    /**
     * Last event's orientation.
     */
    private int mOrientation;

    /**
     * Uptime of the last down that the preview component did not take; it supplies ON_DOWN and
     * TOUCH_DURATION for tap and long-press triggers.
     */
    private long mOnDownTimestamp;

    /**
     * True when the preview component took the current down; onSingleTapUp and onLongPress then do
     * nothing.
     */
    private boolean mDownEventHandled = false;

    /**
     * Running sum of axis-aligned horizontal drag deltas, set back to zero when a horizontal drag
     * ends in onUp or is cancelled in onScaleBegin.
     */
    private float mCurrentPos = 0.0f;

    /**
     * Every component the factory returns is cast to AbstractComponent for registration, so each
     * must extend it or construction throws ClassCastException; with KPI enabled, the whole setup
     * is timed as UI_START.
     */
    public UIManager(Controller controller, ViewGroup container) {
        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.UI_START);
        }

        mController = controller;
        // The recognizer reports gestures back to this object through the
        // GestureRecognizer.Listener methods below.
        mDetector = new GestureRecognizer(container.getContext(), this);

        // Every touch on the container is passed to onTouch, which feeds the recognizer.
        container.setOnTouchListener(this);

        // initialize the components associated with this view
        mComponents = UIComponentFactory.getComponents(AbstractComponent.Type.values(), container, this);

        // register for fsm notifications
        for (UIComponent uiComponent : mComponents) {
            // If the factory returns more than one preview component, the weak reference holds the
            // last one.
            if (uiComponent instanceof GlCameraPreviewComponent) {
                mCameraPreviewComponent = new WeakReference<GlCameraPreviewComponent>((GlCameraPreviewComponent) uiComponent);
            }

            mController.registerStateChangeListener((AbstractComponent) uiComponent);
        }
        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.UI_START);
        }
    }

    /**
     * Returns whatever the controller reports for the trigger.
     */
    @Override
    public boolean dispatchEvent(Trigger event) {
        return mController.dispatchEvent(event);
    }

    /**
     * A null bundle is replaced by an empty one. The timer setting is converted from seconds to
     * milliseconds, so a setting of 3 gives TIMER 3000, and a setting of 0 leaves TIMER absent.
     * TOUCH_DURATION is measured from the last unhandled down: a down at 10000 and a call at 10120
     * give 120.
     */
    public void dispatchSingleTap(Bundle bundle) {
        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TAP_TO_TAKE_PICTURE);
        }

        if (null == bundle) {
            bundle = new Bundle();
        }

        // add the timer in milliseconds, only when a timer is set
        int timer = (Integer) SettingsManager.get(SettingsManager.TIMER).getValue();
        if (timer != 0) {
            bundle.putInt("TIMER", timer * 1000);
        }

        bundle.putLong("ON_DOWN", mOnDownTimestamp);
        bundle.putLong("TOUCH_DURATION", SystemClock.uptimeMillis() - mOnDownTimestamp);

        dispatchEvent(new Trigger(Trigger.Event.SINGLE_TAP_UP, bundle));
    }

    /**
     * The bundle must not be null because it is written to directly. Both flags copy mInLongPress,
     * so they are true when the press is detected and false when onUp sends the release.
     */
    public void dispatchLongPress(Bundle bundle) {
        bundle.putBoolean("LONG_PRESS", mInLongPress);
        bundle.putBoolean("ENABLE", mInLongPress);
        bundle.putLong("ON_DOWN", mOnDownTimestamp);
        bundle.putLong("TOUCH_DURATION", SystemClock.uptimeMillis() - mOnDownTimestamp);
        dispatchEvent(new Trigger(Trigger.Event.LONG_PRESS, bundle));
    }

    /**
     * Stamps the last recorded orientation on the request before the controller handles it.
     */
    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo info) {
        info.setOrientation(mOrientation);
        mController.startActivity(info);
    }

    @Override
    public void checkPermission(int requestCode) {
        mController.checkPermission(requestCode);
    }

    @Override
    public void displayLicensesDialog() {
        mController.displayLicensesDialog();
    }

    /**
     * Called on entering camera open for CAMERA_INIT; rotation events then arrive in
     * onRotationChanged.
     */
    private void registerForEvents() {
        mController.registerForRotationEvents(this);
    }

    /**
     * Called on entering app closing, so rotation callbacks stop with the app.
     */
    private void deregisterForEvents() {
        mController.deregisterForRotationEvents(this);
    }

    /**
     * Applies the same orientation to every component in construction order.
     */
    private void rotateUI(int orientation) {
        for (UIComponent component : mComponents) {
            component.rotate(orientation);
        }
    }

    @Override
    public void start() {
        for (UIComponent component : mComponents) {
            component.start();
        }
    }

    /**
     * Stops every component; this is the only teardown the components get here.
     */
    @Override
    public void destroy() {
        for (UIComponent component : mComponents) {
            component.stop();
        }
    }

    @Override
    public void pause() {
        for (UIComponent component : mComponents) {
            component.pause();
        }
    }

    @Override
    public void resume() {
        for (UIComponent component : mComponents) {
            component.resume();
        }
    }

    /**
     * Left empty; the end of a pinch is reported from onUp, which sends SCALE with ENABLE false.
     */
    @Override
    public void onScaleEnd() {
    }

    @Override
    public void orientationChanged(int orientation) {
    }

    @Override
    public void windowHasFocus() {
    }

    /**
     * The preview component gets the key first. Camera-related keys are always consumed, but only
     * the first down or a repeat flagged as a long press becomes a KEY trigger. MENU is consumed
     * with no action, and every other key returns false so the system can handle it.
     */
    @Override
    public boolean onKeyDown(KeyEvent event) {
        if (Util.VERBOSE) {
            Log.v(TAG, "key down: " + event);
        }

        if (dispatchKeyEvent(event.getKeyCode(), event)) {
            return true;
        }

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_FOCUS:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // With a repeat count of 0 the key is sent; a repeat count of 3 without
            // FLAG_LONG_PRESS is swallowed, so auto-repeat does not flood the controller.
            if (event.getRepeatCount() == 0 || (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
                processKeyEvent(event);
            }

            return true;
        case KeyEvent.KEYCODE_MENU: {
            return true;
        }
        default:
            break;
        }

        return false;
    }

    /**
     * BACK returns the controller's result for BACK_KEY, so the controller decides whether the
     * activity sees the key. Camera-related keys send a KEY trigger on release, which carries
     * ON_UP.
     */
    @Override
    public boolean onKeyUp(KeyEvent event) {
        if (Util.VERBOSE) {
            Log.v(TAG, "key up: " + event);
        }

        if (dispatchKeyEvent(event.getKeyCode(), event)) {
            return true;
        }

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK: {
            Trigger trigger = new Trigger(Trigger.Event.BACK_KEY);

            return dispatchEvent(trigger);
        }
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_FOCUS:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            processKeyEvent(event);

            return true;
        default:
            break;
        }

        return false;
    }

    /**
     * Unlike a touch tap, TIMER is always present here, and it is 0 when no timer is set.
     * TOUCH_DURATION comes from the event's own times: a key down at 5000 and an up at 5400 give
     * 400.
     */
    private void processKeyEvent(KeyEvent event) {
        Bundle bundle = new Bundle(8);
        bundle.putParcelable("KEY_EVENT", event);
        bundle.putLong("ON_DOWN", event.getDownTime());

        // Only a release gets ON_UP, so the controller can tell press from release by this key as
        // well as by KEY_EVENT.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            bundle.putLong("ON_UP", event.getEventTime());
        }

        bundle.putInt("TIMER", ((Integer) SettingsManager.get(SettingsManager.TIMER).getValue()) * 1000);
        bundle.putLong("TOUCH_DURATION", event.getEventTime() - event.getDownTime());
        bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.KEY);
        bundle.putInt("KEY_CODE", event.getKeyCode());
        bundle.putBoolean("LONG_PRESS", (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS);

        dispatchEvent(new Trigger(Trigger.Event.KEY, bundle));
    }

    /**
     * The offset is added before wrapping, so an orientation of 270 with an offset of 180 gives
     * 450 % 360 = 90.
     */
    @Override
    public void onRotationChanged(int orientation, int offset) {
        orientation += offset;

        mOrientation = orientation % 360;

        if (Util.DEBUG) {
            Log.d(TAG, "received rotatation event: " + mOrientation);
        }

        // The new orientation is kept even when rotation is ignored, so VIDEO_RESTART_PREVIEW can
        // apply the latest value later.
        if (!mIgnoreRotationChanges) {
            rotateUI(mOrientation);
        }
    }

    /**
     * Always returns true, so the container keeps receiving the moves and ups of every touch
     * stream it starts.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mDetector.onTouchEvent(event);

        return true;
    }

    @Override
    public void registerStateChangeListener(StateChangeListener stateChangeListener) {
        mController.registerStateChangeListener(stateChangeListener);
    }

    @Override
    public void registerStateChangeListener(StateChangeListener[] stateChangeListeners) {
        mController.registerStateChangeListener(stateChangeListeners);
    }

    @Override
    public void unregisterStateChangeListener(StateChangeListener stateChangeListener) {
        mController.unregisterStateChangeListener(stateChangeListener);
    }

    @Override
    public void unregisterStateChangeListener(StateChangeListener[] stateChangeListeners) {
        mController.unregisterStateChangeListener(stateChangeListeners);
    }

    /**
     * Each state tested in stateChanged must be listed here, or its branch never runs.
     */
    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return (new StateKeyCollectionBuilder()).add(StateHelper.getAppClosingKeys()).add(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY, CameraModeSwitch.MODE_OPEN_CAMERA_KEY, PhotoStates.PHOTO_IDLE_KEY, SingleShotStates.SS_CAPTURE_TIMER_KEY, VideoStates.VIDEO_RESTART_PREVIEW_KEY, VideoStates.VIDEO_WAIT_FOR_TONE_KEY).build();
    }

    /**
     * The branches are exclusive, so each event triggers at most one action, checked in the order
     * written.
     */
    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (event.isEntering(CameraModeSwitch.MODE_OPEN_CAMERA_KEY) && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            registerForEvents();
        } else if (event.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY) && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            // Passes the preview component's UI scale factor to the recognizer once the capture
            // session is created during camera init.
            mDetector.setScaleFactor(mCameraPreviewComponent.get().getUIScaleFactor());
        } else if (StateHelper.isEnteringAppClosing(event)) {
            mIgnoreRotationChanges = false;
            deregisterForEvents();
        } else if (event.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // When the capture timer ends, its end time is written as ON_UP into the single-shot
            // bundle that later states read.
            long now = SystemClock.uptimeMillis();
            Bundle bundle = event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT);
            bundle.putLong("ON_UP", now);
        } else if (event.isEntering(VideoStates.VIDEO_WAIT_FOR_TONE_KEY)) {
            // Rotation is frozen during the video tone wait; the next branch lifts the freeze and
            // applies the orientation recorded meanwhile.
            mIgnoreRotationChanges = true;
        } else if (event.isEntering(VideoStates.VIDEO_RESTART_PREVIEW_KEY)) {
            mIgnoreRotationChanges = false;
            rotateUI(mOrientation);
        }
    }

    /**
     * Always returns false. Location, touch trigger type and up time are added here;
     * dispatchSingleTap then adds the timer and timing.
     */
    @Override
    public boolean onSingleTapUp(float x, float y, long downTime, long upTime) {
        if (mDownEventHandled) {
            return false;
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "single press: " + x + "," + y);
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("ENABLE", true);
        bundle.putParcelable("LOCATION", new PointF(x, y));
        bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.TOUCH);
        bundle.putLong("ON_UP", upTime);

        dispatchSingleTap(bundle);

        return false;
    }

    /**
     * The drag axis is chosen once per gesture and kept until onUp. Movement along the screen's
     * long axis, given the current orientation, counts as vertical; otherwise isDragHorizontal
     * decides. If neither applies, the gesture is treated as scaling and later scrolls are
     * ignored. For example, in portrait a total of (5, 40) is vertical, while (40, 5) is checked
     * for a horizontal drag.
     */
    @Override
    public boolean onScroll(float distanceX, float distanceY, float totalX, float totalY, PointF origin, long downTime, long eventTime) {
        Vector3F position3D;

        if (Util.VERBOSE) {
            Log.v(TAG, "onScroll event(dragging: " + mDragDirection + " scaling: " + mScaling + " total:" + totalX + "x" + totalY);
        }

        // Once a pinch or a scroll that fell back to scaling is active, scrolls are ignored until
        // onUp clears mScaling.
        if (mScaling) {
            return false;
        }

        if (mDragDirection == Trigger.DragOrientation.UNKNOWN) {
            position3D = new Vector3F(totalX, totalY, 0.0f);

            // Any orientation other than 0 or 180 is handled as landscape.
            boolean isPortrait = mOrientation == 0 || mOrientation == 180;

            // First, verify if this is a vertical or horizontal drag
            // We do this detection once only.
            if ((!isPortrait && Math.abs(totalX) > Math.abs(totalY)) || (isPortrait && Math.abs(totalY) > Math.abs(totalX))) {
                mDragDirection = Trigger.DragOrientation.VERTICAL;
                // The totals at the moment of classification become the drag origin, so the
                // reported VALUE starts near zero.
                mDragStart = new PointF(position3D.x, position3D.y);

                if (Util.VERBOSE) {
                    Log.v(TAG, "Drag start point: " + mDragStart);
                }
            } else if (isDragHorizontal(isPortrait, origin, totalX, totalY)) {
                mDragDirection = Trigger.DragOrientation.HORIZONTAL;
                mDragStart = new PointF(position3D.x, position3D.y);

                if (Util.VERBOSE) {
                    Log.v(TAG, "Drag start point: " + mDragStart);
                }
            } else {
                // drag detection unknown, consider it a scaling
                mScaling = true;

                return false;
            }
        }

        // Check to see if we've started dragging
        // Then, interpolate the values and update the UI
        if (mDragDirection == Trigger.DragOrientation.VERTICAL) {
            // Only one of these two calls can run, because the direction stays fixed between them.
            onVerticalDrag(distanceX, distanceY, totalX, totalY, origin);
        }
        if (mDragDirection == Trigger.DragOrientation.HORIZONTAL) {
            onHorizontalDrag(distanceX, distanceY, totalX, totalY, origin);
        }

        return true;
    }

    /**
     * Requires the cross-axis movement to dominate, and either a start near an edge or movement
     * past a minimum distance. Sizes scale against 480 dpi. At 480 dpi, with a slop of 24, a
     * 1080x2160 surface and a portrait touch from (500,1000) moving (40,5): the margin is 50, the
     * distance is min(30,24)=24, no edge applies, and 40>24, so the drag is horizontal.
     */
    boolean isDragHorizontal(boolean isPortrait, PointF origin, float totalX, float totalY) {
        Point surfaceSize = (Point) SettingsManager.get(SettingsManager.SURFACE_SIZE).getValue();

        float density = ((float) ARselfieApp.getInstance().getResources().getDisplayMetrics().densityDpi) / 480.0f;
        int slop = ViewConfiguration.get(ARselfieApp.getInstance()).getScaledTouchSlop();
        float dragMargin = DRAG_MARGIN * density;
        float dragDistance = Math.min(DRAG_DISTANCE * density, slop);

        boolean isDrag = (!isPortrait && Math.abs(totalY) > Math.abs(totalX)) || (isPortrait && Math.abs(totalX) > Math.abs(totalY));

        // The right and bottom edges count in either orientation, the left edge only in portrait
        // and the top edge only in landscape.
        boolean isMarginOk = (isPortrait && origin.x < dragMargin) ||
                origin.x > (surfaceSize.x - dragMargin) ||
                (!isPortrait && origin.y < dragMargin) ||
                origin.y > (surfaceSize.y - dragMargin);

        boolean isDistanceOk = (!isPortrait && Math.abs(totalY) > dragDistance) || (isPortrait && Math.abs(totalX) > dragDistance);

        return isDrag && (isMarginOk || isDistanceOk);
    }

    /**
     * Flings are only logged; returning false leaves them unhandled.
     */
    @Override
    public boolean onFling(float velocityX, float velocityY) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onFling event" + "(dragging: " + mDragDirection + ", scaling: " + mScaling);
        }
        return false;
    }

    /**
     * A horizontal drag that has moved less than the threshold, such as a mCurrentPos of -12, is
     * cancelled with DRAG_HORIZONTAL ENABLE false so the pinch can start. A longer horizontal drag
     * or any vertical drag blocks the pinch by returning false.
     */
    @Override
    public boolean onScaleBegin(float focusX, float focusY) {
        if (mDragDirection == Trigger.DragOrientation.HORIZONTAL && Math.abs(mCurrentPos) < DISPATCH_EVENT_THREASHOLD) {
            mScaling = false;
            mDragDirection = Trigger.DragOrientation.UNKNOWN;
            mCurrentPos = 0.0f;

            Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);

            dispatchEvent(new Trigger(Trigger.Event.DRAG_HORIZONTAL, bundle));
        }

        // See if we've started dragging
        if (mDragDirection != Trigger.DragOrientation.UNKNOWN) {
            return false;
        }

        mScaling = true;
        mDragDirection = Trigger.DragOrientation.UNKNOWN;

        return true;
    }

    /**
     * The pinch ratio is scaled by 10 around 1: a totalScale of 1.2 gives 2.0 and 0.95 gives -0.5.
     * The event is skipped only when the result is exactly -1, which makes delta zero. The value
     * sent is the total since the pinch began, not a per-step change.
     */
    @Override
    public boolean onScale(float focusX, float focusY, float previousSpan, float totalScale) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onScale event: " + totalScale);
        }

        float newScale = PINCH_SCALE_RATIO * (totalScale - 1.0f);

        float delta = 1.0f + newScale;
        if (delta == 0.0f) {
            return false;
        }

        mScaleZoom = newScale;

        if (Util.VERBOSE) {
            Log.v(TAG, "onScale sending new scale: " + mScaleZoom);
        }

        Bundle bundle = new Bundle();

        bundle.putFloat("VALUE", mScaleZoom);
        bundle.putInt("TYPE", Trigger.DragType.PINCH.ordinal());
        bundle.putInt("ORIENTATION", mOrientation);
        bundle.putBoolean("ENABLE", true);

        dispatchEvent(new Trigger(Trigger.Event.SCALE, bundle));

        return true;
    }

    /**
     * Ignored when the preview took the down; otherwise it marks the long press so onUp can send
     * the matching release.
     */
    @Override
    public void onLongPress(float x, float y, long downTime, long upTime) {
        if (mDownEventHandled) {
            return;
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "long press: " + x + "," + y);
        }

        mInLongPress = true;

        Bundle bundle = new Bundle();
        bundle.putParcelable("LOCATION", new PointF(x, y));
        bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.TOUCH);

        dispatchLongPress(bundle);
    }

    /**
     * Raw moves go only to the preview component; drags are reported through onScroll.
     */
    @Override
    public boolean onMove(MotionEvent event) {
        return dispatchUiEvent(event);
    }

    /**
     * The timestamp is kept only for a down the preview did not take, so tap and long-press
     * durations measure the last gesture handled here.
     */
    @Override
    public void onDown(MotionEvent event, float x, float y, long onDownTimestamp) {
        mDownEventHandled = dispatchUiEvent(event);

        if (mDownEventHandled) {
            return;
        }

        mOnDownTimestamp = onDownTimestamp;
    }

    /**
     * If the preview takes the up, only the handled flag is cleared and no gesture end is sent.
     * Otherwise a pending long press gets its release trigger, then at most one end trigger is
     * sent, for scaling, vertical drag or horizontal drag, each with ENABLE false.
     */
    @Override
    public void onUp(MotionEvent me, long onDownTimestamp, long onUpTimeStamp,
            Trigger.TriggerType triggerType, PointF location, KeyEvent keyEvent) {

        if (Util.VERBOSE) {
            Log.v(TAG, "onUp event" + "(dragging: " + mDragDirection + ", scaling: " + mScaling + ",trigger: " + triggerType);
        }

        if (dispatchUiEvent(me)) {
            mDownEventHandled = false;
            return;
        }

        // The release carries the trigger type, plus the key code and location when given;
        // dispatchLongPress adds false flags because mInLongPress is cleared first.
        if (mInLongPress) {
            mInLongPress = false;

            Bundle bundle = new Bundle();
            bundle.putSerializable("CAPTURE_TRIGGER", triggerType);

            if (keyEvent != null) {
                bundle.putInt("KEY_CODE", keyEvent.getKeyCode());
            }

            if (location != null) {
                bundle.putParcelable("LOCATION", location);

            }
            dispatchLongPress(bundle);
        }

        // Also reached when onScroll fell back to scaling, so a SCALE end can follow a gesture
        // that sent no SCALE values.
        if (mScaling) {
            mScaling = false;
            mDragDirection = Trigger.DragOrientation.UNKNOWN;

            Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);

            dispatchEvent(new Trigger(Trigger.Event.SCALE, bundle));
        } else if (mScrolling) {
            mScrolling = false;

            Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);

        } else if (mDragDirection == Trigger.DragOrientation.VERTICAL) {
            mScaling = false;
            mDragDirection = Trigger.DragOrientation.UNKNOWN;

            Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);

            dispatchEvent(new Trigger(Trigger.Event.DRAG_VERTICAL, bundle));
        } else if (mDragDirection == Trigger.DragOrientation.HORIZONTAL) {
            mScaling = false;
            mDragDirection = Trigger.DragOrientation.UNKNOWN;
            mCurrentPos = 0.0f;

            Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);

            dispatchEvent(new Trigger(Trigger.Event.DRAG_HORIZONTAL, bundle));
        }

        // Resets the drag axis on every path, including ones where no branch above ran, so the
        // next gesture is classified fresh.
        mDragDirection = Trigger.DragOrientation.UNKNOWN;
    }

    /**
     * The up/down direction depends on orientation: at 0, a positive totalY is UP; at 90, a
     * negative totalX is UP. Any other orientation leaves it UNKNOWN. VALUE is the total minus the
     * drag start along the screen's long axis: a start of (3,40) and a total of (5,90) in portrait
     * give (2,50) and a VALUE of 50. DELTA_VALUE is the step distance on the same axis.
     */
    private void onVerticalDrag(float distanceX, float distanceY, float totalX, float totalY, PointF origin) {
        float[] temp = new float[] { totalX, totalY };

        Trigger.DragDirection direction = Trigger.DragDirection.UNKNOWN;

        switch (mOrientation) {
        case 0:
            direction = (totalY > 0) ? Trigger.DragDirection.UP : Trigger.DragDirection.DOWN;
            break;
        case 90:
            direction = (totalX < 0) ? Trigger.DragDirection.UP : Trigger.DragDirection.DOWN;
            break;
        case 180:
            direction = (totalY < 0) ? Trigger.DragDirection.UP : Trigger.DragDirection.DOWN;
            break;
        case 270:
            direction = (totalX > 0) ? Trigger.DragDirection.UP : Trigger.DragDirection.DOWN;
            break;
        }

        Matrix translation = new Matrix();
        translation.postTranslate(-mDragStart.x, -mDragStart.y);
        translation.mapPoints(temp);

        if (Util.VERBOSE) {
            Log.v(TAG, "onVerticalDrag newX: " + temp[0] + ", newY: " + temp[1]);
        }

        Bundle bundle = new Bundle();

        // send the axis aligned value
        bundle.putFloat("VALUE", mOrientation == 0 ||
                mOrientation == 180 ? temp[1] : temp[0]);

        // send the axis aligned delta value
        bundle.putFloat("DELTA_VALUE", mOrientation == 0 ||
                mOrientation == 180 ? distanceY : distanceX);

        bundle.putInt("DIRECTION", direction.ordinal());
        bundle.putInt("TYPE", Trigger.DragType.SCROLL.ordinal());
        bundle.putInt("ORIENTATION", mOrientation);
        bundle.putBoolean("ENABLE", true);
        bundle.putParcelable("ORIGIN", origin);

        dispatchEvent(new Trigger(Trigger.Event.DRAG_VERTICAL, bundle));
    }

    /**
     * Works like onVerticalDrag on the cross axis, and also adds each step to mCurrentPos. At
     * orientation 0, steps with distanceX 4, 6 and 3 give a mCurrentPos of 13, still under the
     * threshold, so a pinch started then would cancel this drag.
     */
    private void onHorizontalDrag(float distanceX, float distanceY, float totalX, float totalY, PointF origin) {
        float[] temp = new float[] { totalX, totalY };
        if (Util.VERBOSE) {
            Log.v(TAG, "onHorizontalDrag totalX: " + totalX + ", totalY: " + totalY);
        }

        Trigger.DragDirection direction = Trigger.DragDirection.UNKNOWN;

        switch (mOrientation) {
        case 0:
            direction = (totalX > 0) ? Trigger.DragDirection.RIGHT : Trigger.DragDirection.LEFT;
            break;
        case 90:
            direction = (totalY < 0) ? Trigger.DragDirection.RIGHT : Trigger.DragDirection.LEFT;
            break;
        case 180:
            direction = (totalX < 0) ? Trigger.DragDirection.RIGHT : Trigger.DragDirection.LEFT;
            break;
        case 270:
            direction = (totalY > 0) ? Trigger.DragDirection.RIGHT : Trigger.DragDirection.LEFT;
            break;
        }

        Matrix translation = new Matrix();
        translation.postTranslate(-mDragStart.x, -mDragStart.y);
        translation.mapPoints(temp);

        if (Util.VERBOSE) {
            Log.v(TAG, "onHorizontalDrag newX: " + temp[0] + ", newY: " + temp[1]);
        }
        mCurrentPos += (mOrientation == 0 ||
                mOrientation == 180) ? distanceX : distanceY;

        Bundle bundle = new Bundle();

        // send the axis aligned value
        bundle.putFloat("VALUE", mOrientation == 0 ||
                mOrientation == 180 ? temp[0] : temp[1]);

        // send the axis aligned delta value
        bundle.putFloat("DELTA_VALUE", mOrientation == 0 ||
                mOrientation == 180 ? distanceX : distanceY);

        bundle.putInt("DIRECTION", direction.ordinal());
        bundle.putInt("TYPE", Trigger.DragType.SCROLL.ordinal());
        bundle.putInt("ORIENTATION", mOrientation);
        bundle.putBoolean("ENABLE", true);
        bundle.putParcelable("ORIGIN", origin);

        dispatchEvent(new Trigger(Trigger.Event.DRAG_HORIZONTAL, bundle));
    }

    /**
     * If the preview component has been collected, the event counts as not handled and normal
     * gesture handling continues.
     */
    private boolean dispatchUiEvent(MotionEvent me) {
        GlCameraPreviewComponent component = mCameraPreviewComponent.get();

        return (component == null) ? false : component.onUiEvent(me);
    }

    /**
     * Same as dispatchUiEvent for keys: with no preview component, the key handlers continue with
     * their own switch.
     */
    private boolean dispatchKeyEvent(int keyCode, KeyEvent keyEvent) {
        GlCameraPreviewComponent component = mCameraPreviewComponent.get();

        return (component == null) ? false : component.onKeyEvent(keyCode, keyEvent);
    }
}
