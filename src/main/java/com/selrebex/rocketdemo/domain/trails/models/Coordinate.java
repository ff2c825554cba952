package com.selrebex.rocketdemo.domain.trails.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Latitude and longitude stay as JSON strings and are parsed only in getPosition.
 */
public class Coordinate implements ClusterItem {

    @SerializedName("lat")
    private String latitude;

    @SerializedName("lon")
    private String longitude;

    public Coordinate(){}

    public Coordinate(double latitude, double longitude){

        this.latitude = Double.toString(latitude);
        this.longitude = Double.toString(longitude);
    }

    @Override
    public LatLng getPosition() {

        // Stays null when either value is missing or not a parsable number, so callers must
        // handle a null position.
        LatLng latLng = null;
        try {

            double dLatitude = Double.parseDouble(latitude);
            double dLongitude = Double.parseDouble(longitude);

            latLng = new LatLng(dLatitude,dLongitude);

        } catch (NumberFormatException | NullPointerException e) {
            // latitude and / or longitude are missing or do not contain a parsable double
        }

        return latLng;
    }

    @Override
    public String getTitle() {
        return "Default title";
    }

    @Override
    public String getSnippet() {
        return "Default snippet";
    }
}
