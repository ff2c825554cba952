/*
 * Mutable settings read by LocationTracker: getConnectionStatus checks key, and applyMode reads
 * the two tracking modes.
 */
package com.selrebex.moments;

/**
 * The tracker's settings: the API key, the tracking modes and the data switches.
 */
public class MomentsConfig {
    public String key;
    public final TrackingConfig trackingConfig = new TrackingConfig();
    /**
     * Boxed Booleans that start as false.
     */
    public Boolean enableMedia = false;
    public Boolean enableStorage = false;

    public static class TrackingConfig {
        /**
         * Volatile, so a mode set on one thread is seen by applyMode on the tracker's looper. The
         * defaults are MEDIUM, every minute, in front and LOW, every ten minutes, behind.
         */
        private volatile TrackingMode fgTrackingMode = TrackingMode.MEDIUM;
        private volatile TrackingMode bgTrackingMode = TrackingMode.LOW;

        public TrackingMode getFgTrackingMode() {
            return fgTrackingMode;
        }

        public void setFgTrackingMode(TrackingMode trackingMode) {
            fgTrackingMode = trackingMode;
        }

        public TrackingMode getBgTrackingMode() {
            return bgTrackingMode;
        }

        public void setBgTrackingMode(TrackingMode trackingMode) {
            bgTrackingMode = trackingMode;
        }
    }
}
