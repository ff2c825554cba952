/*
 * Invoked with the registering owner and each location the tracker delivers.
 */
package com.selrebex.moments;

import android.location.Location;

public interface LocationCallback<CTX> {
    void handleLocation(CTX owner, Location location);
}
