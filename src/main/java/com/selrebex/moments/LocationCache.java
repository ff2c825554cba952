/*
 * Keeps the newest tracked location and the tracker's context monitor in one process-wide
 * instance, so geo, place, sensor and device snapshots can be read on any thread without a bound
 * service. LocationTracker writes both: update on each fix, and contextMonitor in its constructor.
 * Each getter builds a fresh object on every call from whatever is current.
 */
package com.selrebex.moments;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import com.selrebex.moments.context.MasterContextMonitor;
import com.selrebex.moments.device.DeviceIdentity;
import com.selrebex.moments.model.DeviceData;
import com.selrebex.moments.model.GeoData;
import com.selrebex.moments.model.GeoPoint;
import com.selrebex.moments.model.GeoReference;
import com.selrebex.moments.model.SensorData;

import java.io.IOException;
import java.util.List;

/**
 * Process-wide data the tracker fills, which answers without a connection.
 */
public final class LocationCache {
    /**
     * Created lazily by getInstance and guarded by the class lock.
     */
    private static LocationCache instance;

    private final Context context;
    private volatile Location lastLocation;
    /**
     * Assigned by each LocationTracker constructor, so the monitor of the most recently built
     * tracker is the one read.
     */
    volatile MasterContextMonitor contextMonitor;

    private LocationCache(Context context) {
        this.context = context;
    }

    public static synchronized LocationCache getInstance(Context ctx) {
        if (instance == null) {
            // Only the application context is kept, so an activity passed here is not held for the
            // life of the process.
            instance = new LocationCache(ctx.getApplicationContext());
        }
        return instance;
    }

    void update(Location location) {
        lastLocation = location;
    }

    static GeoData toGeoData(Location location) {
        GeoData data = new GeoData();
        data.geo = new GeoPoint();
        data.geo.lat = location.getLatitude();
        data.geo.lon = location.getLongitude();
        data.accuracy = location.getAccuracy();
        // Reads back the extra that handleLocation sets on every fix: ping, move, stay, arrival or
        // departure.
        data.action = location.getExtras() != null ? location.getExtras().getString("com.selrebex.trail.action") : null;
        return data;
    }

    /**
     * The last location, or null before the first.
     */
    public GeoData getGeo() {
        // Read into a local once, so an update on the tracker's thread between the check and the
        // conversion cannot swap in another location.
        Location location = lastLocation;
        return location != null ? toGeoData(location) : null;
    }

    /**
     * The place of the last location, or null when it is unknown or no geocoder answers.
     */
    public GeoReference getGeoReference() {
        Location location = lastLocation;
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // The lookup is synchronous and may use the network, so it blocks the calling thread;
            // at most one result is asked for, and only the first is used.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            GeoReference reference = new GeoReference();
            reference.country = address.getCountryName();
            reference.city = address.getLocality();
            reference.address = address.getAddressLine(0);
            return reference;
        } catch (IOException e) {
            // An I/O failure in the geocoder is answered the same as no match.
            return null;
        }
    }

    /**
     * The context provider's sensor data, or null while context awareness is off or not started.
     */
    public SensorData getSensorData() {
        MasterContextMonitor monitor = contextMonitor;
        // A monitor that exists but is disabled also yields null.
        return monitor != null && monitor.enabled ? monitor.provider.sensorData : null;
    }

    public DeviceData getDeviceData() {
        DeviceData data = new DeviceData();
        data.manufacturer = Build.MANUFACTURER;
        data.model = Build.MODEL;
        data.osVersion = Build.VERSION.RELEASE;
        // The Build fields are read as they are; the identifier is fetched again on each call.
        data.advertisingId = DeviceIdentity.getAdvertisingId(context);
        return data;
    }
}
