/*
 * Detects, from fixes its own LocationSystem delivers at one-second intervals, when the device
 * enters a spot's radius while heading as the spot requires, and tells listeners once per entry.
 * start() installs the spot list and a listener and begins updates. Each onLocationUpdated first
 * narrows the spots to those within 10 km when a refresh is due, then tracks entry and exit per
 * spot in _detectedGeoSpots. A Handler timer makes the refresh due again five minutes after each
 * narrowing, and adding spots also makes it due; stop() ends updates, the timer and all state.
 */
package mobi.ixlarel.library.location.component;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.ixlarel.library.location.object.GeoSpot;

public class GeoSpotDetection implements LocationSystem.LocationUpdatedListener {
    /**
     * Static, so every instance reads and writes the same list; start() replaces it with a fresh
     * list and refreshActiveGeoSpots() refills it with the spots within 10 km.
     */
    public static List<GeoSpot> _activeGeoSpots = new ArrayList<>();
    private final long UPDATE_INTERVAL_MILLIS = 1000;
    private Context _context;
    private LocationSystem _locationSystem;
    private List<GeoSpot> _geoSpots = new ArrayList<>();
    /**
     * Holds the spots the device is inside: true means entered but listeners not yet told, false
     * means already reported; the key is dropped on exit, so a later re-entry reports again.
     */
    private HashMap<GeoSpot, Boolean> _detectedGeoSpots = new HashMap<>();
    private List<GeoSpotDetectionListener> _listeners = new ArrayList<>();
    private boolean _refreshActiveGeoSpots = true;
    /**
     * Handler() binds to the constructing thread's looper, so the constructor must run on a thread
     * that has one, and the runnable runs there.
     */
    Handler _handler = new Handler();
    Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            // Only marks the refresh as due; the narrowing waits for the next location update,
            // which supplies the position.
            _refreshActiveGeoSpots = true;
        }
    };

    public GeoSpotDetection(Context context) {
        _context = context;
        _locationSystem = new LocationSystem(_context);
    }

    public void addGeoSpotDetectionListener(GeoSpotDetectionListener listener) {
        _listeners.add(listener);
    }

    public void removeGeoSpotDetectionListener(GeoSpotDetectionListener listener) {
        _listeners.remove(listener);
    }

    public void addGeoSpot(GeoSpot geoSpot) {
        List<GeoSpot> geoSpots = new ArrayList<>();
        geoSpots.add(geoSpot);
        addGeoSpot(geoSpots);
    }

    public void addGeoSpot(List<GeoSpot> geoSpots) {
        _geoSpots.addAll(geoSpots);
        _refreshActiveGeoSpots = true;
    }

    public void removeGeoSpot(GeoSpot geoSpot) {
        if (_geoSpots.contains(geoSpot)) {
            _geoSpots.remove(geoSpot);
        }
        if (_activeGeoSpots.contains(geoSpot)) {
            _activeGeoSpots.remove(geoSpot);
        }
    }

    public void start(List<GeoSpot> geoSpots, GeoSpotDetectionListener listener) {
        // Keeps the caller's list object itself, so stop() clearing _geoSpots also empties that
        // list.
        _geoSpots = geoSpots;
        _activeGeoSpots = new ArrayList<>();
        _detectedGeoSpots = new HashMap<>();
        _refreshActiveGeoSpots = true;
        _listeners.add(listener);
        // Both the interval and the fastest interval are 1000 ms, at high accuracy.
        _locationSystem.startUpdates(UPDATE_INTERVAL_MILLIS, UPDATE_INTERVAL_MILLIS, true, this);
    }

    public void stop() {
        _locationSystem.stopUpdates();
        _handler.removeCallbacks(_runnable);

        _listeners.clear();
        _activeGeoSpots.clear();
        _detectedGeoSpots.clear();
        _refreshActiveGeoSpots = true;
        _geoSpots.clear();
    }

    @Override
    public void onLocationUpdated(Location location) {
        if (_refreshActiveGeoSpots) {
            refreshActiveGeoSpots(location);
        }
        for (GeoSpot activeGeoSpot : _activeGeoSpots) {
            // Distance is in meters; a device exactly one radius from the center counts as
            // outside.
            boolean inside = SphericalUtil.computeDistanceBetween(activeGeoSpot.getPosition(), new LatLng(location.getLatitude(), location.getLongitude())) < activeGeoSpot.getRadiusMeters();

            if (!inside && _detectedGeoSpots.containsKey(activeGeoSpot)) {
                _detectedGeoSpots.remove(activeGeoSpot);
            }

            // Entry is recorded only when the current bearing passes the spot's isHeading check;
            // if it fails, the next fix inside the radius tries again.
            if (inside && activeGeoSpot.isHeading(location.getBearing()) && !_detectedGeoSpots.containsKey(activeGeoSpot)) {
                _detectedGeoSpots.put(activeGeoSpot, true);
            }
        }

        // Example: a spot entered on one fix is stored as true, reported here and set to false;
        // later fixes inside report nothing until a fix outside removes it.
        for (GeoSpot key : _detectedGeoSpots.keySet()) {
            if (_detectedGeoSpots.get(key)) {
                _detectedGeoSpots.put(key, false);
                for (GeoSpotDetectionListener listener : _listeners) {
                    listener.onGeoSpotDetected(key, location);
                }
            }
        }
    }

    private void refreshActiveGeoSpots(Location currentLocation) {
        _handler.removeCallbacks(_runnable);
        _activeGeoSpots.clear();
        for (GeoSpot geoSpot : _geoSpots) {
            double dist = SphericalUtil.computeDistanceBetween(geoSpot.getPosition(), new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            // 10*1000 is 10 km in meters; spots beyond it are ignored by onLocationUpdated until
            // the next refresh.
            if (dist < 10*1000) {
                _activeGeoSpots.add(geoSpot);
            }
        }
        // Re-arms the five-minute (300000 ms) timer; the removeCallbacks at the top keeps only one
        // pending.
        _handler.postDelayed(_runnable, 5*60*1000);
        _refreshActiveGeoSpots = false;
    }


    public interface GeoSpotDetectionListener {
        void onGeoSpotDetected(GeoSpot geoSpot, Location currentLocation);
    }

}
