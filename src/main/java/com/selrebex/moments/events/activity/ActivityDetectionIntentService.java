/*
 * Runs as a foreground service so it can keep receiving activity recognition intents, and forwards
 * each intent unchanged to ActivityDetectionJob, which parses it and notifies listeners. onCreate
 * posts the foreground notification before any intent is handled. onHandleIntent then runs once
 * per intent on the service's worker thread.
 */
package com.selrebex.moments.events.activity;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.selrebex.moments.R;
import com.selrebex.moments.events.LDEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * ActivityDetectionIntentService runs as a foreground Android Service and hands activity detection intents to ActivityDetectionJob.
 */
public class ActivityDetectionIntentService extends IntentService {

    private static List<LDEventListener> listeners = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Android O and later need a notification channel to exist before a notification posted to
        // it can be shown, so the channel is created first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.selrebex_notification_channel_id);
            String channelName = getString(R.string.selrebex_notification_channel_name);
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            Notification notification = notificationBuilder.setSmallIcon(R.drawable.selrebex)
                    .setContentTitle(getString(R.string.selrebex_notification_title))
                    .setChannelId(getString(R.string.selrebex_notification_channel_id))
                    .setContentText(getString(R.string.selrebex_notification_content))
                    .build();

            // Both branches use the same notification id, so either path shows one ongoing
            // notification.
            startForeground(111, notification);
        } else {
            // Before O there are no channels, so the builder is created without a channel id.
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.selrebex)
                    .setContentTitle(getString(R.string.selrebex_notification_title))
                    .setContentText(getString(R.string.selrebex_notification_content))
                    .build();

            startForeground(111, notification);
        }
    }

    public ActivityDetectionIntentService() {
        super("ActivityDetectionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent goes onto the job queue as is; this service keeps no record of the result.
        ActivityDetectionJob.enqueue(getBaseContext(), intent);
    }
}
