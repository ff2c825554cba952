/*
 * Test helpers acting as the device and its user. await polls a condition for up to 200 rounds of
 * 25 ms, about five seconds, idling the main looper each round. feed waits for a provider's
 * listeners before simulating a fix, and passMinute advances the clock 61 seconds and idles every
 * live looper. connect and agreeToPrivacyPolicy bring the SDK to onConnected.
 */
package com.selrebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.selrebex.moments.ConnectionResult;
import com.selrebex.moments.Moments;
import com.selrebex.moments.MomentsClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests do as the device and its user: wait, feed locations, let time pass, press OK. */
public final class Device {
    private Device() {
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static Location location(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Gives the location to the listeners of its provider, once there are some. */
    public static void feed(Application app, Location location) throws InterruptedException {
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        await("location updates", () -> !manager.getLocationUpdateListeners(location.getProvider()).isEmpty());
        manager.simulateLocation(location);
        idleAll();
    }

    /** Lets a minute pass, and each looper run what fell due in it, such as a dispatcher pass. */
    public static void passMinute() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        idleAll();
    }

    /** Has each looper, the SDK's tracker among them, run what is due. */
    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Starts the SDK as an app's screen does, agrees to the privacy policy, and waits for the client. */
    public static Moments connect(Application app) throws Exception {
        final Moments[] connected = new Moments[1];
        MomentsClient.getInstance(Robolectric.buildActivity(Activity.class).setup().get(), new MomentsClient.ConnectionListener() {
            @Override
            public void onConnected(Moments client) {
                connected[0] = client;
            }

            @Override
            public void onConnectionError(ConnectionResult error) {
            }
        });
        agreeToPrivacyPolicy();
        AndroidHost.startServices(app);
        await("onConnected", () -> connected[0] != null);
        return connected[0];
    }

    /** Presses OK on the privacy dialog, when it shows. */
    public static boolean agreeToPrivacyPolicy() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return true;
    }
}
