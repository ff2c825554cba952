/*
 * Maps Play services' activity codes to the keys and labels written into activity
 * FeatureReferences.
 */
package com.selrebex.moments.environment;

import com.google.android.gms.location.DetectedActivity;

/**
 * The device's activities, over Play services' activity codes.
 */
public enum ActivityType {
    IN_VEHICLE(DetectedActivity.IN_VEHICLE, "in_vehicle", "In vehicle"),
    ON_BICYCLE(DetectedActivity.ON_BICYCLE, "on_bicycle", "On bicycle"),
    ON_FOOT(DetectedActivity.ON_FOOT, "on_foot", "On foot"),
    STILL(DetectedActivity.STILL, "still", "Still"),
    UNKNOWN(DetectedActivity.UNKNOWN, "unknown", "Unknown"),
    TILTING(DetectedActivity.TILTING, "tilting", "Tilting"),
    WALKING(DetectedActivity.WALKING, "walking", "Walking"),
    RUNNING(DetectedActivity.RUNNING, "running", "Running");

    public final int code;
    /**
     * InternalContextProvider writes key into FeatureReference._id and label into its name.
     */
    public final String key;
    public final String label;

    ActivityType(int code, String key, String label) {
        this.code = code;
        this.key = key;
        this.label = label;
    }

    /**
     * A code Play services does not define gives UNKNOWN.
     */
    public static ActivityType fromCode(int code) {
        // Scans in declaration order; each code appears once, so the first match is the only one.
        for (ActivityType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
