// Stand-in for the Google Maps SDK (gms.maps) interface OnMapReadyCallback; the real SDK needs the
// Google Play services app and a renderer.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
