package com.motorola.camera.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class detects down, move, up, single tap and scale gestures.
 */
public class GestureRecognizer
{
    private static final String TAG = GestureRecognizer.class.getSimpleName();

    /**
     * Receives a MotionEvent.
     */
    public interface Listener
    {
        /**
         * @return Return true if the event is consumed, else false.
         */
        boolean onMove(MotionEvent event);

        /**
         * A "move" event is a press on the view, then moving causing the
         * current pointer location to be away from the original press location.
         * 
         * @return Return true if the event is consumed, else false.
         */
        boolean onScroll(float dx,
                         float dy,
                         float distanceX,
                         float distanceY,
                         PointF downPoint,
                         long downTime,
                         long currentTime);

        /**
         * A "fling" event is the user pressing the screen, moving a bit, and
         * then letting go of the screen, all with a single finger. The motion
         * of the user is 'skating' across the screen.
         * 
         * Criteria for a fling event is a minimum distance/delta/swipe away,
         * moving at a minimum velocity, and in under a certain amount of time.
         * All are deltas away from where the first pointer touched.
         * 
         * @param velocityX The X component of the velocity at the time the
         *            pointer goes up.
         * @param velocityY The Y component of the velocity at the time the
         *            pointer goes up.
         * @return Return true if the event is consumed, else false.
         */
        boolean onFling(float velocityX,
                        float velocityY);

        /**
         * A long press event is a press on the view for more than a minimum
         * amount of time.
         * 
         * @see android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
         */
        void onLongPress(float x,
                         float y,
                         long downTime,
                         long currentTime);

        /**
         * A tap is when the user presses on the view, then raises the finger
         * out of the view without activating other gestures such as a fling,
         * scroll, etc.
         * 
         * @return Return true if the event is consumed, else false.
         */
        boolean onSingleTapUp(float x,
                              float y,
                              long downTime,
                              long currentTime);

        /**
         * Happens for any action down event. The location is pixel location in
         * the view.
         */
        void onDown(MotionEvent event,
                    float x,
                    float y,
                    long downTime);

        /**
         * Happens when the user finishes a sequence of touch events. This may
         * be the end of: a fling, single tap, long press, etc. The location is
         * pixel location in the view.
         */
        void onUp(MotionEvent event,
                  long downTime,
                  long currentTime,
                  Trigger.TriggerType triggerType,
                  PointF location,
                  KeyEvent keyEvent);

        /**
         * Scaling events. The start of a scale gesture begins.
         * 
         * @return Whether or not the detector should consider this event as
         *         handled.
         */
        boolean onScaleBegin(float x,
                             float y);

        /**
         * Scaling events. Called when a scale event is received.
         * 
         * @return Return true if the event is consumed, else false.
         */
        boolean onScale(float span,
                        float focusX,
                        float focusY,
                        float scaleFactor);

        /**
         * Scaling events. Called when the user lifts fingers from the view.
         */
        void onScaleEnd();
    }

    private final Listener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final DownUpDetector mDownUpDetector;

    private float mScaleFactor = 1.0f;
    private boolean firstCancel;

    /**
     * Creates a new GestureRecognizer instance.
     * 
     * @param context A View's context.
     * @param listener The listener that will receive events from a MotionEvent.
     */
    public GestureRecognizer(Context context,
                             Listener listener)
    {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
        mScaleDetector = new ScaleGestureDetector(context, new MyScaleGestureListener());
        mDownUpDetector = new DownUpDetector(new MyDownUpListener());
    }

    /**
     * Method to set a scale factor on the outgoing MotionEvents. Applies a
     * constant scale factor to all events passed to the Listener.
     */
    public void setScaleFactor(float scale)
    {
        mScaleFactor = scale;
    }

    /**
     * This will get pinch / spread / fling / scroll etc. events and may also
     * get other events and modify them.
     * 
     * @param event See interface.
     */
    public void onTouchEvent(MotionEvent event)
    {
        // Compared against one ulp rather than with ==, so a factor that is 1.0 only up to
        // rounding skips the reflective call.
        if(Math.abs(mScaleFactor - 1.0f) > Math.ulp(1.0f))
        {
            try
            {
                // MotionEvent.scale is looked up by reflection on every call; if it is absent or
                // throws, the error is logged and the event goes on unscaled.
                Method scaleMethod = MotionEvent.class.getMethod("scale", float.class);
                // This scales the caller's event in place, so every detector below and the caller
                // itself see the scaled coordinates.
                scaleMethod.invoke(event, Float.valueOf(mScaleFactor));
            }
            catch(NoSuchMethodException | InvocationTargetException | IllegalAccessException ex)
            {
                Log.e(TAG, "MotionEvent.scale failed", ex);
            }
        }
        // The exact comparison means a move that carries pointer index bits is not routed to
        // onMove.
        if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // The listener gets its own copy, recycled right after the call, so it must not keep a
            // reference to the event it is passed.
            MotionEvent scaledEvent = MotionEvent.obtain(event);
            boolean handled = mListener.onMove(scaledEvent);
            scaledEvent.recycle();
            // A consumed move stops here, so the gesture, scale and down/up detectors never see
            // that move.
            if(handled)
            {
                return;
            }
        }

