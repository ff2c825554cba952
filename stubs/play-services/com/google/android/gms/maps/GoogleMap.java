// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing: it keeps the camera, the style and the markers that a map would show. */
public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private MapStyleOptions mapStyle;
    private final List<Marker> markers = new ArrayList<>();
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // This always returns true; Play services returns false when the style cannot be parsed.
        return true;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps here and the idle listener runs before this method returns; Play
        // services animates the camera and reports idle later.
        cameraPosition = update.position;
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** What the map shows: its style and its markers. */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }
}
