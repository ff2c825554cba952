/*
 * Pairs an owner with its callback and fixes the thread of delivery once, at construction.
 */
package com.selrebex.moments;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands locations to a callback on the owner's looper, or on the tracker's thread when the looper
 * is null.
 */
public class LocationDispatcher<CTX> {
    private final CTX owner;
    private final LocationCallback<CTX> callback;
    private final Handler handler;

    public LocationDispatcher(CTX owner, LocationCallback<CTX> callback, Looper looper) {
        this.owner = owner;
        this.callback = callback;
        this.handler = looper != null ? new Handler(looper) : null;
    }

    /**
     * Without a handler the callback runs inline on the tracker's looper, for both streamed and
     * single fixes, so a slow callback stalls the tracker; with a handler, deliveries queue and
     * run in posting order.
     */
    void dispatch(final Location location) {
        if (handler == null) {
            callback.handleLocation(owner, location);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.handleLocation(owner, location);
                }
            });
        }
    }
}
