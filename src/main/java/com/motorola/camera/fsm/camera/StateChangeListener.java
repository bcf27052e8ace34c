/*
 * Change listener for camera states that also reports which state keys it wants, never null.
 */
package com.motorola.camera.fsm.camera;

import android.support.annotation.NonNull;

import com.motorola.camera.fsm.ChangeListener;

import java.util.Collection;

public abstract class StateChangeListener extends ChangeListener<StateKey, FsmContext> {
    @NonNull
    public abstract Collection<StateKey> getStatesToListenFor();
}
