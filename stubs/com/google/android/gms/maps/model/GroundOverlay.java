// Stand-in for the Google Maps SDK (gms.maps) class GroundOverlay, for the served maps-utils' KML
// layer; the real SDK needs the Google Play services app and a renderer. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<? super GroundOverlay> _owner;
    private final GroundOverlayOptions _options;

    /** Made by GoogleMap.addGroundOverlay, which passes the list of shapes on the map. */
    public GroundOverlay(GroundOverlayOptions options, Collection<? super GroundOverlay> owner) {
        if (options._image == null || options._bounds == null) {
            throw new IllegalArgumentException("an image and a position are required");
        }
        _owner = owner;
        _options = options;
    }

    public void remove() {
        _owner.remove(this);
    }

    public void setVisible(boolean visible) { _options._visible = visible; }
}
