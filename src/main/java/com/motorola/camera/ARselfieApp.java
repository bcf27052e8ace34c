/*
 * Holds app-wide state for the camera activities and publishes it through a static instance that
 * is set at the start of onCreate. ActivityBase forwards each lifecycle callback here. Start and
 * resume reference counts answer whether any activity is started or resumed. Every pause also
 * drops all pending work on the shared handler, ends the cold-start state and resets the launch
 * request code. Activities store screen geometry and the preview and touch keep-out rectangles
 * here for other code to read. At creation the app reads its version code and restores a ringer or
 * zen mode that an earlier run persisted.
 */
package com.motorola.camera;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.LocaleList;
import android.util.Log;
import android.widget.Toast;

import com.motorola.camera.analytics.AnalyticsHelper;
import com.motorola.camera.env.SettingsGlobal;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/*
 * App class to track app-wide resources
 */
public class ARselfieApp extends Application {

    public static final String TAG = ARselfieApp.class.getSimpleName();
    public static final String SETTINGS_PREF_NAME = "com.motorola.camera_preferences";

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static ARselfieApp sInstance;

    public static ARselfieApp getInstance() {
        return sInstance;
    }

    private static void setInstance(ARselfieApp app) {
        sInstance = app;
    }

    /**
     * True from onCreate until the first activity pause, and false from then on for the life of
     * the process.
     */
    public boolean mIsColdStart;
    private AnalyticsHelper mAnalytics;
    private CameraKpi mCameraKpi;
    private int mStartRefCount;
    private int mResumeRefCount;
    private boolean mSecure;
    private Point mRawSize = new Point();
    private Point mDisplaySize = new Point();
    private int mDisplayRotation;
    private Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE mActivityRequestCode =
            Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the app. postRunnable, postDelayed and removeCallbacksAndMessages all share this one
     * handler.
     */
    private Handler mHandler = new Handler();
    private Rect mPreviewRect = new Rect();
    private Rect mTouchKeepOut = new Rect();
    private boolean mMonkeyUser;
    private boolean mMotorolaUser;
    /**
     * Stays -1 if the package lookup in onCreate fails, and getAppVersion then returns -1.
     */
    private int mVersionNo  = -1;
    private boolean isBatterySaver;
    private Toast mToast;
    private boolean mPlayingTutorial;


    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before checkRingerMode, which reaches the app through getInstance in
        // isZenModeAvailable and in the zen calls.
        setInstance(this);

