/*
 * Registers spots with the Play services geofencing client and turns its transition events into
 * listener callbacks. add() and remove() keep the static _geoSpots list and the client's
 * registrations in step. The client fires the shared PendingIntent, GeoSpotIntentService
 * re-broadcasts the event locally, and _geofenceTriggeredReceiver matches the reported IDs and
 * transition type against _geoSpots, applies the optional heading check and notifies each
 * listener. The receiver is registered in the constructor and unregistered by destroy(), which
 * also clears all spots and geofences.
 */
package mobi.ixlarel.library.location.component;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.library.location.object.GeoSpot;

public class GeoSpotSystem {

    /**
     * The action and extra keys are the contract with GeoSpotIntentService, which writes them;
     * changing one side without the other leaves the receiver silent.
     */
    static final String INTENT_ACTION_GEOSPOT_TRIGGERED = "mobi.ixlarel.library.location.component.GeoSpotSystem.INTENT_ACTION_GEOSPOT_TRIGGERED";
    static final String INTENT_EXTRA_GEOSPOT_IDS = "INTENT_EXTRA_GEOSPOT_IDS";
    static final String INTENT_EXTRA_GEOSPOT_TRANSITION_TYPE = "INTENT_EXTRA_GEOSPOT_TRANSITION_TYPE";
    static final String INTENT_EXTRA_GEOSPOT_LOCATION = "INTENT_EXTRA_GEOSPOT_LOCATION";

    /**
     * Static, so spots added through any instance are matched by every instance's receiver, and
     * removeAll() on one instance empties it for all.
     */
    public static List<GeoSpot> _geoSpots = new ArrayList<>();

    private Context _context;
    private GeofencingClient _geofencingClient;
    private PendingIntent _pendingIntent;

    /**
     * Holds only the geofences of the latest add() or remove() batch, not everything registered.
     */
    private List<Geofence> _geofences;
    private List<GeoSpotListener> _geoSpotListeners = new ArrayList<>();
    private boolean _destroyed;

