/*
 * Drives the camera app's lifecycle around a state machine: activity lifecycle calls and outside
 * events become Trigger events sent to the FSM, while listeners registered with the FSM react to
 * states being entered and exited. onStart must run first; it stores the activity callback,
 * creates the location and orientation components and the UI, registers listeners, then sends
 * INIT. Its own state listener starts location, orientation and storage updates when
 * initialization reaches the characteristics step, stops them when the app starts closing, asks
 * for permissions when a permission state is entered, and closes the activity when the main or
 * error state exits.
 */
package com.motorola.camera;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraFsmFactory;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.limitbrightness.BatterySaverLimiter;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.ReturnResult;
import com.motorola.camera.ui.SettingSoundPlayer;
import com.motorola.camera.ui.UI;
import com.motorola.camera.ui.UIManager;
import com.motorola.camera.ui.widgets.AlertPopup;

import java.util.Collection;

/**
 * This is the controller. It manages the camera state machine, and routes events to it.
 * It also manages the lifecycle of other components.
 */
public class Controller implements EventListener, SaveListener {
    private static final String TAG = "MotoCameraController";
    private Activity mActivityContext = null;
    private UI mUI = null;
    private LocationManager mLocation;
    private ViewGroup mRootView = null;
    private ActivityCallbackInterface mActivityCallback = null;
    private OrientationEvent mOrientationEventListener = null;
    /**
     * True between registerListeners and unregisterListeners; it keeps location, orientation and
     * storage registration from happening twice when the FSM enters the same states again.
     */
    private boolean mRegistered = false;
    /**
     * Bound to the looper of the thread that constructs the controller; onSaveError and the
     * permission popup post work here so it runs on that thread.
     */
    private Handler mHandler = new Handler();
    private static final String URI_PACKAGE = "package:";
    /**
     * Built once per controller and never replaced; every listener registration and every Trigger
     * goes to this machine.
     */
    private final CameraFsm mCameraFsmNew;

    public Controller(Activity activity, ViewGroup rootView) {
        if (Util.DEBUG) {
            Log.d(TAG, "constructor - enter");
        }

        mRootView = rootView;
        // The returned instance is discarded; the call only makes sure the notifier singleton has
        // been obtained before the FSM is used.
        Notifier.getInstance();
        mCameraFsmNew = CameraFsmFactory.createFsm();
        // mStateChangeListener is set by a field initializer, so it already exists here even
        // though mActivityContext is not yet set; the listener only reads the activity later, when
        // states change.
        registerStateChangeListener(mStateChangeListener);
        mActivityContext = activity;
    }

    public void onStart(ActivityCallbackInterface activityCallback) {
        if (Util.DEBUG) {
            Log.d(TAG, "start() - enter");
        }

        mActivityCallback = activityCallback;
        // Stores the real and usable display sizes plus the rotation on the application object
        // before the components and the UI are built.
        setScreenParameters();

        if (Util.VERBOSE) {
            Log.v(TAG, "stateMachine started");
        }

        // Must come before the INIT trigger below, because the state listener calls
        // registerListeners on entering the characteristics state, and that uses mLocation and
        // mOrientationEventListener.
        createComponents();

        // The UI is created and registered with the FSM only on the first start; later starts
        // reuse it and only call start again.
        if (mUI == null) {
            mUI = new UIManager(this, mRootView);
            registerStateChangeListener((StateChangeListener) mUI);
        }

        mUI.start();
        // Paired with the unregister call in onStop.
        registerStateChangeListener(ARselfieApp.getInstance().getAnalytics());
        SaveImageService.addSaveListener(this);
        BatterySaverLimiter.getInstance().start();
        if (Util.DEBUG) {
            Log.d(TAG, "controller UI manager created.");
            Log.d(TAG, "start() - exit");
        }
        // Sent last, so the UI, analytics and save listener are all registered before the FSM
        // begins initializing.
        mCameraFsmNew.handleEvent(new Trigger(Trigger.Event.INIT));
    }

    /**
     * Releases the setting sound player and tells the FSM to close before pausing the UI; onResume
     * reverses these steps in the opposite order and sends INIT again.
     */
    public void onPause() {
        SettingSoundPlayer.uninitSettingSoundPlayer();
        mCameraFsmNew.handleEvent(new Trigger(Trigger.Event.CLOSE_APP));
        if (mUI != null) {
            mUI.pause();
        }
    }

    public void onResume() {
        if (mUI != null) {
            mUI.resume();
        }
        SettingSoundPlayer.initSettingSoundPlayer(
                ARselfieApp.getInstance());
        // INIT is sent on every resume, not only in onStart, so initialization runs again after
        // each pause.
        mCameraFsmNew.handleEvent(new Trigger(Trigger.Event.INIT));
    }

    /**
     * Undoes the three registrations made near the end of onStart; the UI listener and the
     * controller's own FSM listener stay registered.
     */
    public void onStop() {
        unregisterStateChangeListener(ARselfieApp.getInstance().getAnalytics());
        SaveImageService.removeSaveListener(this);
        BatterySaverLimiter.getInstance().stop();
    }

