/*
 * An immutable message made of an Event plus an optional payload object, with nested enums that
 * describe details of the input such as switch source, trigger source, drag shape and direction,
 * mode switch style and setting style. equals and hashCode look only at the event, so two triggers
 * with different payloads count as the same trigger in hashed collections and in equality checks.
 */
package com.motorola.camera.fsm.camera;

public final class Trigger {
    /**
     * The kinds of occurrence a trigger can carry; the constructors accept any of them, with or
     * without data.
     */
    public enum Event {
        AE_READY,
        AUTO_ADVANCE,
        BACK_KEY,
        BOUNCE_GALLERY_TAB,
        BOUNCE_COMPLETE,
        CAMERA_AVAILABLE,
        CAMERA_UNAVAILABLE,
        CAPTURE_CANCEL,
        CAPTURE_COMPLETE,
        CLOSE_APP,
        CLOSE_CAMERA_COMPLETE,
        CLOSE_SESSION_COMPLETE,
        CLOSE_APP_COMPLETE,
        CREATE_CAMERA_SESSION_COMPLETE,
        CREATE_REQUEST_COMPLETE,
        DRAG_FAILED,
        DRAG_HORIZONTAL,
        DRAG_VERTICAL,
        ERROR,
        ERROR_CLOSED,
        EXIT,
        FRONT_BACK_SWITCH,
        GET_CHARACTERISTICS_COMPLETE,
        INACTIVE_TIMEOUT,
        INIT,
        LICENSES,
        LOADING_COMPLETE,
        LOCK_COMPLETE,
        KEY,
        LONG_PRESS,
        MCF_PROCESSING_COMPLETE,
        MEMORY_AVAILABLE,
        MEMORY_NOT_AVAILABLE,
        OPEN_COMPLETE,
        OPEN_EMPTY,
        OPEN_FAILED,
        OPEN_PHOTO,
        OPEN_SECURE_PHOTO,
        PERMISSION_REQUIRED,
        RECORDER_STOPPED,
        RECORDING_ERROR,
        RECORDING_STARTED,
        RECORDING_STOPPED,
        REVIEW_ACCEPT,
        REVIEW_CANCEL,
        REVIEW_COMPLETE,
        SCALE,
        SET_REPEATING_COMPLETE,
        SET_SURFACE,
        SHUTTER_BUTTON_CLICKED,
        SINGLE_TAP_UP,
        STATE_CHANGE_LISTENER_REGISTERED,
        SURFACES_COMPLETE,
        SWITCH_MODE,
        TIMER_COMPLETE,
        TONE_FINISHED,
        TOP_BAR_CLOSE,
        TOP_BAR_OPEN,
        TOP_BAR_UPDATE,
        VIDEO_CAPTURE,
        VIEWFINDER_SWITCH,
    }

    public enum SwitchType {
        TOUCH,
        GESTURE,
        AOV
    }

    public enum TriggerType {
        KEY,
        MEDIA_CONTROL,
        SHUTTER_BTN,
        TOUCH,
        WEARABLE,
        AUTO
    }

    public enum DragType {
        UNKNOWN,
        SCROLL,
        PINCH
    }

    public enum DragOrientation {
        UNKNOWN,
        HORIZONTAL,
        VERTICAL
    }

    public enum DragDirection {
        UNKNOWN,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    public enum SwitchModeType {
        MODE_LIST,
        QUICK
    }

    public enum SettingStyle {
        UNKNOWN,
        SETTING_LIST,
        SETTING_TOPBAR,
        SETTING_WHEEL,
        SETTING_EFFECT
    }

    private final Event mEvent;
    /**
     * Optional payload; it is null when the single-argument constructor is used, and its type
     * depends on the event.
     */
    private final Object mData;

    /**
     * Delegates with null data, for events that need no payload.
     */
    public Trigger(final Event event) {
        this(event, null);
    }

    public Trigger(final Event event, final Object data) {
        mEvent = event;
        mData = data;
    }

    public Event getEvent() {
        return mEvent;
    }

    public Object getData() {
        return mData;
    }

    /**
     * The payload is ignored, so new Trigger(KEY, a) equals new Trigger(KEY, b) for any a and b;
     * only the class and the event must match.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final Trigger trigger = (Trigger) other;
        // Reference comparison is enough because enum constants are singletons.
        return mEvent == trigger.mEvent;
    }

    /**
     * Hashes the event alone to stay consistent with equals; a trigger built with a null event
     * throws NullPointerException here.
     */
    @Override
    public int hashCode() {
        return mEvent.hashCode();
    }

    @Override
    public String toString() {
        return "Trigger{" + "mEvent=" + mEvent + ", mData=" + mData + '}';
    }
}
