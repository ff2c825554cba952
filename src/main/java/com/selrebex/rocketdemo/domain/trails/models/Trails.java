/*
 * Gson model of one page of trails, read from the "data" array; the list is null when the response
 * has no "data".
 */
package com.selrebex.rocketdemo.domain.trails.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Trails {

    @SerializedName("data")
    private List<TrailData> trailDataList;

    public List<TrailData> getTrailDataList() {
        return trailDataList;
    }

}
