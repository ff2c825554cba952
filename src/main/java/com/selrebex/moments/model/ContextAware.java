/*
 * TrailNode extends this class, so these beacon, place and activity fields go out with every trail
 * node.
 */
package com.selrebex.moments.model;

import java.util.List;

/**
 * The context fields a provider fills: nearby beacons, places and the device's activity.
 */
public class ContextAware {
    public List<Beacon> beacons;
    public List<Place> places;
    public FeatureReference deviceActivity;
}
