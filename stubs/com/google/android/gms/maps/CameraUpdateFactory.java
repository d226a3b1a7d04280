// Stand-in for the Google Maps SDK (gms.maps) class CameraUpdateFactory; the real SDK needs the
// Google Play services app and a renderer.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Keeps zoom, tilt and bearing. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
        });
    }

    /** Keeps tilt and bearing. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    /**
     * The highest zoom (tilt and bearing 0) at which the bounds fit the map's padded area less
     * padding pixels on each side, centred there.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            double width = map.width() - map._padding[0] - map._padding[2] - 2 * padding;
            double height = map.height() - map._padding[1] - map._padding[3] - 2 * padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
            }
            double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
            // The world size in pixels at which the bounds just fit; infinite for a single point.
            double world = Math.min(width / (east - west), height / (south - north));
            float zoom = (float) (Math.log(world / Projection.worldSize(0, map.density())) / Math.log(2));
            return new CameraPosition(new LatLng(Projection.lat((north + south) / 2), Projection.lng((west + east) / 2)), zoom, 0, 0);
        });
    }
}
