/*
 * Turns activity recognition results into LDEvent objects and passes each accepted one to every
 * registered listener. Work arrives through enqueue and is handled in onHandleWork. The accepted
 * event is stored in a static field that getLastEvent reads. The listener list and the last event
 * are static, so every instance of the job shares them.
 */
package com.selrebex.moments.events.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.selrebex.moments.events.LDEvent;
import com.selrebex.moments.events.LDEventCategory;
import com.selrebex.moments.events.LDEventListener;
import com.selrebex.moments.events.LDEventType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ActivityDetectionJob runs on an Android Service and calls listeners with activity detection events.
 */
public class ActivityDetectionJob extends JobIntentService {
    /**
     * Compared on the 0 to 100 scale used by DetectedActivity confidence, so a result of 50 is
     * dropped and 51 is kept.
     */
    private static float minConfidence = 51.0f;
    /**
     * Copy-on-write lets listeners be added or removed while onHandleWork iterates, without a
     * ConcurrentModificationException; the loop sees a snapshot.
     */
    private static CopyOnWriteArrayList<LDEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The latest event handed to the listeners, or null before the first.
     */
    private static volatile LDEvent lastEvent = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void enqueue(Context context, Intent work) {
        // JobIntentService expects one job id per job class, so every call uses the same id.
        enqueueWork(context, ActivityDetectionJob.class, 573, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        if (intent != null && ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            List<DetectedActivity> detectedActivities = result.getProbableActivities();
            if (detectedActivities != null) {
                // convert detected activities to most confident event
                LDEvent event = new LDEvent();
                event.category = LDEventCategory.ACTIVITY;
                event.description = "";
                event.when = System.currentTimeMillis();
                // The first probable activity is taken as the top result, and its confidence is
                // kept even if the type is replaced below.
                event.confidence = detectedActivities.get(0).getConfidence();
                if (event.confidence < minConfidence) return; // skip this result

                event.type = toEventType(detectedActivities.get(0));
                // A generic ON_FOOT result is refined with the second entry; for example ON_FOOT
                // 80 followed by WALKING 15 gives type WALKING with confidence 80.
                if (event.type == LDEventType.ON_FOOT && detectedActivities.size() > 1) {
                    event.type = toEventType(detectedActivities.get(1));
                }

                // Stored before notifying, so a listener that calls getLastEvent sees this event.
                lastEvent = event;
                for (LDEventListener listener : listeners) {
                    listener.onEvent(event);
                }
            }
        }
    }

    /**
     * Maps each listed Play Services activity constant to the LDEventType of the same name; any
     * other constant gives null.
     */
    private static LDEventType toEventType(@Nullable DetectedActivity activity) {
        switch (activity.getType()) {
            case DetectedActivity.IN_VEHICLE:
                return LDEventType.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return LDEventType.ON_BICYCLE;
            case DetectedActivity.ON_FOOT:
                return LDEventType.ON_FOOT;
            case DetectedActivity.RUNNING:
                return LDEventType.RUNNING;
            case DetectedActivity.WALKING:
                return LDEventType.WALKING;
            case DetectedActivity.TILTING:
                return LDEventType.TILTING;
            case DetectedActivity.STILL:
                return LDEventType.STILL;
            case DetectedActivity.UNKNOWN:
                return LDEventType.UNKNOWN;
        }
        return null;
    }

    /**
     * Adds a Selrebex event listener to all activity detection events.
     */
    public static void addListener(LDEventListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(LDEventListener listener) {
        listeners.remove(listener);
    }

    public static LDEvent getLastEvent() {
        return lastEvent;
    }
}
