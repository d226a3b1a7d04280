// Stand-in for the Google Maps SDK (gms.maps) class Projection; the real SDK needs the Google Play
// services app and a renderer. A Web Mercator view of the camera over the map view's size: the
// world is 256 dp wide at zoom 0 and doubles with each zoom level, and the camera target sits at the
// centre of the padded area. Tilt and bearing are not taken into account.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion _visibleRegion;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        double world = worldSize(camera.zoom, density);
        double left = x(camera.target.longitude) * world - (padding[0] + width - padding[2]) / 2.0;
        double top = y(camera.target.latitude) * world - (padding[1] + height - padding[3]) / 2.0;
        double west = left / world, east = (left + width) / world;
        if (east - west >= 1) {
            west = 0;
            east = Math.nextDown(1.0);
        }
        _visibleRegion = new VisibleRegion(new LatLngBounds(
                new LatLng(lat(Math.min(1, (top + height) / world)), lng(west)),
                new LatLng(lat(Math.max(0, top / world)), lng(east))));
    }

    public VisibleRegion getVisibleRegion() {
        return _visibleRegion;
    }

    /** Pixels across the world at that zoom. */
    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Longitude to a fraction of the world's width, west to east. */
    static double x(double lng) {
        return lng / 360 + 0.5;
    }

    /** Latitude to a fraction of the world's height, north to south. */
    static double y(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return Math.max(0, Math.min(1, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)));
    }

    static double lng(double x) {
        return x * 360 - 180;
    }

    static double lat(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
