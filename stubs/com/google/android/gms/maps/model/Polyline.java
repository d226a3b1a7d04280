// Stand-in for the Google Maps SDK (gms.maps) class Polyline; the real SDK needs the Google Play
// services app and a renderer. A polyline's state on the stand-in map; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<? super Polyline> _owner;
    private final List<LatLng> _points;
    private int _color;
    private float _zIndex;
    private boolean _clickable, _visible;
    private Object _tag;

    /** Made by GoogleMap.addPolyline, which passes the list of polylines on the map. */
    public Polyline(PolylineOptions options, Collection<? super Polyline> owner) {
        _owner = owner;
        _points = new ArrayList<>(options._points);
        _color = options._color;
        _zIndex = options._zIndex;
        _clickable = options._clickable;
        _visible = options._visible;
    }

    public void remove() {
        _owner.remove(this);
    }

    public void setColor(int color) { _color = color; }
    public void setZIndex(float zIndex) { _zIndex = zIndex; }
    public boolean isClickable() { return _clickable; }
    public void setClickable(boolean clickable) { _clickable = clickable; }
    public boolean isVisible() { return _visible; }
    public void setVisible(boolean visible) { _visible = visible; }
    public Object getTag() { return _tag; }
    public void setTag(Object tag) { _tag = tag; }

    @Override
    public String toString() {
        return String.format("Polyline{%d points, color=#%08x, zIndex=%s, clickable=%s}", _points.size(), _color, _zIndex, _clickable);
    }
}
