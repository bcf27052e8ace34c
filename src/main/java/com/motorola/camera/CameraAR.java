/*
 * Main activity of the selfie camera: it sets up a full-screen window, builds the Controller on
 * the main layout, and passes lifecycle, key, focus and permission events on to it. Each launch
 * intent's extras seed the session settings. Those settings are cleared on create, on a new intent
 * and on pause, except while a gallery review or a permission request is in progress. The
 * Controller calls back through the callback interface to launch activities, request permissions,
 * show the licenses dialog or close the app. Activity results, keyguard state, battery-saver
 * changes and storage-permission notices are turned into settings and window-flag changes here.
 */
package com.motorola.camera;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.limitbrightness.BatterySaverLimiter;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.settings.ReturnResult;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The Main Class of the Ar selfie application
 *
 *
 */
public class CameraAR extends ActivityBase implements Controller.ActivityCallbackInterface {

    private final static String        TAG                                         = "ARselfie";
    /**
     * Delay in milliseconds before the system UI is put back into low-profile mode after it
     * becomes visible again.
     */
    private static final long          LOW_PROFILE_DELAY                           = 3000;
    /**
     * Static and therefore shared across instances; it is reset to false on every resume and is
     * set by other code.
     */
    public static boolean              mPictureTaken                               = false;
    /**
     * Bit 27 (0x08000000), ORed into the window's private flags by reflection in
     * disableStatusBarGesture.
     */
    public static final int            PRIVATE_MOT_FLAG_DISABLE_SYSTEM_GESTURE_TOP_DOWN = 1 << 27;

    /**
     * Keys for the launch-intent extras read in checkIntent; the video-mode key is declared but
     * checkIntent does not read it.
     */
    private static final String MOTO_ARSELFIE_EXTRA_CAMERA        = "com.motorola.arselfie.intent.EXTRA_CAMERA";
    private static final String MOTO_ARSELFIE_EXTRA_STORAGE       = "com.motorola.arselfie.intent.EXTRA_STORAGE";
    private static final String MOTO_ARSELFIE_EXTRA_SHUTTER_TONE  = "com.motorola.arselfie.intent.EXTRA_SHUTTER_TONE";
    private static final String MOTO_ARSELFIE_EXTRA_CAPTURE_ACTION = "com.motorola.arselfie.intent.EXTRA_CAPTURE_ACTION";
    private static final String MOTO_ARSELFIE_EXTRA_VIDEO_MODE     = "com.motorola.arselfie.intent.EXTRA_VIDEO_MODE";
    private static final String MOTO_ARSELFIE_EXTRA_BRIGHTNESS     = "com.motorola.arselfie.intent.EXTRA_BRIGHTNESS";
    private static final String MOT_CAMERA                       = "motcamera";

    private static final String                        OSS_LICENSE_TEXT = "file:///android_asset/open_source_licenses.html";
    /**
     * Created in onCreate, set to null in onDestroy; every lifecycle and key callback between
     * those two points uses it.
     */
    private Controller                                 mController;
    /**
     * Created on the first licenses request and shown again on later requests; dismissed on pause.
     */
    private AlertDialog                                mAlertDialog;
    private AlertDialog                                mErrorDialog     = null;
    /**
     * Tracks the last focus state so onPause clears the keyguard flags only when the window had
     * focus.
     */
    private boolean                                    mWindowHasFocus;
    private int                                        mOrientation;
    /**
     * Set when the gallery is launched so onPause keeps the session settings; reset on resume.
     */
    private boolean                                    mGalleryReview   = false;
    private Handler                                    mHandler         = new Handler();
    /**
     * Set by checkPermission so leaving for the system permission dialog does not clear session
     * settings; reset on resume.
     */
    private boolean                                    mExitingForPermissions = false;
    /**
     * Kept only while a startActivityForResult launch is outstanding, so onActivityResult can read
     * the storage volume from the original intent.
     */
    private Util.ActivityLaunchRequestInfo             mLastActivityRequest  = null;
    /**
     * Storage choice taken from the launch intent, defaulting to 1 when the extra is absent.
     */
    private int                                        mStorage         = 1;
    /**
     * Becomes false once the user cancels the storage permission screen, and stays false for the
     * rest of this activity's life, so later notices do not prompt again.
     */
    private boolean                                    mForStoragePermission = true;

