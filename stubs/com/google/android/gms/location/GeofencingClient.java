// Stand-in for Google Play services location (which needs the Google Play services app): while
// geofences are registered, listens to the fixes of android.location.LocationManager (on the main
// looper) and, by the distance from each fix to each geofence centre against its radius, sends the
// registered PendingIntent with the GeofencingEvent extras on enter or exit. On add, a device
// already inside (by the last known location, else by the next fix) gets an enter when the
// request asks for INITIAL_TRIGGER_ENTER. Like Play services, the geofences are kept per device
// (here per application), whichever client added them.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static Store _store;

    private final Store _geofences;

    GeofencingClient(Context context) {
        Context app = context.getApplicationContext();
        synchronized (GeofencingClient.class) {
            if (_store == null || _store._context != app) _store = new Store(app);
            _geofences = _store;
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) throws SecurityException {
        _geofences.add(request, pendingIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        _geofences.remove(requestIds, null);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        _geofences.remove(null, pendingIntent);
        return Tasks.forResult(null);
    }

    private static class Entry {
        Geofence fence;
        PendingIntent intent;
        boolean initialEnter;
        long expiresAt;
        Boolean inside;
    }

    private static class Store {
        final Context _context;
        final LocationManager _manager;
        final List<Entry> _entries = new ArrayList<>();
        List<LocationListener> _listeners;

        Store(Context context) {
            _context = context;
            _manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        synchronized void add(GeofencingRequest request, PendingIntent intent) {
            List<String> ids = new ArrayList<>();
            for (Geofence fence : request._geofences) ids.add(fence._requestId);
            // A request id added again replaces the geofence of that id.
            remove(ids, null);
            for (Geofence fence : request._geofences) {
                Entry entry = new Entry();
                entry.fence = fence;
                entry.intent = intent;
                entry.initialEnter = (request._initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
                entry.expiresAt = fence._expirationDuration < 0 ? Long.MAX_VALUE
                        : SystemClock.elapsedRealtime() + fence._expirationDuration;
                _entries.add(entry);
            }
            if (_listeners == null) {
                _listeners = FusedLocationProviderClient.listen(_manager, 0, Looper.getMainLooper(), this::onFix);
            }
            Location last = FusedLocationProviderClient.lastLocation(_manager);
            if (last != null) onFix(last);
        }

        synchronized void remove(List<String> ids, PendingIntent intent) {
            for (Iterator<Entry> it = _entries.iterator(); it.hasNext(); ) {
                Entry entry = it.next();
                if (ids != null ? ids.contains(entry.fence._requestId) : entry.intent.equals(intent)) it.remove();
            }
            if (_entries.isEmpty() && _listeners != null) {
                for (LocationListener listener : _listeners) _manager.removeUpdates(listener);
                _listeners = null;
            }
        }

        synchronized void onFix(Location location) {
            long now = SystemClock.elapsedRealtime();
            float[] distance = new float[1];
            // Triggered request ids per PendingIntent, then per transition.
            Map<PendingIntent, Map<Integer, ArrayList<String>>> events = new LinkedHashMap<>();
            for (Iterator<Entry> it = _entries.iterator(); it.hasNext(); ) {
                Entry entry = it.next();
                if (now >= entry.expiresAt) {
                    it.remove();
                    continue;
                }
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        entry.fence._latitude, entry.fence._longitude, distance);
                boolean inside = distance[0] <= entry.fence._radius;
                int transition = 0;
                if (entry.inside == null ? inside && entry.initialEnter : entry.inside != inside) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                entry.inside = inside;
                if ((transition & entry.fence._transitionTypes) != 0) {
                    events.computeIfAbsent(entry.intent, k -> new LinkedHashMap<>())
                            .computeIfAbsent(transition, k -> new ArrayList<>()).add(entry.fence._requestId);
                }
            }
            for (Map.Entry<PendingIntent, Map<Integer, ArrayList<String>>> event : events.entrySet()) {
                for (Map.Entry<Integer, ArrayList<String>> triggered : event.getValue().entrySet()) {
                    Intent fillIn = new Intent()
                            .putExtra(GeofencingEvent.EXTRA_TRANSITION, triggered.getKey().intValue())
                            .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, triggered.getValue())
                            .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                    try {
                        event.getKey().send(_context, 0, fillIn);
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent takes its geofences with it.
                        remove(null, event.getKey());
                        break;
                    }
                }
            }
        }
    }
}
