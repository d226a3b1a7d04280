// Stand-in for the Google Maps SDK (gms.maps) class PolygonOptions, for the served maps-utils' data
// layers; the real SDK needs the Google Play services app and a renderer.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> _points = new ArrayList<>();
    final List<List<LatLng>> _holes = new ArrayList<>();
    int _fillColor, _strokeColor = 0xff000000;
    float _strokeWidth = 10, _zIndex;
    boolean _geodesic, _visible = true;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            _points.add(point);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng point : points) {
            hole.add(point);
        }
        _holes.add(hole);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        _fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        _strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        _strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public PolygonOptions geodesic(boolean geodesic) {
        _geodesic = geodesic;
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }

    public int getFillColor() { return _fillColor; }
    public int getStrokeColor() { return _strokeColor; }
    public float getStrokeWidth() { return _strokeWidth; }
    public float getZIndex() { return _zIndex; }
    public boolean isGeodesic() { return _geodesic; }
    public boolean isVisible() { return _visible; }
}
