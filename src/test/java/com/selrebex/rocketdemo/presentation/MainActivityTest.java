package com.selrebex.rocketdemo.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.widget.TextView;

import com.selrebex.rocketdemo.R;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new StubBackend(0, app.getPackageName());
        AndroidHost.prepare(app, backend.url(), "127.0.0.1");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.agreeToPrivacyPolicy();
        AndroidHost.startServices(app);
        Device.await("connection", () -> "Initialization Successful".equals(ShadowToast.getTextOfLatestToast()));
        return controller;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signalsAreCountedAndKept() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertEquals("Ad ID = " + AndroidHost.DEVICE_ID, text(activity, R.id.advertisingID));

        Device.feed(app, Device.location(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        Device.passMinute();
        Device.feed(app, Device.location(LocationManager.GPS_PROVIDER, 48.8600, 2.3600));
        Device.passMinute();
        for (int i = 0; i < 5; i++) { Thread.sleep(300); java.lang.reflect.Field f = Class.forName("com.selrebex.moments.transport.PendingTransport").getDeclaredField("instance"); f.setAccessible(true); Object pt = f.get(null);
        System.out.println("CAN " + com.selrebex.moments.device.DeviceIdentity.canSend() + " PT " + pt + " " + (pt == null ? "" : ((java.util.function.Function<Object,Object>) o -> { try { java.lang.reflect.Field g = o.getClass().getDeclaredField("pendingNodes"); g.setAccessible(true); return ((java.util.Collection) g.get(o)).size(); } catch (Exception e) { return e; } }).apply(pt)) + " clock " + android.os.SystemClock.uptimeMillis() + " geo " + com.selrebex.moments.LocationCache.getInstance(app).getGeo()); }
        Device.await("two nodes", () -> backend.nodes(AndroidHost.DEVICE_ID).size() == 2);
        Device.await("the count", () -> "# Signals sent = 2".equals(text(activity, R.id.signalCounterView)));
        List<String> nodes = backend.nodes(AndroidHost.DEVICE_ID);
        System.out.println(nodes);
        assertTrue(nodes.get(0).contains("\"lat\":48.8566"));

        controller.pause().stop().destroy();
        Device.passMinute();
        Device.await("Stop SDK", () -> backend.nodes(AndroidHost.DEVICE_ID).toString().contains("Stop SDK"));
        assertEquals("# Signals sent = 2", text(launch().get(), R.id.signalCounterView));
    }
}
