/*
 * Base for sub-machines that are fed each completed capture result with its camera id and report
 * changes to listeners of type T.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CaptureResult;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class SubStateMachine<T> {

    /**
     * Copy-on-write lets subclasses iterate over listeners without locking while others add or
     * remove them. A listener added twice is kept once.
     */
    private final CopyOnWriteArraySet<T> mStateListeners = new CopyOnWriteArraySet<>();

    public abstract void onCaptureCompleted(String mActiveCameraId, CaptureResult result);

    public abstract void resetState();

    public synchronized void addStateListener(T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        mStateListeners.add(listener);
    }

    public synchronized void removeStateListener(T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }

        mStateListeners.remove(listener);
    }

    protected Collection<T> getListeners() {
        return mStateListeners;
    }
}
