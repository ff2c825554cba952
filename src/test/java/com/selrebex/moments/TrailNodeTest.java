/*
 * Robolectric tests of what the SDK posts to the stub backend: how each form of recordEvent shapes
 * a node's payload, and that nodes wait for a network and a reachable backend. setUp connects a
 * client through Device.connect against a fresh backend. The tests read the posted nodes for the
 * stub device id as JSON strings, in posting order.
 */
package com.selrebex.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selrebex.stubs.AndroidHost;
import com.selrebex.stubs.Device;
import com.selrebex.stubs.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrailNodeTest {
    private Application app;
    private StubBackend backend;
    private Moments client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new StubBackend(0, app.getPackageName());
        AndroidHost.prepare(app, backend.url(), "127.0.0.1");
        client = Device.connect(app);
    }

    @After
    public void tearDown() {
        client.disconnect();
        backend.stop();
    }

    private List<String> nodes() {
        return backend.nodes(AndroidHost.DEVICE_ID);
    }

    @Test
    public void everyFormOfRecordEventPostsItsPayload() throws Exception {
        Device.feed(app, Device.location(LocationManager.GPS_PROVIDER, 52.52, 13.40));
        // Waiting for the sample first means every event node carries its location.
        Device.await("the sample", () -> client.getHistorySize() == 1);
        client.recordEvent("Rocket launched");
        client.recordEvent("fuel", 0.5);
        client.recordEvent("crew", null);
        client.recordEvent(Arrays.asList("a", "b"));
        Map<String, Object> payload = new HashMap<>();
        payload.put("stage", 2);
        client.recordEvent(payload);
        Device.passMinute();
        // One node comes before the five event nodes, so the events start at index 1.
        Device.await("six nodes", () -> nodes().size() == 6);

        List<String> nodes = nodes();
        assertTrue(nodes.get(1).contains("\"payload\":{\"tag\":\"Rocket launched\"}"));
        // The longitude given as 13.40 is posted as 13.4.
        assertTrue(nodes.get(1).contains("\"geo\":{\"lat\":52.52,\"lon\":13.4}"));
        // A tag with a number adds a value field beside the tag.
        assertTrue(nodes.get(2).contains("\"value\":0.5"));
        // A null value leaves the payload with the tag alone.
        assertTrue(nodes.get(3).contains("\"payload\":{\"tag\":\"crew\"}"));
        // A list becomes the tag itself, as a JSON array.
        assertTrue(nodes.get(4).contains("\"tag\":[\"a\",\"b\"]"));
        // A map is posted as the payload itself, with no tag added.
        assertTrue(nodes.get(5).contains("\"payload\":{\"stage\":2}"));
    }

    @Test
    public void nodesWaitForTheNetworkAndTheBackend() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, two simulated minutes pass and nothing may reach the backend.
        shadowOf(cm).setActiveNetworkInfo(null);
        client.recordEvent("offline");
        Device.passMinute();
        Device.passMinute();
        assertEquals(0, nodes().size());

        // With a network but no backend, the node stays queued.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The port is kept so the replacement backend listens where the SDK already posts.
        int port = URI.create(backend.url()).getPort();
        backend.stop();
        // This minute's post finds a network but no backend, and the node must stay queued.
        Device.passMinute();

        backend = new StubBackend(port, app.getPackageName());
        Device.passMinute();
        // The queued node goes out once the backend is back on the same port.
        Device.await("the queued node", () -> nodes().size() == 1);
        assertTrue(nodes().get(0).contains("\"tag\":\"offline\""));
    }
}
