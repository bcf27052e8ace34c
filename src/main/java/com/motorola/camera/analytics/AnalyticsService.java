/*
 * Moves analytics events onto a dedicated background HandlerThread, where each event's Bundle is
 * turned into typed check-in entries and published through the app's content resolver. logEvent
 * wraps the event type, version and bundle in an EventRunnable and posts it as a message. The
 * handler callback then runs it on the worker thread, so events are published one at a time in the
 * order they were posted. Any bundle value that is not a String, Boolean, Integer, Double or Long
 * is logged and left out of the published event.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Service used as a proxy for writing data to analytics sources
 */
public class AnalyticsService {
    private static final String TAG = AnalyticsService.class.getSimpleName();
    private static final String MOT_CAMERA_STATS = "MOT_CAMERA_STATS";
    private static final int DEFAULT_MSG_TYPE = 1;

    /**
     * Volatile, so the handler assigned in the constructor is visible to any thread that later
     * calls logEvent.
     */
    private volatile Handler mServiceHandler;

    /**
     * Creates a dedicated thread for logging analytics events
     */
    public AnalyticsService() {
        final HandlerThread serviceThread = new HandlerThread(TAG);
        // getLooper waits until the started thread has prepared its looper, so start must run
        // first.
        serviceThread.start();
        final Looper serviceLooper = serviceThread.getLooper();
        mServiceHandler = new Handler(serviceLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // addRunnable is the only sender on this private handler, so every message's obj
                // is an EventRunnable; returning true marks the message as handled.
                final Runnable eventRunnable = (Runnable) msg.obj;
                eventRunnable.run();
                return true;
            }
        });
    }

    /**
     * Compiles and send the information into CheckIn
     * @param logEvent data to be sent
     * @param version the version of the event
     * @param data the data bundle
     */
    void logEvent(EventType logEvent, String version, Bundle data) {
        addRunnable(new EventRunnable(logEvent, version, data));
    }

    /**
     * Run the event
     * @param eventRunnable the runnable to execute
     */
    private void addRunnable(EventRunnable eventRunnable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(DEFAULT_MSG_TYPE, eventRunnable));
    }

    private static class EventRunnable implements Runnable {
        private EventRunnable(EventType eventType, String version, Bundle session) {
            mEventType = eventType;
            mBundle = session;
            mVersion = version;
        }

        private final EventType mEventType;
        private final String mVersion;
        private final Bundle mBundle;

        @Override
        public void run() {
            try {
                // The timestamp is taken when the runnable runs on the worker thread, not when
                // logEvent was called.
                final CheckinEvent checkinEvent = new CheckinEvent(MOT_CAMERA_STATS,
                        mEventType.name(),
                        mVersion, System.currentTimeMillis());

                // The runnable holds only a reference to the Bundle, so this reads the bundle's
                // contents as they are at run time.
                List<CheckInEntry> valuesToWrite = mapBundleToEntries(mBundle);

                if(Util.VERBOSE) {
                    Log.v(TAG, "CHECKIN EVENT:" + mEventType.name() + " version:" + mVersion);
                    // The sort happens only in verbose mode, so the logged entries appear in a
                    // stable order; otherwise they are written in the bundle's key iteration
                    // order.
                    Collections.sort(valuesToWrite);
                }

                for(CheckInEntry valuePair : valuesToWrite){
                    if(Util.VERBOSE) {
                        Log.v(TAG, "setValue:" + valuePair);
                    }
                    valuePair.setValue(checkinEvent);
                }

                checkinEvent.publish(ARselfieApp.getInstance().getContentResolver());
            } catch(UnsupportedException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Analytics not supported");
                }
            }
        }
    }

    private static List<CheckInEntry> mapBundleToEntries(Bundle bundle){
        final List<CheckInEntry> values = new ArrayList<>();
        for(String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            // A null value fails every instanceof test and maps to UNKNOWN, so it is logged and
            // skipped.
            final ValueType valueType = getType(value);
            if(Util.VERBOSE) {
                Log.v(TAG, "Key:" + key + " value:" + value + " valueType:" + valueType);
            }
            switch(valueType) {
                case STRING:
                    values.add(new CheckInEntry.CheckInStringEntry(key, (String) value));
                    break;
                case INTEGER:
                    // For example, putInt("CAPTURED_PICS", 3) comes back as Integer 3 and becomes
                    // a CheckInIntEntry with key CAPTURED_PICS.
                    values.add(new CheckInEntry.CheckInIntEntry(key, (Integer) value));
                    break;
                case LONG:
                    values.add(new CheckInEntry.CheckInLongEntry(key, (Long) value));
                    break;
                case BOOLEAN:
                    values.add(new CheckInEntry.CheckInBoolEntry(key, (Boolean) value));
                    break;
                case DOUBLE:
                    values.add(new CheckInEntry.CheckInDoubleEntry(key, (Double) value));
                    break;
                case UNKNOWN:
                    Log.d(TAG, "Unknown entry type for key:" + key);
                    break;
                default:
                    Log.d(TAG, "Unknown entry type for key:" + key);
            }
        }

        return values;
    }

    private enum ValueType {
        UNKNOWN, STRING, INTEGER, DOUBLE, LONG, BOOLEAN
    }

    private static ValueType getType(Object value) {
        if(value instanceof String){
            return ValueType.STRING;
        } else if(value instanceof Boolean) {
            return ValueType.BOOLEAN;
        } else if(value instanceof Integer) {
            return ValueType.INTEGER;
        } else if(value instanceof Double){
            return ValueType.DOUBLE;
        } else if(value instanceof Long){
            return ValueType.LONG;
        } else {
            // Every other type, including Float, Short, arrays and serialized enums, ends up here
            // and is never published.
            return ValueType.UNKNOWN;
        }
    }

    /**
     * The identifier for the type of top-level event
     */
    public enum EventType {
        /**
         * Each constant's name() is passed to CheckinEvent as the event name.
         */
        CAMERA_READY,
        CAMERA_SWITCHED,
        SHOT_TO_SHOT,
        POST_CAPTURE,
        FALSE_LAUNCH,
        USER_EXITED_APP,
        OBJECT_DETECTION
    }
}
