/*
 * Records calls made before the service binds in four copy-on-write lists, which MomentsClient
 * reads to replay them; setPaused and setEnableNetwork are dropped rather than recorded. Its
 * getters answer as a tracker with a valid key, no samples and every mode at PAUSE.
 */
package com.selrebex.moments;

import android.location.Location;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the tracker until the service binds: it queues what it is given, for MomentsClient
 * to replay on the real tracker, and answers its getters neutrally.
 */
final class NoOpLocationApi implements LocationApi {

    /**
     * Package-private and copy-on-write, so they can be read for replay while calls still add to
     * them.
     */
    final List<Runnable> runnables = new CopyOnWriteArrayList<>();
    final List<LocationDispatcher> listeners = new CopyOnWriteArrayList<>();
    final List<Map> payloads = new CopyOnWriteArrayList<>();
    final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final MomentsConfig config = new MomentsConfig();

    static final class Subscription {
        final LocationDispatcher listener;
        /**
         * Holds the useGps flag passed to subscribe.
         */
        final boolean repeat;

        Subscription(LocationDispatcher listener, boolean repeat) {
            this.listener = listener;
            this.repeat = repeat;
        }
    }

    @Override
    public void addRunnable(Runnable runnable) {
        runnables.add(runnable);
    }

    @Override
    public void addListener(LocationDispatcher dispatcher) {
        listeners.add(dispatcher);
    }

    @Override
    public void removeListener(LocationDispatcher dispatcher) {
        listeners.remove(dispatcher);
    }

    @Override
    public void addPayload(Map payload) {
        payloads.add(payload);
    }

    @Override
    public void subscribe(LocationDispatcher dispatcher, boolean useGps) {
        subscriptions.add(new Subscription(dispatcher, useGps));
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
        // Answers SUCCESS whatever the key, unlike the tracker.
        return ConnectionStatus.SUCCESS;
    }

    @Override
    public MomentsConfig getConfig() {
        // Returns a config of its own with MomentsConfig's defaults; nothing here copies it to the
        // tracker.
        return config;
    }

    @Override
    public void setPaused(boolean paused) {
    }

    @Override
    public void setEnableNetwork(boolean enable) {
    }

    @Override
    public String getAdvertisingId() {
        return null;
    }

    @Override
    public TrackingMode getFgTrackingMode() {
        return TrackingMode.PAUSE;
    }

    @Override
    public TrackingMode getBgTrackingMode() {
        return TrackingMode.PAUSE;
    }

    @Override
    public TrackingMode getMaxTrackingMode() {
        return TrackingMode.PAUSE;
    }

    @Override
    public Location getLastLocation() {
        return null;
    }

    @Override
    public int getSampleCount() {
        return 0;
    }

    @Override
    public Location getLocation(int index) {
        // Returns null for every index, where the tracker's list would throw.
        return null;
    }

    @Override
    public void clearHistory() {
    }
}
