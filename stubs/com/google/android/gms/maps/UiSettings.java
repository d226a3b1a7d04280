// Stand-in for the Google Maps SDK (gms.maps) class UiSettings; the real SDK needs the Google Play
// services app and a renderer. Keeps which map controls are switched on; none is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean _myLocationButtonEnabled = true, _mapToolbarEnabled = true, _compassEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) { _myLocationButtonEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { _mapToolbarEnabled = enabled; }
    public void setCompassEnabled(boolean enabled) { _compassEnabled = enabled; }

    @Override
    public String toString() {
        return "UiSettings{myLocationButton=" + _myLocationButtonEnabled + ", mapToolbar=" + _mapToolbarEnabled + ", compass=" + _compassEnabled + "}";
    }
}
