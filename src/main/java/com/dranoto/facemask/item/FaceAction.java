/*
 * Names the face gestures a mask can be tied to, with NO_ACTION meaning none.
 */
package com.dranoto.facemask.item;

public enum FaceAction {
    NO_ACTION,
    MOUTH_OPEN,
    SMILE,
    KISS,
    BROWS_RAISE,
    BROWS_FROWN,
    EYES_BLINK,
    LEFT_EYE_BLINK,
    RIGHT_EYE_BLINK,
    SURPRISE,
    HEAD_NOD,
}
