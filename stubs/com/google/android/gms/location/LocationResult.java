// Stand-in for Google Play services location (which needs the Google Play services app): a batch
// of fixes from android.location.LocationManager, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> _locations;

    LocationResult(List<Location> locations) {
        _locations = Collections.unmodifiableList(locations);
    }

    public Location getLastLocation() {
        return _locations.isEmpty() ? null : _locations.get(_locations.size() - 1);
    }
}
