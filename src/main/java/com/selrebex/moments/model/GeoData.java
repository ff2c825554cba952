/*
 * One location sample: the point, a boxed accuracy that may be null, and an action string.
 */
package com.selrebex.moments.model;

public class GeoData {
    public GeoPoint geo;
    public Float accuracy;
    public String action;
}
