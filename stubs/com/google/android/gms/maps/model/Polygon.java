// Stand-in for the Google Maps SDK (gms.maps) class Polygon, for the served maps-utils' data layers;
// the real SDK needs the Google Play services app and a renderer. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polygon {
    private final Collection<? super Polygon> _owner;
    private final PolygonOptions _options;
    private boolean _clickable;

    /** Made by GoogleMap.addPolygon, which passes the list of shapes on the map. */
    public Polygon(PolygonOptions options, Collection<? super Polygon> owner) {
        _owner = owner;
        _options = options;
    }

    public void remove() {
        _owner.remove(this);
    }

    public void setClickable(boolean clickable) { _clickable = clickable; }
    public void setVisible(boolean visible) { _options._visible = visible; }
    public void setZIndex(float zIndex) { _options._zIndex = zIndex; }
}
