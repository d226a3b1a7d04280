// Stand-in for the Google Maps SDK (gms.maps) class PolylineOptions; the real SDK needs the Google
// Play services app and a renderer. What GoogleMap.addPolyline builds a Polyline from.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain setters and getters whose defaults match the SDK; unlike the SDK, which draws with them,
 * the Polyline stub copies only points, colour, z-index, clickability and visibility, so width and
 * geodesic are kept only for the getters.
 */
public final class PolylineOptions {
    final List<LatLng> _points = new ArrayList<>();
    int _color = 0xff000000;
    float _width = 10, _zIndex;
    boolean _clickable, _geodesic, _visible = true;

    public PolylineOptions add(LatLng point) {
        _points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            _points.add(point);
        }
        return this;
    }

    /** ARGB. */
    public PolylineOptions color(int color) {
        _color = color;
        return this;
    }

    /** In screen pixels. */
    public PolylineOptions width(float width) {
        _width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        _clickable = clickable;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        _geodesic = geodesic;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }

    public int getColor() { return _color; }
    public float getWidth() { return _width; }
    public float getZIndex() { return _zIndex; }
    public boolean isClickable() { return _clickable; }
    public boolean isGeodesic() { return _geodesic; }
    public boolean isVisible() { return _visible; }
}
