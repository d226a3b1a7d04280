// Stand-in for Google Play services location (which needs the Google Play services app): the
// requests that SettingsClient checks against android.location.LocationManager's providers.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {
    final List<LocationRequest> _requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        _requests = requests;
    }

    public static final class Builder {
        private final List<LocationRequest> _requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            _requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(Collections.unmodifiableList(new ArrayList<>(_requests)));
        }
    }
}
