/*
 * Holds one circular region with an id, transition type, expiry and bearing, and turns it into a
 * Play services Geofence through toGeofence. Ids built from a position are the two coordinates
 * joined by a comma, so two spots at the same point share an id. isHeading compares a travel
 * bearing with the spot's own bearing.
 */
package mobi.ixlarel.library.location.object;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

public class GeoSpot {
    private String _id;
    private double _lat;
    private double _lng;
    private int _radiusMeters;
    private int _transitionType;
    private long _expireDuration;
    private float _bearing;

    /**
     * Not final; read by the (LatLng, float) constructor each time it runs.
     */
    public static int DEFAULT_RADIUS_METERS = 50;

    public String getId() {
        return _id;
    }

    public LatLng getPosition() {
        return new LatLng(_lat, _lng);
    }

    public int getRadiusMeters() {
        return _radiusMeters;
    }

    public int getTransitionType() {
        return _transitionType;
    }

    public long getExpireDuration() {
        return _expireDuration;
    }

    public float getBearing() { return _bearing; }

    public GeoSpot(LatLng latLng) {
        // The int 1000 widens to float and selects the (LatLng, float) constructor: default
        // radius, enter transition, no expiry, bearing 1000.
        this(latLng, 1000);
    }

    public GeoSpot(LatLng latLng, float bearing, int radiusMeter) {
        this(buildId(latLng),
                latLng.latitude,
                latLng.longitude,
                radiusMeter,
                Geofence.GEOFENCE_TRANSITION_ENTER,
                Geofence.NEVER_EXPIRE,
                bearing);
    }

    public GeoSpot(LatLng latLng, float bearing) {
        this(buildId(latLng),
                latLng.latitude,
                latLng.longitude,
                DEFAULT_RADIUS_METERS,
                Geofence.GEOFENCE_TRANSITION_ENTER,
                Geofence.NEVER_EXPIRE,
                bearing);
    }

    public GeoSpot(String id, double lat, double lng, int radiusMeter, int transitionType, long expireDuration) {
        // Passes 1000 as the bearing.
        this(id, lat, lng, radiusMeter, transitionType, expireDuration, 1000);
    }

    public GeoSpot(String id, double lat, double lng, int radiusMeter, int transitionType, long expireDuration, float bearing) {
        this._id = id;
        this._lat = lat;
        this._lng = lng;
        this._radiusMeters = radiusMeter;
        this._transitionType = transitionType;
        this._expireDuration = expireDuration;
        this._bearing = bearing;
    }

    public static String buildId(double lat, double lng){
        // Each coordinate is printed by Double.toString, e.g. 52.5 and 13.4 become "52.5,13.4".
        return String.format("%s,%s", lat, lng);
    }

    public static String buildId(LatLng latLng){
        return buildId(latLng.latitude, latLng.longitude);
    }

    // True when the given bearing lies within 90 degrees of this spot's bearing, wrapping past 0
    public boolean isHeading(float bearing) {
        // Below 90 the window wraps under 0: _bearing 30 accepts bearings above 300 or below 120.
        // From 90 to 270 only the first clause below can match, e.g. _bearing 180 accepts 90 to
        // 270 exclusive.
        if(_bearing < 90f) {
            return bearing > _bearing + 270f || bearing < _bearing + 90f;
        } else {
            // Above 270 the range wraps past 360, so the bearing is also tried one turn higher;
            // _bearing 300 accepts bearings above 210 or below 30.
            return bearing > _bearing - 90f && bearing < _bearing + 90f
                    || bearing + 360f > _bearing - 90f && bearing + 360f < _bearing + 90f;
        }
    }

    public Geofence toGeofence() {
        // The int radius is widened to float for setCircularRegion; transition type and expiry are
        // passed as stored.
        return new Geofence.Builder()
                .setRequestId(_id)
                .setTransitionTypes(_transitionType)
                .setExpirationDuration(_expireDuration)
                .setCircularRegion(_lat, _lng, _radiusMeters)
                .build();
    }
}
