package com.selrebex.moments.events;

/**
 * Defines the LDEventCategory available
 *
 */
public enum LDEventCategory {
    /**
     * Defines an ACTIVITY Event
     */
    ACTIVITY,
    /**
     * Defines a GEO Event
     */
    GEO,
    /**
     * Defines a PLACE Event
     */
    PLACE,
}
