/*
 * Turns platform location fixes into samples, dispatched locations and trail nodes. Location
 * callbacks, foreground changes, start and posted runnables all run on the one handler looper,
 * where applyMode works out the rate from locationEnabled, paused, foreground and the config's
 * modes. handleLocation labels each fix against the previous sample, appends it, mirrors it into
 * LocationCache, dispatches it and queues a node. addPayload queues a node for the last sample
 * instead. Nodes are queued only while the API key is non-empty.
 */
package com.selrebex.moments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selrebex.moments.context.BaseContextProvider;
import com.selrebex.moments.context.MasterContextMonitor;
import com.selrebex.moments.device.DeviceIdentity;
import com.selrebex.moments.model.TrailNode;
import com.selrebex.moments.ntp.NtpState;
import com.selrebex.moments.telemetry.NetworkTrafficMonitor;
import com.selrebex.moments.telemetry.WifiInspector;
import com.selrebex.moments.transport.HttpTransport;
import com.selrebex.moments.transport.PendingTransport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tracker behind MomentsService and MomentsThread. It takes locations from LocationManager at
 * the rate of the tracking mode in force, keeps them as samples, hands them to the dispatchers and
 * queues a trail node for each. Its work runs in order on the looper it is given.
 */
final class LocationTracker implements LocationApi {

    /**
     * Within this distance of the previous sample the device counts as staying.
     */
    private static final float STAY_RADIUS_METERS = 50f;

    /**
     * Always the application context, taken in the constructor.
     */
    private final Context context;
    private final Handler handler;
    private final LocationManager locationManager;
    private final MomentsConfig config = new MomentsConfig();
    private final String baseUrl;
    /**
     * Package-private so MomentsService can hand it to NtpSyncTask; node times come from it.
     */
    final NtpState clock;
    private final MasterContextMonitor contextMonitor;
    private final NetworkTrafficMonitor networkMonitor;
    private final Foreground appForeground;
    /**
     * Every fix since the last clearHistory, oldest first, guarded by its own monitor because the
     * getters may run off the tracker's thread.
     */
    private final List<Location> samples = new ArrayList<>();
    /**
     * Copy-on-write, so callers can add or remove dispatchers while handleLocation iterates over
     * them on the looper.
     */
    private final List<LocationDispatcher> listeners = new CopyOnWriteArrayList<>();
    /**
     * Action of the previous sample; actionFor uses it to choose the next label.
     */
    private String lastAction;

    // Set by start, and by the app's foreground changes; read on the tracker's looper only.
    private boolean locationEnabled = false;
    private boolean paused = false;
    private boolean foreground;
    /**
     * The rate currently requested. It starts at PAUSE, which matches having no registration, so a
     * first result of PAUSE makes no call to LocationManager.
     */
    private TrackingMode appliedMode = TrackingMode.PAUSE;

