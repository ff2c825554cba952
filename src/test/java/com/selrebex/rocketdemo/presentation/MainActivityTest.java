/*
 * Drives the demo app's MainActivity against StubBackend, with the SDK running under Robolectric.
 * launch builds and resumes the screen, presses OK on the privacy dialog, hands the queued
 * startService calls to MomentsService and waits for the Initialization Successful toast. Only
 * then are nodes, counts and activity rows checked. The tests cover the sent-signal counter kept
 * in preferences, the foreground-only toggle, the table of activity events, a screen closed before
 * the SDK connects, and the map button.
 */
package com.selrebex.rocketdemo.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.selrebex.rocketdemo.R;
import com.selrebex.rocketdemo.presentation.trails.ui.ShowTrailsActivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private StubBackend backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new StubBackend(0, app.getPackageName());
        AndroidHost.prepare(app, backend.url(), "127.0.0.1");
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never call launch, such as the one that builds and
        // destroys its own screen.
        if (controller != null) {
            controller.destroy();
        }
        backend.stop();
    }

    private ActivityController<MainActivity> launch() throws Exception {
        // setup runs the screen through create, start and resume, so any privacy dialog is already
        // up for agreeToPrivacyPolicy.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.agreeToPrivacyPolicy();
        AndroidHost.startServices(app);
        Device.await("connection", () -> "Initialization Successful".equals(ShadowToast.getTextOfLatestToast()));
        return controller;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> nodes() {
        return backend.nodes(AndroidHost.DEVICE_ID);
    }

    @Test
    public void startRestoresTheCountAndShowsTheAdId() throws Exception {
        // The count is stored as a string under payloadCount, and the screen must show 5 at start,
        // before any node is sent.
        app.getSharedPreferences("payloadCount.prefs", Context.MODE_PRIVATE).edit().putString("payloadCount", "5").commit();
        MainActivity activity = launch().get();

        assertEquals("# Signals sent = 5", text(activity, R.id.signalCounterView));
        // The ad id shown is the ANDROID_ID that AndroidHost sets.
        assertEquals("Ad ID = " + AndroidHost.DEVICE_ID, text(activity, R.id.advertisingID));
        assertTrue(activity.getSupportActionBar() != null);
    }

    @Test
    public void sentNodesAreCountedAndTheCountOutlivesTheScreen() throws Exception {
        launch();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One scan result is in place before the fixes, and the second node is checked for its
        // SSID.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("RocketNet", "00:11:22:33:44:55", "", -40, 2412)));

        // Each fix followed by a passed minute yields one node, so two fixes give two nodes and a
        // counter of 2.
        Device.feed(app, Device.location(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        Device.passMinute();
        Device.feed(app, Device.location(LocationManager.GPS_PROVIDER, 48.8600, 2.3600));
        Device.passMinute();
        Device.await("two nodes", () -> nodes().size() == 2);
        Device.await("the count", () -> "# Signals sent = 2".equals(text(controller.get(), R.id.signalCounterView)));
        assertTrue(nodes().get(0).contains("\"geo\":{\"lat\":48.8566,\"lon\":2.3522}"));
        // 48.8600 and 2.3600 are written as 48.86 and 2.36, so no trailing zeros are kept.
        assertTrue(nodes().get(1).contains("\"geo\":{\"lat\":48.86,\"lon\":2.36}"));
        assertTrue(nodes().get(1).contains("\"SSID\":\"RocketNet\""));
        // time must be a date, a T and seconds with nothing after: no milliseconds and no zone.
        assertTrue(nodes().get(1).matches(".*\"time\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\".*"));

        // Leaving the screen records "Stop SDK" and keeps the count.
        controller.pause().stop().destroy();
        // The minute after the screen is destroyed lets the Stop SDK node go out as the third.
        Device.passMinute();
        Device.await("Stop SDK", () -> nodes().size() == 3);
        assertTrue(nodes().get(2).contains("\"payload\":{\"tag\":\"Stop SDK\"}"));
        // The new screen still shows 2 though three nodes reached the backend, so the Stop SDK
        // node is not counted.
        assertEquals("# Signals sent = 2", text(launch().get(), R.id.signalCounterView));
    }

    @Test
    public void foregroundOnlyButtonStopsTrackingInTheBackground() throws Exception {
        launch();
        TextView button = controller.get().findViewById(R.id.fgOnlyToggleButton);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // The first click turns foreground-only on and the label switches to the enabled name.
        button.performClick();
        assertEquals(app.getString(R.string.fgOnly_enabled_btn_name), button.getText().toString());
        controller.pause().stop();
        Device.passMinute();
        // With the screen stopped, a minute later no location listener may remain.
        Device.await("no updates in the background",
                () -> shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        controller.start().resume();
        // The second click turns it off; stopping the screen then leaves the listeners in place.
        button.performClick();
        assertEquals(app.getString(R.string.fgOnly_btn_name), button.getText().toString());
        controller.pause().stop();
        Device.passMinute();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void activityEventsFillTheTableNewestOnTop() throws Exception {
        launch();
        // Three results go in but two rows come out: STILL at 50 adds no row.
        AndroidHost.deliverActivity(app, new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.WALKING, 75)), System.currentTimeMillis(), 0));
        AndroidHost.deliverActivity(app, new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.STILL, 50)), System.currentTimeMillis(), 0));
        // This result lists ON_FOOT at 90 and then RUNNING at 60, and its row shows RUNNING with
        // 90.0.
        AndroidHost.deliverActivity(app, new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.ON_FOOT, 90), new DetectedActivity(DetectedActivity.RUNNING, 60)),
                System.currentTimeMillis(), 0));
        Device.await("two rows", () -> ((TableLayout) controller.get().findViewById(R.id.main_table)).getChildCount() == 2);

        // Recreated, the screen shows the same rows.
        TableLayout table = controller.recreate().get().findViewById(R.id.main_table);
        // Recreation keeps the rows, newest first; confidence shows with one decimal and the time
        // column as hours, minutes and seconds.
        assertEquals(2, table.getChildCount());
        TableRow top = (TableRow) table.getChildAt(0);
        assertEquals("RUNNING", ((TextView) top.getChildAt(0)).getText().toString());
        assertEquals("90.0", ((TextView) top.getChildAt(1)).getText().toString());
        TableRow walking = (TableRow) table.getChildAt(1);
        assertEquals("WALKING", ((TextView) walking.getChildAt(0)).getText().toString());
        assertEquals("75.0", ((TextView) walking.getChildAt(1)).getText().toString());
        assertTrue(((TextView) walking.getChildAt(2)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aScreenClosedBeforeTheConnectionLetsTheLateClientGo() throws Exception {
        // Agreement is stored up front, so no dialog has to be answered.
        app.getSharedPreferences("privacyPolicy.prefs", Context.MODE_PRIVATE).edit().putBoolean("privacyPolicyAgreeKey", true).commit();
        // The tracker thread of the SDK's service, the newest, holds the connection back until the
        // screen is closed.
        Looper tracker = null;
        // Each prepare makes a new MomentsService with its own MomentsTracker thread, and earlier
        // ones may still be listed, so the one with the highest thread id, made by this test's
        // setUp, is picked.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("MomentsTracker".equals(looper.getThread().getName())
                    && (tracker == null || looper.getThread().getId() > tracker.getThread().getId())) {
                tracker = looper;
            }
        }
        final CountDownLatch held = new CountDownLatch(1);
        // The posted task blocks the tracker on the latch, so no connection can complete while the
        // screen is built and destroyed.
        new Handler(tracker).post(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        // Services start only after the screen is gone; releasing the latch and passing a minute
        // lets the tracker finish connecting for a screen that is already closed.
        AndroidHost.startServices(app);
        held.countDown();
        Device.passMinute();

        AndroidHost.deliverActivity(app, new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.WALKING, 75)), System.currentTimeMillis(), 0));
        ShadowLooper.idleMainLooper();
        // A later activity event must add no row to the closed screen, and no toast, not even the
        // connection one, may have been shown.
        assertEquals(0, ((TableLayout) closed.findViewById(R.id.main_table)).getChildCount());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapButtonOpensTheTrailsScreen() throws Exception {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.mapViewButton).performClick();
        // getNextStartedActivity returns the intent the click passed to startActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowTrailsActivity.class.getName(), started.getComponent().getClassName());
    }
}
