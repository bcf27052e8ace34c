/*
 * Wraps a generic Fsm keyed by StateKey and drives it through an Android Handler. A Builder
 * gathers CameraState objects, and the constructor adds them to the Fsm, sets AUTO_ADVANCE as the
 * auto-transition trigger and gives the Fsm an FsmContext that points back here. sendTrigger and
 * sendNotify post their work to the handler, so triggers and notifications run one at a time on
 * its thread. handleEvent instead feeds a trigger straight into the Fsm on the caller's thread.
 */
package com.motorola.camera.fsm.camera;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.motorola.camera.Notifier;
import com.motorola.camera.fsm.Fsm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CameraFsm implements iCameraFsm<Trigger> {
    private final static String TAG = "CameraFsm";
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread is where posted triggers and notifications run.
     */
    private Handler mHandler = new Handler();
    Fsm<Trigger, StateKey, FsmContext> mCameraFsm;

    protected CameraFsm(@NonNull Builder<?> builder) {
        // The state count passed to Fsm is the number of Key values, and FsmContext receives this
        // object so its sendTrigger and sendNotify calls come back through here.
        mCameraFsm = new Fsm<>(new FsmContext(this), StateKey.Key.values().length);

        // States are added in the order they were given to the builder.
        for (CameraState state : builder.mStates) {
            mCameraFsm.addState(state);
        }

        mCameraFsm.setAutoTransitionEvent(new Trigger(Trigger.Event.AUTO_ADVANCE));
    }

    @Override
    public void sendTrigger(final Trigger trigger) {
        // Triggers are always handled on the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleEvent(trigger);
            }
        });
    }

    /**
     * Allows a non-state object within the FSM to send notifications on the handler's thread
     * @param type The type of notification to send
     * @param value The values to attach to the notification
     */
    @Override
    public void sendNotify(final Notifier.TYPE type, final Object value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Notifier.getInstance().notify(type, value);
            }
        });
    }

    public boolean handleEvent(Trigger trigger) {
        // Runs synchronously, passes the trigger together with its own data, and returns whatever
        // the Fsm reports.
        return mCameraFsm.handleEvent(trigger, trigger.getData());
    }

    public void addStateListener(@NonNull StateChangeListener listener, @NonNull Collection<StateKey> keysToListenFor) {
        mCameraFsm.addChangeListener(listener, keysToListenFor);
    }

    public void removeStateListener(@NonNull StateChangeListener listener, @NonNull Collection<StateKey> keysToRemove) {
        mCameraFsm.removeChangeListener(listener, keysToRemove);
    }

    public static Builder<?> builder() {
        return new Builder<CameraFsm>() {
            @Override
            public CameraFsm build() {
                return new CameraFsm(this);
            }
        };
    }

    public static abstract class Builder<T extends CameraFsm> {
        private final Set<CameraState> mStates;

        protected Builder() {
            mStates = new LinkedHashSet<>(1);
        }

        public Builder<T> addState(CameraState state) {
            mStates.add(state);
            return this;
        }

        public abstract T build();
    }
}
