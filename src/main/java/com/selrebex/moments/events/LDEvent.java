/*
 * Holds one detected event as public fields: category, type, description, confidence, timestamp
 * and id.
 */
package com.selrebex.moments.events;

/**
 * Defines an Event.
 *
 */
public class LDEvent {
    public LDEventCategory category;
    public String description;
    public LDEventType type;
    public float confidence;
    public long when;
    public int id;
}
