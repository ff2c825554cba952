/*
 * Supplies activities from ActivityDetectionJob's last event rather than from an awareness API;
 * fetchBeacons and fetchWeather do nothing.
 */
package com.selrebex.moments.context;

import android.content.Context;

import com.selrebex.moments.environment.ActivityType;
import com.selrebex.moments.events.LDEvent;
import com.selrebex.moments.events.activity.ActivityDetectionJob;
import com.selrebex.moments.model.FeatureReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider without Play services' awareness: the activity is the latest event of activity
 * detection, and beacons and weather stay as the base class sets them.
 */
public final class InternalContextProvider extends BaseContextProvider {

    public InternalContextProvider(Context context) {
        super(context);
    }

    @Override
    protected void fetchBeacons() {
    }

    @Override
    protected void fetchActivities() {
        LDEvent event = ActivityDetectionJob.getLastEvent();
        // With no event yet, or an event without a type, the previous activities stay as they
        // were.
        if (event == null || event.type == null) {
            return;
        }
        // valueOf maps by constant name, so an event type whose name ActivityType lacks throws
        // IllegalArgumentException.
        ActivityType type = ActivityType.valueOf(event.type.name());
        FeatureReference fr = new FeatureReference();
        fr._id = type.key;
        fr.name = type.label;
        fr._type = "DeviceActivity";
        fr.weight = event.confidence;
        List<FeatureReference> activityList = new ArrayList<>();
        activityList.add(fr);
        // The list is built first and swapped in under the provider's lock, so readers that take
        // the lock see either the old list or the new one, never a partial one.
        synchronized (this) {
            activities = activityList;
        }
    }

    @Override
    protected void fetchWeather() {
    }
}
