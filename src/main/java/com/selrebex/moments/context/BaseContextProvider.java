/*
 * Keeps the most recent beacons, places, device activities and sensor readings that a subclass
 * gathers, and copies a bounded slice of them into a ContextAware object on request. refreshAll
 * runs the three abstract fetch hooks in turn: beacons, then activities, then weather. Each fill
 * method returns true only when its list has at least one entry. Beacons and activities are read
 * under the instance lock, places under the places list itself.
 */
package com.selrebex.moments.context;

import android.content.Context;

import com.selrebex.moments.model.Beacon;
import com.selrebex.moments.model.ContextAware;
import com.selrebex.moments.model.FeatureReference;
import com.selrebex.moments.model.Place;
import com.selrebex.moments.model.SensorData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContextProvider {
    
    List<Beacon> beacons;
    private List<Place> places;
    List<FeatureReference> activities;
    protected final Context context;
    public SensorData sensorData;
    
    public BaseContextProvider(Context context) {
        this.context = context;
        this.beacons = new ArrayList<>();
        this.places = new ArrayList<>();
        this.activities = new ArrayList<>();
        this.sensorData = new SensorData();
        // temp starts at -1000 and keeps that value until a subclass replaces sensorData.
        this.sensorData.temp = -1000f;
    }
    
    public final void refreshAll() {
        fetchBeacons();
        fetchActivities();
        fetchWeather();
    }
    
    protected abstract void fetchBeacons();
    
    protected abstract void fetchActivities();
    
    protected abstract void fetchWeather();
    
    public final boolean fillBeacons(ContextAware ca) {
        synchronized (this) {
            if (beacons.size() > 0) {
                // The subList is a view of the current list with at most three entries; with five
                // beacons, ca gets entries 0 to 2.
                ca.beacons = beacons.subList(0, Math.min(beacons.size(), 3));
                return true;
            } else {
                return false;
                
            }
        }
    }
    
    public final boolean fillPlaces(ContextAware ca) {
        synchronized (places) {
            if (places.size() > 0) {
                // At most five places are passed on, again as a view of the list.
                ca.places = places.subList(0, Math.min(places.size(), 5));
                return true;
            } else {
                return false;
            }
        }
    }
    
    public final boolean fillActivities(ContextAware ca) {
        synchronized (this) {
            if (activities.size() > 0) {
                ca.deviceActivity = activities.get(0);
                return true;
            } else {
                return false;
            }
        }
    }
    
    
}
