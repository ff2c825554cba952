/*
 * Holds an id, a type, a name and a float weight; SensorData and ContextAware point to it.
 */
package com.selrebex.moments.model;

/**
 * A reference to a known feature, such as an activity or a weather condition.
 */
public class FeatureReference {
    public String _id;
    public String _type;
    public String name;
    public float weight;
}
