// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.location;

import android.app.PendingIntent;

/** Keeps the PendingIntent it was given: the device sends its results through it. */
public class ActivityRecognitionClient {
    private static volatile PendingIntent updatesIntent;

    /**
     * The interval is ignored here, and nothing is returned; Play services uses the interval to
     * pace updates and returns a Task.
     */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        updatesIntent = callbackIntent;
    }

    public static PendingIntent getUpdatesIntent() {
        return updatesIntent;
    }
}