    /**
     * A LocationListener that needs only onLocationChanged. Before API 30 the other three have no
     * default bodies.
     */
    private abstract static class FixListener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Registered for both providers, so fixes from GPS and from the network interleave in samples.
     */
    private final LocationListener updates = new FixListener() {
        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }
    };

    /**
     * Stop and destroy are ignored; only foreground changes affect the rate.
     */
    private final Foreground.Listener foregroundListener = new Foreground.Listener() {
        @Override
        public void onBecameForeground() {
            setForeground(true);
        }

        @Override
        public void onBecameBackground() {
            setForeground(false);
        }

        @Override
        public void onBecameStopped(Context context) {
        }

        @Override
        public void onBecameDestroyed(Context context) {
        }
    };

    LocationTracker(Context ctx, String apiKey, Looper looper) {
        context = ctx.getApplicationContext();
        handler = new Handler(looper);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        config.key = apiKey;
        baseUrl = readMetaData(context, "com.selrebex.moments.BASE_URL");
        String servers = readMetaData(context, "com.selrebex.moments.NTP_SERVERS");
        // Both meta-data keys are optional. The servers value is split on commas, so "x,y" gives
        // two servers; without it NtpState gets null.
        clock = new NtpState(servers != null ? servers.split(",") : null);
        DeviceIdentity.init(context);
        contextMonitor = new MasterContextMonitor(context);
        // Publishes the monitor so that LocationCache.getSensorData can read it without a
        // connection.
        LocationCache.getInstance(context).contextMonitor = contextMonitor;
        networkMonitor = new NetworkTrafficMonitor(handler);
        appForeground = Foreground.init(context);
        // Seeds foreground from the current state; later changes arrive through
        // foregroundListener.
        foreground = appForeground.isForeground;
        appForeground.listeners.add(foregroundListener);
    }

    private static String readMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Takes the settings MomentsClient.startService puts on the intent and starts tracking.
     */
    void start(final String apiKey, final boolean foregroundOnly, final boolean locationEnabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null key keeps the one given to the constructor.
                if (apiKey != null) {
                    config.key = apiKey;
                }
                // foregroundOnly becomes the pause flag, which applyMode honours only while the
                // app is in the background.
                paused = foregroundOnly;
                LocationTracker.this.locationEnabled = locationEnabled;
                applyMode();
            }
        });
    }

    void quit() {
        // Stops foreground notices and location updates; work already posted to the handler may
        // still run.
        appForeground.listeners.remove(foregroundListener);
        locationManager.removeUpdates(updates);
    }

    private void setForeground(final boolean isForeground) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so that foreground is written only on the looper, in order with start
                // and the runnables.
                foreground = isForeground;
                applyMode();
            }
        });
    }

    /**
     * Asks LocationManager for updates at the rate of the mode in force: the foreground mode while
     * the app is in front, else the background one, and none while paused in the background.
     */
    private void applyMode() {
        TrackingMode mode;
        // Example: with locationEnabled true and paused true, an app in the background gives
        // PAUSE; once it comes to the front it gets the foreground mode, MEDIUM by default, which
        // is one request every 60 s.
        if (!locationEnabled || (paused && !foreground)) {
            mode = TrackingMode.PAUSE;
        } else {
            mode = foreground ? config.trackingConfig.getFgTrackingMode() : config.trackingConfig.getBgTrackingMode();
        }
        // Skips re-registering when nothing changed, since every change drops updates and requests
        // them again.
        if (mode == appliedMode) {
            return;
        }
        // Recorded before requesting, so after a SecurityException the same mode is not requested
        // again until the mode changes.
        appliedMode = mode;
        // Drops the old rate first, so the listener is never registered at two intervals at once.
        locationManager.removeUpdates(updates);
        if (mode == TrackingMode.PAUSE) {
            return;
        }
        try {
            List<String> providers = locationManager.getAllProviders();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider)) {
                    // A minimum distance of 0 means fixes come on time alone; they are delivered
                    // on the tracker's looper.
                    locationManager.requestLocationUpdates(provider, mode.intervalMillis, 0, updates, handler.getLooper());
                }
            }
        } catch (SecurityException e) {
            Log.w("LocationTracker", "Location permission not granted");
        }
    }

    private void handleLocation(Location location) {
        // Labelled before the fix is added, because actionFor compares against the last sample,
        // which must still be the previous one.
        String action = actionFor(location);
        Bundle extras = location.getExtras() != null ? location.getExtras() : new Bundle();
        // The action travels with the location so that LocationCache.toGeoData can read it back
        // into GeoData.
        extras.putString("com.selrebex.trail.action", action);
        location.setExtras(extras);
        lastAction = action;
        synchronized (samples) {
            samples.add(location);
        }
        LocationCache.getInstance(context).update(location);
        for (LocationDispatcher dispatcher : listeners) {
            dispatcher.dispatch(location);
        }
        // A null payload marks an ordinary location node.
        enqueue(newNode(location, null));
    }

    /**
     * The first sample is a ping. Past the stay radius the device departs after a stay, else moves;
     * within it, it arrives after a move, else stays.
     */
    private String actionFor(Location location) {
        // Example: a fix 80 m from the previous one, after "stay", gives "departure". A following
        // fix 30 m away then gives "stay", not "arrival", because only a prior "move" leads to
        // arrival.
        Location previous = getLastLocation();
        if (previous == null) {
            return "ping";
        }
        if (previous.distanceTo(location) > STAY_RADIUS_METERS) {
            return "stay".equals(lastAction) ? "departure" : "move";
        }
        return "move".equals(lastAction) ? "arrival" : "stay";
    }

    private TrailNode newNode(Location location, Map<String, Object> payload) {
        TrailNode node = new TrailNode();
        // addPayload may call this before any fix, which leaves geo null.
        node.geo = location != null ? LocationCache.toGeoData(location) : null;
        // The time comes from the NTP-corrected clock, not the device clock.
        node.time = new Date(clock.currentTimeMillis());
        node.advertisingId = getAdvertisingId();
        node.payload = payload;
        WifiInspector.getInstance(context).attachWifi(node);
        networkMonitor.attachNetwork(node);
        if (contextMonitor.enabled) {
            BaseContextProvider provider = contextMonitor.provider;
            // Refreshed on every node, on the calling thread, before its lists are copied into the
            // node.
            provider.refreshAll();
            provider.fillBeacons(node);
            provider.fillPlaces(node);
            provider.fillActivities(node);
            node.sensorData = provider.sensorData;
        }
        return node;
    }

    private void enqueue(TrailNode node) {
        // A missing or empty key drops the node without notice.
        if (getConnectionStatus() != ConnectionStatus.SUCCESS) {
            return;
        }
        PendingTransport.getInstance(handler,
                HttpTransport.getInstance(baseUrl, config, LocalBroadcastManager.getInstance(context)))
                .enqueue(node);
    }

    @Override
    public void addRunnable(final Runnable runnable) {
        // The setters' runnables may change the tracking modes or the pause, so the rate is
        // checked again after each.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after any work posted earlier, such as start.
                runnable.run();
                applyMode();
            }
        });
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
    @SuppressWarnings("unchecked")
    public void addPayload(Map payload) {
        // Runs on the caller's thread, not the looper, and uses whichever sample is newest at that
        // moment.
        enqueue(newNode(getLastLocation(), payload));
    }

    @Override
    public void subscribe(final LocationDispatcher dispatcher, boolean useGps) {
        try {
            // Asks for a single fix from the chosen provider and delivers it only to this
            // dispatcher; the fix is not added to samples, cached or queued.
            locationManager.requestSingleUpdate(useGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                    new FixListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            dispatcher.dispatch(location);
                        }
                    }, handler.getLooper());
        } catch (SecurityException e) {
            Log.w("LocationTracker", "Location permission not granted");
        }
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
        // A null or empty key gives DEVELOPER_ERROR, which makes enqueue drop every node.
        return config.key != null && !config.key.isEmpty() ? ConnectionStatus.SUCCESS : ConnectionStatus.DEVELOPER_ERROR;
    }

    @Override
    public MomentsConfig getConfig() {
        return config;
    }

    @Override
    public void setPaused(boolean paused) {
        // Written directly; it takes effect at the next applyMode, such as after a runnable from
        // addRunnable or a foreground change.
        this.paused = paused;
    }

    @Override
    public void setEnableNetwork(boolean enable) {
        networkMonitor.setEnabled(enable);
    }

    @Override
    public String getAdvertisingId() {
        return DeviceIdentity.getAdvertisingId(context);
    }

    @Override
    public TrackingMode getFgTrackingMode() {
        return config.trackingConfig.getFgTrackingMode();
    }

    @Override
    public TrackingMode getBgTrackingMode() {
        return config.trackingConfig.getBgTrackingMode();
    }

    @Override
    public TrackingMode getMaxTrackingMode() {
        TrackingMode fg = getFgTrackingMode();
        TrackingMode bg = getBgTrackingMode();
        // compareTo follows declaration order, so MEDIUM and LOW give MEDIUM, and HIGH wins over
        // every other mode.
        return fg.compareTo(bg) >= 0 ? fg : bg;
    }

    @Override
    public Location getLastLocation() {
        synchronized (samples) {
            return samples.isEmpty() ? null : samples.get(samples.size() - 1);
        }
    }

    @Override
    public int getSampleCount() {
        synchronized (samples) {
            return samples.size();
        }
    }

    @Override
    public Location getLocation(int index) {
        synchronized (samples) {
            // An index outside 0 to size minus one throws IndexOutOfBoundsException from the list.
            return samples.get(index);
        }
    }

    @Override
    public void clearHistory() {
        synchronized (samples) {
            samples.clear();
        }
        // Reset so that labelling starts over, with the next fix a ping.
        lastAction = null;
    }
}
