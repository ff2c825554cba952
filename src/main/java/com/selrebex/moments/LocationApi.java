package com.selrebex.moments;

import android.location.Location;

import java.util.Map;

/**
 * What MomentsClient asks of the tracker behind the service.
 */
interface LocationApi {

    void addRunnable(Runnable runnable);

    void addListener(LocationDispatcher dispatcher);

    void removeListener(LocationDispatcher dispatcher);

    void addPayload(Map payload);

    void subscribe(LocationDispatcher dispatcher, boolean useGps);

    ConnectionStatus getConnectionStatus();

    MomentsConfig getConfig();

    void setPaused(boolean paused);

    void setEnableNetwork(boolean enable);

    String getAdvertisingId();

    TrackingMode getFgTrackingMode();

    TrackingMode getBgTrackingMode();

    TrackingMode getMaxTrackingMode();

    Location getLastLocation();

    /**
     * Samples are read by index, from 0 to getSampleCount minus one.
     */
    int getSampleCount();

    Location getLocation(int index);

    void clearHistory();
}
