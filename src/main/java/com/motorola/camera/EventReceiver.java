package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Class for receiving and registering events. It is a base class added to use
 * the android.content.BroadcastReceiver intuitively.
 */
public abstract class EventReceiver extends BroadcastReceiver {

    /**
     * Tracks registration so each call pair reaches the subclass at most once, since Android
     * rejects unregistering a receiver that is not registered.
     */
    private boolean mRegistered = false;

    /**
     * Register for the event
     * @param context The context from which to register for the events
     */
    public void registerForEvents(Context context) {
        // Repeated calls are no-ops until unregisterForEvents is called.
        if (!mRegistered) {
            register(context);
            mRegistered = true;
        }
    }

    /**
     * Unregister for the events
     * @param context The context from which to unregister for the events
     */
    public void unregisterForEvents(Context context) {
        // Safe to call without a prior register; nothing is passed to the subclass then.
        if (mRegistered) {
            unregister(context);
            mRegistered = false;
        }
    }

    /**
     * Implemented by the derived class to register for the
     * event.
     */
    protected abstract void register(Context context);

    /**
     * Implemented by the derived class to unregister for the
     * event.
     */
    protected abstract void unregister(Context context);
}
