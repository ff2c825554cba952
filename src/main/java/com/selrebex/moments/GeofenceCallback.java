package com.selrebex.moments;

/**
 * Taken by monitorGeofence, which has no behaviour yet, so nothing is called on it.
 */
public interface GeofenceCallback<CTX> {
}
