/*
 * Reads platform settings through reflection. getMethod resolves a public method by class and
 * method name, getInt and getString invoke android.os.SystemProperties statically, and
 * getMaxMMSSize invokes a messaging provider's getSettingValue. The lookup is repeated on every
 * call. When it fails, or when invoke throws one of the caught reflection exceptions, each reader
 * falls back to its default or 0 and logs through java.util.logging.
 */
package com.motorola.cameralib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemSetting {

    private static final String TAG = "SystemSetting";
    /**
     * Key/value logging is on for any build whose type is not "user", such as userdebug or eng.
     */
    private static final boolean DEBUG = !"user".equals(Build.TYPE);

    private static final String systemPropertiesPackage
            = "android.os.SystemProperties";

    private final static int MMS_MAX_HEADER_SIZE = 7100;
    private final static int MMS_MAX_TEXT_FOR_ALL_SLIDES = 5000;
    private final static int MMS_EXTRA_SPACE_WHILE_RECORDING_MEDIA = 500;
    /**
     * Sums to 12600. It is subtracted only when the total message size is the setting available.
     */
    private final static int MMS_OVERHEAD = MMS_MAX_HEADER_SIZE + MMS_MAX_TEXT_FOR_ALL_SLIDES
            + MMS_EXTRA_SPACE_WHILE_RECORDING_MEDIA;

    private static final String messagingPackage
            = "com.motorola.contracts.messaging.Provider";

    /**
     * Returns null rather than throwing when the class or method is missing. Only public methods
     * are found, and classes must match the parameter types exactly, e.g. int.class, not
     * Integer.class.
     */
    public static Method getMethod(final String packageName, final String method,
            final Class[] classes) {
        try {
            return (Class.forName(packageName)).getMethod(method, classes);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static int getInt(String key, int def) {
        final Class[] paramClasses = {String.class, int.class};
        try {
            Method method = SystemSetting.getMethod(systemPropertiesPackage, "getInt",
                    paramClasses);
            if (method != null) {
                // A null receiver invokes the static method, and its result replaces def. def
                // comes back unchanged if the method is missing or invoke throws a caught
                // exception.
                def = (Integer) method.invoke(null, key, def);
                if (DEBUG) {
                    Log.d(TAG, "Key:Value " + key + ":" + def);
                }
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        }
        return def;
    }

    public static String getString(String key, String def) {
        final Class[] paramClasses = {String.class, String.class};
        try {
            final Method method = SystemSetting.getMethod(systemPropertiesPackage, "get",
                    paramClasses);
            if (method == null) {
                // getMethod has already logged the reason the method is missing, so this path just
                // returns the caller's default.
                return def;
            }
            def = (String) method.invoke(null, key, def);
            if (DEBUG) {
                Log.d(TAG, "Key:Value " + key + ":" + def);
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        }
        return def;
    }

    public static int getMaxMMSSize(Context context) {
        int maxMMSSize = 0;
        // mms_max_media_size : value is maximum MMS size. In contrast,
        // mms_maximum_message_size :
        // value is maximum size of MMS including MMS overhead.
        final Class[] paramClasses = {String.class, Context.class};
        // A null Method means the provider class or method is absent, and the size is reported as
        // 0.
        Method method = SystemSetting.getMethod(messagingPackage, "getSettingValue",
                paramClasses);
        if (method == null) {
            return maxMMSSize;
        }
        String StrMaxMMSSize;
        try {
            StrMaxMMSSize = (String) method.invoke(null, "mms_max_media_size", context);
            if (StrMaxMMSSize != null) {
                // The media-size setting is used as is. A non-numeric value throws
                // NumberFormatException, which is not caught here and reaches the caller.
                maxMMSSize = Integer.valueOf(StrMaxMMSSize);
            } else {
                StrMaxMMSSize = (String) method.invoke(null, "mms_maximum_message_size", context);
                if (StrMaxMMSSize != null) {
                    // For example, a maximum message size of 307200 yields 307200 - 12600 =
                    // 294600, and any value below 12600 gives a negative result.
                    maxMMSSize = Integer.valueOf(StrMaxMMSSize);
                    // remove the overhead to get the media size
                    maxMMSSize -= MMS_OVERHEAD;
                }
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(SystemSetting.class.getName()).log(Level.SEVERE, null, ex);
        }
        return maxMMSSize;
    }
}
