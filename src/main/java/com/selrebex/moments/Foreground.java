/*
 * Tracks whether the app has any resumed activity and reports changes to registered listeners.
 * init registers the single instance for activity lifecycle callbacks. A pause posts a check
 * CHECK_DELAY milliseconds later on the main thread, and a resume in the meantime cancels it, so
 * switching between the app's own activities is not reported as going to the background. Stopped
 * and destroyed events are forwarded to the listeners on every call, with no delay. Each listener
 * call is wrapped, so one failing listener does not keep the others from running.
 */
package com.selrebex.moments;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts true, so the first resume does not fire onBecameForeground; only a completed
     * background check sets it false.
     */
    public boolean isForeground = true;

    /**
     * Iteration works on a snapshot, so a listener may remove itself while being notified;
     * MomentsClient does this from onBecameDestroyed through disconnect.
     */
    List<Listener> listeners = new CopyOnWriteArrayList<Foreground.Listener>();
    Handler            handler;
    private Runnable   delayedRunnable;
    /**
     * Lets the delayed check see whether a resume happened after the pause that posted it.
     */
    private boolean    paused = false;      // keep track of whether state paused

    Context context;

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
        void onBecameStopped(Context context);

        void onBecameDestroyed(Context context);
    }

    private static Foreground instance;

    public static final String TAG = Foreground.class.getName();
    public static final long CHECK_DELAY = 500;

    /**
     * Repeated calls return the same instance without registering again. If the application
     * context is not an Application, it throws instead of registering.
     */
    public static Foreground init(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                Application app = (Application) appContext;
                if (instance == null) {
                    instance = new Foreground();
                    // The handler is set before registration, so every callback that checks
                    // handler sees it non-null. Using the main looper keeps the delayed check on
                    // the thread that delivers lifecycle callbacks.
                    instance.handler = new Handler(Looper.getMainLooper());
                    app.registerActivityLifecycleCallbacks(instance);
                }
            }
            else {
                throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
            }
        }
        return instance;
    }

    /**
     * Throws until init has run once; MomentsClient's constructor relies on getOrCreate calling
     * init first.
     */
    public static Foreground getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - invoke at least once with parameterised init/get");
        }
        return instance;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (handler != null) {
            paused = false;
            // Example: pause posts the check, a resume 200 ms later cancels it, and isForeground
            // stays true, so no listener fires.
            boolean wasBackground = !isForeground;
            isForeground = true;

            if (delayedRunnable != null) {
                handler.removeCallbacks(delayedRunnable);
            }

            if (wasBackground) {
                for (Listener l : listeners) {
                    try {
                        l.onBecameForeground();
                    } catch (Exception exc) {
                        Log.e(TAG, "Listener threw exception!", exc);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (handler != null) {
            paused = true;

            if (delayedRunnable != null) {
                handler.removeCallbacks(delayedRunnable);
            }
            // Checked after CHECK_DELAY, so moving to another activity of the app, which resumes
            // in the meantime, is no change. Background is reported once per change.
            handler.postDelayed(delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isForeground && paused) {
                        isForeground = false;

                        for (Listener l : listeners) {
                            try {
                                l.onBecameBackground();
                            } catch (Exception exc) {
                                Log.e(TAG, "Listener threw exception!", exc);
                            }
                        }
                    }
                }
            }, CHECK_DELAY);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Listener l : listeners) {
            try {
                l.onBecameStopped(context);
            } catch (Exception exc) {
                Log.e(TAG, "Listener threw exception!", exc);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        for (Listener l : listeners) {
            try {
                // The destroyed Activity itself is passed as the context, which MomentsClient
                // compares by identity with its own context.
                l.onBecameDestroyed(activity);
            } catch (Exception exc) {
                Log.e(TAG, "Listener threw exception!", exc);
            }
        }
    }
}