    private static final String METHOD_POWER_MGR_AUTO_BRIGHTNESS = "getAutomaticScreenBrightness";

    /**
     * Name of a LayoutParams field that adjustScreenBrightness writes by reflection; if the device
     * lacks the field, nothing is changed.
     */
    private final static String SCREEN_BRIGHTNESS = "autoBrightnessAdjustment";
    /**
     * Brightness boost passed in the launch intent; it stays 0 when the intent has no extras.
     */
    private float mBrightness = 0.0f;

    @Override
    protected void onCreate(Bundle savedState) {
        if (Util.DEBUG) {
            Log.d(TAG, "onCreate - enter");
        }
        // Multi-window is checked before anything else is set up, so the app can show a toast and
        // finish when it starts in split screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkMultiWindow();
        }

        // start kpi as soon as possible
        ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O);

        // These KPI timers start here and are ended elsewhere, except ON_CREATE, which ends at the
        // bottom of this method.
        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.ON_CREATE);
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.START_TO_HAL_OPEN);
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O);
            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.CAMERA_RECEIVER);
        }

        if (Util.DEBUG) {
             // Debug builds only: the VM policy uses penaltyDeath, so any VM policy violation
             // kills the process rather than only logging it.
             StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                    .detectDiskWrites().detectAll()
                    .penaltyLog().build());
             StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .penaltyLog().penaltyDeath().build());
        }

        super.onCreate(savedState);
        // The window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        getActionBar().hide();

        Window window = getWindow();
        // Full screen, drawing past the screen limits, turning the screen on and keeping it on all
        // apply to the whole activity lifetime.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera);
        if (Util.DEBUG) {
            Log.d(TAG, "contentView set");
        }

        // Needs the inflated layout, so it must run after setContentView and before the Controller
        // takes the main view group.
        adjustLayoutToRealScreenSize();
        mController = new Controller(this, (ViewGroup)findViewById(R.id.main));
        // Changes the attributes object returned by getWindow by ORing in the private gesture
        // flag; if the field is absent, it only logs.
        disableStatusBarGesture(window.getAttributes());

        // cleaning all sessionsettings here because onResume is too late
        SettingsManager.clearSessionSettings();
        // Runs after the clear so that values from the launch intent become this session's
        // settings rather than being wiped.
        checkIntent();

        // Listen to a storage permission request
        Notifier.getInstance().addListener(Notifier.TYPE.STORAGE_PERMISSION, mNotifierListener);

        // Copies the face-mask assets once per create, before the face-mask engine is resumed in
        // onResume.
        MotFaceMask.copyAsset(this);

        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.ON_CREATE);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onCreate - exit");
        }
    }

    @Override
    protected void onStart() {
        if (Util.DEBUG) {
            Log.d(TAG, "onStart - enter");
        }

        final ARselfieApp app = ARselfieApp.getInstance();
        // Result is discarded; the call is made for its side effect on the app object.
        app.getUserType();
        app.getAnalytics().setCallingActivity(getCallingActivity());

        final PermissionsManager pm = PermissionsManager.getInstance();
        // Permissions are refreshed before the Controller starts, so it sees the current grants.
        pm.updatePermissions(this);

        mController.onStart(this);

        // screen brightness boost up
        adjustScreenBrightness();

        super.onStart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkMultiWindow();
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onStart - exit");
        }
    }

    @Override
    protected void onResume() {

        // The timer may already be running from onCreate; it is only started here on a resume that
        // did not go through onCreate.
        if (!ARselfieApp.getInstance().getCameraKpi().contains(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O)) {
            // start kpi as soon as possible
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onResume - enter");
            Log.d(TAG, "version: "+ARselfieApp.getInstance().getAppVersion());
        }

        if (Util.KPI) {
            if (!ARselfieApp.getInstance().getCameraKpi().contains(CameraKpi.KPI.TOTAL_STARTUP_O)) {
                ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
            }
            if (!ARselfieApp.getInstance().getCameraKpi().contains(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O)) {
                ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O);
            }
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.ON_RESUME);
        }

        PermissionsManager pm = PermissionsManager.getInstance();
        pm.updatePermissions(this);

        super.onResume();
        KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isSecure = false;
        // Secure means the device is both locked and protected by a secure lock; an unlocked or
        // swipe-only lock counts as not secure.
        if (kgm.isKeyguardLocked() && kgm.isKeyguardSecure()) {
            isSecure = true;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "is secure :" + isSecure);
        }
        ARselfieApp.getInstance().setSecure(isSecure);

        // When launched over the lock screen, the screen is forced on, the keyguard is handled,
        // and a high-priority screen-off receiver finishes the activity so it does not stay above
        // the lock.
        if (kgm.isKeyguardLocked()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            disableKeyGuard(getWindow(), true);

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.setPriority(1000);
            registerReceiver(mSecureLaunchReceiver, filter);
        }

        mController.onResume();

        mOrientation = getResources().getConfiguration().orientation;

        // These flags reset every resume, so a gallery review or permission exit only protects
        // settings across the one pause that follows it.
        mGalleryReview = false;
        mPictureTaken = false;
        mExitingForPermissions = false;

        // Only resumes the face-mask engine if it was initialized earlier.
        if (MotFaceMask.getInstance().isInitialized()) {
            MotFaceMask.resume();
        }

        BatterySaverLimiter.registerListener(mBatteryLimiterListener);

        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.ON_RESUME);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onResume - exit");
        }
    }

    @Override
    protected void onPause() {
        if (Util.DEBUG) {
            Log.d(TAG, "onPause - enter");
        }

        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.ON_PAUSE);
        }

        super.onPause();

        mController.onPause();

        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }

        // Session settings survive the pause only when the app is leaving for the gallery or a
        // permission request, so those flows come back with the same state.
        if (!mGalleryReview && !mExitingForPermissions) {
            if (Util.DEBUG) {
                Log.d(TAG, "Not in gallery review, clear settings");
            }
            SettingsManager.clearSessionSettings();
        }

        if (mWindowHasFocus) {
            disableKeyGuard(getWindow(), false);
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        (getWindow().getDecorView()).setOnSystemUiVisibilityChangeListener(null);

        BatterySaverLimiter.unregisterListener(mBatteryLimiterListener);
        MotFaceMask.pause();

        if (Util.KPI) {
            ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.ON_PAUSE);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onPause - exit");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mController.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mController = null;

        try {
            // The receiver is only registered when resumed over a locked keyguard, so
            // unregistering can throw IllegalArgumentException, which is ignored.
            unregisterReceiver(mSecureLaunchReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore this exception as the secure receiver will be registered
            // only in secure lock
        }

        // Removes the listener added in onCreate so the Notifier does not call into a destroyed
        // activity.
        Notifier.getInstance().removeListener(Notifier.TYPE.STORAGE_PERMISSION, mNotifierListener);

        MotFaceMask.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;

        // The Controller gets the key first; the framework default runs only when it returns
        // false. onKeyUp follows the same order.
        result = mController.onKeyDown(event);

        // check base class if in doubt
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }

        return (result);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean result = false;

        result = mController.onKeyUp(event);

        // check base class if in doubt
        if (!result) {
            result = super.onKeyUp(keyCode, event);
        }

        return (result);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Only the orientation is tracked here; nothing else reacts to the change in this method.
        if (config.orientation != mOrientation) {
            if (Util.DEBUG) {
                Log.d(TAG, "orientation config change: " + config.orientation);
            }
            mOrientation = config.orientation;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (Util.DEBUG) {
            // Assumes the two arrays have the same length, as the framework supplies them.
            for (int i=0; i<permissions.length; i++) {
                Log.d(TAG, "Permission: "+permissions[i]+", Granted: "+(grantResults[i] == PackageManager.PERMISSION_GRANTED));
            }
        }

        PermissionsManager pm = PermissionsManager.getInstance();
        // Grants are re-read before the result is reported, so listeners of the request see the
        // updated state.
        pm.updatePermissions(this);

        pm.permissionRequestResult(requestCode);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mWindowHasFocus = hasFocus;
        if (Util.DEBUG) {
            Log.d(TAG, "window has focus: " + mWindowHasFocus);
        }
        // Focus gain tells the Controller and re-enters low-profile mode; focus loss only records
        // the state.
        if (mWindowHasFocus) {
            mController.windowHasFocus();
            hideSystemUi();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Util.DEBUG) {
            Log.d(TAG, "new intent received");
        }

        // Replaces the stored intent so checkIntent reads the new extras, not the ones from the
        // first launch.
        setIntent(intent);
        disableKeyGuard(getWindow(), true);

        // cleaning all sessionsettings here because onResume is too late
        SettingsManager.clearSessionSettings();
        checkIntent();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (Util.DEBUG) {
            Log.d(TAG, "onTrimMemory: " + level);
        }
    }

    private void disableKeyGuard(Window win, boolean disableKeyguard) {
        if (Util.DEBUG) {
            Log.d(TAG, "disable keyguard: " + disableKeyguard);
        }

        // With a secure lock the window is only shown over the keyguard; with an insecure lock the
        // keyguard is dismissed. Passing false clears both flags.
        if (disableKeyguard) {
            KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (kgm.isKeyguardSecure()) {
                win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
            else {
                win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        }
        else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void closeApplication(ReturnResult returnResult) {
        if (Util.DEBUG) {
            Log.d(TAG, "return result: " + returnResult);
        }

        // A null result finishes without setting any result; a result with an intent also carries
        // the current camera facing back to the caller.
        if (returnResult != null) {
            Intent data = returnResult.getIntent();
            if (data != null) {
                data.putExtra(
                        "com.motorola.arselfie.intent.EXTRA_CAMERA",
                        (Serializable)SettingsManager.get(SettingsManager.CAMERA_FACING).getValue());
                setResult(returnResult.getResult(), data);
            }
            else {
                setResult(returnResult.getResult());
            }
        }
        finish();
    }

    @Override
    public void checkPermission(int requestCode) {
        // Marked before the request so the pause caused by the system permission dialog keeps the
        // session settings.
        mExitingForPermissions = true;
        PermissionsManager pm = PermissionsManager.getInstance();
        pm.requestPermission(this, requestCode);
    }

    @Override
    public void displayLicensesDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // A WebView is inflated and loaded on each call, but only the first call's view is
        // attached to the dialog; later calls show the cached dialog.
        WebView webView = (WebView) inflater.inflate(R.layout.dialog_licenses, null);
        webView.loadUrl(OSS_LICENSE_TEXT);
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
        else {
            // OK and cancel both dispatch a BACK_KEY trigger, so the Controller leaves the
            // licenses state the same way whichever one closes the dialog.
            mAlertDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle(getString(R.string.action_licenses))
                    .setView(webView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            mController.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY)))
                    .setOnCancelListener(dialog ->
                        mController.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY)))
                    .show();
        }
    }

    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo activityRequestInfo) {
        if (Util.DEBUG) {
            Log.d(TAG, "launch request "+activityRequestInfo);
        }
        if (activityRequestInfo != null) {
            if (activityRequestInfo.className != null) {
                // A given class name is resolved inside this app's own package, replacing any
                // component on the intent.
                activityRequestInfo.intent.setClassName(getPackageName(), activityRequestInfo.className);
            }
            Bundle optsbundle = getActivityAnimationBundle();

            // NONE launches with no result expected, GALLERY launches with no result but keeps
            // settings across the pause, and every other code goes through startActivityForResult,
            // using the enum ordinal as the request code.
            switch (activityRequestInfo.requestCode) {
                case NONE:
                    try {
                        startActivity(activityRequestInfo.intent, optsbundle);
                    } catch (ActivityNotFoundException e) {
                        Notifier.getInstance().notify(
                                Notifier.TYPE.SHOW_TOAST,
                                R.string.dialog_activity_not_found);
                    }
                    break;
                case GALLERY:
                    mGalleryReview = true;
                    try {
                        Intent intent = activityRequestInfo.intent;

                        // getAutoBrightness returns -1 on failure, so the extra is only added when
                        // a real 0..1 value was read.
                        float brightness = getAutoBrightness();
                        if (brightness > -1) {
                            intent.putExtra("brightness", brightness);
                        }

                        if (activityRequestInfo.orientation != 0) {
                            // disableWindowRotation returns true in every case, so a nonzero
                            // orientation always adds the UID extra.
                            if (disableWindowRotation()) {
                                intent.putExtra(Intent.EXTRA_UID, MOT_CAMERA);
                            }
                        }
                        startActivity(intent, optsbundle);
                    } catch (ActivityNotFoundException e) {
                        Notifier.getInstance().notify(
                                Notifier.TYPE.SHOW_TOAST,
                                R.string.dialog_activity_not_found);
                    }
                    break;
                default:
                    try {
                        // Stored before the launch so onActivityResult can reach the original
                        // intent, which holds the storage volume for STORAGE_PERM.
                        mLastActivityRequest = activityRequestInfo;
                        startActivityForResult(activityRequestInfo.intent,
                                activityRequestInfo.requestCode.ordinal(), optsbundle);
                    } catch (ActivityNotFoundException e) {
                        Notifier.getInstance().notify(
                                Notifier.TYPE.SHOW_TOAST,
                                R.string.dialog_activity_not_found);
                    }

                    break;
            }
        }
    }

    private boolean disableWindowRotation() {
        boolean rotation = false;
        try {
            // Auto-rotate is on when the setting equals 1; if the setting is missing, rotation
            // stays false and only a debug log is written.
            if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                rotation = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Can't get ACCELEROMETER_ROTATION setting");
            }
        }
        // Only below Android O with auto-rotate on is the rotation animation set to jump-cut.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && rotation) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
            getWindow().setAttributes(winParams);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the location settings screen turns geo-tagging on, whatever the result
        // code.
        if (requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.SETTINGS_LOCATION.ordinal()) {
            SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE, true);
        } else if (requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.STORAGE_PERM.ordinal()
                && mLastActivityRequest != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "resultCode:" + resultCode);
            }
            // On OK, the URI returned by the access screen gets persisted read and write
            // permission, so access outlasts this process. On cancel, further storage prompts
            // stop.
            if (resultCode == RESULT_OK) {
                StorageVolume volume = mLastActivityRequest.intent
                        .getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
                if (Util.DEBUG) {
                    Log.d(TAG, "persisting storage permission for : " + volume.getUuid());
                }
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if (resultCode == RESULT_CANCELED) {
                mForStoragePermission = false;
            }
        }

        // Every result, including unknown codes, is mapped back to its launch request code and
        // recorded on the app before the pending request is cleared.
        ARselfieApp.getInstance().setActivityRequestCode(
        		Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE
        			.fromInt(requestCode));
        mLastActivityRequest = null;
    }

    private Bundle getActivityAnimationBundle() {
        // Fade-in and fade-out transitions are used for every launch made through
        // startActivity(ActivityLaunchRequestInfo).
        return ActivityOptions.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out).toBundle();
    }

    /**
     * Sizes the main layout to the real screen size and the sub layout
     * to the usable display size.
     */
    private void adjustLayoutToRealScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        Point size = new Point();

        // getRealSize includes system decoration areas, while getSize gives only the app-usable
        // area. For example, 1080x1920 real and 1080x1794 usable gives a main layout of 1080x1920
        // and a sub layout of 1080x1794.
        display.getRealSize(realSize);
        display.getSize(size);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.main);
        ViewGroup.LayoutParams params = rl.getLayoutParams();
        params.width = realSize.x;
        params.height = realSize.y;
        rl.setLayoutParams(params);

        RelativeLayout sub_rl = (RelativeLayout)findViewById(R.id.sub_main);
        ViewGroup.LayoutParams sub_params = sub_rl.getLayoutParams();
        sub_params.width = size.x;
        sub_params.height = size.y;
        sub_rl.setLayoutParams(sub_params);
    }


    private void adjustScreenBrightness() {
        /* Make sure persistedb is read */
        Setting setting = SettingsManager.get(SettingsManager.SCREEN_BRIGHTNESS_BUMP);
        // Forces the persisted value of the brightness-bump setting to be loaded, even though the
        // value applied below comes from the intent.
        setting.getPersistBehavior().performRead(setting);
        // When battery saver limits the feature, the boost is forced to 0 regardless of the intent
        // value.
        float brightness = BatterySaverLimiter.isFeatureLimited() ? 0f : mBrightness;

        try {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Reflection is used because the field is not public API; a missing or inaccessible
            // field leaves the window unchanged and only logs in debug builds.
            Field field = lp.getClass().getDeclaredField(SCREEN_BRIGHTNESS);
            field.setFloat(lp, brightness);
            window.setAttributes(lp);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "No display amp up for this device:" + e);
            }
        }
    }

    private void disableStatusBarGesture(WindowManager.LayoutParams attributes) {
        try {
            Field privateFlags = attributes.getClass().getDeclaredField("privateFlags");
            privateFlags.setAccessible(true);
            // ORs in bit 27 so any private flags already set on the window are kept.
            int newFlags = privateFlags.getInt(attributes)
                    | PRIVATE_MOT_FLAG_DISABLE_SYSTEM_GESTURE_TOP_DOWN;
            privateFlags.setInt(attributes, newFlags);
        } catch (NoSuchFieldException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "No such field to disable system gesture for status bar: " + e);
            }
        } catch (IllegalAccessException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Illegal access for field to disable system gesture for status bar:" + e);
            }
        }
    }

    private void hideSystemUi() {
        final View rootView = getWindow().getDecorView();
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (Util.DEBUG) {
                    Log.d(TAG, "visiblity:" +visibility);
                }
                // Visibility 0 means the system bars are shown again; low-profile mode is restored
                // after LOW_PROFILE_DELAY (3000 ms), and the call reinstalls this listener.
                if (visibility == 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideSystemUi();
                        }
                    }, LOW_PROFILE_DELAY);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void checkMultiWindow() {
        // Called both before super.onCreate and in onStart, so entering split screen at either
        // point shows a toast and finishes.
        if (isInMultiWindowMode()) {
            if (Util.DEBUG) {
                Log.d(TAG, "CameraAR doesn't support split screen! exit...");
            }
            ARselfieApp.getInstance().showToast(R.string.dialog_multiWindow_not_supported);
            finish();
        }
    }

    /**
     * Reads all capture mode related defaults
     */
    private void checkIntent() {
        final Intent intent = getIntent();
        if (Util.DEBUG) {
            Util.dump(TAG, intent);
        }
        // With no intent or no extras the method returns early, leaving the settings just cleared
        // by the caller and mBrightness unchanged.
        if (intent == null) {
            return;
        }

        Bundle args = intent.getExtras();
        if (args == null) {
            return;
        }

        try {
            // Defaults when an extra is missing: camera 0, storage 1, shutter tone on, capture
            // action 1, brightness 0.
            SettingsManager.set(SettingsManager.CAMERA_FACING, args.getInt(MOTO_ARSELFIE_EXTRA_CAMERA,
                    0));

            mStorage = args.getInt(MOTO_ARSELFIE_EXTRA_STORAGE,
                    1);
            if (Util.DEBUG) {
                Log.d(TAG, "Storage:" + mStorage);
            }
            SettingsManager.set(SettingsManager.STORAGE, mStorage);

            SettingsManager.set(SettingsManager.SHUTTER_TONE,
                    args.getBoolean(MOTO_ARSELFIE_EXTRA_SHUTTER_TONE,
                    true));

            SettingsManager.set(SettingsManager.CAPTURE_ACTION,
                    args.getInt(MOTO_ARSELFIE_EXTRA_CAPTURE_ACTION,
                    1));
            mBrightness = args.getFloat(MOTO_ARSELFIE_EXTRA_BRIGHTNESS, 0.0f);
        } catch (Exception e) {
            SettingsManager.set(SettingsManager.CAMERA_FACING, -1);
            SettingsManager.resetCamera();
        }
    }

    /**
     * Finishes the activity when the screen turns off while launched over the keyguard
     */
    private final BroadcastReceiver mSecureLaunchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so battery-saver changes re-apply the
     * brightness only while the activity is in the foreground.
     */
    private final BatterySaverLimiter.BatterySaverListener mBatteryLimiterListener = new BatterySaverLimiter.BatterySaverListener() {
        @Override
        public void onChange() {
            adjustScreenBrightness();
        };
    };

    /**
     * Requests storage permission when the Notifier reports it is needed.
     */
    Notifier.Listener mNotifierListener = (type, payload) -> {
        // Added in onCreate and removed in onDestroy; every other notification type is ignored.
        if (Notifier.TYPE.STORAGE_PERMISSION == type) requestStoragePermission();
    };

    private void requestStoragePermission() {
        if (Util.DEBUG) {
            Log.d(TAG, "For storage permission is:" + mForStoragePermission);
        }
        // Prompts only if the user has not cancelled before and the PermissionsManager reports
        // that storage permission is needed.
        if (mForStoragePermission && PermissionsManager.getInstance().needStoragePermission()) {
            StorageLocation currentLocation = Storage.getCurrentStorageLocation();
            if (Util.DEBUG) {
                Log.d(TAG, "Storage permission intent:" + currentLocation.getPermissionIntent());
            }
            // A null class name keeps the intent's own target, and the STORAGE_PERM code sends it
            // through startActivityForResult, so the grant is handled in onActivityResult.
            startActivity(new Util.ActivityLaunchRequestInfo(
                    currentLocation.getPermissionIntent(),
                    null,
                    Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.STORAGE_PERM
            ));

        }
    }

    public float getAutoBrightness() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        int brightness = -1;

        try {
            // Mode 1 is automatic brightness, read through a non-public PowerManager method by
            // reflection; otherwise the manual 0..255 brightness setting is used.
            if (1 == Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)) {
                Class[] getClasses = {};
                Method getAutoBrightnessMethod = PowerManager.class.getDeclaredMethod(METHOD_POWER_MGR_AUTO_BRIGHTNESS, getClasses);
                brightness = (int) getAutoBrightnessMethod.invoke(pm);
            } else {
                brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            }

            // Normalizes to 0..1; for example a raw brightness of 128 gives 128 / 255.0 ≈ 0.502.
            float normalizedBrightness = brightness / 255.0f;
            if (Util.DEBUG) {
                Log.d(TAG, "getAutomaticScreenBrightness: " + brightness + " " + normalizedBrightness);
            }

            return normalizedBrightness;

        } catch (NoSuchMethodException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "getAutomaticScreenBrightness: Method not found.");
            }
        } catch (Settings.SettingNotFoundException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "getAutomaticScreenBrightness: Setting not found.");
            }
        } catch (Exception e) {
            if (Util.DEBUG) {
                Log.e(TAG, "Exception calling getAutomaticScreenBrightness", e);
            }
        }
        // -1 marks failure (missing method, missing setting or any other exception), and callers
        // check for it before using the value.
        return -1.0f;
    }
}
