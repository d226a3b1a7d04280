// Stand-in for Google Play services location (which needs the Google Play services app): hands
// on to android.location.LocationManager. The last location is the newest last known fix of the
// enabled providers; updates come from every provider but the passive one, at the request's
// shortest gap, on the given looper, each fix as a LocationResult.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager _manager;
    private final Map<LocationCallback, List<LocationListener>> _listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        _manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() throws SecurityException {
        return Tasks.forResult(lastLocation(_manager));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) throws SecurityException {
        // A callback asked for again gets the new request in place of the old one.
        removeLocationUpdates(callback);
        _listeners.put(callback, listen(_manager, request.minGap(), looper == null ? Looper.myLooper() : looper,
                location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)))));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners = _listeners.remove(callback);
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                _manager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }

    static Location lastLocation(LocationManager manager) throws SecurityException {
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /** Registers one listener per provider (the passive one aside) that hands each fix to sink. */
    static List<LocationListener> listen(LocationManager manager, long minTime, Looper looper, final LocationListener sink) throws SecurityException {
        List<LocationListener> listeners = new ArrayList<>();
        for (String provider : manager.getAllProviders()) {
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                LocationListener listener = location -> sink.onLocationChanged(location);
                manager.requestLocationUpdates(provider, minTime, 0, listener, looper);
                listeners.add(listener);
            }
        }
        return listeners;
    }
}
