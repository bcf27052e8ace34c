/*
 * Tracks the system battery saver setting as one shared flag and tells registered listeners each
 * time it is refreshed. Callers bracket use with start and stop, which are reference counted. The
 * first start registers a broadcast receiver for power save mode changes and reads the current
 * mode at once; the last stop unregisters it. Each read stores the mode as the limited flag and
 * then notifies every listener, which can query the flag through isFeatureLimited or
 * isHandlerLimited.
 */
package com.motorola.camera.limitbrightness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.Util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BatterySaverLimiter {

    private static final String TAG = BatterySaverLimiter.class.getSimpleName();
    private BatterySaverReceiver mBatterySaverReceiver = new BatterySaverReceiver();
    private PowerManagerWrapper mPowerManager;
    private final Set<BatterySaverListener> mBatterySaverListeners = new CopyOnWriteArraySet<>();
    private boolean mLimited = false;
    /**
     * Start count; it is static but used only through the single instance.
     */
    private static int mRefCnt = 0;

    private BatterySaverLimiter() {
        mPowerManager = new PowerManagerWrapper(
                (PowerManager) ARselfieApp.getInstance().getSystemService(Context.POWER_SERVICE));
    }

    public synchronized void start() {
        mRefCnt += 1;
        if (mRefCnt == 1) {
            if (Util.DEBUG) {
                Log.d(TAG, "start limiters");
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            ARselfieApp.getInstance().registerReceiver(mBatterySaverReceiver, intentFilter);
            // The mode is read right away because the broadcast only arrives when the mode changes
            // later.
            processEvent();
        }
    }

    public synchronized  void stop() {
        mRefCnt -= 1;
        if (mRefCnt == 0) {
            if (Util.DEBUG) {
                Log.d(TAG, "stop limiters");
            }
            ARselfieApp.getInstance().unregisterReceiver(mBatterySaverReceiver);
        }
        // The clamp comes after the check. An extra stop at zero drops the count to -1, skips
        // unregistering and resets it to 0, so the next start registers again.
        mRefCnt = Math.max(mRefCnt, 0);
    }

    public static boolean isFeatureLimited() {
        boolean limited = false;
        // ORing into false leaves exactly the instance's flag, so this returns the same value as
        // isHandlerLimited.
        limited |= getInstance().isLimited();
        return limited;
    }

    public static synchronized boolean isHandlerLimited() {
        return getInstance().isLimited();
    }

    /**
     * The activity and the top bar each register one, and each is told of every change.
     */
    public static synchronized void registerListener(BatterySaverListener listener) {
        getInstance().mBatterySaverListeners.add(listener);
    }

    public static synchronized void unregisterListener(BatterySaverListener listener) {
        getInstance().mBatterySaverListeners.remove(listener);
    }

    private void processEvent() {
        boolean save_mode = mPowerManager.getPowerSaveMode();
        if (Util.DEBUG) {
            Log.d(TAG, "power save mode is " + save_mode);
        }
        limitFeatures(save_mode);
    }

    private synchronized void limitFeatures(boolean mode) {
        if (Util.DEBUG) {
            Log.d(TAG, "limit brightness to: " + mode);
        }
        // Listeners are notified on every read, even if the mode did not change, after the flag is
        // set and while this object's lock is held.
        setLimited(mode);
        for (BatterySaverListener listener : mBatterySaverListeners) {
            listener.onChange();
        }
    }

    private void setLimited(boolean value) {
        this.mLimited = value;
    }

    private boolean isLimited() {
        return mLimited;
    }

    /**
     * The holder class creates the instance on the first call, and class initialization makes that
     * happen only once.
     */
    public static BatterySaverLimiter getInstance() {
        return LazyLoader.INSTANCE;
    }

    public class BatterySaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            processEvent();
        }
    }


    public interface BatterySaverListener{
        void onChange();
    }

    private static class PowerManagerWrapper{
        private final PowerManager mPowerManager;

        private PowerManagerWrapper(PowerManager powerManager) {
            mPowerManager = powerManager;
        }

        private boolean getPowerSaveMode(){
            return mPowerManager.isPowerSaveMode();
        }
    }

    private static final class LazyLoader {
        private static final BatterySaverLimiter INSTANCE = new BatterySaverLimiter();
    }
}
