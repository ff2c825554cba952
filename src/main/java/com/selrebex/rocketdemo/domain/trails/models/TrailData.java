/*
 * Gson model of one trail entry whose "geo" key holds its GeoData, which is null when absent.
 */
package com.selrebex.rocketdemo.domain.trails.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TrailData {

    @SerializedName("geo")
    private GeoData geoData;

    public GeoData getGeoData() {
        return geoData;
    }
}
