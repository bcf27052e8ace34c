package com.motorola.camera.ui;

import android.view.MotionEvent;

/**
 * Event handler that generates events when we detect a "keyUp" / "keyDown"
 * event from touch events.
 */
public class DownUpDetector
{

    // ---------------------------------------- INTERNAL LISTENERS AND
    // INTERFACES ----------------------------------------

    public interface DownUpListener
    {
        /**
         * Called when the first touch goes down.
         */
        void onDown(MotionEvent event);

        /**
         * Called when the touch goes up or the gesture is cancelled.
         */
        void onUp(MotionEvent event);
    }

    // ---------------------------------------- MEMBER VARIABLES
    // ----------------------------------------

    /** Listener, which is the consumer of the translated key events */
    private DownUpListener mListener;

    /**
     * {@code true} if we just received a key down event, and haven't yet
     * received a key up.
     */
    private boolean mStillDown;

    // ---------------------------------------- PUBLIC METHODS
    // ----------------------------------------

    public DownUpDetector(DownUpListener listener)
    {
        mListener = listener;
    }

    // ---------------------------------------- MOTION EVENT HANDLING METHODS
    // ----------------------------------------

    private void setState(boolean state, MotionEvent event)
    {
        // Repeated downs or ups are collapsed here, so the listener sees strictly alternating
        // onDown/onUp calls and never two of the same in a row.
        if(state == mStillDown)
        {
            return;
        }

        mStillDown = state;
        if(mStillDown)
        {
            mListener.onDown(event);
        }
        else
        {
            mListener.onUp(event);
        }
    }

    public void onTouchEvent(MotionEvent event)
    {
        // Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP of
        // extra fingers fall to the default branch and never toggle the state.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                setState(true, event);
                break;

            // A cancelled gesture is reported as an up, so a consumer that saw onDown always gets
            // a matching onUp.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setState(false, event);
                break;
            default:
                break;
        }
    }

    public boolean isDown()
    {
        return mStillDown;
    }
}