    public GeoSpotSystem(Context context) {
        _context = context;

        // Geospots are processed in background, so if there is no permission this
        // call to LocationSystem.checkLocationPermission asks the user to give it.
        LocationSystem.checkLocationPermission(_context);
        _geofencingClient = LocationServices.getGeofencingClient(_context);
        // Request code 0 and the same service target give every instance an equal PendingIntent,
        // and FLAG_UPDATE_CURRENT reuses the existing one rather than creating another.
        _pendingIntent = PendingIntent.getService(_context, 0,
                new Intent(_context, GeoSpotIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        LocalBroadcastManager.getInstance(_context).registerReceiver(_geofenceTriggeredReceiver, new IntentFilter(INTENT_ACTION_GEOSPOT_TRIGGERED));
    }

    private BroadcastReceiver _geofenceTriggeredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(INTENT_ACTION_GEOSPOT_TRIGGERED)) {
                // Get the Transition type
                List<String> geoSpotIds = intent.getStringArrayListExtra(INTENT_EXTRA_GEOSPOT_IDS);
                // A missing transition extra is read as an enter transition.
                int transitionType = intent.getIntExtra(INTENT_EXTRA_GEOSPOT_TRANSITION_TYPE, Geofence.GEOFENCE_TRANSITION_ENTER);
                Location currentLocation = intent.getParcelableExtra(INTENT_EXTRA_GEOSPOT_LOCATION);

                List<GeoSpot> activatedGeoSpots = new ArrayList<>();
                for (GeoSpot geoSpot : _geoSpots) {
                    // A spot needs its ID among the triggered ones and its own transition type
                    // equal to the event's; a spot set for exit is skipped on an enter event for
                    // the same ID.
                    if (geoSpotIds.contains(geoSpot.getId()) && geoSpot.getTransitionType() == transitionType) {
                        // If the geospot has a direction
                        if (geoSpot.getBearing() < 1000.0F) {
                            // If user is heading toward geospot then activate it
                            if (geoSpot.isHeading(currentLocation.getBearing())) {
                                activatedGeoSpots.add(geoSpot);
                            }
                        } else {
                            activatedGeoSpots.add(geoSpot);
                        }
                    }
                }

                // Matching finishes before any callback, so each listener sees each activated spot
                // in _geoSpots order.
                for (GeoSpot geoSpot : activatedGeoSpots) {
                    for (GeoSpotListener listener : _geoSpotListeners) {
                        listener.onGeoSpotTriggered(geoSpot, currentLocation);
                    }
                }
            }
        }
    };

    public void addGeoSpotListener(GeoSpotListener listener) {
        // Duplicate listeners are ignored, so each one is called once per spot.
        if (!_geoSpotListeners.contains(listener))
            _geoSpotListeners.add(listener);
    }

    public void removeGeoSpotListener(GeoSpotListener listener) {
        if (_geoSpotListeners.contains(listener))
            _geoSpotListeners.remove(listener);
    }

    public void add(GeoSpot geoSpot) {
        List<GeoSpot> geoSpots = new ArrayList<>();
        geoSpots.add(geoSpot);
        add(geoSpots);
    }

    /**
     * Spots are appended with no duplicate check; a spot added twice appears twice in _geoSpots,
     * and the receiver then reports it twice.
     */
    public void add(List<? extends GeoSpot> geoSpots) {
        _geoSpots.addAll(geoSpots);
        _geofences = new ArrayList<>();
        for (GeoSpot geoSpot : geoSpots) {
            _geofences.add(geoSpot.toGeofence());
        }
        addGeofences();
    }

    public void remove(GeoSpot geoSpot) {
        List<GeoSpot> geoSpots = new ArrayList<>();
        geoSpots.add(geoSpot);
        remove(geoSpots);
    }

    public void remove(List<? extends GeoSpot> geoSpots) {
        // removeAll drops every element equal to a given spot; the geofences are rebuilt only to
        // recover their request IDs.
        _geoSpots.removeAll(geoSpots);
        _geofences = new ArrayList<>();
        for (GeoSpot geoSpot : geoSpots) {
            _geofences.add(geoSpot.toGeofence());
        }
        removeGeofences();
    }

    /**
     * Unregisters by PendingIntent, and every instance builds an equal one, so geofences added
     * through any instance are removed too.
     */
    public void removeAll() {
        _geoSpots.clear();
        removeAllGeofences();
    }

    private void addGeofences() throws SecurityException {
        // An empty batch is skipped because GeofencingRequest.Builder.build() rejects a request
        // with no geofences.
        if (_geofences.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

            // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
            // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
            // is already inside that geofence.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

            // Add the geofences to be monitored by geofencing service.
            builder.addGeofences(_geofences);

            // Build the geofence request
            GeofencingRequest geofenceRequest = builder.build();

            // Without location permission this throws the declared SecurityException; the returned
            // task is not observed, so callers learn nothing about the outcome.
            _geofencingClient.addGeofences(geofenceRequest, _pendingIntent);
        }
    }

    private void removeGeofences() {
        if (_geofences.size() > 0) {
            List<String> ids = new ArrayList<>();
            for (Geofence geofence : _geofences) {
                ids.add(geofence.getRequestId());
            }
            // Removal goes by request ID, so it affects only the spots passed to remove().
            _geofencingClient.removeGeofences(ids);
        }
    }

    private void removeAllGeofences() {
        _geofencingClient.removeGeofences(_pendingIntent);
    }

    @Override
    protected void finalize() throws Throwable {
        // After an explicit destroy() the shared spots and geofences belong to live instances.
        if (!_destroyed)
            destroy();
        super.finalize();
    }

    public void destroy() {
        // Set first so that finalize() does not repeat removeAll() once destroy() has run.
        _destroyed = true;
        removeAll();
        LocalBroadcastManager.getInstance(_context).unregisterReceiver(_geofenceTriggeredReceiver);
    }

    public interface GeoSpotListener {

        void onGeoSpotTriggered(GeoSpot geoSpot, Location currentLocation);
    }
}
