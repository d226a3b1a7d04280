// Stand-in for the Google Maps SDK (gms.maps) interface LocationSource; the real SDK needs the
// Google Play services app and a renderer. GoogleMap activates the source while its my-location
// layer is enabled and takes the locations pushed to the listener.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
