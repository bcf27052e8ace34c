/*
 * Holds shared string keys and two enums for the camera FSM. Most values spell their own field
 * names, but some do not: SETTING_UPDATE_TYPE_KEY, EXTRA_KEEP_TUTORIAL_SHOWING, RESULT_MODE,
 * ERROR_MESSAGE, RECORDING_ERROR, RECORDER_DATA and CAMERA_ID. Code that matches keys by string
 * must therefore use the value, not the field name.
 */
package com.motorola.camera.fsm.camera;

/**
 * Every field is a public static final String with a literal value. Java inlines such constants
 * into the classes that use them, so a changed value reaches those classes only when they are
 * recompiled.
 */
public class Constants {
    /**
     * No two fields here share a value, so each key stays distinct; a new key that reused an
     * existing string would collide with it.
     */
    public static final String FOCUS_SUCCESS = "FOCUS_SUCCESS";

    public static final String FOCUS_TIME = "FOCUS_TIME";

    public static final String TOUCH_DURATION = "TOUCH_DURATION";

    public static final String TOUCH_LOCATION = "TOUCH_LOCATION";

    public static final String SHUTTER_CB_TIME = "SHUTTER_CB_TIME";

    public static final String SWITCH_CASE = "SWITCH_CASE";

    public static final String TYPE = "TYPE";

    public static final String VALUE = "VALUE";

    public static final String JS_VIDEO = "JS_VIDEO";
    public static final String JS_BEST_SHOT = "JS_BEST_SHOT";

    public static final String SHOULD_EXIT = "SHOULD_EXIT";

    public static final String TIMER_CHECKIN = "TIMER_CHECKIN";
    public static final String TIMER_CANCEL = "TIMER_CANCEL";

    public static final String TIMER = "TIMER";
    public static final String SETTING = "SETTING";
    public static final String ORIGIN = "ORIGIN";

    public static final String HISTORY_STATE = "HISTORY_STATE";

    public static final String USE_CASE = "USE_CASE";
    /**
     * The value drops the _KEY suffix that the field name carries.
     */
    public static final String SETTING_UPDATE_TYPE_KEY = "SETTING_UPDATE_TYPE";
    public static final String SWITCH_TYPE = "SWITCH_TYPE";
    public static final String OPEN_AFTER_CLOSE = "OPEN_AFTER_CLOSE";
    public static final String CLOSE_AFTER_OPEN = "CLOSE_AFTER_OPEN";
    public static final String CLOSE_ON_STOP = "CLOSE_ON_STOP";

    //user key press controls
    public static final String ON_DOWN = "ON_DOWN";
    /**
     * ON_DOWN and ON_UP are separate strings, so data stored under one is never found under the
     * other.
     */
    public static final String ON_UP = "ON_UP";
    public static final String FOCUS_KEY_PRESSED = "FOCUS_KEY_PRESSED";
    public static final String CAMERA_KEY_PRESSED = "CAMERA_KEY_PRESSED";
    public static final String LONG_PRESS = "LONG_PRESS";

    public static final String CAPTURE_TRIGGER = "CAPTURE_TRIGGER";

    //info about the image
    public static final String ORIENTATION = "ORIENTATION";
    public static final String LOCATION = "LOCATION";

    /**
     * The value differs in wording and case from the field name, and string keys are
     * case-sensitive, so it must be spelled exactly as written here.
     */
    public static final String EXTRA_KEEP_TUTORIAL_SHOWING = "keep_tutorial_up";

    public static final String FOCUS_AREAS_SUPPORTED = "FOCUS_AREAS_SUPPORTED";
    public static final String CAF_SUPPORTED = "CAF_SUPPORTED";
    public static final String CAPTURE_TYPE = "CAPTURE_TYPE";
    public static final String SNAPSHOT_COUNT = "SNAPSHOT_COUNT";
    public static final String OUTSTANDING_QUEUE_SIZE= "OUTSTANDING_QUEUE_SIZE";

    public static final String BACK_KEY = "BACK_KEY";
    public static final String ENABLE = "ENABLE";
    public static final String MODE = "MODE";
    public static final String SEQ_ID = "SEQ_ID";
    public static final String MCF = "MCF";
    public static final String MCF_PROCESSING = "MCF_PROCESSING";
    public static final String DIRECTION = "DIRECTION";
    public static final String VIDEO_FORMAT = "VIDEO_FORMAT";
    public static final String SAVE_TIME="SAVE_TIME";
    public static final String FOCUS_LOCKED="FOCUS_LOCKED";
    public static final String LOADING_COMPLETE = "LOADING_COMPLETE";
    public static final String ACTIVITY_RESULT = "ACTIVITY_RESULT";
    public static final String MODE_DIRECTION = "MODE_DIRECTION";
    public static final String VIDEO_AUTO_START = "VIDEO_AUTO_START";
    /**
     * Lowercase, so it is a different key from a string spelled "RESULT_MODE".
     */
    public static final String RESULT_MODE = "result_mode";

    public static final String VIDEO_PAUSED = "VIDEO_PAUSED";
    public static final String VIDEO_RECORDING = "VIDEO_RECORDING";

    public static final String ERROR_MESSAGE = "error_message";

    /**
     * Written in camel case, unlike the upper-case values around it.
     */
    public static final String RECORDING_ERROR = "recordingError";

    public static final String VIEWFINDER = "VIEWFINDER";

    public static final String KEY_CODE = "KEY_CODE";
    public static final String KEY_EVENT = "KEY_EVENT";

    //Used to store whether or not a listener has been registered.
    public static final String STATE_LISTENER_REGISTERED = "STATE_LISTENER_REGISTERED";
    public static final String PHOTO_SOLID_TIME = "PHOTO_SOLID_TIME";
    public static final String RECORDER_DATA = "recorderData";
    public static final String CAMERA_ID = "camera_id";

    public static final String DELTA_VALUE = "DELTA_VALUE";

    public static final String REVIEW_REQUIRED = "REVIEW_REQUIRED";
    public static final String REVIEW_ACCEPT = "REVIEW_ACCEPT";
    public static final String SWITCH_MODE_TYPE = "SWITCH_MODE_TYPE";

    /**
     * Three plain constants; ordinal() follows declaration order, so reordering them changes any
     * stored or compared ordinal.
     */
    public enum SwitchCase {
        NONE_SWITCH,
        MENU_SWITCH,
        NORMAL_CASE
    }

    /**
     * Six plain constants with no fields, so name() returns exactly each identifier shown.
     */
    public enum UseCase {
        CAMERA_INIT,
        CAMERA_SWITCH,
        MODE_SWITCH,
        SETTINGS_CHANGE,
        TOP_BAR_CHANGE,
        VIDEO_RESTART
    }
}
