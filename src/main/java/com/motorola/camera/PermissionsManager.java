/*
 * Tracks runtime permission state for four permissions: camera, storage and audio are treated as
 * critical, and fine location as optional. updatePermissions refreshes a grant map and the
 * "missing" flags from the activity. requestPermission opens the system dialog for a request code
 * and sets the waiting flag. permissionRequestResult, called with the same code, clears that flag
 * and either turns the missing flags into denied flags or applies the location grant to settings.
 * It reads the map rather than the dialog's results, so updatePermissions must run first for the
 * user's answer to count.
 */
package com.motorola.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionsManager {

    public static final String PERM_REQUEST_CODE = "perm_request_code";
    /**
     * Request codes passed to requestPermissions and back into permissionRequestResult;
     * PERM_REQ_NOT_PENDING (0) means no request has been recorded.
     */
    public static final int PERM_REQ_NOT_PENDING = 0;
    public static final int PERM_REQ_START_UP = 1;
    public static final int PERM_REQ_LOCATION_ONLY_BACK = 2;
    public static final int PERM_REQ_LOCATION_ONLY_FRONT = 3;
    public static final int PERM_REQ_AUDIO = 4;

    private static PermissionsManager mInstance;
    /**
     * ACCESS_FINE_LOCATION is the only entry that isCriticalPermission rejects, which is what
     * makes it the optional one.
     */
    public static final String[] PERMISSIONS = {android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String TAG = "PermissionsManager";
    /**
     * The denied flags change only when a start-up result arrives, while the missing flags follow
     * the latest updatePermissions.
     */
    private boolean mCriticalPermissionsDenied;
    private Map<String, Boolean> mPermissionsMap;
    private boolean mMissingCriticalPermissions;
    private boolean mMissingOptionalPermissions;
    private boolean mOptionalPermissionsDenied;
    private int mLastRequestedPermission;
    private boolean mWaitingUserAction;

    private PermissionsManager() {
        mCriticalPermissionsDenied = false;
        mOptionalPermissionsDenied = false;
        mPermissionsMap = new HashMap<>(PERMISSIONS.length);
        mMissingCriticalPermissions = false;
        mMissingOptionalPermissions = false;
        mLastRequestedPermission = PERM_REQ_NOT_PENDING;
        mWaitingUserAction = false;
        for(String permission : PERMISSIONS) {
            //Default to granted until the actual state is known
            //through updatePermissions()
            mPermissionsMap.put(permission, true);

        }
    }

    /**
     * Created on first use without synchronization.
     */
    public static PermissionsManager getInstance() {
        if (mInstance == null) mInstance = new PermissionsManager();
        return mInstance;
    }

    /**
     * Any name other than these three, including fine location, returns false.
     */
    public static boolean isCriticalPermission(String permission) {
        return (permission.equals(android.Manifest.permission.CAMERA) ||
                permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                permission.equals(android.Manifest.permission.RECORD_AUDIO));
    }

    /**
     * Example: camera granted but audio and location denied sets both missing flags and turns
     * GEO_LOCATION_ENABLE off. Granting location never turns the setting back on here.
     */
    public void updatePermissions(Activity activity) {
        if(Util.DEBUG)
            Log.d(TAG, "AR Update permissions");
        mMissingCriticalPermissions = false;
        mMissingOptionalPermissions = false;
        for(String permission : PERMISSIONS) {
            boolean granted = activity.checkSelfPermission(permission) == PackageManager
                    .PERMISSION_GRANTED;
            mPermissionsMap.put(permission, granted);
            if(granted == false) {
                if(isCriticalPermission(permission))
                    mMissingCriticalPermissions = true;
                else {
                    mMissingOptionalPermissions= true;
                }
                if(permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE, false);
                }
            }
        }
    }

    public boolean isWaitingUserAction() {
        return mWaitingUserAction;
    }

    public boolean isMissingCriticalPermissions() {
        return mMissingCriticalPermissions;
    }

    /**
     * Only the four PERMISSIONS names are keys; any other name unboxes a null value.
     */
    public boolean getPermission(String permission) {
        return mPermissionsMap.get(permission);
    }

    public boolean criticalPermissionsDenied() {
        return mCriticalPermissionsDenied;
    }

    /**
     * For start-up, the current missing flags become the denied flags. For the location codes,
     * GEO_LOCATION_ENABLE takes the map's grant, and the front case also sets CAMERA_FACING to 0.
     * The audio code and unknown codes only clear the waiting flag and record the code.
     */
    public void permissionRequestResult(int requestCode) {

        mWaitingUserAction = false;
        mLastRequestedPermission = requestCode;

        switch (requestCode) {
            case PERM_REQ_START_UP:
                mCriticalPermissionsDenied = mMissingCriticalPermissions;
                mOptionalPermissionsDenied = mMissingOptionalPermissions;
                break;

            case PERM_REQ_LOCATION_ONLY_BACK:
                SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE,
                    mPermissionsMap.get(Manifest.permission.ACCESS_FINE_LOCATION));
                break;

            case PERM_REQ_LOCATION_ONLY_FRONT:
                SettingsManager.set(SettingsManager.CAMERA_FACING, 0);
                SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE,
                    mPermissionsMap.get(Manifest.permission.ACCESS_FINE_LOCATION));
                break;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "permissionRequestResult" + toString());
        }

    }

    /**
     * Clears both denied flags before any request, so a fresh answer is needed to set them again.
     */
    public void requestPermission(Activity activity, int requestCode) {
        mCriticalPermissionsDenied = false;
        mOptionalPermissionsDenied = false;
        switch(requestCode) {
            case PERM_REQ_START_UP: {
                //find all the critical permissions
                // that might be denied and request them
                ArrayList<String> permissions = new ArrayList<>();
                // Asks only for critical permissions the map marks as denied: with only the camera
                // denied, the dialog asks for just CAMERA. If none are missing, no dialog opens
                // and mWaitingUserAction stays false.
                for(String permission : PERMISSIONS) {
                    if(isCriticalPermission(permission)) {
                        boolean granted = mPermissionsMap.get(permission);
                        if(!granted) {
                            permissions.add(permission);
                        }
                    }
                }

                if(permissions.size() > 0) {
                    String[] permissionsArray = new String[permissions.size()];
                    permissionsArray = permissions.toArray(permissionsArray);
                    mWaitingUserAction = true;
                    activity.requestPermissions(permissionsArray, requestCode);
                    // Clearing the first-request flag after launching makes later
                    // shouldShowPermissionRational calls treat this group as asked before.
                    SettingsManager.set(SettingsManager.CRITICAL_PERMISSION_FIRST_REQUEST, false);
                }
            } break;

            case PERM_REQ_LOCATION_ONLY_BACK:
            case PERM_REQ_LOCATION_ONLY_FRONT: {
                mWaitingUserAction = true;
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);
                SettingsManager.set(SettingsManager.LOCATION_PERMISSION_FIRST_REQUEST, false);
            } break;

            case PERM_REQ_AUDIO: {
                mWaitingUserAction = true;
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        requestCode);
                SettingsManager.set(SettingsManager.AUDIO_PERMISSION_FIRST_REQUEST, false);
            } break;
        }
    }

    /**
     * True only when the group's first-request setting is false and the system reports no
     * rationale for any permission in the group. For example, a location request made after an
     * earlier one, with no rationale reported for fine location, gives true. Only the start-up
     * case reloads its stored flag before reading it, and an unknown code returns false.
     */
    public boolean shouldShowPermissionRational(int requestCode, Activity activity) {

        boolean firstTime = false;
        String[] permissions = null;
        Setting setting = null;
        switch(requestCode) {
            case PERM_REQ_START_UP: {
                permissions = new String[] {Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO};
                setting = SettingsManager.get(SettingsManager.CRITICAL_PERMISSION_FIRST_REQUEST);
                setting.getPersistBehavior().performRead(setting);
            } break;
            case PERM_REQ_LOCATION_ONLY_BACK:
            case PERM_REQ_LOCATION_ONLY_FRONT: {
                permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
                setting = SettingsManager.get(SettingsManager.LOCATION_PERMISSION_FIRST_REQUEST);
            } break;

            case PERM_REQ_AUDIO: {

                permissions = new String[] {Manifest.permission.RECORD_AUDIO};
                setting = SettingsManager.get(SettingsManager.AUDIO_PERMISSION_FIRST_REQUEST);
            } break;
        }

        if(permissions == null) return false;

        boolean showRational = false;

        if(setting != null) firstTime = (boolean)setting.getValue();

        for(String permission:permissions) {
            // ORs over the group, so a single permission needing a rationale makes the result
            // false.
            showRational |= activity.shouldShowRequestPermissionRationale(permission);
        }

        if(Util.DEBUG) {
            Log.d(TAG, "shouldShowPermissionRational fistTime:" + firstTime +
                " showRational:" + showRational);
        }

        return !firstTime && !showRational;
    }

    /**
     * This function returns true if android permissions are needed before the user
     * starts a new capture.
     */
    public boolean needStoragePermission() {
        // With no current storage location, no permission request is needed.
        StorageLocation storage = Storage.getCurrentStorageLocation();
        boolean requestNeeded = false;
        if(storage != null) {
            requestNeeded = storage.needsPermission();
        }
        if(Util.DEBUG) Log.d(TAG, "location:" + storage);
        return requestNeeded;
    }

    /**
     * Resets only the denied flags; the grant map and the missing flags are kept.
     */
    public void resetDeniedPermissions() {
        mCriticalPermissionsDenied = false;
        mOptionalPermissionsDenied = false;
    }

    /**
     * Used in the debug log written by permissionRequestResult.
     */
    @Override
    public String toString() {
        return "PermissionsManager{" +
                "mCriticalPermissionsDenied=" + mCriticalPermissionsDenied +
                ", mPermissionsMap=" + mPermissionsMap +
                ", mMissingCriticalPermissions=" + mMissingCriticalPermissions +
                ", mMissingOptionalPermissions=" + mMissingOptionalPermissions +
                ", mOptionalPermissionsDenied=" + mOptionalPermissionsDenied +
                ", mLastRequestedPermission=" + mLastRequestedPermission +
                ", mWaitingUserAction=" + mWaitingUserAction +
                '}';
    }


}
