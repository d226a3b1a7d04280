// Stand-in for the Google Maps SDK (gms.maps) class Marker; the real SDK needs the Google Play
// services app and a renderer. A marker's state on the stand-in map; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<? super Marker> _owner;
    private LatLng _position;
    private String _title, _snippet;
    private BitmapDescriptor _icon;
    private float _rotation, _zIndex;
    private boolean _visible;
    private Object _tag;

    /** Made by GoogleMap.addMarker, which passes the list of markers on the map. */
    public Marker(MarkerOptions options, Collection<? super Marker> owner) {
        if (options._position == null) {
            throw new IllegalArgumentException("no position");
        }
        _owner = owner;
        _position = options._position;
        _title = options._title;
        _snippet = options._snippet;
        _icon = options._icon;
        _rotation = options._rotation;
        _visible = options._visible;
    }

    /** Takes the marker off its map; later calls do nothing. */
    public void remove() {
        _owner.remove(this);
    }

    public LatLng getPosition() { return _position; }
    public void setPosition(LatLng position) { _position = position; }
    public String getTitle() { return _title; }
    public void setTitle(String title) { _title = title; }
    public String getSnippet() { return _snippet; }
    public void setSnippet(String snippet) { _snippet = snippet; }
    public void setIcon(BitmapDescriptor icon) { _icon = icon; }
    public void setRotation(float rotation) { _rotation = rotation; }
    public void setZIndex(float zIndex) { _zIndex = zIndex; }
    public boolean isVisible() { return _visible; }
    public void setVisible(boolean visible) { _visible = visible; }
    public Object getTag() { return _tag; }
    public void setTag(Object tag) { _tag = tag; }

    @Override
    public String toString() {
        return "Marker{" + _position + ", title=" + _title + ", icon=" + _icon + ", rotation=" + _rotation + ", visible=" + _visible + "}";
    }
}
