// Stand-in for Google Play services location (which needs the Google Play services app): the
// geofences that GeofencingClient watches, and whether a device already inside gets an enter.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> _geofences;
    final int _initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        _geofences = geofences;
        _initialTrigger = initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> _geofences = new ArrayList<>();
        private int _initialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(int initialTrigger) {
            _initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            _geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            if (_geofences.isEmpty()) throw new IllegalArgumentException("No geofence has been added to this request.");
            return new GeofencingRequest(new ArrayList<>(_geofences), _initialTrigger);
        }
    }
}