        // Only single-pointer events reach the gesture detector, so fling, scroll, long press and
        // tap apply to one finger only.
        boolean multiTouch = event.getPointerCount() > 1;
        if(!multiTouch)
        {
            mGestureDetector.onTouchEvent(event);
            // Re-arms the cancel, so each switch from one pointer to several sends exactly one
            // cancel to the gesture detector.
            firstCancel = true;
        }
        else if(firstCancel)
        {
            // When the gesture detector processes the event, it holds state
            // information. Inject a cancel event here to clear the state
            // since we are done with gesture detection.
            MotionEvent cancelEvent = MotionEvent.obtain(event.getEventTime(),
                                                         event.getEventTime(),
                                                         MotionEvent.ACTION_CANCEL,
                                                         event.getX(),
                                                         event.getY(),
                                                         0);
            // Sent once per multi-touch stretch, so a second finger cannot fire a late long press
            // or tap from the earlier single-finger state.
            mGestureDetector.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
            firstCancel = false;
        }
        // The scale and down/up detectors get every event, single or multi-touch, after any
        // scaling above.
        mScaleDetector.onTouchEvent(event);
        mDownUpDetector.onTouchEvent(event);
    }

    public boolean isDown()
    {
        return mDownUpDetector.isDown();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1,
                               MotionEvent e2,
                               float velocityX,
                               float velocityY)
        {
            if(Util.VERBOSE)
            {
                Log.v(TAG, "onFling");
            }

            // A dropped fling still returns true, so the detector treats it as handled.
            if(e1 == null || e2 == null)
            {
                Log.w(TAG, "Rx invalid fling event. Throwing it away!");
                return true;
            }

            return mListener.onFling(velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            if(Util.VERBOSE)
            {
                Log.v(TAG, "onLongPress");
            }

            if(e == null)
            {
                Log.w(TAG, "Rx invalid long press event. Throwing it away!");
                return;
            }

            mListener.onLongPress(e.getX(), e.getY(), e.getDownTime(), e.getEventTime());
        }

        @Override
        public boolean onScroll(MotionEvent e1,
                                MotionEvent e2,
                                float distanceX,
                                float distanceY)
        {
            if(Util.VERBOSE)
            {
                Log.v(TAG, "onScroll");
            }

            // The gesture detector may deliver a null event; drop such
            // scrolls instead of forwarding them.
            if(e1 == null || e2 == null)
            {
                Log.w(TAG, "Rx invalid scroll event. Throwing it away!");
                return true;
            }

            // The deltas are the total travel from the first down point, while distanceX and
            // distanceY are the step since the previous scroll.
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();
            // The step distances go into the listener's dx/dy and the total deltas into
            // distanceX/distanceY, so the names on the two sides do not line up.
            return mListener.onScroll(distanceX,
                                      distanceY,
                                      deltaX,
                                      deltaY,
                                      new PointF(e1.getX(), e1.getY()),
                                      e1.getDownTime(),
                                      e2.getEventTime());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if(Util.VERBOSE)
            {
                Log.v(TAG, "onSingleTapUp: " + e);
            }

            // Returns true for a null event, which marks the tap as handled without telling the
            // listener.
            if(e == null)
            {
                Log.w(TAG, "Rx invalid single tap  event. Throwing it away!");
                return true;
            }

            return mListener.onSingleTapUp(e.getX(), e.getY(), e.getDownTime(), e.getEventTime());
        }
    }

    private class MyDownUpListener implements DownUpDetector.DownUpListener
    {
        @Override
        public void onDown(MotionEvent event)
        {
            if(Util.VERBOSE)
            {
                Log.v(TAG, "onDown:" + event);
            }
            mListener.onDown(event, event.getX(), event.getY(), event.getDownTime());
        }

        @Override
        public void onUp(MotionEvent event)
        {
            if(Util.VERBOSE)
            {
                Log.v(TAG, "onUp:" + event);
            }

            PointF locationPx = new PointF(event.getX(), event.getY());
            // Touch ups always report TOUCH with a null key event; other trigger types reach onUp
            // from elsewhere.
            mListener.onUp(event,
                           event.getDownTime(),
                           event.getEventTime(),
                           Trigger.TriggerType.TOUCH,
                           locationPx,
                           null);
        }
    }

    private class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Indicates the start of a scaling gesture gets called once by the
         * framework when the event is detected.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            if(Util.VERBOSE)
            {
                Log.v(TAG, "onScaleBegin");
            }

            return mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
        }

        /**
         * Indicates an on going scaling gesture. Will be repeatedly called by
         * the framework between the onScaleBegin and onScaleEnd calls.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if(Util.VERBOSE)
            {
                Log.v(TAG, "onScale");
            }

            // The raw scale factor is the change since the last onScale call, not since
            // onScaleBegin.
            return mListener.onScale(detector.getCurrentSpan(),
                                     detector.getFocusX(),
                                     detector.getFocusY(),
                                     detector.getScaleFactor());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            if(Util.VERBOSE)
            {
                Log.v(TAG, "onScaleEnd");
            }

            mListener.onScaleEnd();
        }
    }
}
