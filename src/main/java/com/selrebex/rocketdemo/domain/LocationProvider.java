/*
 * Declares a location request whose result arrives through the nested Callback's
 * onLocationRetrieved.
 */
package com.selrebex.rocketdemo.domain;

import android.location.Location;

public interface LocationProvider {
    void getCurrentLocation(Callback callback);

    interface Callback {
        void onLocationRetrieved(Location location);
    }
}
