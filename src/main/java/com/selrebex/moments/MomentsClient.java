/*
 * Gives apps one shared client for a location-tracking service, built by getOrCreate and reached
 * through getInstance. Creation is skipped below API 17 or while UsageTracker reports standby.
 * Otherwise a NoOpLocationApi is put in the static service field at once, so calls made before
 * binding queue there. connect binds MomentsService, and when the binder arrives, a runnable on
 * the tracker's queue swaps in the real tracker and replays the queued work only on a SUCCESS
 * status. Starting the service waits on the privacy-policy flow when the manifest enables it. The
 * client disconnects itself when Foreground reports that the context it was built with is
 * destroyed.
 */
package com.selrebex.moments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selrebex.moments.events.LDEventListener;
import com.selrebex.moments.events.activity.ActivityDetectionJob;
import com.selrebex.moments.security.ApiKeyGenerator;
import com.selrebex.moments.usage.UsageTracker;
import com.selrebex.moments.model.DeviceData;
import com.selrebex.moments.model.GeoData;
import com.selrebex.moments.model.GeoReference;
import com.selrebex.moments.model.SensorData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MomentsClient implements Moments {

    // The static instance
    static MomentsClient instance = null;

    // save the context
    private final Context context;

    // and apiKey
    private final String apiKey;

    /**
     * Both flags come from manifest meta-data once, at construction, and reach the service only as
     * extras in startService.
     */
    private final boolean foregroundOnly;
    private final boolean keepService;

    private boolean connected = false;
    /**
     * Recomputed by each startService; the tracking-mode and setFgOnly runnables check it when
     * they run, not when they are queued.
     */
    private boolean locationEnabled = true;
    /**
     * Filled with five default actions by startService. monitorLocation without an explicit set
     * passes this same object, so later add or remove calls change filtering for monitors that
     * already exist.
     */
    private Set<String> actionMonitors = new HashSet<>();

    /**
     * Static and set only by the constructor, so if no client has been constructed it keeps the
     * default false and getOrCreate takes the branch that starts nothing.
     */
    private static boolean showPrivacyPolicy;

    /**
     * Shared by every client: a NoOpLocationApi right after creation, the bound tracker after
     * onServiceConnected, and null after disconnect or after the service drops. isConnected tests
     * only this field.
     */
    private static LocationApi service;
    private static ServiceConnection serviceConnection;

    // client-side listener mappings
    private Map<LocationCallback, LocationDispatcher> locationMonitors = new HashMap<>();

    // Data provider
    private LocationCache dataProvider = null;

    // disconnects when the client's own context is destroyed
    protected Foreground.Listener lifecycleListener = new Foreground.Listener() {
        @Override
        public void onBecameForeground() {
        }

        @Override
        public void onBecameBackground() {
        }

        @Override
        public void onBecameDestroyed(Context destroyedContext) {
            // Compared by identity, so a client built with the application context is never
            // disconnected this way; only the exact Activity it was created with triggers it.
            if (destroyedContext == MomentsClient.this.context) {
                MomentsClient.this.disconnect();
            }
        }

        @Override
        public void onBecameStopped(Context stoppedContext) {
        }
    };

    /**
     * Throws RuntimeException on a null or empty key, which getOrCreate catches and logs. The
     * lifecycle listener is added last, so a rejected key registers nothing. Foreground must
     * already be initialised, or getInstance throws here.
     */
    private MomentsClient(Context ctx, String ak)
            throws RuntimeException {
        context = ctx;
        apiKey = ak;
        keepService = MomentsClient.readKeepService(context);
        foregroundOnly = MomentsClient.readForegroundOnly(context);
        showPrivacyPolicy = MomentsClient.readShowPrivacyPolicy(context);
        dataProvider = LocationCache.getInstance(context);

        if ( apiKey == null || apiKey.isEmpty() ) {
            throw new RuntimeException("Moments SDK: API Key cannot be empty!");
        }
        Foreground.getInstance().listeners.add(lifecycleListener);
    }

    final void startService() {
        // True only if both fine and coarse location are granted. One missing permission sends
        // false to the service and makes the tracking-mode setters do nothing.
        locationEnabled = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final Intent intent = new Intent(context,MomentsService.class);
        intent.putExtra("com.selrebex.moments.API_KEY",apiKey);
        intent.putExtra("com.selrebex.moments.KEEP_SERVICE", keepService);
        intent.putExtra("com.selrebex.moments.FOREGROUND_ONLY", foregroundOnly);
        intent.putExtra("com.selrebex.LocationEnabled", locationEnabled);
        context.startService(intent);
        // The set ignores duplicates, but each call restores any of these five that
        // removeActionMonitor dropped earlier.
        actionMonitors.add("arrival");
        actionMonitors.add("departure");
        actionMonitors.add("stay");
        actionMonitors.add("move");
        actionMonitors.add("ping");
    }

    // Read the keep service flag
    private static boolean readKeepService(Context context) {
        // A missing meta-data bundle, or a failed package lookup, yields false here, while the two
        // readers below default to true.
        boolean ret = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null) {
                ret = meta.getBoolean("com.selrebex.moments.KEEP_SERVICE",false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // swallow the exception
        }
        return ret;
    }

    private static boolean readForegroundOnly(Context context) {
        boolean ret = true;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null) {
                ret = meta.getBoolean("com.selrebex.moments.FOREGROUND_ONLY",true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // swallow the exception
        }
        return ret;
    }

    private static boolean readShowPrivacyPolicy(Context context) {
        boolean ret = true;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null) {
                ret = meta.getBoolean("com.selrebex.moments.SHOW_PRIVACY_POLICY",true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // swallow the exception
        }
        return ret;
    }

    // like a singleton
    public static Moments getInstance(Context context) {
        // With no listener, getOrCreate connects using an empty listener, so the caller only
        // learns about errors through the return value.
        String apiKey = ApiKeyGenerator.getApiKey(context);
        return getOrCreate(context,apiKey,null);
    }

    @SuppressWarnings("deprecation")
    private static Moments getOrCreate(Context context, String apiKey, final ConnectionListener listener) {
        //Looks like we're not supported. If user doesn't check the value returned, we'll get NPE or something else.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w("MomentsClient", "Examplecorp SDK doesn't work for API < 17.");
            return null;
        }
        // An existing client is returned as is. A given listener goes to connect, which calls
        // onConnected at once if a bind was already requested.
        if (MomentsClient.instance != null) {
            if (listener != null) {
                MomentsClient.instance.connect(listener);
            }
            return MomentsClient.instance;
        }
        // Must run before the constructor, which registers its lifecycle listener through
        // Foreground.getInstance.
        Foreground.init(context);

        // While standby is not over, no client is built, and the method returns null because
        // instance was null above.
        if (UsageTracker.isStandbyOver(context)) {
            try {
                MomentsClient mc = new MomentsClient(context, apiKey);
                // Set before connect, so calls made between here and the bind queue on the
                // placeholder and are replayed later.
                service = new NoOpLocationApi();
                // Now connect:
                if (listener != null) {
                    mc.connect(listener);
                }
                else {
                    mc.connect(new ConnectionListener() {
                        @Override
                        public void onConnected(Moments client) {
                        }

                        @Override
                        public void onConnectionError(ConnectionResult error) {
                        }
                    });
                }
                // Assigned only after construction and connect succeed, so a thrown constructor
                // leaves instance null and nothing is started below.
                instance = mc;

            } catch (RuntimeException e) {
                Log.e("MomentsClient", "Cannot instantiate MomentsClient: " + e.getMessage());
            }
        }

        // Agreed before: start at once. Not agreed and no history flag: ask. Not agreed but
        // history flag set: the service is not started.
        if (showPrivacyPolicy) {
            final SharedPreferences sp = context.getSharedPreferences("privacyPolicy.prefs", Context.MODE_PRIVATE);
            boolean key = sp.getBoolean("privacyPolicyAgreeKey", false);
            boolean histKey = sp.getBoolean("privacyPolicyHistKey", false);
            if (key) {
                if (MomentsClient.instance != null) {
                    MomentsClient.instance.startService();
                }
            } else {
                if (!histKey) {
                    final boolean[] isChecked = new boolean[1];
                    // A one-element array lets the anonymous listeners change the value. It starts
                    // true, so pressing OK without touching the box still stores agreement.
                    isChecked[0] = true;

                    AlertDialog.Builder alertDialogBuilder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertDialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        alertDialogBuilder = new AlertDialog.Builder(context);
                    }
                    LayoutInflater inflater = LayoutInflater.from(alertDialogBuilder.getContext());
                    View dialogView = inflater.inflate(R.layout.selrebex_privacy_policy, null);
                    CheckBox doNotShowCheckBox = (CheckBox) dialogView.findViewById(R.id.checkBox);

                    SpannableString s = new SpannableString("You can review our data collection privacy policy");
                    Linkify.addLinks(s, Linkify.ALL);
                    // The message is 49 characters long, and "privacy policy" starts at index 35,
                    // so the span covers exactly those two words.
                    s.setSpan(new URLSpan("https://examplecorp.example/privacy_policy"), 35, 49, 0);


                    alertDialogBuilder.setTitle("Privacy policy");
                    alertDialogBuilder.setView(dialogView);
                    alertDialogBuilder
                            .setMessage(s)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The service starts on OK whether or not the box is checked.
                                    // With the box unchecked, agreement is not saved, and the
                                    // dialog shows again the next time a client has to be created.
                                    if (MomentsClient.instance != null) {
                                        MomentsClient.instance.startService();
                                    }
                                    if (isChecked[0]) {
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putBoolean("privacyPolicyAgreeKey", true);
                                        editor.apply();
                                    }
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false);

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    // The message view exists only after show(), and it needs LinkMovementMethod
                    // so the URLSpan responds to taps.
                    TextView alertDialogMessageTextView = (TextView) alertDialog.findViewById(android.R.id.message);
                    alertDialogMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    doNotShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                            isChecked[0] = b;
                        }
                    });
                }
            }
        }
        else {
            // With the policy disabled in the manifest, the service starts as soon as a client
            // exists.
            if (MomentsClient.instance != null) {
                MomentsClient.instance.startService();
            }
        }
        return MomentsClient.instance;
    }

    /**
     * Results arrive only through the listener, which is never called when getOrCreate builds no
     * client (old API level or standby).
     */
    public static void getInstance(Context context, ConnectionListener listener) {
        String apiKey = ApiKeyGenerator.getApiKey(context);
        getOrCreate(context,apiKey,listener);
    }

    // Standalone thread instead of the shared client
    public static MomentsThread getStandalone(Context ctx, String apiKey) {
        return new MomentsThread(ctx, apiKey);
    }

    public static String getSDKVersion() {
        return "2.4.9";
    }

    /**
     * connected means bindService was accepted, not that the binder has arrived, so a second call
     * reports onConnected at once even before onServiceConnected runs.
     */
    public synchronized void connect(final ConnectionListener listener) {
        if (connected) {
            Log.w("MomentsClient","already connected");
            listener.onConnected(this);   // and we're done
        }
        else {
            // bind to the service
            serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    final LocationApi locationApi = ((MomentsService.LocalBinder) binder).service.tracker;
                    // Captured before service is replaced, so the queued items can still be read
                    // after the swap.
                    final NoOpLocationApi pending = (MomentsClient.service != null && MomentsClient.service instanceof NoOpLocationApi) ? (NoOpLocationApi) MomentsClient.service : null;
                    // Done on the tracker's own queue, so items replayed from the placeholder run
                    // after this runnable on that same queue.
                    locationApi.addRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (locationApi == null) {
                                listener.onConnectionError(new ConnectionResult(500));
                            } else {
                                // Swapped before the status check, so after a non-SUCCESS status,
                                // isConnected is true while the placeholder's queued items are
                                // never replayed.
                                MomentsClient.service = locationApi;
                                ConnectionStatus status = MomentsClient.service.getConnectionStatus();
                                boolean keyOK = status == ConnectionStatus.SUCCESS;
                                if (keyOK) {
                                    // Execute pending actions
                                    if (pending != null) {
                                        final NoOpLocationApi noOp = pending;
                                        final LocationApi api = MomentsClient.service;
                                        // Queue all the runnables
                                        for (Runnable aRunnable : noOp.runnables) {
                                            api.addRunnable(aRunnable);
                                        }
                                        noOp.runnables.clear();

                                        // Add all the listeners
                                        for (LocationDispatcher aDisp : noOp.listeners) {
                                            api.addListener(aDisp);
                                        }
                                        noOp.listeners.clear();

                                        // Add all the payloads
                                        for (Map aPayload : noOp.payloads) {
                                            api.addPayload(aPayload);
                                        }
                                        noOp.payloads.clear();

                                        // unspool all pending subscriptions
                                        for (NoOpLocationApi.Subscription sub : noOp.subscriptions) {
                                            api.subscribe(sub.listener, sub.repeat);
                                        }
                                        noOp.subscriptions.clear();
                                    }

                                    // fire this callback
                                    listener.onConnected(MomentsClient.this);
                                } else {
                                    // unregistered developer: show an alert
                                    if (status == ConnectionStatus.DEVELOPER_ERROR) {
                                        AlertDialog.Builder alertDialogBuilder;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            alertDialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                                        } else {
                                            alertDialogBuilder = new AlertDialog.Builder(context);
                                        }
                                        alertDialogBuilder.setTitle("Unregistered developer")
                                                .setMessage("Please register your app at https://auth.examplecorp.example/signup.html")
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                                    }
                                    listener.onConnectionError(new ConnectionResult(403));
                                }
                            }
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Leaves connected and serviceConnection set, so a later disconnect still
                    // unbinds. Until then, isConnected is false and most calls do nothing.
                    service = null;
                }
            };
            final Intent serviceIntent = new Intent(context, MomentsService.class);
            connected = context.bindService(serviceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public synchronized void disconnect() {
        // Make sure we actually have a service
        if (connected && serviceConnection != null) {
            // unregister all the listeners, unless the service already went away:
            if (service != null) {
                for (LocationDispatcher dispatcher : locationMonitors.values()) {
                    service.removeListener(dispatcher);
                }
            }
            locationMonitors.clear();
            context.unbindService(serviceConnection);
            Foreground.getInstance().listeners.remove(lifecycleListener);
            connected = false;
            serviceConnection = null;
            service = null;

            // finally, show this object is not valid
            instance = null;
        }
    }

    @Override
    public boolean isConnected() {
        // Also true while the placeholder is installed, which is what lets early calls queue
        // instead of being dropped.
        return service != null;
    }

    @Override
    public void setLocationErrorHandler(LocationErrorHandler handler) {
        Log.w("MomentsClient", "Not Implemented");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disconnect();
    }

    // If not connected, yell and scream and die
    public void connected() throws IllegalStateException {
        if (!isConnected()) {
            throw new IllegalStateException("Must connect to service first");
        }
    }

    public MomentsService getService() {
        return (MomentsService)service;
    }

    @Override
    public void setFgTrackingMode(final TrackingMode trackingMode) {
        if (isConnected()) {
            // Setters queue runnables and read MomentsClient.service at run time, so a change made
            // before binding applies to the real tracker after replay.
            service.addRunnable(new Runnable() {
                @Override
                public void run() {
                    if (MomentsClient.this.locationEnabled) {
                        MomentsClient.service.getConfig().trackingConfig.setFgTrackingMode(trackingMode);
                    }
                }
            });
        }
    }
    @Override
    public void setBgTrackingMode(final TrackingMode trackingMode){
        if (isConnected()) {
            service.addRunnable(new Runnable() {
                @Override
                public void run() {
                    if (MomentsClient.this.locationEnabled) {
                        MomentsClient.service.getConfig().trackingConfig.setBgTrackingMode(trackingMode);
                    }
                }
            });
        }
    }
    @Override
    public void setFgOnly(final boolean foregroundOnly) {
        if (isConnected()) {
            service.addRunnable(new Runnable() {
                @Override
                public void run() {
                    if (MomentsClient.this.locationEnabled) {
                        // The foreground-only flag maps directly to the tracker's paused state.
                        MomentsClient.service.setPaused(foregroundOnly);
                    }
                }
            });
        }
    }


    @Override
    public String getAdId() {
        return (isConnected())?service.getAdvertisingId():null;
    }
    @Override
    public TrackingMode getFgTrackingMode() {
        // Reports PAUSE while no service is set, and does not wait for one.
        return isConnected() ? service.getFgTrackingMode() : TrackingMode.PAUSE;
    }
    @Override
    public TrackingMode getBgTrackingMode() {
        return isConnected() ? service.getBgTrackingMode() : TrackingMode.PAUSE;
    }
    @Override
    public TrackingMode getTrackingMode() {
        return isConnected() ? service.getMaxTrackingMode() : TrackingMode.PAUSE;
    }
    @Override
    public void setEnableMedia(final Boolean enable) {
        if (isConnected()) {
            service.addRunnable(new Runnable() {
                @Override
                public void run() {
                    MomentsClient.service.getConfig().enableMedia = enable;
                }
            });
        }
    }
    @Override
    public void setEnableNetwork(final Boolean enable) {
        if (isConnected()) {
            service.addRunnable(new Runnable() {
                @Override
                public void run() {
                    MomentsClient.service.setEnableNetwork(enable);
                }
            });
        }
    }
    @Override
    public void setEnableStorage(final Boolean enable) {
        if (isConnected()) {
            service.addRunnable(new Runnable() {
                @Override
                public void run() {
                    MomentsClient.service.getConfig().enableStorage = enable;
                }
            });
        }
    }

    @Override
    public void recordEvent(String tag) {
        // All recordEvent overloads end in the map form, with the tag under the key "tag".
        Map<String,Object> map = new HashMap<>();
        map.put("tag",tag);
        recordEvent(map);
    }

    @Override
    public void recordEvent(String tag, Double value) {
        Map<String,Object> map = new HashMap<>();
        map.put("tag",tag);
        // A null value leaves the "value" key out instead of storing null.
        if ( value != null ) {
            map.put("value",value);
        }
        recordEvent(map);
    }

    @Override
    public void recordEvent(Collection<String> tags) {
        Map<String,Object> map = new HashMap<>();
        // The whole collection is stored under the single "tag" key, not one entry per tag.
        map.put("tag",tags);
        recordEvent(map);
    }

    @Override
    public void recordEvent(final Map<String, Object> payload) {
        if (isConnected()) {
            // A disconnect right after this call clears service before the runnable runs; the
            // payload then goes to the tracker it was queued on.
            final LocationApi queuedOn = service;
            service.addRunnable(new Runnable() {
                @Override
                public void run() {
                    (MomentsClient.service != null ? MomentsClient.service : queuedOn).addPayload(payload);
                }
            });
        }
    }

    @Override
    public boolean addActionMonitor(String actionMonitor){
        // Returns false for an action that is already present.
        return actionMonitors.add(actionMonitor);
    }

    @Override
    public boolean removeActionMonitor(String actionMonitor){
        return actionMonitors.remove(actionMonitor);
    }

    @Override
    public boolean checkActionMonitor(String actionMonitor){
       return actionMonitors.contains(actionMonitor);
    }

    @Override
    public Location bestKnownLocation() {
        Location ret = null;
        if (isConnected()) {
            ret = service.getLastLocation();
        }
        return ret;
    }

    // Implement some normal getting of samples
    @Override
    public int getHistorySize() {
        int ret = 0;
        if (isConnected()) {
            // Returns 0 when no service is set, the same result as an empty history.
            ret = service.getSampleCount();
        }
        return ret;
    }

    @Override
    public Location getHistoricalPosition(int index) {
        Location ret = null;
        if (isConnected()) {
            ret = service.getLocation(index);
        }
        return ret;
    }

    @Override
    public void clearHistory() {
        if (isConnected()) {
            service.clearHistory();
        }
    }

    @Override
    public <CTX> void monitorLocation(CTX owner, LocationCallback<CTX> callback) {
        // Uses the calling thread's Looper, which is null on a thread without one.
        monitorLocation(owner,callback,Looper.myLooper());
    }

    @Override
    public <CTX> void monitorLocation(CTX owner, final LocationCallback<CTX> callback, Looper looper) {
        // Passes this client's own set by reference, so actions added or removed later affect this
        // monitor.
        monitorLocation(owner,callback,looper,actionMonitors);
    }

    @Override
    public <CTX> void monitorLocation(CTX owner, final LocationCallback<CTX> callback, Looper looper, final Set<String> actionMonitors) {
        if (isConnected()) {
            LocationCallback<CTX> actionFilter = new LocationCallback<CTX>() {
                @Override
                public void handleLocation(CTX target, Location location) {
                    // Locations without extras, or whose action extra is not in the set, are
                    // dropped before the caller's callback runs.
                    Bundle extras = location.getExtras();
                    if(extras == null){
                        return;
                    }
                    String actualAction = extras.getString("com.selrebex.trail.action");
                    boolean isMonitorAction = actionMonitors.contains(actualAction);

                    if(isMonitorAction){
                        callback.handleLocation(target, location);
                    }
                }
            };
            LocationDispatcher<CTX> disp = new LocationDispatcher<CTX>(owner, actionFilter, looper);
            locationMonitors.put(callback, disp);
            // Dispatchers added to the placeholder are moved to the real tracker during replay.
            service.addListener(disp);
        }
    }

    @Override
    public <CTX> void monitorGeofence(CTX owner, GeofenceCallback<CTX> callback, Set<String> actions) {
        monitorGeofence(owner,callback,Looper.myLooper(), actions);

    }

    @Override
    public <CTX> void monitorGeofence(CTX owner, GeofenceCallback<CTX> callback, Looper looper, Set<String> actions) {

    }

    @Override
    public <CTX> void cancelMonitorLocation(LocationCallback<CTX> callback) {
        // Unknown callbacks are ignored. The map entry is removed even when the service is gone.
        if (locationMonitors.containsKey(callback)) {
            LocationDispatcher dispatcher = locationMonitors.remove(callback);
            // After an unexpected disconnect the dispatcher went with the service.
            if (isConnected()) {
                service.removeListener(dispatcher);
            }
        }
    }

    @Override
    public <CTX> void requestLocation(CTX owner, LocationCallback<CTX> callback) {
        requestLocation(owner,callback,false,Looper.myLooper());
    }

    @Override
    public <CTX> void requestLocation(CTX owner, LocationCallback<CTX> callback, boolean useGPS, Looper looper) {
        if (isConnected()) {
            // Not recorded in locationMonitors, so neither cancelMonitorLocation nor disconnect
            // removes this subscription.
            service.subscribe(new LocationDispatcher(owner, callback, looper), useGPS);
        }
    }

    @Override
    public void watchForEvents(LDEventListener listener) {
        // Goes straight to ActivityDetectionJob and works whether or not the client is connected.
        ActivityDetectionJob.addListener(listener);
    }

    @Override
    public void ignoreEvents(LDEventListener listener) {
        ActivityDetectionJob.removeListener(listener);
    }

    @Override
    public GeoData getGeoData() {
        // All four data getters read LocationCache and do not need a bound service.
        return dataProvider.getGeo();
    }

    @Override
    public GeoReference getGeoReference() {
        return dataProvider.getGeoReference();
    }

    @Override
    public SensorData getSensorData() {
        return dataProvider.getSensorData();
    }

    @Override
    public DeviceData getDeviceData() {
        return dataProvider.getDeviceData();
    }

    /**
     * Each connect attempt ends in one of these callbacks, or neither if the binder never arrives.
     * Errors carry a ConnectionResult with only a status code.
     */
    public static interface ConnectionListener {
        public void onConnected(Moments client);
        public void onConnectionError(ConnectionResult error);
    }


}
