/*
 * Calls Intent.putExtra(String, IBinder) through reflection to attach a Binder to an intent. Any
 * failure, such as the method being absent, is logged and swallowed, and the intent is left
 * without the extra.
 */
package com.motorola.camera.env;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class IntentReflection {
    private static final String TAG = "IntentReflection";
    private static final String METHOD_PUT_EXTRA = "putExtra";

    public static void putExtra(Intent intent, String name, IBinder binder) {
        try {
            Method m = Intent.class.getDeclaredMethod(METHOD_PUT_EXTRA, String.class,
                    IBinder.class);
            m.invoke(intent, name, binder);
        } catch (Throwable t) {
            Log.w(TAG, "unable to invoke " + METHOD_PUT_EXTRA);
        }
    }
}
