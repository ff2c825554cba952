/*
 * Declares the client surface: the connection state, foreground and background tracking modes and
 * the foreground-only switch, switches for media, network and storage data, event recording by
 * tag, value, tag set or payload map, and named action monitors. It also covers the location
 * history by index, location monitoring and one-off requests, snapshots of geo, place, sensor and
 * device data, and event listeners. Callbacks are generic over an owner type CTX, which is handed
 * back with each location.
 */
package com.selrebex.moments;

import android.location.Location;
import android.os.Looper;

import com.selrebex.moments.events.LDEventListener;
import com.selrebex.moments.model.DeviceData;
import com.selrebex.moments.model.GeoData;
import com.selrebex.moments.model.GeoReference;
import com.selrebex.moments.model.SensorData;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The SDK as its callers see it. MomentsClient is the shared implementation.
 */
public interface Moments {

    void disconnect();

    boolean isConnected();

    /**
     * LocationErrorHandler declares no methods, so the handler passed here has nothing it can be
     * asked to do.
     */
    void setLocationErrorHandler(LocationErrorHandler handler);

    void setFgTrackingMode(TrackingMode trackingMode);

    void setBgTrackingMode(TrackingMode trackingMode);

    void setFgOnly(boolean foregroundOnly);

    String getAdId();

    TrackingMode getFgTrackingMode();

    TrackingMode getBgTrackingMode();

    TrackingMode getTrackingMode();

    void setEnableMedia(Boolean enable);

    void setEnableNetwork(Boolean enable);

    void setEnableStorage(Boolean enable);

    void recordEvent(String tag);

    void recordEvent(String tag, Double value);

    void recordEvent(Collection<String> tags);

    void recordEvent(Map<String, Object> payload);

    boolean addActionMonitor(String actionMonitor);

    boolean removeActionMonitor(String actionMonitor);

    boolean checkActionMonitor(String actionMonitor);

    Location bestKnownLocation();

    int getHistorySize();

    Location getHistoricalPosition(int index);

    void clearHistory();

    <CTX> void monitorLocation(CTX owner, LocationCallback<CTX> callback);

    <CTX> void monitorLocation(CTX owner, LocationCallback<CTX> callback, Looper looper);

    <CTX> void monitorLocation(CTX owner, LocationCallback<CTX> callback, Looper looper, Set<String> actionMonitors);

    <CTX> void monitorGeofence(CTX owner, GeofenceCallback<CTX> callback, Set<String> actions);

    <CTX> void monitorGeofence(CTX owner, GeofenceCallback<CTX> callback, Looper looper, Set<String> actions);

    <CTX> void cancelMonitorLocation(LocationCallback<CTX> callback);

    <CTX> void requestLocation(CTX owner, LocationCallback<CTX> callback);

    <CTX> void requestLocation(CTX owner, LocationCallback<CTX> callback, boolean useGPS, Looper looper);

    GeoData getGeoData();

    GeoReference getGeoReference();

    SensorData getSensorData();

    DeviceData getDeviceData();

    void watchForEvents(LDEventListener listener);

    void ignoreEvents(LDEventListener listener);
}
