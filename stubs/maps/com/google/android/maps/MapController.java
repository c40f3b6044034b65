/*
 * Stand-in for the maps add-on's MapController: keeps the centre and zoom it is given. Part of the
 * com.google.android.maps stand-in in stubs/maps.
 */
package com.google.android.maps;

public class MapController {

    GeoPoint center;
    int zoom;

    public void setCenter(GeoPoint point) {
        center = point;
    }

    public int setZoom(int zoomLevel) {
        zoom = zoomLevel;
        return zoom;
    }
}
