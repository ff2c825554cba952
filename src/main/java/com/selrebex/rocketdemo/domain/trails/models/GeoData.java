/*
 * Gson model holding the Coordinate read from the "geo" key; it stays null when that key is
 * absent.
 */
package com.selrebex.rocketdemo.domain.trails.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class GeoData {

    @SerializedName("geo")
    private Coordinate coordinate;

    public Coordinate getCoordinate() {
        return coordinate;
    }
}
