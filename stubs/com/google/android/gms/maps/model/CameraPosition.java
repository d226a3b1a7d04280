// Stand-in for the Google Maps SDK (gms.maps) class CameraPosition; the real SDK needs the Google
// Play services app and a renderer. An immutable camera: target, zoom, tilt (0 to 90 degrees) and
// bearing (degrees clockwise from north, kept in [0, 360)).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        if (tilt < 0 || tilt > 90) {
            throw new IllegalArgumentException("Tilt needs to be between 0 and 90 inclusive: " + tilt);
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = (bearing % 360 + 360) % 360;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom, 0, 0);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static final class Builder {
        private LatLng _target;
        private float _zoom, _tilt, _bearing;

        public Builder target(LatLng target) {
            _target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            _zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(_target, _zoom, _tilt, _bearing);
        }
    }
}
