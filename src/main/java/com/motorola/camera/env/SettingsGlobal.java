/*
 * At class load, reads the zen mode setting key and three mode constants from
 * android.provider.Settings$Global by reflection, and records in zenModeAvailable whether all of
 * them were found. setZenMode and getZenMode use reflection to reach the service object wrapped by
 * the notification manager, then invoke that object's method of the same name. Every failure maps
 * to a fallback result, false or -1, instead of throwing. Callers should check zenModeAvailable
 * before using the public constants, which keep their default values when loading fails.
 */
package com.motorola.camera.env;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.Util;

import java.lang.reflect.Method;

public class SettingsGlobal {
    private static final String TAG = SettingsGlobal.class.getSimpleName();

    private static final String CLASS_SETTINGS_GLOBAL = "android.provider.Settings$Global";

    // Settings
    public static boolean zenModeAvailable;

    // Obtain Settings values from the class through reflection

    private static final String FIELD_ZEN_MODE_STR = "ZEN_MODE";
    private static final String FIELD_ZEN_MODE_OFF = "ZEN_MODE_OFF";
    private static final String FIELD_ZEN_MODE_IMPORTANT_INTERRUPTIONS = "ZEN_MODE_IMPORTANT_INTERRUPTIONS";
    private static final String FIELD_ZEN_MODE_NO_INTERRUPTIONS = "ZEN_MODE_NO_INTERRUPTIONS";

    public static String ZEN_MODE;
    public static int ZEN_MODE_OFF;
    public static int ZEN_MODE_IMPORTANT_INTERRUPTIONS;
    public static int ZEN_MODE_NO_INTERRUPTIONS;

    // Conditionally obtain Global Settings field values from the class through reflection
    static {
        // Fields are read in order and the flag is set last, so a failure part-way leaves earlier
        // fields assigned, later ones at their defaults, and the flag false.
        try {
            Class<?> settingsGlobalClazz = Class.forName(CLASS_SETTINGS_GLOBAL);
            ZEN_MODE = (String) settingsGlobalClazz.getDeclaredField(FIELD_ZEN_MODE_STR).get(null);
            ZEN_MODE_OFF = settingsGlobalClazz.getDeclaredField(FIELD_ZEN_MODE_OFF).getInt(null);
            ZEN_MODE_IMPORTANT_INTERRUPTIONS = settingsGlobalClazz.getDeclaredField(
                    FIELD_ZEN_MODE_IMPORTANT_INTERRUPTIONS).getInt(null);
            ZEN_MODE_NO_INTERRUPTIONS = settingsGlobalClazz.getDeclaredField(
                    FIELD_ZEN_MODE_NO_INTERRUPTIONS).getInt(null);
            zenModeAvailable = true;

        } catch (Throwable t) {
            Log.w(TAG, "unable to initialize class " + t);
            zenModeAvailable = false;
        }
    }

    public static boolean setZenMode(final Context context,
            final int zenMode, final String setterContext) {
        // Targets the three-argument setZenMode(int, Uri, String) overload and passes null for the
        // Uri.
        Object result = getAndInvokeNotificationServiceMethod(context, "setZenMode",
                new Class[] {
                        (int.class), (Uri.class),
                        (String.class)
                },
                new Object[] {
                        zenMode,
                        null, setterContext
                });
        // A null result, which means some lookup or invocation failed, becomes false.
        return (result != null) ? ((Boolean) result).booleanValue() : false;
    }

    public static int getZenMode(final Context context) {
        Object result = getAndInvokeNotificationServiceMethod(context, "getZenMode",
                null, null);
        // -1 signals that the service call could not be made, so it cannot be confused with a mode
        // read successfully through reflection.
        return (result != null) ? ((Integer) result) : (-1);
    }

    private static Object getAndInvokeNotificationServiceMethod(Context context,
            String methodName, Class[] paramTypes, Object[] params) {
        try {
            Object notificationService = context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing notification service is logged and treated as failure.
            if (notificationService == null) {
                Log.w(TAG, "Notification service object is null");
                return null;
            }
            // Returns the instance of the INotificationManager that is
            // wrapped by the NotificationManager instance.
            Method mNotificationServiceGetter = notificationService.getClass()
                    .getDeclaredMethod("getService");
            if (Util.DEBUG) {
                Log.d(TAG, "Notification service invoked");
            }
            Object mNotificationService = (Object) mNotificationServiceGetter.invoke(
                    notificationService);
            Method m = null;
            // getDeclaredMethod searches only the runtime class itself, not its superclasses, so
            // the named method must be declared on that exact class. A null paramTypes selects the
            // no-argument overload.
            Class notificationServiceClazz = mNotificationService.getClass();
            if (paramTypes == null) {
                m = notificationServiceClazz.getDeclaredMethod(methodName);
            } else {
                m = notificationServiceClazz.getDeclaredMethod(methodName, paramTypes);
            }
            if (Util.DEBUG) {
                Log.d(TAG, methodName + " method: " + m);
            }
            // getDeclaredMethod throws rather than returning null when nothing matches, so a
            // missing method ends up in the catch below.
            if (m != null) {
                return (params == null) ? m.invoke(mNotificationService)
                        : m.invoke(mNotificationService, params);
            }
            return null;
        } catch (Throwable e) {
            Log.e(TAG, "could not get notification service.");
            e.printStackTrace();
            return null;
        }

    }
}
