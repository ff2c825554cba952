// Stand-in for the maps clustering utility, which needs AndroidX here (see README): the members the project calls, nothing more.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
