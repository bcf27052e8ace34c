/*
 * Lets the app build and publish check-in events through classes it reaches only by reflection. A
 * static initializer looks up the check-in class's four-argument constructor and publish method,
 * plus five typed setValue methods on the event class, and sets sOk only if every lookup succeeds.
 * Each instance holds one reflected object: the constructor creates it, the setValue overloads add
 * fields to it, and publish sends it through a ContentResolver. When the lookups failed or a
 * reflective call throws a checked reflection exception, the methods raise UnsupportedException,
 * giving callers a single failure path.
 */
package com.motorola.camera.analytics;

import android.content.ContentResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class wraps up the two hidden API classes used for check in events so that they
 * can be as much as possible abstracted from the users of this class.
 */
public class CheckinEvent {

    private static final String CHECKINEVENT_CLS = "com.motorola.android.provider.CheckinEvent";
    private static final String EVENT_CLS = "com.motorola.data.event.api.Event";

    private static final String PUBLISH = "publish";
    private static final String SETVALUE = "setValue";

    /**
     * These reflected handles are shared by every instance, are written only in the static
     * initializer, and are used only after sOk has been checked.
     */
    private static Constructor<?> sConstructorMtd;
    private static Method sPublishMtd;

    private static Method sSetValueStringMtd;
    private static Method sSetValueLongMtd;
    private static Method sSetValueDoubleMtd;
    private static Method sSetValueIntMtd;
    private static Method sSetValueBooleanMtd;

    /**
     * This flag stays false unless every lookup in the static block completes, and each public
     * member checks it first, so a device lacking either class gets UnsupportedException on every
     * call instead of touching an unset handle.
     */
    private static boolean sOk = false;

    /**
     * Holds the reflected check-in object this wrapper drives; it is created in the constructor
     * and is the receiver of every later publish and setValue invocation.
     */
    private Object mInstance;

    // initialized statically once
    static {
        try {
            // constructor for CheckinEvent(String, String, String, long)
            Class<?> checkinClass = Class.forName(CHECKINEVENT_CLS);
            // Long.TYPE asks for a primitive long parameter, not java.lang.Long, and
            // Constructor.newInstance unboxes the timestamp passed in later.
            sConstructorMtd = checkinClass.getDeclaredConstructor(String.class, String.class,
                                                                  String.class, Long.TYPE);

            // method publish(Object), called with a ContentResolver
            sPublishMtd = checkinClass.getDeclaredMethod(PUBLISH, Object.class);

            // method setValue(java.lang.String name, java.lang.String value)
            // and the setValue(s) for other data types
            Class<?> eventClass = Class.forName(EVENT_CLS);
            sSetValueStringMtd = eventClass.getDeclaredMethod(SETVALUE, String.class, String.class);
            sSetValueDoubleMtd = eventClass.getDeclaredMethod(SETVALUE, String.class, Double.TYPE);
            sSetValueLongMtd = eventClass.getDeclaredMethod(SETVALUE, String.class, Long.TYPE);
            sSetValueIntMtd = eventClass.getDeclaredMethod(SETVALUE, String.class, Integer.TYPE);
            sSetValueBooleanMtd = eventClass.getDeclaredMethod(SETVALUE, String.class, Boolean.TYPE);
            // Assigned only after the last lookup, so a NoSuchMethodException partway through
            // leaves sOk false even though some handles were already set.
            sOk = true;
        } catch (ClassNotFoundException e) {
            sOk = false;
        } catch (NoSuchMethodException e) {
            sOk = false;
        }
    }

    /**
     * Instantiate an instance of {@link CheckinEvent}
     * @param name Name for the event
     * @param category Event category
     * @param action Event action
     * @param timestamp Timestamp of the event
     * @throws UnsupportedException if not supported by the current
     * operating environment
     */
    public CheckinEvent(String name, String category, String action, Long timestamp) throws UnsupportedException{
        if (!sOk) {
            throw new UnsupportedException();
        }
        try {
            // Reflection failures become UnsupportedException, including
            // InvocationTargetException, which wraps an exception thrown by the constructor
            // itself, and the original cause is not kept.
            mInstance = sConstructorMtd.newInstance(name, category, action, timestamp);
        } catch (InstantiationException e) {
            throw new UnsupportedException();
        } catch (IllegalAccessException e) {
            throw new UnsupportedException();
        } catch (InvocationTargetException e) {
            throw new UnsupportedException();
        }
    }

    public void publish(ContentResolver contentResolver) throws UnsupportedException{
        if (!sOk) {
            throw new UnsupportedException();
        }
        if (null == mInstance) {
            return;
        }
        try {
            // The publish target was looked up with an Object parameter, so the ContentResolver is
            // passed untyped.
            sPublishMtd.invoke(mInstance, contentResolver);
        } catch (IllegalAccessException e) {
            throw new UnsupportedException();
        } catch (InvocationTargetException e) {
            throw new UnsupportedException();
        }
    }

    public void setValue(String key, String value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        }
        if (null == mInstance) {
            return;
        }
        try {
            sSetValueStringMtd.invoke(mInstance, key, value);
        } catch (IllegalAccessException e) {
            throw new UnsupportedException();
        } catch (InvocationTargetException e) {
            throw new UnsupportedException();
        }
    }

    public void setValue(String key, Long value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        }
        if (null == mInstance) {
            return;
        }
        try {
            sSetValueLongMtd.invoke(mInstance, key, value);
        } catch (IllegalAccessException e) {
            throw new UnsupportedException();
        } catch (InvocationTargetException e) {
            throw new UnsupportedException();
        }
    }

    public void setValue(String key, Double value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        }
        if (null == mInstance) {
            return;
        }
        try {
            // Method.invoke unboxes the Double to match the primitive double parameter found with
            // Double.TYPE, and the Long, Integer and Boolean overloads work the same way.
            sSetValueDoubleMtd.invoke(mInstance, key, value);
        } catch (IllegalAccessException e) {
            throw new UnsupportedException();
        } catch (InvocationTargetException e) {
            throw new UnsupportedException();
        }
    }

    public void setValue(String key, Integer value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        }
        if (null == mInstance) {
            return;
        }
        try {
            sSetValueIntMtd.invoke(mInstance, key, value);
        } catch (IllegalAccessException e) {
            throw new UnsupportedException();
        } catch (InvocationTargetException e) {
            throw new UnsupportedException();
        }
    }

    public void setValue(String key, Boolean value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        }
        if (null == mInstance) {
            return;
        }
        try {
            sSetValueBooleanMtd.invoke(mInstance, key, value);
        } catch (IllegalAccessException e) {
            throw new UnsupportedException();
        } catch (InvocationTargetException e) {
            throw new UnsupportedException();
        }
    }
}
