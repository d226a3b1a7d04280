// Stand-in for Google Play services location (which needs the Google Play services app): a
// circular region that GeofencingClient watches with the fixes of android.location.LocationManager.
package com.google.android.gms.location;

/**
 * Unlike Play services, where Geofence is an interface, this stub is a final class that only its
 * builder constructs.
 */
public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    final String _requestId;
    final int _transitionTypes;
    final long _expirationDuration;
    final double _latitude, _longitude;
    final float _radius;

    Geofence(String requestId, int transitionTypes, long expirationDuration, double latitude, double longitude, float radius) {
        _requestId = requestId;
        _transitionTypes = transitionTypes;
        _expirationDuration = expirationDuration;
        _latitude = latitude;
        _longitude = longitude;
        _radius = radius;
    }

    public String getRequestId() {
        return _requestId;
    }

    public static final class Builder {
        private String _requestId;
        private int _transitionTypes;
        private long _expirationDuration = NEVER_EXPIRE;
        private double _latitude, _longitude;
        private float _radius = -1;

        public Builder setRequestId(String requestId) {
            _requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            _transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            _expirationDuration = millis;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            _latitude = latitude;
            _longitude = longitude;
            _radius = radiusMeters;
            return this;
        }

        public Geofence build() {
            if (_requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (_transitionTypes == 0) throw new IllegalArgumentException("Transition types not set.");
            if (_radius <= 0) throw new IllegalArgumentException("Circular region not set.");
            return new Geofence(_requestId, _transitionTypes, _expirationDuration, _latitude, _longitude, _radius);
        }
    }
}
