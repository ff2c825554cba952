/*
 * Polling rates: PAUSE requests nothing, LOW asks every ten minutes, MEDIUM every minute and HIGH
 * every ten seconds.
 */
package com.selrebex.moments;

/**
 * How often the tracker asks for a location, from none to the most frequent; the order matters.
 */
public enum TrackingMode {
    PAUSE(0),
    LOW(10 * 60 * 1000),
    MEDIUM(60 * 1000),
    HIGH(10 * 1000);

    public final long intervalMillis;

    TrackingMode(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }
}
