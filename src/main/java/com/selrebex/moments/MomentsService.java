/*
 * Owns a HandlerThread and the LocationTracker built on its looper for as long as the service
 * lives. onStartCommand passes the intent's extras to the tracker, starts an NTP sync and asks
 * Play services for activity updates. onUnbind together with KEEP_SERVICE decides when the service
 * stops, and onDestroy releases the tracker before the thread.
 */
package com.selrebex.moments;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognition;
import com.selrebex.moments.events.activity.ActivityDetectionIntentService;
import com.selrebex.moments.ntp.NtpSyncTask;
import com.selrebex.moments.security.ApiKeyGenerator;

/**
 * Runs the tracker. Binding comes before starting while the privacy dialog is up, so the tracker
 * exists from onCreate; onStartCommand hands it the client's settings and starts it.
 */
public class MomentsService extends Service {

    /**
     * One minute between activity recognition updates.
     */
    private static final long ACTIVITY_DETECTION_INTERVAL_MILLIS = 60 * 1000;

    /**
     * Package-private, so bound clients reach it through LocalBinder.service.
     */
    LocationTracker tracker;
    private HandlerThread trackerThread;
    private boolean keepService = false;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        final MomentsService service = MomentsService.this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        trackerThread = new HandlerThread("MomentsTracker");
        trackerThread.start();
        tracker = new LocationTracker(this, ApiKeyGenerator.getApiKey(this), trackerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, starts nothing and leaves keepService as it
        // was.
        if (intent != null) {
            keepService = intent.getBooleanExtra("com.selrebex.moments.KEEP_SERVICE", false);
            // The defaults are foreground-only true and location disabled, so an intent without
            // extras leaves tracking at PAUSE.
            tracker.start(intent.getStringExtra("com.selrebex.moments.API_KEY"),
                    intent.getBooleanExtra("com.selrebex.moments.FOREGROUND_ONLY", true),
                    intent.getBooleanExtra("com.selrebex.LocationEnabled", false));
            new NtpSyncTask(tracker.clock).execute();
            // FLAG_UPDATE_CURRENT reuses one PendingIntent across starts; FLAG_MUTABLE lets Play
            // services add its results to it.
            PendingIntent activityIntent = PendingIntent.getService(this, 0,
                    new Intent(this, ActivityDetectionIntentService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            ActivityRecognition.getClient(this).requestActivityUpdates(ACTIVITY_DETECTION_INTERVAL_MILLIS, activityIntent);
        }
        return keepService ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unless KEEP_SERVICE is set, the service ends with its last client.
        if (!keepService) {
            stopSelf();
        }
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        // Updates are removed first; quitSafely then lets messages already due finish before the
        // looper ends.
        tracker.quit();
        trackerThread.quitSafely();
        super.onDestroy();
    }
}
