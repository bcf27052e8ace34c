/*
 * Posts an inactivity trigger to the event handler once the camera has stayed in an idle state, or
 * in one of two photo roll states, for a configured delay. stateChanged arms the timer when one of
 * those states is entered and cancels it when one is left. The handler's callback runs
 * inactivityTimeoutExpired when the delayed message arrives. Whether the timer runs at all is read
 * from the settings once, at construction.
 */
package com.motorola.camera.ui;

import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.AbstractComponent;

import java.util.Collection;

public class InactivityComponent extends AbstractComponent
{
    private static final String TAG = InactivityComponent.class.getSimpleName();

    /**
     * Identifies the single delayed message, so removeMessages can cancel a pending timeout before
     * a new one is posted.
     */
    private static final int INACTIVITY_TIMEOUT = 0;
    private final int mInactivityDelay;
    private final int mInactivityLongDelay;

    /**
     * A Handler built without a Looper argument binds to the constructing thread's looper, so the
     * timeout callback runs on that thread. Any message it receives counts as expiry, and only
     * INACTIVITY_TIMEOUT is ever sent.
     */
    private Handler mHandler = new Handler(message -> {
        inactivityTimeoutExpired();
        return true;
    });
    private boolean mTimeoutEnabled;

    public InactivityComponent(View root,
                                  EventListener eventHandler)
    {
        super(root, eventHandler);

        Resources res = ARselfieApp.getInstance()
                                         .getResources();
        // Read once here, so a later change of the setting is not seen by this instance.
        mTimeoutEnabled = isInactivityEnabled();
        mInactivityDelay = res.getInteger(R.integer.setting_inactivity_timeout_value);
        mInactivityLongDelay = res.getInteger(R.integer.setting_inactivity_long_timeout_value);

        if(Util.DEBUG)
        {
            Log.d(TAG, "inactivity: enabled=" +
                       mTimeoutEnabled +
                       ", short=" +
                       mInactivityDelay +
                       ", long=" +
                       mInactivityLongDelay);
        }
    }

    @Override
    public void start()
    {
        super.start();
    }

    @Override
    public void stop()
    {
        super.stop();
    }


    /**
     * Restart the inactivity timer with the short timeout
     */
    private void restartInactivityTimer()
    {
        restartInactivityTimer(mInactivityDelay);
    }

    /**
     * Cancels any pending timeout first so at most one is queued, then posts a new one after delay
     * milliseconds. With the setting off nothing is cancelled or posted here, and when the short
     * delay is zero no message is posted, so the timer never fires.
     */
    private void restartInactivityTimer(int delay)
    {
        if(mTimeoutEnabled)
        {
            mHandler.removeMessages(INACTIVITY_TIMEOUT);
            if(mInactivityDelay != 0) //never timeout
            {
                mHandler.sendEmptyMessageDelayed(INACTIVITY_TIMEOUT, delay);
            }
        }
    }

    private boolean isInactivityEnabled()
    {
        return (boolean)SettingsManager.get(SettingsManager.ACTIVITY_TIMEOUT).getValue();
    }

    private void inactivityTimeoutExpired()
    {
        if(Util.DEBUG)
        {
            Log.d(TAG, "timeout expired");
        }
        mEventHandler.dispatchEvent(new Trigger(Trigger.Event.INACTIVE_TIMEOUT));
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor()
    {
        // Idle keys plus the empty and secure photo roll keys; stateChanged acts only on entering
        // or leaving these.
        return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys())
                                              .add(PhotoRollStates.PHOTO_ROLL_EMPTY_KEY, PhotoRollStates.PHOTO_ROLL_SECURE_KEY)
                                              .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent)
    {
        // Entering is tested first, so a change that enters one watched state and leaves another
        // restarts the timer rather than cancelling it.
        if(StateHelper.isEnteringIdle(changeEvent) ||
           changeEvent.isEntering(PhotoRollStates.PHOTO_ROLL_EMPTY_KEY) ||
           changeEvent.isEntering(PhotoRollStates.PHOTO_ROLL_SECURE_KEY))
        {
            restartInactivityTimer();
        }
        else if(StateHelper.isExitingIdle(changeEvent) ||
           changeEvent.isExiting(PhotoRollStates.PHOTO_ROLL_EMPTY_KEY) ||
           changeEvent.isExiting(PhotoRollStates.PHOTO_ROLL_SECURE_KEY))
        {
            // Leaving a watched state drops any pending timeout, so no trigger fires while outside
            // these states.
            mHandler.removeMessages(INACTIVITY_TIMEOUT);
        }
    }

}
