// Stand-in for the Google Maps SDK (gms.maps) class VisibleRegion; the real SDK needs the Google
// Play services app and a renderer. The area the camera shows, as Projection computes it.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
