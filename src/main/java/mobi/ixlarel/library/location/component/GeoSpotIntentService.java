/*
 * Receives geofence transition intents from the PendingIntent that GeoSpotSystem registers and
 * re-broadcasts them in-process. The triggering request IDs, the transition type and the
 * triggering location go out under GeoSpotSystem's action and extra keys, where its receiver picks
 * them up. Events that report an error are dropped without a broadcast.
 */
package mobi.ixlarel.library.location.component;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;

public class GeoSpotIntentService extends IntentService {
    public GeoSpotIntentService() {
        super(GeoSpotIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (!geofencingEvent.hasError()) {

            ArrayList<String> geoSpots=new ArrayList<>();
            for(Geofence geofence:geofencingEvent.getTriggeringGeofences()){
                // GeoSpotSystem's receiver matches these request IDs against each spot's getId().
                geoSpots.add(geofence.getRequestId());
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(GeoSpotSystem.INTENT_ACTION_GEOSPOT_TRIGGERED);
            broadcastIntent.putStringArrayListExtra(GeoSpotSystem.INTENT_EXTRA_GEOSPOT_IDS, geoSpots);
            broadcastIntent.putExtra(GeoSpotSystem.INTENT_EXTRA_GEOSPOT_TRANSITION_TYPE, geofencingEvent.getGeofenceTransition());
            broadcastIntent.putExtra(GeoSpotSystem.INTENT_EXTRA_GEOSPOT_LOCATION, geofencingEvent.getTriggeringLocation());

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
