// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> onMap;

    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    /** The resource id of the marker's icon, 0 for the default one. */
    public int getIconResource() {
        return options.getIcon() == null ? 0 : options.getIcon().resourceId;
    }

    public void remove() {
        onMap.remove(this);
    }
}
