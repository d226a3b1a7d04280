/*
 * Keeps only the geo spots near the device registered with a GeoSpotSystem, and moves that window
 * as the device travels. start sets a range center from the last known location, or from the first
 * live update when none is cached. It then registers every spot within the radius, plus one
 * RangeGeoSpot ring around the center. When that ring fires, the center moves to the reported
 * location and the registered set is rebuilt; any other trigger goes to the caller's listener.
 * insert and remove change the full list and the registered set, but only once a center exists.
 */
package mobi.ixlarel.library.location.component;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.library.location.object.GeoSpot;

public class RangeGeoSpotSystem implements GeoSpotSystem.GeoSpotListener{
    private GeoSpotSystem _geoSpotSystem;
    private LocationSystem _locationSystem;
    private GeoSpotSystem.GeoSpotListener _geoSpotlistener;
    /**
     * Null until the first location arrives and again after stop; insert and remove do nothing
     * while it is null.
     */
    private Location _rangeCenter;
    private GeoSpot _rangeSpot;
    private int _rangeRadiusMeters;
    private List<GeoSpot> _geoSpots;

    /**
     * Shared by every instance and replaced by a new list on each rebuild, so it holds the spots
     * of the latest rebuild, the range ring included.
     */
    public static List<GeoSpot> nearByGeoSpots = new ArrayList<>();

    public RangeGeoSpotSystem(Context context) {
        _locationSystem = new LocationSystem(context);
        _geoSpotSystem = new GeoSpotSystem(context);
    }

    public void start(List<GeoSpot> geoSpots, int radiusMeters, GeoSpotSystem.GeoSpotListener geoSpotlistener) {
        this._geoSpots = geoSpots;
        this._rangeRadiusMeters = radiusMeters;
        this._geoSpotlistener = geoSpotlistener;

        _geoSpotSystem.addGeoSpotListener(this);
        _locationSystem.getLastKnownLocation(new LocationSystem.LastKnownLocationListener() {
            @Override
            public void onLastKnownLocationUpdated(Location lastKnownLocation) {
                if(lastKnownLocation == null) {
                    // No cached fix: take the first live update, then stop updates so later fixes
                    // don't rebuild the set on their own.
                    _locationSystem.startUpdates(1000, 1000, true, new LocationSystem.LocationUpdatedListener() {
                        @Override
                        public void onLocationUpdated(Location location) {
                            _locationSystem.stopUpdates();
                            _rangeCenter = location;
                            addNearbyGeoSpot(location);
                        }
                    });
                } else {
                    _rangeCenter = lastKnownLocation;
                    addNearbyGeoSpot(lastKnownLocation);
                }
            }
        });
    }

    public void stop() {
        _geoSpotSystem.removeGeoSpotListener(this);
        _geoSpotSystem.removeAll();
        this._rangeCenter = null;
        this._geoSpotlistener = null;
    }

    public void insert(final GeoSpot geoSpot) {
        if(_rangeCenter == null){
            return;
        }

        // The spot joins the full list either way so a later rebuild can pick it up; it is
        // registered now only if it lies inside the current range.
        _geoSpots.add(geoSpot);
        if(inRadius(geoSpot.getPosition(), _rangeCenter)) {
            _geoSpotSystem.add(geoSpot);
        }
    }

    public void remove(GeoSpot geoSpot) {
        if(_rangeCenter == null){
            return;
        }

        // The loop doesn't stop at a match, so with duplicate ids the last one wins; with no match
        // foundSpot stays null and null is what gets removed.
        GeoSpot foundSpot = null;
        for(GeoSpot spot : _geoSpots){
            if(spot.getId().equals(geoSpot.getId())){
                foundSpot = spot;
            }
        }

        _geoSpots.remove(foundSpot);

        _geoSpotSystem.remove(foundSpot);
    }

    @Override
    public void onGeoSpotTriggered(GeoSpot geoSpot, Location location) {
        // The ring's exit means the device left the range: recenter on the reported location and
        // rebuild the registered set around it.
        if(geoSpot instanceof RangeGeoSpot) {
            _rangeCenter = location;
            addNearbyGeoSpot(_rangeCenter);
        } else {
            if(_geoSpotlistener != null) {
                _geoSpotlistener.onGeoSpotTriggered(geoSpot, location);
            }
        }
    }

    private void addNearbyGeoSpot(Location location) {
        // Clears every registered spot, the old ring included, before the new set is added.
        _geoSpotSystem.removeAll();

        nearByGeoSpots = new ArrayList<>();

        for (GeoSpot g: _geoSpots) {
            if (inRadius(g.getPosition(), location))
                nearByGeoSpots.add(g);
        }

        _rangeSpot = new RangeGeoSpot(location, _rangeRadiusMeters);

        nearByGeoSpots.add(_rangeSpot);

        _geoSpotSystem.add(nearByGeoSpots);
    }

    /**
     * Strictly less than: with a 500 m radius a spot exactly 500 m away is left out.
     */
    private boolean inRadius(LatLng target, Location center) {
        LatLng latLngCenter = new LatLng(center.getLatitude(), center.getLongitude());
        double distance = SphericalUtil.computeDistanceBetween(target, latLngCenter);

        return distance < _rangeRadiusMeters;
    }

    /**
     * Ring around the range center with an exit transition and no expiry; its id is the center as
     * lat,lng, e.g. 52.5 and 13.4 give "52.5,13.4".
     */
    public class RangeGeoSpot extends GeoSpot {
        public RangeGeoSpot(Location center, int radiusMeters) {
            super(buildId(center.getLatitude(), center.getLongitude()),
                    center.getLatitude(),
                    center.getLongitude(),
                    radiusMeters,
                    Geofence.GEOFENCE_TRANSITION_EXIT,
                    Geofence.NEVER_EXPIRE);
        }
    }
}
