/*
 * A path of Key values naming a state and its ancestors, compared and hashed by content, so keys
 * built separately from the same path are equal and work as map and set keys.
 */
package com.motorola.camera.fsm.camera;

import java.util.Arrays;

public class StateKey {
    private final Key[] mKey;

    public StateKey(Key... key) {
        mKey = new Key[key.length];
        // The varargs array is copied, so changing the caller's array afterwards does not alter
        // the key.
        System.arraycopy(key, 0, mKey, 0, key.length);
    }

    public Key getSubKey() {
        // Returns the last element, e.g. PHOTO for a key built from MODE, PHOTO; CameraState
        // compares these level by level.
        return mKey != null ? mKey[mKey.length-1] : null;
    }
    public Key getFirstKey() { return mKey != null && mKey.length > 0 ? mKey[0] : null; }
    public Key[] getFullKey() {
        // Returns the internal array itself. Writing into it changes this key's equals and
        // hashCode, which breaks lookups in any set or map already holding it.
        return mKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StateKey stateKey = (StateKey) o;

        return Arrays.equals(mKey, stateKey.mKey);

    }

    @Override
    public int hashCode() {
        return mKey != null ? Arrays.hashCode(mKey) : 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(mKey);
    }

    /**
     * The number of constants sizes the Fsm created in CameraFsm.
     */
    public enum Key {
        RESET,
        INIT,
        MODE,
        SINGLE,
        TOP_BAR,

        CLOSE_APP,
        ERROR,
        EXIT,
        EXIT_WAIT,

        FIRST_USE,
        MASKS_LIST,
        PHOTO_ROLL,
        GALLERY,
        PHOTO,
        VIDEO,
        VIEWFINDER,
        BOUNCE,
        CAPTURE,
        CAPTURE_TIMER,
        CAPTURING,
        CHANGE,
        CLEANUP,
        CLOSE,
        CLOSE_CAPTURE_SESSION,
        CONFIGURE_CAPTURE_REQUEST,
        CREATE_CAPTURE_SESSION,
        CREATE_REPROC_REQUEST,
        CREATE_STREAMING_REQUEST,
        DRAG,
        EMPTY,
        GET_CHARACTERISTICS,
        GOTO_IDLE,
        HISTORY,
        IDLE,
        INACTIVITY,
        LICENSES,
        LOCK_FOCUS,
        OPEN,
        OPEN_WAIT,
        OPENING,
        PAUSED,
        PAUSING,
        PERMISSIONS,
        RESUMING,
        REVIEW,
        REVIEW_RESULT,
        SECURE,
        SET_REPEATING_REQUEST,
        SETUP,
        SNAPSHOT,
        STOPPING,
        TEARDOWN,
        TEARDOWN_WAIT,
        UNLOCK_FOCUS,
        UPDATE,
        SWITCH,
        WAIT,
        WAIT_FOR_AE,
        WAIT_FOR_MEMORY,
        WAIT_FOR_STATE_CHANGE_LISTENER_REGISTER,
        WAIT_FOR_SURFACES,
        WAIT_FOR_TONE,
        CONNECT_WIFI
    }
}
