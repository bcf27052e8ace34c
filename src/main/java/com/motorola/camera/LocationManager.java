/*
 * Tracks the device position for tagging captures and publishes it through SettingsManager. When
 * the fine-location permission is held and the geo-location setting is on, one listener is
 * registered with both the network and GPS providers. The listener keeps the best fix seen so far,
 * and each accepted fix starts a background task that turns the coordinates into a place-name
 * string for GEO_LOCATION_ADDRESS. The platform location service sits in a static field that the
 * instance methods and the static provider check share, filled by whichever runs first.
 * startLocationUpdates must supply a context before any updates flow.
 */
package com.motorola.camera;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * handles the geo-locations
 */

public class LocationManager {

    /**
     * Status codes written to GEO_LOCATION_STATUS: SEARCHING on provider status changes,
     * RETRIEVING_NAME while a fix is being named, FOUND once a name is published, and NOT_ENABLED
     * when neither network nor GPS is on.
     */
    public static final int LOC_SEARCHING = 0;
    public static final int LOC_OUTSERVICE = 1;
    public static final int LOC_RETRIEVING_NAME = 2;
    public static final int LOC_NOT_ENABLED = 3;
    public static final int LOC_FOUND = 4;
    private static final String TAG = "LocationManager";
    /**
     * Minimum distance in metres and minimum time in milliseconds (20 s) between updates, passed
     * to both requestLocationUpdates calls.
     */
    private static final float MIN_DIS_DELTA = 10;
    private static final long MIN_TIME_DELTA = 20000;
    /**
     * 120000 ms; compared directly with fix-time differences in isBetterLocation and scaled to
     * nanoseconds for the last-known-fix age check.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Static so the static isLocationProviderEnabled can use it before any instance has started
     * updates.
     */
    private static android.location.LocationManager mLocationManager;
    /**
     * A single listener object is registered with both providers, so one removeUpdates call
     * unregisters both.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        // Best fix accepted so far; it lives in the final listener, so it survives stop and
        // restart of updates.
        Location mLastLocation = null;

        public void onLocationChanged(Location newLocation) {
            if (Util.DEBUG)
                Log.d(TAG, "location changed: " + newLocation);
            if (isBetterLocation(mLastLocation, newLocation)) {

                // Stores its own copy so later changes to the delivered object do not alter the
                // kept fix; after the first fix, set() reuses that copy.
                if (mLastLocation == null) {
                    mLastLocation = new Location(newLocation);
                } else {
                    mLastLocation.set(newLocation);
                }

                SettingsManager.set(SettingsManager.GEO_LOCATION, newLocation);
                // Status moves to RETRIEVING_NAME before the task starts; only a usable task
                // result moves it on to FOUND.
                SettingsManager.set(SettingsManager.GEO_LOCATION_STATUS, LOC_RETRIEVING_NAME);
                // The task gets a separate copy to read on its background thread, and uses the
                // context stored by startLocationUpdates.
                new GetAddressTask(mContext).execute(new Location(newLocation));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (Util.DEBUG)
                Log.d(TAG, "provider disabled: " + provider);
            // One provider going off is not enough: NOT_ENABLED is set only when both network and
            // GPS are off.
            if (!isLocationProviderEnabled()) {
                SettingsManager.set(SettingsManager.GEO_LOCATION_STATUS, LOC_NOT_ENABLED);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (Util.DEBUG)
                Log.d(TAG, "status: " + status);
            // Any provider status change resets the status to SEARCHING while some provider is on,
            // even if a name was already found.
            if (!isLocationProviderEnabled()) {
                SettingsManager.set(SettingsManager.GEO_LOCATION_STATUS, LOC_NOT_ENABLED);
            } else {
                SettingsManager.set(SettingsManager.GEO_LOCATION_STATUS, LOC_SEARCHING);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (Util.DEBUG)
                Log.d(TAG, "provider enabled: " + provider);
        }

    };
    private boolean mIsLocating;
    private Context mContext;

    /**
     * Loads the stored GEO_LOCATION_ENABLE value into the setting so isLocationEnabled reads the
     * saved choice.
     */
    public LocationManager() {
        Setting setting = SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE);
        setting.getPersistBehavior().performRead(setting);
    }

    public void startLocationUpdates(Context context) {

        // The permission map reports granted until updatePermissions has run, so this passes
        // before the first real check; the context is stored only when it passes.
        if (PermissionsManager.getInstance().getPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            mContext = context;
            if (isLocationEnabled()) {
                startReceivingLocationUpdates();
            }
        }
    }

    public void stopLocationUpdates() {

        if (PermissionsManager.getInstance().getPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            stopReceivingLocationUpdates();
        }
    }

    private void startReceivingLocationUpdates() {

        if (mLocationManager == null) {
            mLocationManager = (android.location.LocationManager)
                    mContext.getSystemService(Context.LOCATION_SERVICE);
        }

        // mIsLocating stops a second start from registering the listener again.
        if (mLocationManager != null && !mIsLocating) {

            // Each provider is registered in its own try, so a missing provider or a security
            // failure on one does not block the other; mIsLocating becomes true if either
            // succeeds.
            try {
                mLocationManager.requestLocationUpdates(
                        android.location.LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_DELTA, MIN_DIS_DELTA, mLocationListener);
                mIsLocating = true;

            } catch (SecurityException sec) {
                if (Util.DEBUG)
                    Log.e(TAG, "fail to request location update, ignore", sec);

            } catch (IllegalArgumentException iae) {
                if (Util.DEBUG)
                    Log.e(TAG, "provider does not exist " + iae.getMessage());
            }
            try {
                mLocationManager.requestLocationUpdates(
                        android.location.LocationManager.GPS_PROVIDER,
                        MIN_TIME_DELTA, MIN_DIS_DELTA, mLocationListener);
                mIsLocating = true;

            } catch (SecurityException sec) {
                if (Util.DEBUG)
                    Log.e(TAG, "fail to request location update, ignore", sec);

            } catch (IllegalArgumentException iae) {
                if (Util.DEBUG)
                    Log.e(TAG, "provider does not exist " + iae.getMessage());
            }

            if (Util.DEBUG)
                Log.d(TAG, "startReceivingLocationUpdates");

            // Seeds GEO_LOCATION with the best enabled provider's last fix if it is under two
            // minutes old (2*60*1000 ms * 1000000 = 1.2e11 ns); this neither updates the
            // listener's kept fix nor starts naming it.
            Location location = mLocationManager.getLastKnownLocation(mLocationManager.getBestProvider(new Criteria(), true));
            Long currentTime = SystemClock.elapsedRealtimeNanos();
            // Elapsed times are in nanoseconds, TWO_MINUTES is in milliseconds
            if (location != null && (currentTime - location.getElapsedRealtimeNanos()) < TWO_MINUTES * 1000000L) {
                SettingsManager.set(SettingsManager.GEO_LOCATION, location);
            }
        }
    }

    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (Exception ex) {
                if (Util.DEBUG)
                    Log.e(TAG, "fail to remove location listeners, ignore", ex);
            }

            if (Util.DEBUG) {
                Log.d(TAG, "stopReceivingLocationUpdates");
            }
        }
        // Cleared even when no service was ever obtained, so the next start registers again.
        mIsLocating = false;
    }

    /**
     * True only when the setting is on and a provider is enabled; if the setting is on but no
     * provider is, the setting is switched off as a side effect.
     */
    private boolean isLocationEnabled() {
        Setting setting = SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE);
        // Check if Location is enable in settings
        if ((Boolean) setting.getValue()) {

            // check if Location providers are valid
            if (isLocationProviderEnabled()) {
                return true;

            } else { // if no disable location in settings
                SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE, false);
            }
        }
        return false;
    }

    /**
     * Static and callable before any start, so it obtains the service from the application
     * instance; true if network or GPS is enabled.
     */
    public static boolean isLocationProviderEnabled() {

        if (mLocationManager == null) {
            mLocationManager = (android.location.LocationManager)
                    ARselfieApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        }

        return mLocationManager.isProviderEnabled(
                android.location.LocationManager.NETWORK_PROVIDER) ||
                mLocationManager.isProviderEnabled(
                        android.location.LocationManager.GPS_PROVIDER);

    }

    /**
     * Example: the kept fix is at t=0 with 20 m accuracy, and a new fix from the same provider
     * arrives at t=30 s with 50 m. The time delta is 30000, so it is newer but not much newer. The
     * accuracy delta is 30, which is less accurate but not by more than 200, so the result is
     * true. From a different provider the result would be false. A smaller accuracy radius counts
     * as better, and the int cast truncates, so a 0.6 m difference counts as equal.
     */
    private boolean isBetterLocation(Location lastLocation, Location newLocation) {
        // A new location is always better than no location
        if (lastLocation == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - lastLocation.getTime();
        boolean locationMuchNewer = timeDelta > TWO_MINUTES;
        boolean locationMuchOlder = timeDelta < (-TWO_MINUTES);
        boolean locationNewer = timeDelta > 0;

        if (locationMuchNewer) {
            return true;
        }
        if (locationMuchOlder) {
            return false;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - lastLocation.getAccuracy());
        boolean locationLessAccurate = accuracyDelta > 0;
        boolean locationMoreAccurate = accuracyDelta < 0;
        boolean locationMuchLessAccurate = accuracyDelta > 200;

        boolean sameProvider = isSameProvider(lastLocation.getProvider(),
                newLocation.getProvider());

        // Determine location quality using a combination of timeliness
        // and accuracy
        return locationMoreAccurate
                || (locationNewer && !locationLessAccurate)
                || (locationNewer && !locationMuchLessAccurate && sameProvider);
    }

    /**
     * A null-safe equality check; two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Its own mContext hides the outer field; the outer TAG is used for logging.
     */
    private class GetAddressTask extends AsyncTask<Location, Void, String> {
        private Context mContext;

        public GetAddressTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected String doInBackground(Location... params) {
            // If no geocoder can be built or none exists, city is set to the coordinate string and
            // the lookup loop is skipped because the geocoder stays null.
            Geocoder geocoder = null;
            String city = null;
            final int GET_ADD_DELAY = 500;
            final int TRY_MAX = 5;

            Location loc = params[0];
            List<Address> addresses = null;

            if (Geocoder.isPresent()) {
                try {
                    geocoder = new Geocoder(mContext);
                } catch (Exception e) {
                    if (Util.DEBUG)
                        e.printStackTrace();
                     //For the below case, we get city value as null.
                     //Hence instead use latitude & longitude
                    city = locationToString(loc);
                }
            } else {
                if (Util.DEBUG)
                    Log.d(TAG, "geocoder not present on device");
                city = locationToString(loc);
            }

            int tryCount = 0;
            // Up to five lookups, with a 500 ms sleep after each null result. An empty list is not
            // null, so it ends the loop without a retry and leaves city null.
            while (geocoder != null && addresses == null && tryCount < TRY_MAX) {
                tryCount++;

                try {
                    addresses = geocoder.getFromLocation(loc.getLatitude(),
                            loc.getLongitude(), 1);
                } catch (IOException e) {
                    if (Util.DEBUG)
                        Log.e(TAG, "getAddressByLoc: IOException");
                    e.printStackTrace();
                }
                // If no address was returned, wait for a while
                // and retry, up to TRY_MAX attempts in total
                if (addresses == null) {
                    try {
                        Thread.sleep(GET_ADD_DELAY);
                    } catch (Exception e) {
                        // Nothing required
                    }
                }
            }

            // From the first address, the locality is used, or failing that the sub-admin area,
            // and then the admin area is appended. Locality L with admin area A gives "L, A", and
            // only an admin area gives "A".
            if (addresses != null && addresses.size() > 0) {
                final Address adr = addresses.get(0);

                // to get city
                if (adr.getLocality() != null) {
                    city = adr.getLocality();
                } else if (adr.getSubAdminArea() != null) {
                    city = adr.getSubAdminArea();
                }
                // to get admin area
                if (adr.getAdminArea() != null) {
                    if (city != null) {
                        city = city + ", " + adr.getAdminArea();
                    } else {
                        city = adr.getAdminArea();
                    }
                }
            }
            return city;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result or one with fewer than two characters publishes nothing, so the
            // previous address and status stay in place.
            if ((result != null) && (result.length() > 1)) {
                SettingsManager.set(SettingsManager.GEO_LOCATION_ADDRESS, result);
                SettingsManager.set(SettingsManager.GEO_LOCATION_STATUS, LOC_FOUND);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation returns the status to SEARCHING.
            SettingsManager.set(SettingsManager.GEO_LOCATION_STATUS, LOC_SEARCHING);
        }

        private String locationToString(Location loc) {
            // Formats up to six decimals with no trailing zeros, so a latitude of 12.3456789
            // becomes "12.345679".
            DecimalFormat df = new DecimalFormat("###.######");
            return df.format(loc.getLatitude()) + ", " + df.format(loc.getLongitude());
        }
    }
}
