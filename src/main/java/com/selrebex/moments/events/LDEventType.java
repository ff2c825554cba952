package com.selrebex.moments.events;

/**
 * Defines the LDEventType available
 *
 */
public enum LDEventType {
    /**
     * Defines an IN_VEHICLE Event
     */
    IN_VEHICLE,
    /**
     * Defines an ON_BICYCLE Event
     */
    ON_BICYCLE,
    /**
     * Defines an ON_FOOT Event
     */
    ON_FOOT,
    /**
     * Defines an STILL Event
     */
    STILL,
    /**
     * Defines an UNKNOWN Event
     */
    UNKNOWN,
    /**
     * Defines an TILTING Event
     */
    TILTING,
    /**
     * Defines an WALKING Event
     */
    WALKING,
    /**
     * Defines an RUNNING Event
     */
    RUNNING,
    /**
     * Defines an ENTER Event
     */
    ENTER,
    /**
     * Defines an EXIT Event
     */
    EXIT,
    /**
     * Defines an DWELL Event
     */
    DWELL
}