    public interface Actions {
        void start(Context context);
        void stop(Context context);
    }

    /**
     * Each component is created once and kept across stop/start cycles; registerListeners and
     * unregisterListeners only turn its listening on and off.
     */
    private void createComponents() {
        if (mLocation == null) {
            mLocation = new LocationManager();
        }
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEvent(mActivityContext);
        }
    }

    /**
     * Called from the state listener on entering the characteristics step of initialization; the
     * mRegistered guard turns repeated entries into no-ops.
     */
    private void registerListeners() {
        if (mRegistered) {
            return;
        }

        mLocation.startLocationUpdates(ARselfieApp.getInstance());
        mOrientationEventListener.enable();
        Storage.getInstance();
        Storage.register(mActivityContext);
        mRegistered = true;
    }

    /**
     * Called on entering an app-closing state; it does nothing unless registerListeners has run
     * since the last unregister.
     */
    private void unregisterListeners() {
        if (!mRegistered) {
            return;
        }

        mLocation.stopLocationUpdates();
        mOrientationEventListener.disable();
        Storage.getInstance();
        Storage.unregister(mActivityContext);
        mRegistered = false;
    }

    /**
     * getRealSize gives the full display including the navigation bar area and getSize gives the
     * part available to the app, so the two differ by the navigation bar; both follow the current
     * rotation.
     */
    private void setScreenParameters() {
        Display display = mActivityContext.getWindowManager().getDefaultDisplay();
        Point screenSizeWithNavBar = new Point();
        Point screenSizeWithoutNavBar = new Point();

        display.getRealSize(screenSizeWithNavBar);
        display.getSize(screenSizeWithoutNavBar);
        ARselfieApp.getInstance().setScreenParameters(screenSizeWithNavBar,
                screenSizeWithoutNavBar,
                display.getRotation());
    }

    /**
     * Returns false, leaving the key unhandled, until onStart has created the UI.
     */
    public boolean onKeyDown(KeyEvent event) {
        return mUI != null && mUI.onKeyDown(event);
    }

    public boolean onKeyUp(KeyEvent event) {
        return mUI != null && mUI.onKeyUp(event);
    }

    public void windowHasFocus() {
        if (mUI != null) {
            mUI.windowHasFocus();
        }
    }

    @Override
    public void registerStateChangeListener(StateChangeListener listener) {
        // Null listeners, and listeners whose state collection is null or empty, are skipped
        // without error. getStatesToListenFor is called up to three times, so a listener must
        // return the same states on each call.
        if (listener != null) {
            if (listener.getStatesToListenFor() != null && listener.getStatesToListenFor().size() > 0) {
                mCameraFsmNew.addStateListener(listener, listener.getStatesToListenFor());
            }
        }
    }

    @Override
    public void registerStateChangeListener(StateChangeListener[] listener) {
        if (listener == null) {
            return;
        }

        // Each element goes through the single-listener overload, so null entries and listeners
        // without states are skipped.
        for (StateChangeListener stateChangeListener : listener) {
            registerStateChangeListener(stateChangeListener);
        }
    }

    @Override
    public void unregisterStateChangeListener(StateChangeListener listener) {
        // Removal uses the states the listener reports now, so they must match the ones it
        // reported at registration.
        if (listener != null) {
            if (listener.getStatesToListenFor() != null && listener.getStatesToListenFor().size() > 0) {
                mCameraFsmNew.removeStateListener(listener, listener.getStatesToListenFor());
            }
        }
    }

    @Override
    public void unregisterStateChangeListener(StateChangeListener[] listener) {
        if (listener == null) {
            return;
        }

        for (StateChangeListener stateChangeListener : listener) {
            unregisterStateChangeListener(stateChangeListener);
        }
    }

    /**
     * Requires onStart to have run, since the orientation listener is created in createComponents.
     */
    public void registerForRotationEvents(OrientationEvent.OnRotationChangeListener listener) {
        mOrientationEventListener.addOnRotationChangeListener(listener);
    }

    public void deregisterForRotationEvents(OrientationEvent.OnRotationChangeListener listener) {
        mOrientationEventListener.removeOnRotationChangeListener(listener);
    }

    /**
     * Screen sizes are refreshed first, so the stored dimensions match the new rotation before the
     * UI and the orientation listener are told about it.
     */
    public void orientationChanged(int degree) {
        setScreenParameters();
        if(mUI != null) {
            mUI.orientationChanged(degree);
        }
        if(mOrientationEventListener != null) {
            mOrientationEventListener.displayChanged();
        }
    }

    @Override
    public boolean dispatchEvent(Trigger trigger) {
        // Returns the FSM's result for the trigger unchanged.
        return mCameraFsmNew.handleEvent(trigger);
    }

    public interface ActivityCallbackInterface {
        void closeApplication(ReturnResult result);
        void startActivity(Util.ActivityLaunchRequestInfo launchRequestInfo);
        void checkPermission(int requestCode);
        void displayLicensesDialog();
    }

    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo launchRequestInfo) {
        // Drops the request if onStart has not yet supplied a callback, whereas checkPermission
        // and displayLicensesDialog require one to be set.
        if(mActivityCallback != null) {
            mActivityCallback.startActivity(launchRequestInfo);
        }
    }

    @Override
    public void checkPermission(int requestCode) {
        mActivityCallback.checkPermission(requestCode);
    }

    @Override
    public void displayLicensesDialog() {
        mActivityCallback.displayLicensesDialog();
    }

    /**
     * Built as a field initializer, so it exists before the constructor registers it. It listens
     * to the app-closing states, the init permission and characteristics states, Main's exit and
     * the video permission request state.
     */
    private StateChangeListener mStateChangeListener = new StateChangeListener() {
        @Override
        @NonNull
        public Collection<StateKey> getStatesToListenFor() {
            return new StateKeyCollectionBuilder().
                    add(StateHelper.getAppClosingKeys())
                    .add(CameraInit.INIT_PERMISSIONS_KEY, Main.EXIT_KEY, CameraInit.INIT_GET_CHARACTERISTICS_KEY,
                            VideoStates.VIDEO_REQ_PERMISSIONS).build();
        }

        @Override
        public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
            // Leaving either the main or the error state closes the activity with the ReturnResult
            // parcelled under ACTIVITY_RESULT in the ACTIVITY bundle of the FSM context.
            if(change.isExiting(Main.EXIT_KEY) || change.isExiting(ErrorState.ERROR_KEY)) {
                mActivityCallback.closeApplication((ReturnResult) change.getContext()
                        .getBundle(FsmContext.BundleType.ACTIVITY).getParcelable("ACTIVITY_RESULT"));
            }

            // At most one of these three branches runs per change, checked in this order.
            if(change.isEntering(CameraInit.INIT_GET_CHARACTERISTICS_KEY)) {
                registerListeners();
            } else if (StateHelper.isEnteringAppClosing(change)){
                unregisterListeners();
            } else if(change.isEntering(CameraInit.INIT_PERMISSIONS_KEY)
                    || change.isEntering(VideoStates.VIDEO_REQ_PERMISSIONS)) {
                handlePermissionRequired(change.getContext().getBundle(FsmContext.BundleType.PERMISSIONS));
            }
        }
    };

    @Override
    public void onSaveError(CameraData data) {
        // The ERROR trigger carries the failed save's bundle and is posted to mHandler, so the FSM
        // receives it on the controller's looper thread whatever thread reported the error.
        mHandler.post(() -> dispatchEvent(new Trigger(Trigger.Event.ERROR, data.getBundle())));
    }

    //intentionally not implemented
    @Override
    public void onSaveComplete(CameraData data) {

    }

    /**
     * Chooses between asking the system for permissions and sending the user to the app's settings
     * page. Example: with a locked, secure keyguard, isSecure becomes true, showRequest is false
     * and only the popup is shown; with no critical denial, no lock and no rationale needed,
     * checkPermission runs with the bundle's request code.
     */
    private void handlePermissionRequired(Bundle bundle) {
        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        if (Util.DEBUG)
            Log.d(TAG, "handlePermissionRequired " + bundle
                    + " PermMgr:" + permissionsManager.toString());
        int requestCode = bundle.getInt("perm_request_code");
        boolean isSecure = false;
        KeyguardManager kgMgr =
                (KeyguardManager) mActivityContext.getSystemService(Context.KEYGUARD_SERVICE);
        // Secure only when the keyguard is both locked and protected by a secure lock; a locked
        // keyguard with no secure lock counts as not secure.
        if (kgMgr.isKeyguardLocked() && kgMgr.isKeyguardSecure()) {
            isSecure = true;
        }
        // Stored on the application and then read back in the condition below.
        ARselfieApp.getInstance().setSecure(isSecure);
        boolean showRequest = !permissionsManager.criticalPermissionsDenied()
                && !ARselfieApp.getInstance().isSecure()
                && !permissionsManager.shouldShowPermissionRational(requestCode, mActivityContext);
        if (!showRequest) {
            // Point the user to the app's settings page to grant the permissions
            mHandler.post(() -> {
                AlertPopup.AlertPopupData alertPopupData = new AlertPopup.AlertPopupData();
                alertPopupData.title = R.string.perm_required_alert_title;
                alertPopupData.message = R.string.perm_required_alert_msg;
                alertPopupData.setPositiveButton(R.string.perm_required_alert_button_app_info, popup -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The package: scheme followed by this app's package name selects the app's
                    // own details screen.
                    Uri uri = Uri.parse(URI_PACKAGE
                            + mActivityContext.getPackageName());
                    intent.setData(uri);
                    // Goes through startActivity, so nothing is launched if no activity callback
                    // is set.
                    startActivity(new Util.ActivityLaunchRequestInfo(intent, null,
                            Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE,
                            0));
                });
                Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, alertPopupData);
            });
        } else {
            // Avoids asking again while the permissions manager reports that an earlier request is
            // still waiting for the user.
            if (!permissionsManager.isWaitingUserAction()) {
                checkPermission(requestCode);
            }
        }
    }
}
