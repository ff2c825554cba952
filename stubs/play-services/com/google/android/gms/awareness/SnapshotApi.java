// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.snapshot.BeaconStateResult;
import com.google.android.gms.awareness.snapshot.DetectedActivityResult;
import com.google.android.gms.awareness.snapshot.WeatherResult;
import com.google.android.gms.awareness.state.BeaconState;
import com.google.android.gms.awareness.state.Weather;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognitionResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Answers snapshots from what the device senses now: the run (the device) sets the three fields.
 * A snapshot succeeds only through a connected client that has something to tell.
 */
public class SnapshotApi {
    public volatile Weather weather;
    public volatile ActivityRecognitionResult activity;
    public final List<BeaconState.BeaconInfo> beacons = new ArrayList<>();

    public PendingResult<BeaconStateResult> getBeaconState(GoogleApiClient client, Collection<BeaconState.TypeFilter> filters) {
        List<BeaconState.BeaconInfo> seen = new ArrayList<>();
        synchronized (beacons) {
            for (BeaconState.BeaconInfo beacon : beacons) {
                for (BeaconState.TypeFilter filter : filters) {
                    if (filter.matches(beacon)) {
                        seen.add(beacon);
                        break;
                    }
                }
            }
        }
        return new PendingResult<>(new BeaconStateResult(new Status(client.isConnected()), new BeaconState(seen)));
    }

    public PendingResult<DetectedActivityResult> getDetectedActivity(GoogleApiClient client) {
        return new PendingResult<>(new DetectedActivityResult(new Status(client.isConnected() && activity != null), activity));
    }

    /**
     * No permission is checked here; in Play services, a weather snapshot requires the
     * ACCESS_FINE_LOCATION permission.
     */
    public PendingResult<WeatherResult> getWeather(GoogleApiClient client) {
        return new PendingResult<>(new WeatherResult(new Status(client.isConnected() && weather != null), weather));
    }
}
