/*
 * Answers one location request through LocationManager. It prefers the provider's last known fix
 * and otherwise waits for one fresh update. Both paths deliver on the main thread: the cached fix
 * through runOnUiThread, the fresh one through the main Looper passed to requestSingleUpdate. When
 * no provider is enabled, or the location permission is missing, it only logs a warning and never
 * invokes the callback, so callers must not block waiting for it.
 */
package com.selrebex.rocketdemo.data;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.selrebex.rocketdemo.domain.LocationProvider;

/**
 * The current location from LocationManager: the last known fix of the best enabled provider, else
 * its next one. The callback runs on the main thread.
 */
public class FusedLocationProvider implements LocationProvider {

    private final Activity activity;

    public FusedLocationProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void getCurrentLocation(final Callback callback) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // An empty Criteria accepts any provider, and true limits the choice to enabled ones, so
        // null means none is enabled.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            Log.w("FusedLocationProvider", "No location provider enabled");
            return;
        }
        try {
            // Throws SecurityException without the location permission; the catch below handles
            // that.
            final Location lastKnown = locationManager.getLastKnownLocation(provider);
            if (lastKnown != null) {
                // runOnUiThread runs the callback at once when already on the main thread and
                // posts it otherwise.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLocationRetrieved(lastKnown);
                    }
                });
                // Returning here keeps a cached fix from also triggering a fresh request.
                return;
            }
            // Registers for one update only; the status and provider methods are required by the
            // interface and do nothing.
            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationRetrieved(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w("FusedLocationProvider", "Location permission not granted");
        }
    }
}
