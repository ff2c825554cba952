/*
 * Runs one LocationTracker with the given key on a thread of its own, tracking in every app state
 * because the pause is off and location is on.
 */
package com.selrebex.moments;

import android.content.Context;
import android.os.Looper;

/**
 * Tracks on its own, without the service or the shared client: once started, it runs a tracker
 * with its API key on its own looper.
 */
public class MomentsThread extends Thread {
    private final Context context;
    private final String apiKey;

    public MomentsThread(Context ctx, String apiKey) {
        super("MomentsThread");
        this.context = ctx.getApplicationContext();
        this.apiKey = apiKey;
    }

    @Override
    public void run() {
        // Must come before the tracker, whose Handler needs this thread's looper.
        Looper.prepare();
        LocationTracker tracker = new LocationTracker(context, apiKey, Looper.myLooper());
        tracker.start(apiKey, false, true);
        // Blocks, handling the tracker's work until the looper quits.
        Looper.loop();
    }
}
