/*
 * Gathers beacons, the device activity and the weather from the Google Awareness snapshot API and
 * stores them in the fields of BaseContextProvider. The constructor starts a client connection
 * that completes later. Each fetch method checks that the client is connected, issues one snapshot
 * request and returns at once. The result callback then builds a fresh list or SensorData and
 * swaps it into the shared field. A failed status or an empty result leaves the earlier value in
 * place, so the fill methods keep returning the last good data.
 */
package com.selrebex.moments.context;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.snapshot.BeaconStateResult;
import com.google.android.gms.awareness.snapshot.DetectedActivityResult;
import com.google.android.gms.awareness.snapshot.WeatherResult;
import com.google.android.gms.awareness.state.BeaconState;
import com.google.android.gms.awareness.state.Weather;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.selrebex.moments.environment.ActivityType;
import com.selrebex.moments.environment.WeatherCondition;
import com.selrebex.moments.model.Beacon;
import com.selrebex.moments.model.FeatureReference;
import com.selrebex.moments.model.SensorData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleContextProvider extends BaseContextProvider {
    /**
     * Shared by all three fetch methods, which make requests only once isConnected reports true.
     */
    private final GoogleApiClient apiClient;
    
    /**
     * Beacon snapshots report only attachments that match one of these namespace and type pairs.
     */
    private final List<BeaconState.TypeFilter> beaconTypeFilters = Arrays.asList(
            BeaconState.TypeFilter.with(
                    "my.beacon.namespace",
                    "my-attachment-type"),
            BeaconState.TypeFilter.with(
                    "my.other.namespace",
                    "my-attachment-type"));
    
    public GoogleContextProvider(Context context) {
        super(context);
        
        // Constructs a Builder object for accessing the Awareness API.
        this.apiClient = new GoogleApiClient.Builder(context)
                .addApi(Awareness.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    // The connection callbacks take no action; the fetch methods learn the
                    // connection state only through isConnected.
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                    
                    }
                    
                    @Override
                    public void onConnectionSuspended(int i) {
                    
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .build();
        
        // connect returns before the connection is made, so a refreshAll called right after
        // construction can find the client unconnected and fetch nothing.
        apiClient.connect();
    }
    
    
    @Override
    protected final void fetchBeacons() {
        // Without a connection the request is skipped with a warning, and the beacon list stays as
        // it was.
        if (!apiClient.isConnected()) {
            Log.w("GoogleContextAwareProvider", "Google API Client not connected");
            return;
        }
        
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth; when it is absent or switched off, no
        // snapshot is requested.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        
        // The snapshot call can throw SecurityException when the app lacks the needed permission;
        // it is logged and nothing changes.
        try {
            Awareness.SnapshotApi.getBeaconState(apiClient, beaconTypeFilters)
                    .setResultCallback(new ResultCallback<BeaconStateResult>() {
                        @Override
                        public void onResult(@NonNull BeaconStateResult beaconStateResult) {
                            // A failed snapshot returns here without touching beacons.
                            if (!beaconStateResult.getStatus().isSuccess()) {
                                return;
                            }
                            
                            BeaconState beaconState = beaconStateResult.getBeaconState();
                            
                            if (beaconState != null) {
                                // A new list is built so a subList handed out earlier by
                                // fillBeacons keeps its contents. It is published whole, once
                                // built. With no beacon info, the previous beacons remain.
                                List<Beacon> beaconList = new ArrayList<Beacon>();
                                for (BeaconState.BeaconInfo beaconInfo : beaconState.getBeaconInfo()) {
                                    Beacon el = new Beacon();
                                    // Only the namespace and type of each beacon are kept.
                                    el.nameSpace = beaconInfo.getNamespace();
                                    el.type = beaconInfo.getType();
                                    beaconList.add(el);
                                }
                                if (!beaconList.isEmpty()) {
                                    // Locking the outer instance matches the synchronized(this) in
                                    // fillBeacons, so the swap cannot happen while a reader is
                                    // slicing the list.
                                    synchronized (GoogleContextProvider.this) {
                                        beacons = beaconList;
                                    }
                                }
                            } else {
                                Log.e("GoogleContextAwareProvider", "Beacon state is null");
                            }
                        }
                    });
        } catch (SecurityException e) {
            Log.e("GoogleContextAwareProvider", "Permission not granted to get beacon");
        }
    }
    
    
    @Override
    protected final void fetchActivities() {
        // As with beacons, an unconnected client skips the request and keeps the earlier
        // activities.
        if (!apiClient.isConnected()) {
            Log.w("GoogleContextAwareProvider", "Google API Client not connected");
            return;
        }
        
        Awareness.SnapshotApi.getDetectedActivity(apiClient)
                .setResultCallback(new ResultCallback<DetectedActivityResult>() {
                    @Override
                    public void onResult(@NonNull DetectedActivityResult detectedActivityResult) {
                        // A failed snapshot leaves activities unchanged.
                        if (!detectedActivityResult.getStatus().isSuccess()) {
                            return;
                        }
                        List<DetectedActivity> probableActivities = detectedActivityResult
                                .getActivityRecognitionResult()
                                .getProbableActivities();
                        
                        // A null or empty list leaves activities unchanged, so fillActivities
                        // keeps reporting the earlier activity.
                        if (probableActivities != null && probableActivities.size() > 0) {
                            List<FeatureReference> activityList = new ArrayList<FeatureReference>();
                            for (DetectedActivity activity : probableActivities) {
                                FeatureReference fr = new FeatureReference();
                                // The numeric activity code from Play Services is mapped to the
                                // app's ActivityType, which supplies the id and the label.
                                ActivityType type = ActivityType.fromCode(activity.getType());
                                fr._id = type.key;
                                fr.name = type.label;
                                fr._type = "DeviceActivity";
                                // The confidence that Play Services reports, from 0 to 100,
                                // becomes the weight.
                                fr.weight = activity.getConfidence();
                                // Entries keep the order of probableActivities. fillActivities
                                // reads only the first, so that order decides which activity is
                                // reported.
                                activityList.add(fr);
                            }
                            // Same lock as fillActivities, so a reader sees either the whole old
                            // list or the whole new one.
                            synchronized (GoogleContextProvider.this) {
                                activities = activityList;
                            }
                        }
                    }
                });
    }
    
    
    @Override
    protected final void fetchWeather() {
        
        
        // Without a connection the weather fetch is skipped and sensorData keeps its previous
        // readings; before any success, that means the -1000 temp set in the base constructor.
        if (!apiClient.isConnected()) {
            Log.w("GoogleContextAwareProvider", "Google API Client not connected");
            return;
        }
        
        // A missing permission raises SecurityException, which is logged while sensorData stays as
        // it was.
        try {
            
            Awareness.SnapshotApi.getWeather(apiClient)
                    .setResultCallback(new ResultCallback<WeatherResult>() {
                        @Override
                        public void onResult(@NonNull WeatherResult weatherResult) {
                            if (!weatherResult.getStatus().isSuccess()) {
                                // A failed status or a null weather object leaves the earlier
                                // readings in place.
                                return;
                            }
                            Weather weather = weatherResult.getWeather();
                            if (weather != null) {
                                
                                // A new SensorData is filled in full before it is assigned, so the
                                // shared field is only ever replaced by a finished object.
                                SensorData sd = new SensorData();
                                // All temperatures are requested in Celsius.
                                sd.temp = weather.getTemperature(Weather.CELSIUS);
                                sd.feelsLikeTemperature = weather.getFeelsLikeTemperature(Weather.CELSIUS);
                                sd.dewPoint = weather.getDewPoint(Weather.CELSIUS);
                                sd.humidity = weather.getHumidity();
                                int[] conditions = weather.getConditions();
                                
                                // Only the first reported condition is used; when none is
                                // reported, sd.weather is not assigned here.
                                if (conditions != null && conditions.length > 0) {
                                    WeatherCondition cond = WeatherCondition.fromCode(conditions[0]);
                                    
                                    FeatureReference fr = new FeatureReference();
                                    fr._id = cond.key;
                                    fr._type = "Weather";
                                    fr.name = cond.label;
                                    sd.weather = fr;
                                }
                                
                                synchronized (sensorData) {
                                    sensorData = sd;
                                }
                                
                            }
                        }
                    });
            
            
        } catch (SecurityException e) {
            Log.e("GoogleContextAwareProvider", "Permission not granted to get weather information");
        }
    }
    
    
}
