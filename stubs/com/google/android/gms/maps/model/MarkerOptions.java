// Stand-in for the Google Maps SDK (gms.maps) class MarkerOptions; the real SDK needs the Google
// Play services app and a renderer. What GoogleMap.addMarker builds a Marker from.
package com.google.android.gms.maps.model;

/**
 * Plain setters and getters whose defaults match the SDK; unlike the SDK, which draws with every
 * option, the Marker stub copies only position, title, snippet, icon, rotation and visibility, so
 * anchors, alpha, flatness and dragging are kept only for the getters here.
 */
public final class MarkerOptions {
    LatLng _position;
    String _title, _snippet;
    BitmapDescriptor _icon;
    float _anchorU = 0.5f, _anchorV = 1f, _infoWindowAnchorU = 0.5f, _infoWindowAnchorV = 0f;
    float _rotation, _alpha = 1f;
    boolean _flat, _draggable, _visible = true;

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    /** Point of the icon placed at the position, as fractions of its width and height. */
    public MarkerOptions anchor(float u, float v) {
        _anchorU = u;
        _anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        _infoWindowAnchorU = u;
        _infoWindowAnchorV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        _rotation = rotation;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        _alpha = alpha;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        _flat = flat;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        _draggable = draggable;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }

    public String getTitle() { return _title; }
    public String getSnippet() { return _snippet; }
    public BitmapDescriptor getIcon() { return _icon; }
    public float getAnchorU() { return _anchorU; }
    public float getAnchorV() { return _anchorV; }
    public float getInfoWindowAnchorU() { return _infoWindowAnchorU; }
    public float getInfoWindowAnchorV() { return _infoWindowAnchorV; }
    public float getRotation() { return _rotation; }
    public float getAlpha() { return _alpha; }
    public boolean isFlat() { return _flat; }
    public boolean isDraggable() { return _draggable; }
    public boolean isVisible() { return _visible; }
}
