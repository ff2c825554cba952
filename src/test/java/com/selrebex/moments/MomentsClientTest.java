/*
 * Robolectric tests of the client's lifecycle against a stub backend. They cover privacy consent,
 * missing manifest meta-data, foreground changes across screens and surviving loss of the service.
 * They also cover calls queued before binding, location actions and filters, one-shot requests,
 * history and cached data, and the standalone tracker. setUp gives every test a fresh backend and
 * a resumed activity; connect() handles consent and service start and waits until the listener
 * stores the client. tearDown disconnects any client that connected and stops the backend.
 */
package com.selrebex.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.widget.CheckBox;

import com.selrebex.moments.context.MasterContextMonitor;
import com.selrebex.stubs.AndroidHost;
import com.selrebex.stubs.Device;
import com.selrebex.stubs.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MomentsClientTest {
    private Application app;
    private ActivityController<Activity> screen;
    private Activity activity;
    private StubBackend backend;
    /**
     * One-slot holder that the listener fills with the connected client; tests poll it, and
     * tearDown disconnects whatever it holds.
     */
    private final Moments[] connected = new Moments[1];
    /**
     * Locations handed to collect, in order of delivery.
     */
    private final List<Location> delivered = new ArrayList<>();

    private final MomentsClient.ConnectionListener listener = new MomentsClient.ConnectionListener() {
        @Override
        public void onConnected(Moments client) {
            connected[0] = client;
        }

        @Override
        public void onConnectionError(ConnectionResult error) {
        }
    };

    /**
     * Adds every delivered location to delivered; tests pass this same instance to
     * cancelMonitorLocation.
     */
    private final LocationCallback<Object> collect = new LocationCallback<Object>() {
        @Override
        public void handleLocation(Object owner, Location location) {
            delivered.add(location);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh stub backend per test; AndroidHost.prepare receives its URL.
        backend = new StubBackend(0, app.getPackageName());
        AndroidHost.prepare(app, backend.url(), "127.0.0.1");
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // before any test runs.
        screen = Robolectric.buildActivity(Activity.class).setup();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        // Only a client that reached onConnected is disconnected here.
        if (connected[0] != null) {
            connected[0].disconnect();
        }
        backend.stop();
    }

    private Moments connect() throws Exception {
        // When an instance already exists, getInstance is skipped and only consent and service
        // start are repeated.
        if (MomentsClient.instance == null) {
            MomentsClient.getInstance(activity, listener);
        }
        Device.agreeToPrivacyPolicy();
        AndroidHost.startServices(app);
        // Binding completes asynchronously, so the method waits until the listener fills the slot.
        Device.await("onConnected", () -> connected[0] != null);
        return connected[0];
    }

    private static Location at(double lat, double lon) {
        return Device.location(LocationManager.GPS_PROVIDER, lat, lon);
    }

    /**
     * The simulated minute after each feed lets timed work run before the next location, which the
     * tests that count samples rely on.
     */
    private void feed(Location location) throws Exception {
        Device.feed(app, location);
        Device.passMinute();
    }

    @Test
    public void privacyDialogComesBackWhenItsCheckboxIsUnticked() throws Exception {
        MomentsClient.getInstance(activity, listener);
        // The privacy dialog is the latest dialog that getInstance showed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy policy", shadowOf(dialog).getTitle().toString());
        ((CheckBox) dialog.findViewById(com.selrebex.moments.R.id.checkBox)).setChecked(false);
        // Agreeing still succeeds and connects with the checkbox cleared.
        assertTrue(Device.agreeToPrivacyPolicy());
        AndroidHost.startServices(app);
        Device.await("onConnected", () -> connected[0] != null);
        assertTrue(connected[0].isConnected());

        connected[0].disconnect();
        // After disconnect, the client reports no connection and no advertising id.
        assertFalse(connected[0].isConnected());
        assertNull(connected[0].getAdId());
        // Forgets earlier dialogs, so the check below can only see one shown by the next call.
        ShadowAlertDialog.reset();
        MomentsClient.getInstance(activity, listener);
        // With the checkbox left unticked, the next getInstance shows the privacy dialog again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anAppWithoutMetaDataTakesTheDefaults() throws Exception {
        // Clears the app's manifest meta-data in the shadow package manager, so every setting
        // falls back to its default.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // Without meta-data, the context monitor reads as disabled.
        assertFalse(new MasterContextMonitor(app).enabled);
        MomentsClient.getInstance(activity, listener);
        // The client is still created without meta-data.
        assertNotNull(MomentsClient.instance);
        assertTrue(Device.agreeToPrivacyPolicy());
        // The service reads its settings without meta-data too.
        Robolectric.buildService(MomentsService.class).create().destroy();
    }

    @Test
    public void movingBetweenScreensIsNoTripToTheBackground() {
        final List<String> changes = new ArrayList<>();
        // The listener is added after setUp resumed the activity, so no foreground change is
        // recorded; only a move to the background can appear.
        Foreground.init(app).listeners.add(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                changes.add("foreground");
            }

            @Override
            public void onBecameBackground() {
                changes.add("background");
            }

            @Override
            public void onBecameStopped(Context context) {
            }

            @Override
            public void onBecameDestroyed(Context context) {
            }
        });
        // Pausing the first screen, resuming the next one and only then stopping the first mirrors
        // a screen change inside the app.
        screen.pause();
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        screen.stop();
        // Idling one second of main-looper time runs any delayed work before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Collections.emptyList(), changes);

        // Once the last visible screen pauses and stops, exactly one background change is
        // expected.
        next.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("background"), changes);
    }

    @Test
    public void theClientOutlivesItsServiceAndEndsWithItsScreen() throws Exception {
        Moments client = connect();
        // Clearing the slot shows that the next getInstance calls onConnected again.
        connected[0] = null;
        MomentsClient.getInstance(activity, listener);
        // getInstance on a live instance hands back the same client.
        assertEquals(client, connected[0]);

        client.monitorLocation(this, collect);
        // A lambda registers next to collect, so two monitors are live when the service goes.
        client.monitorLocation(this, (Object owner, Location location) -> delivered.add(location));
        // The service goes away without a disconnect, as when its process dies.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        // Losing the service without a disconnect leaves the client unconnected.
        assertFalse(client.isConnected());
        // Cancelling a monitor after the service is gone must not throw.
        client.cancelMonitorLocation(collect);

        // Destroying the activity clears the singleton.
        screen.pause().stop().destroy();
        assertNull(MomentsClient.instance);
    }

    @Test
    public void callsMadeBeforeBindingTakeEffectAfterIt() throws Exception {
        MomentsClient.getInstance(activity, listener);
        Moments client = MomentsClient.instance;
        // Before binding, the setters are queued, so the getter below still returns PAUSE.
        client.setFgTrackingMode(TrackingMode.HIGH);
        client.setBgTrackingMode(TrackingMode.MEDIUM);
        assertEquals(TrackingMode.PAUSE, client.getFgTrackingMode());
        client.recordEvent("queued");
        // connect() reuses the instance created above, because instance is no longer null.
        connect();

        // The queued setters replay asynchronously after binding, hence the wait.
        Device.await("the replayed setters", () -> client.getFgTrackingMode() == TrackingMode.HIGH);
        assertEquals(TrackingMode.MEDIUM, client.getBgTrackingMode());
        // The activity is resumed, so the overall mode matches the foreground mode.
        assertEquals(TrackingMode.HIGH, client.getTrackingMode());
        assertEquals(AndroidHost.DEVICE_ID, client.getAdId());
        assertEquals("2.4.9", MomentsClient.getSDKVersion());
        client.setBgTrackingMode(TrackingMode.PAUSE);
        client.setFgTrackingMode(TrackingMode.LOW);
        Device.await("the setters", () -> client.getFgTrackingMode() == TrackingMode.LOW);
        assertEquals(TrackingMode.PAUSE, client.getBgTrackingMode());
        assertEquals(TrackingMode.LOW, client.getTrackingMode());
        // A simulated minute lets the event queued before binding go out as the only node.
        Device.passMinute();
        Device.await("the queued event", () -> backend.nodes(AndroidHost.DEVICE_ID).size() == 1);
        assertTrue(backend.nodes(AndroidHost.DEVICE_ID).get(0).contains("\"tag\":\"queued\""));
    }

    @Test
    public void actionsFollowTheDistanceFromThePreviousSample() throws Exception {
        Moments client = connect();
        client.monitorLocation(this, collect);
        // The steps north are about 11 m, 1.1 km, 1.1 km, 11 m and 0 m, taking one degree of
        // latitude as about 111 km.
        feed(at(45.0, 7.0));
        feed(at(45.0001, 7.0));
        feed(at(45.01, 7.0));
        feed(at(45.02, 7.0));
        feed(at(45.0201, 7.0));
        feed(at(45.0201, 7.0));
        Device.await("six locations", () -> delivered.size() == 6);
        List<String> actions = new ArrayList<>();
        for (Location location : delivered) {
            actions.add(location.getExtras().getString("com.selrebex.trail.action"));
        }
        // The first sample is a ping. A short step is a stay, a long step after a stay is a
        // departure, a long step after a departure is a move, a short step after a move is an
        // arrival, and the next short step is a stay again.
        assertEquals(Arrays.asList("ping", "stay", "departure", "move", "arrival", "stay"), actions);
    }

    @Test
    public void monitorLocationDeliversOnlyTheActionsInItsSetUntilCancelled() throws Exception {
        Moments client = connect();
        // ping is monitored by default, and removing or re-adding it reports true when the set
        // changes.
        assertTrue(client.checkActionMonitor("ping"));
        assertTrue(client.removeActionMonitor("ping"));
        assertFalse(client.checkActionMonitor("ping"));
        assertTrue(client.addActionMonitor("ping"));
        // Limiting this monitor to move filters out the ping of the first sample.
        client.monitorLocation(this, collect, Looper.getMainLooper(), new HashSet<>(Collections.singletonList("move")));
        feed(at(10.0, 10.0));
        // 0.1 degree of latitude is about 11 km, which gives a move.
        feed(at(10.1, 10.0));
        Device.await("the move", () -> delivered.size() == 1);
        assertEquals("move", delivered.get(0).getExtras().getString("com.selrebex.trail.action"));

        client.cancelMonitorLocation(collect);
        feed(at(10.2, 10.0));
        // After the cancel, the third sample still enters history but reaches no listener.
        assertEquals(3, client.getHistorySize());
        assertEquals(1, delivered.size());
    }

    @Test
    public void requestLocationDeliversOnce() throws Exception {
        Moments client = connect();
        // A one-shot request: only the first sample after it is delivered.
        client.requestLocation(this, collect, true, Looper.getMainLooper());
        feed(at(1.0, 2.0));
        feed(at(1.5, 2.0));
        Device.await("one location", () -> delivered.size() == 1);
        // An extra minute shows that no second delivery arrives late.
        Device.passMinute();
        assertEquals(1, delivered.size());
        assertEquals(1.0, delivered.get(0).getLatitude(), 0);
    }

    @Test
    public void historyAndCachedDataAnswerWhatWasFed() throws Exception {
        Moments client = connect();
        feed(at(48.85, 2.35));
        feed(at(48.86, 2.36));
        Device.await("two samples", () -> client.getHistorySize() == 2);
        // Index 0 holds the oldest sample, while bestKnownLocation gives the newest.
        assertEquals(48.85, client.getHistoricalPosition(0).getLatitude(), 0);
        assertEquals(48.86, client.bestKnownLocation().getLatitude(), 0);
        assertEquals(2.36, client.getGeoData().geo.lon, 0);
        // The device's geocoder knows no address here.
        assertNull(client.getGeoReference());
        assertEquals(Build.MODEL, client.getDeviceData().model);
        assertEquals(AndroidHost.DEVICE_ID, client.getDeviceData().advertisingId);

        client.clearHistory();
        // clearHistory takes effect asynchronously, hence the wait.
        Device.await("no samples", () -> client.getHistorySize() == 0);
        assertNull(client.bestKnownLocation());
        client.disconnect();
        // The cached geo data outlives both clearHistory and disconnect.
        assertEquals(48.86, client.getGeoData().geo.lat, 0);
    }

    @Test
    public void standaloneThreadTracksOnItsOwn() throws Exception {
        // Starts a tracker thread without any activity or client singleton; its results show only
        // in LocationCache.
        MomentsClient.getStandalone(app, "standalone-key").start();
        Device.feed(app, at(35.68, 139.69));
        Device.await("the standalone's location", () -> LocationCache.getInstance(app).getGeo() != null);
        assertEquals(139.69, LocationCache.getInstance(app).getGeo().geo.lon, 0);
        // The standalone tracker never creates the client singleton.
        assertNull(MomentsClient.instance);
        assertNotNull(LocationCache.getInstance(app).getDeviceData().manufacturer);
    }
}
