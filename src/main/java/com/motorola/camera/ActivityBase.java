/*
 * Base activity that reports each lifecycle step to the ARselfieApp singleton after calling the
 * framework's own handler. This is how the app's start and resume counts follow the activities.
 * Subclasses that override these methods must still call super, or the counts drift.
 */
package com.motorola.camera;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ActivityBase extends Activity {
    protected static final String TAG = ActivityBase.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Util.DEBUG) Log.d(TAG, this + " onCreate");
        ARselfieApp.getInstance().onActivityCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Util.DEBUG) Log.d(TAG, this + " onDestroy");
        ARselfieApp.getInstance().onActivityDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Util.DEBUG) Log.d(TAG, this + "   onPause");
        // Pausing any activity through here also clears every runnable pending on the app's shared
        // handler.
        ARselfieApp.getInstance().onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Util.DEBUG) Log.d(TAG, this + "   onResume");
        ARselfieApp.getInstance().onActivityResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Util.DEBUG) Log.d(TAG, this + "  onStart");
        ARselfieApp.getInstance().onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.DEBUG) Log.d(TAG, this + "  onStop");
        ARselfieApp.getInstance().onActivityStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public String toString() {
        // Prints only the hash code in braces, e.g. {12345}, which is what the lifecycle log lines
        // show as this.
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append(hashCode());
        sb.append('}');
        return sb.toString();
    }
}
