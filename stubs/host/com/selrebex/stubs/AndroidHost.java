// Stand-in for the parts of an Android device that Robolectric leaves out (see README): the app's
// signing certificate, a device id, a network, granted permissions, the SDK's settings pointed at
// this machine, and the system's creating, binding and starting of MomentsService.
package com.selrebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.provider.Settings;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.selrebex.moments.MomentsService;
import com.selrebex.moments.events.activity.ActivityDetectionIntentService;
import com.selrebex.moments.events.activity.ActivityDetectionJob;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Base64;

public final class AndroidHost {
    /** A self-signed certificate the app is signed with. */
    private static final String APP_CERTIFICATE = "MIIBzDCCATWgAwIBAgIISQkAWII1Rx4wDQYJKoZIhvcNAQELBQAwFjEUMBIGA1UEAxMLUm9ja2V0IERlbW8wIBcNMjYxMjE1MjI1MDUxWhgPMjEyNjExMjEyMjUwNTFaMBYxFDASBgNVBAMTC1JvY2tldCBEZW1vMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJeRJ4zjA814hV61bZhcmJF7hJ8WKFk43Iosrr1NgYxnB0LGDYDkE9Zy/hVQW79pfsRv9WJS1Td44K2aPTAGE0e+GLHpTWMyhpFNvYJISO58BrO9/ymMglWABFT3Zvd95/oJg28yuwvTdvXJID8xqFEBD/mSUnCm4vy8fFdsGS+QIDAQABoyEwHzAdBgNVHQ4EFgQU7APEsCFvgmQLFNP3RshMmPB7pf4wDQYJKoZIhvcNAQELBQADgYEAoLLC9mKOGL+SrkakBcqlqNNLpjsLV8cnCND7MehbB++bPeDgo83RTVYeZ5pB18Lbm0FctD5iwMdTbhV1okXrkZPQ0OAt+lROpuDSs6R8HaP/CCOYuBHrdVlo9kd1UaOsYgVBWsVrePQOIeIA48saVcs7hPrSxjZJH6NsQmi+s/U=";
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";

    private static ServiceController<MomentsService> service;

    private AndroidHost() {
    }

    /**
     * Sets the device up and the SDK's settings: the backend and NTP servers on this machine. Each
     * run is a new process, so the SDK's process-wide objects start afresh.
     */
    public static void prepare(Application app, String backendUrl, String ntpServer) throws ReflectiveOperationException, InterruptedException {
        if (service != null) {
            // The previous run's process ends once its tracker has done the work it was given.
            Field trackerThread = MomentsService.class.getDeclaredField("trackerThread");
            trackerThread.setAccessible(true);
            HandlerThread previous = (HandlerThread) trackerThread.get(service.get());
            previous.quitSafely();
            previous.join(5000);
        }
        for (String singleton : new String[]{"MomentsClient.instance", "MomentsClient.service", "Foreground.instance",
                "LocationCache.instance", "transport.HttpTransport.instance", "transport.PendingTransport.instance",
                "telemetry.WifiInspector.instance"}) {
            int dot = singleton.lastIndexOf('.');
            Field field = Class.forName("com.selrebex.moments." + singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        // On Android, Retrofit hands its results to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        System.setProperty("com.selrebex.rocketdemo.BACKEND_URL", backendUrl);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(Base64.getDecoder().decode(APP_CERTIFICATE))};
        info.applicationInfo.metaData.putString("com.selrebex.moments.BASE_URL", backendUrl);
        info.applicationInfo.metaData.putString("com.selrebex.moments.NTP_SERVERS", ntpServer);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network always reads as connected Wi-Fi here, whatever the test does.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent bind = new Intent(app, MomentsService.class);
        service = Robolectric.buildService(MomentsService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MomentsService.class),
                service.get().onBind(bind));
    }

    /**
     * What Play services and the system do with a detected activity: send it through the
     * PendingIntent the SDK gave activity recognition, start that service with it, and run the
     * job the service enqueues.
     */
    public static void deliverActivity(Application app, ActivityRecognitionResult result) throws Exception {
        Intent intent = new Intent(shadowOf(ActivityRecognitionClient.getUpdatesIntent()).getSavedIntent());
        result.addTo(intent);
        // Only onCreate runs for the intent service here; on a device the system would also call
        // onStartCommand with the intent.
        Robolectric.buildService(ActivityDetectionIntentService.class, intent).create();
        Method onHandleWork = ActivityDetectionJob.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // onHandleWork is invoked directly and synchronously on the calling thread, whereas the
        // system runs enqueued job work on a worker thread.
        onHandleWork.invoke(Robolectric.buildService(ActivityDetectionJob.class).create().get(), intent);
    }

    /** Delivers the startService calls made so far, as the system would. */
    public static MomentsService startServices(Application app) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && MomentsService.class.getName().equals(started.getComponent().getClassName())) {
                // Every delivered start gets flags 0 and startId 1, where Android gives each start
                // a new, increasing startId; starts for other components are consumed and dropped.
                service.withIntent(started).startCommand(0, 1);
            }
        }
        return service.get();
    }
}
