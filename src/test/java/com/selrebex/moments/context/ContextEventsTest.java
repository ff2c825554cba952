/*
 * Checks two paths of the Moments SDK's context handling under Robolectric. Activity-recognition
 * results, delivered as the system would, must reach listeners registered with watchForEvents.
 * Weather, activity and beacon context must end up in the trail nodes posted to StubBackend. setUp
 * points the SDK's settings at the backend and a loopback NTP server. Every test must call
 * connect, since tearDown disconnects the client and would fail on a null one. postedNode drives
 * one GPS fix through a dispatcher minute and returns the single node the backend received.
 */
package com.selrebex.moments.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.location.LocationManager;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.state.BeaconState;
import com.google.android.gms.awareness.state.Weather;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.selrebex.moments.Moments;
import com.selrebex.moments.events.LDEvent;
import com.selrebex.moments.events.LDEventListener;
import com.selrebex.moments.events.LDEventType;
import com.selrebex.stubs.AndroidHost;
import com.selrebex.stubs.Device;
import com.selrebex.stubs.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContextEventsTest {
    private Application app;
    private StubBackend backend;
    private Moments client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new StubBackend(0, app.getPackageName());
        AndroidHost.prepare(app, backend.url(), "127.0.0.1");
    }

    @After
    public void tearDown() {
        client.disconnect();
        backend.stop();
    }

    private void connect() throws Exception {
        client = Device.connect(app);
    }

    /**
     * Wraps one activity and its confidence in a result stamped now; the third argument, elapsed
     * realtime, is left at 0.
     */
    private static ActivityRecognitionResult detected(int type, int confidence) {
        return new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(type, confidence)), System.currentTimeMillis(), 0);
    }

    private String postedNode() throws Exception {
        Device.feed(app, Device.location(LocationManager.GPS_PROVIDER, 41.9, 12.5));
        Device.passMinute();
        // Waits for exactly one node for the device id; a second node would keep the condition
        // false until await times out.
        Device.await("the node", () -> backend.nodes(AndroidHost.DEVICE_ID).size() == 1);
        return backend.nodes(AndroidHost.DEVICE_ID).get(0);
    }

    @Test
    public void activityEventsReachWatchersUntilIgnored() throws Exception {
        connect();
        final List<LDEvent> events = new ArrayList<>();
        LDEventListener listener = new LDEventListener() {
            @Override
            public void onEvent(LDEvent event) {
                events.add(event);
            }
        };
        client.watchForEvents(listener);
        AndroidHost.deliverActivity(app, detected(DetectedActivity.WALKING, 75));
        // The same type again at 50 must give no event, so the list stays at one, holding the
        // first delivery's type and its 75 as a float confidence.
        AndroidHost.deliverActivity(app, detected(DetectedActivity.WALKING, 50));
        assertEquals(1, events.size());
        assertEquals(LDEventType.WALKING, events.get(0).type);
        assertEquals(75f, events.get(0).confidence, 0);

        // Once ignored, the listener gets nothing more, even for a new type at 90.
        client.ignoreEvents(listener);
        AndroidHost.deliverActivity(app, detected(DetectedActivity.STILL, 90));
        assertEquals(1, events.size());
    }

    @Test
    public void playServicesContextGoesOnTheNodes() throws Exception {
        // Installing a package under the Play services name is what tells the SDK that Play
        // services is present, and prepare is run again below so the SDK starts from fresh
        // singletons and sees it.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Awareness.SnapshotApi.weather = new Weather(21.5f, 22f, 9f, 40, new int[]{Weather.CONDITION_RAINY});
        Awareness.SnapshotApi.activity = detected(DetectedActivity.ON_BICYCLE, 80);
        // Of these two beacons only the one in my.beacon.namespace reaches the node, so beacons
        // are filtered by namespace before posting.
        Awareness.SnapshotApi.beacons.addAll(Arrays.asList(
                new BeaconState.BeaconInfo("my.beacon.namespace", "my-attachment-type"),
                new BeaconState.BeaconInfo("someone.else", "my-attachment-type")));
        // The device now has Play services: the SDK's process starts again.
        AndroidHost.prepare(app, backend.url(), "127.0.0.1");
        connect();

        String node = postedNode();
        assertTrue(node.contains("\"temp\":21.5"));
        assertTrue(node.contains("\"humidity\":40"));
        // The rainy condition becomes a Weather reference with id rainy and name Rainy; of the
        // Weather values only temperature 21.5 and humidity 40 are checked.
        assertTrue(node.contains("\"weather\":{\"@id\":\"rainy\",\"@type\":\"Weather\",\"name\":\"Rainy\""));
        // The snapshot's bicycle activity at 80 is written with that confidence as its weight.
        assertTrue(node.contains("\"deviceActivity\":{\"@id\":\"on_bicycle\",\"@type\":\"DeviceActivity\",\"name\":\"On bicycle\",\"weight\":80}"));
        assertTrue(node.contains("\"beacons\":[{\"nameSpace\":\"my.beacon.namespace\",\"type\":\"my-attachment-type\"}]"));
        assertEquals(21.5f, client.getSensorData().temp, 0);
    }

    @Test
    public void withoutPlayServicesTheLatestActivityEventIsTheNodesActivity() throws Exception {
        // Weather is set but Play services is not installed, so temp must stay at -1000 rather
        // than 30 and no beacons key may appear, while the activity comes from the last delivered
        // event, RUNNING.
        Awareness.SnapshotApi.weather = new Weather(30f, 30f, 9f, 40, new int[0]);
        connect();
        AndroidHost.deliverActivity(app, detected(DetectedActivity.RUNNING, 70));

        String node = postedNode();
        assertTrue(node.contains("\"deviceActivity\":{\"@id\":\"running\""));
        assertFalse(node.contains("\"beacons\""));
        assertEquals(-1000f, client.getSensorData().temp, 0);
    }
}
