/*
 * Latitude and longitude in degrees, posted as lat and lon inside trail nodes.
 */
package com.selrebex.moments.model;

public class GeoPoint {
    public double lat;
    public double lon;
}
