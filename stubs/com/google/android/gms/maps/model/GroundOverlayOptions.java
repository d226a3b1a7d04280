// Stand-in for the Google Maps SDK (gms.maps) class GroundOverlayOptions, for the served maps-utils'
// KML layer; the real SDK needs the Google Play services app and a renderer.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor _image;
    LatLngBounds _bounds;
    float _bearing, _zIndex;
    boolean _visible = true;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        _image = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        _bounds = bounds;
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) {
        _bearing = bearing;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }
}
