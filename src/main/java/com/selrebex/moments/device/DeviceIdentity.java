/*
 * Static helpers over the platform. init, which LocationTracker's constructor calls, stores the
 * application context that canSend needs; the other checks take a context or none.
 */
package com.selrebex.moments.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * What the SDK knows of the device: its advertising id, its connection and Play services.
 */
public final class DeviceIdentity {
    private static volatile Context appContext;

    private DeviceIdentity() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True while the device has a network connection.
     */
    @SuppressWarnings("deprecation")
    public static boolean canSend() {
        Context context = appContext;
        if (context == null) {
            // Before init there is no context, so sending is refused.
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network, or one that is not yet connected, counts as unable to send.
        return network != null && network.isConnected();
    }

    /**
     * The device's own identifier, Settings.Secure.ANDROID_ID.
     */
    public static String getAdvertisingId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True when the Play services app is installed.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            // Flag 0 asks for no extra details; only whether the package exists matters.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the Play services client classes load.
     */
    public static boolean isPlayServicesLibraryPresent() {
        try {
            // Tests only that the classes load; whether the services app is installed is what
            // isPlayServicesAvailable checks.
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
