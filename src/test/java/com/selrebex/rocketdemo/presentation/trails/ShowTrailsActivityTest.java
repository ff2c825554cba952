/*
 * Exercises ShowTrailsActivity, which gets a temporary key, loads the device's stored nodes from
 * StubBackend page by page and draws them on a map. Each test seeds nodes with keepNodes, opens
 * the screen with open and reads the outcome from the toast it shows. map then fetches the
 * GoogleMap through getMapAsync to check markers, camera and style. Keys are cached in the
 * .rocket_demo_credentials preferences, which the key tests read and backdate by hand.
 */
package com.selrebex.rocketdemo.presentation.trails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.selrebex.rocketdemo.R;
import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;
import com.selrebex.rocketdemo.domain.helpers.DayNightHelperImpl;
import com.selrebex.rocketdemo.presentation.trails.ui.ShowTrailsActivity;
import com.selrebex.stubs.AndroidHost;
import com.selrebex.stubs.Device;
import com.selrebex.stubs.StubBackend;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ShowTrailsActivityTest {
    private Application app;
    private StubBackend backend;
    private ActivityController<ShowTrailsActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new StubBackend(0, app.getPackageName());
        AndroidHost.prepare(app, backend.url(), "127.0.0.1");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        backend.stop();
    }

    private void keepNodes(int count) {
        for (int i = 0; i < count; i++) {
            // Point i lies at 40 + i*0.001 and -3 - i*0.001, so three points have latitudes 40,
            // 40.001 and 40.002; each carries the device id.
            backend.keep("{\"geo\":{\"geo\":{\"lat\":" + (40 + i * 0.001) + ",\"lon\":" + (-3 - i * 0.001)
                    + "}},\"advertisingId\":\"" + AndroidHost.DEVICE_ID + "\"}");
        }
    }

    private ShowTrailsActivity open() {
        // Toasts are reset first so awaitToast sees this opening's toast and not an earlier one;
        // the previous screen is destroyed so only one stays open.
        ShadowToast.reset();
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildActivity(ShowTrailsActivity.class).setup();
        return controller.get();
    }

    private static String awaitToast() throws InterruptedException {
        Device.await("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static GoogleMap map(ShowTrailsActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // The passed minute lets the map callback run; if it has not run, null is returned.
        Device.passMinute();
        return map[0];
    }

    private String cachedKey() {
        // An empty string means no key is cached.
        return app.getSharedPreferences(".rocket_demo_credentials", Context.MODE_PRIVATE).getString("id", "");
    }

    @Test
    public void trailsScreenShowsTheDevicesPoints() throws Exception {
        keepNodes(3);
        ShowTrailsActivity activity = open();
        assertEquals("Found 3 points to show", awaitToast());

        GoogleMap map = map(activity);
        // Markers keep the order of the points and all use the open blue circle icon.
        assertEquals(3, map.getMarkers().size());
        for (int i = 0; i < 3; i++) {
            Marker marker = map.getMarkers().get(i);
            assertEquals(40 + i * 0.001, marker.getPosition().latitude, 1e-9);
            assertEquals(R.drawable.ic_circle_blue_open, marker.getIconResource());
        }
        CameraPosition camera = map.getCameraPosition();
        // The camera centers on the first point, at zoom 15.
        assertEquals(40.0, camera.target.latitude, 1e-9);
        assertEquals(15f, camera.zoom, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loadingMap).getVisibility());
        // The expected style follows DayNightHelperImpl's day or night answer at test time, so the
        // assertion holds at any hour.
        int style = new DayNightHelperImpl().isDaytime() ? R.raw.dawn : R.raw.theme_dusk;
        assertEquals(MapStyleOptions.loadRawResourceStyle(app, style).getJson(), map.getMapStyle().getJson());

        // A second opening reuses the cached key.
        String key = cachedKey();
        assertNotEquals("", key);
        // Opening again loads the same points and leaves the cached id unchanged.
        open();
        assertEquals("Found 3 points to show", awaitToast());
        assertEquals(key, cachedKey());
    }

    @Test
    public void aPointWithoutLongitudeIsDrawnWithoutAPosition() throws Exception {
        keepNodes(1);
        // This node has a latitude of 41 and no longitude; it still counts as a point and gets a
        // marker with a null position, and the camera stays on the first point at 40.
        backend.keep("{\"geo\":{\"geo\":{\"lat\":41}},\"advertisingId\":\"" + AndroidHost.DEVICE_ID + "\"}");
        ShowTrailsActivity activity = open();
        assertEquals("Found 2 points to show", awaitToast());
        GoogleMap map = map(activity);
        assertEquals(2, map.getMarkers().size());
        assertNull(map.getMarkers().get(1).getPosition());
        assertEquals(40.0, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void myLocationButtonMovesTheCameraThere() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Device.location(LocationManager.GPS_PROVIDER, 51.5, -0.12));
        ShowTrailsActivity activity = open();
        awaitToast();
        // Pressed after the load, the location button moves the camera to the last known GPS fix
        // at zoom 14.
        activity.findViewById(R.id.btnLocation).performClick();
        Device.passMinute();

        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(51.5, camera.target.latitude, 1e-9);
        assertEquals(-0.12, camera.target.longitude, 1e-9);
        assertEquals(14f, camera.zoom, 0);
    }

    @Test
    public void pagingStopsAtTheLastPageOrAtAThousandPoints() throws Exception {
        keepNodes(250);
        open();
        assertEquals("Found 250 points to show", awaitToast());
        // With the 250 kept before, 1150 nodes now exist and loading stops at 1000, while the
        // first open, below the cap, ended at the last page with 250.
        keepNodes(900);
        ShowTrailsActivity activity = open();
        assertEquals("Found 1000 points to show", awaitToast());
        assertEquals(1000, map(activity).getMarkers().size());
    }

    @Test
    public void keysAreRenewedOnceExpired() throws Exception {
        TemporaryKey key = new TemporaryKey();
        // A 60-minute key made 51 minutes ago still has 9 minutes left, yet already counts as
        // expired, in line with the ten-minute margin checked below.
        key.setExpiresInMinutes(60);
        assertTrue(!key.isExpired());
        key.setCreatedAt(new Date(System.currentTimeMillis() - 51 * 60_000L));
        assertTrue(key.isExpired());

        keepNodes(1);
        open();
        assertEquals("Found 1 points to show", awaitToast());
        String first = cachedKey();

        // A key the backend no longer takes fails the load and is dropped.
        backend.expireKeys();
        // Here that means the credentials toast and an empty cached id; the next open then gets a
        // new key, different from the first.
        open();
        assertEquals("Credentials not registered :(", awaitToast());
        assertEquals("", cachedKey());
        open();
        assertEquals("Found 1 points to show", awaitToast());
        assertNotEquals(first, cachedKey());

        // A cached key within ten minutes of its end is not used.
        SharedPreferences prefs = app.getSharedPreferences(".rocket_demo_credentials", Context.MODE_PRIVATE);
        String second = cachedKey();
        // Backdating createdAt by 55 minutes puts the cached key inside that margin, so the next
        // open fetches another key.
        prefs.edit().putLong("createdAt", System.currentTimeMillis() - 55 * 60_000L).commit();
        open();
        assertEquals("Found 1 points to show", awaitToast());
        assertNotEquals(second, cachedKey());
    }

    @Test
    public void loadErrorsAreToldAndHideTheProgressBar() throws Exception {
        backend.stop();
        // With this backend the credentials step fails; the app's backend URL property is pointed
        // at it directly, without calling prepare again.
        backend = new StubBackend(0);
        System.setProperty("com.selrebex.rocketdemo.BACKEND_URL", backend.url());
        ShowTrailsActivity activity = open();
        assertEquals("Credentials not registered :(", awaitToast());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loadingMap).getVisibility());

        // With nothing listening, the load fails with the connection toast.
        backend.stop();
        open();
        assertEquals("Error connecting to server :(", awaitToast());

        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // Every path answers 204 with a length of -1, meaning no body, which the screen
            // reports as a confused server; the progress bar is hidden in this case too.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        System.setProperty("com.selrebex.rocketdemo.BACKEND_URL", "http://127.0.0.1:" + empty.getAddress().getPort() + "/");
        activity = open();
        assertEquals("Server is confused, contact us!", awaitToast());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loadingMap).getVisibility());
        empty.stop(0);
    }
}