        mStartRefCount = 0;
        mResumeRefCount = 0;
        mSecure = false;
        mIsColdStart = true;
        mAnalytics = new AnalyticsHelper();
        try {
            mVersionNo = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            if (Util.VERBOSE) Log.v(TAG, "Exception", e);
        }
        checkRingerMode();
    }
    /**
     * Accessor to the KPI class
     *
     * @return the shared CameraKpi instance
     */
    public CameraKpi getCameraKpi() {
        // Created lazily on the first request and then shared by every caller, so all listeners
        // and open records live in one object.
        if (mCameraKpi == null) {
            mCameraKpi = new CameraKpi();
        }
        return mCameraKpi;
    }

    /**
     * Called from ActivityBase.onStart()
     */
    public void onActivityStart() {
        mStartRefCount++;
    }

    /**
     * Called from ActivityBase.onStop()
     */
    public void onActivityStop() {
        mStartRefCount--;

        // Clamping stops an unmatched stop from making the count negative. A count of -1 would
        // make the next start bring it only to 0, so isCameraActivityStarted would report false.
        if (mStartRefCount <= 0) {
            mStartRefCount = 0;
        }
    }

    /**
     * Called from ActivityBase.onResume()
     */
    public void onActivityResume() {
        mResumeRefCount++;
    }

    /**
     * Called from ActivityBase.onPause()
     */
    public void onActivityPause() {
        // Any runnable still queued through postRunnable or postDelayed is discarded when any
        // activity pauses, whichever activity posted it.
        removeCallbacksAndMessages();

        mResumeRefCount--;

        if (mResumeRefCount <= 0) {
            mResumeRefCount = 0;
        }

        mIsColdStart = false;
        mActivityRequestCode = Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE;
    }

    /**
     * Is any camera activity currently resumed?
     *
     * @return true if at least one activity is resumed
     */
    public boolean isCameraActivityRunning() {
        return (mResumeRefCount > 0);
    }

    /**
     * Used to determine if the activity is active or not.  Use in combination with
     * isFinishing() if checking for termination pending
     *
     * @return true if the activity is not shutdown
     */
    public boolean isCameraActivityStarted() {
        return (mStartRefCount > 0);
    }

    public void setScreenParameters(Point rawSize, Point displaySize, int rotation) {
        mDisplayRotation = rotation;
        // A null display size becomes an empty point. A null raw size, or one with a zero
        // dimension, is replaced by the display size object itself, so hasSoftTSB then returns
        // false.
        mDisplaySize = (displaySize != null) ? displaySize : new Point();
        mRawSize = (rawSize != null &&
                rawSize.x != 0 && rawSize.y !=0) ? rawSize : mDisplaySize;

        if (Util.DEBUG) Log.d(TAG, "setScreenParameters - > RawSize:" + mRawSize +
                                    " DisplaySize:" + mDisplaySize +
                                    " DisplayRotation:" + mDisplayRotation);
    }


    public int getRotation() {
        return mDisplayRotation;
    }

    public Point getDisplaySize() {
        return mDisplaySize;
    }

    public Point getRawSize() {
        return mRawSize;
    }
    public boolean hasSoftTSB() {
        // True when the raw and display sizes differ, e.g. raw 1080x2340 against display
        // 1080x2214.
        return !mRawSize.equals(mDisplaySize.x, mDisplaySize.y);
    }
    public boolean isLargeScreen() {
        if (mRawSize == null) return false;
        if (mRawSize.x == 0) return false;
        // Compares the ratio of y to x: 1080x2160 gives 2.0 and returns true, while 1080x1920
        // gives about 1.78 and returns false. A zero x returns false before any division.
        return ((float)mRawSize.y / (float)mRawSize.x  >= 2.0f);
    }

    public void setActivityRequestCode(Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE code) {
        mActivityRequestCode = code;
    }

    public Rect getPreviewRect() {
        return mPreviewRect;
    }

    public void setPreviewRect(Rect rect) {
        mPreviewRect = (rect != null) ? rect : new Rect();
    }

    public Rect getTouchKeepOut() {
        return mTouchKeepOut;
    }

    public void setTouchKeepOut(Rect rect) {
        mTouchKeepOut = (rect != null) ? rect : new Rect();
    }

    public SharedPreferences getPreferences() {
        // Always opens the same named private preference file, whichever instance makes the call.
        return getInstance().getSharedPreferences(SETTINGS_PREF_NAME, MODE_PRIVATE);
    }

    public AnalyticsHelper getAnalytics() {
        return mAnalytics;
    }

    public boolean isUserAMotorolan() {
        return mMotorolaUser;
    }

    public boolean isSecure() {
        return mSecure;
    }

    public void setSecure(boolean secure) {
        mSecure = secure;
    }
    public void postRunnable(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        mHandler.postDelayed(runnable, delay);
    }

    public void removeCallbacksAndMessages() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Fills the user flags, including the one isUserAMotorolan returns, which stays false until
     * this is called. A new AuthManager is built on each call, so each call sees the accounts
     * present at that moment.
     */
    public void getUserType() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        mMonkeyUser = ActivityManager.isUserAMonkey();
        AuthManager authManager = new AuthManager(this);
        mMotorolaUser = authManager.isUserAMotorolan();
    }

    public Point getNavBarSize() {
        Point navPoint = new Point();

        Resources res = getResources();
        // Looks up the framework dimensions by name. A missing resource leaves that component at
        // 0, so the result is (width, height) with 0 for any value not found.
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navPoint.set(0, res.getDimensionPixelSize(resourceId));
        }
        resourceId = res.getIdentifier("navigation_bar_width", "dimen", "android");
        if (resourceId > 0) {
            navPoint.set(res.getDimensionPixelSize(resourceId), navPoint.y);
        }

        return navPoint;

    } // getNavBarSize


    public int getAppVersion() {
        return mVersionNo;
    }


    public boolean isZenModeAvailable() {
        // Requires both settings permissions, granted to this process or its caller, plus the
        // SettingsGlobal flag. If any of these is missing, checkRingerMode falls back to
        // AudioManager.
        return (getInstance().checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                getInstance().checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                SettingsGlobal.zenModeAvailable);
    }

    /**
     * Check if a ringer mode was persisted from a previous run and, if so,
     * restore the ringer.
     */
    private void checkRingerMode() {
        Setting<Integer> ringer = SettingsManager.get(SettingsManager.RINGER_MODE);
        // Loads the stored value through the setting's own persistence so that it can be compared
        // with the default.
        ringer.getPersistBehavior().performRead(ringer);
        Integer ringerMode = (Integer)ringer.getValue();

        /*
         *  if ringer mode persisted from last app run then restore it
         */
        if ((ringerMode != null) && (!ringerMode.equals(ringer.getDefaultValue()))) {
            // The setting is put back to its default before the ringer is touched. This consumes
            // the stored value, so a later start does not restore it again.
            SettingsManager.set(SettingsManager.RINGER_MODE, ringer.getDefaultValue());

            if (Util.DEBUG) Log.d(TAG, "Found persisted RingerModeSetting, restoring ringer mode.");

            if (isZenModeAvailable()) {
                int zenMode = SettingsGlobal.getZenMode(getInstance());
                // Zen mode is changed only while it is at no-interruptions, so a mode chosen in
                // the meantime is left alone. The saved ringer value is what gets passed to
                // setZenMode.
                if (SettingsGlobal.ZEN_MODE_NO_INTERRUPTIONS == zenMode) {
                    SettingsGlobal.setZenMode(getInstance(), ringerMode, TAG);
                }
            } else {
                AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                // In the same way, the ringer is restored only while it is still silent.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(ringerMode);
                }
            }
        }

    } // checkRingerMode

    public void showToast( int resourceId) {
        // One Toast is kept and updated in place, so a new message replaces the text of the
        // earlier one instead of creating another Toast.
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(resourceId);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    public void showToast(String message) {
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(message);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    public void setPlayingTutorial(boolean playing) {
        mPlayingTutorial = playing;
    }

    public boolean isPlayingTutorial() {
        return mPlayingTutorial;
    }

    public static final List<String> LOCALES_RTL =
            Collections.unmodifiableList(Arrays.asList("ar", "fa", "iw", "ur"));

    public boolean isRtlLanguage() {
        LocaleList locales = getResources().getConfiguration().getLocales();
        // Checks only the first, highest-priority locale, and compares it by its language code.
        return LOCALES_RTL.contains(locales.get(0).getLanguage());
    }

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }
}
