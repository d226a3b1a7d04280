// Stand-in for Google Play services location (which needs the Google Play services app): reads
// the extras that GeofencingClient puts on the registered PendingIntent when a geofence is
// entered or left. Tests may build such an intent with the EXTRA_ names below.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    /** int: Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stub.TRANSITION";
    /** ArrayList of String: the request ids of the triggering geofences. */
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stub.REQUEST_IDS";
    /** Location: the fix that triggered them. */
    public static final String EXTRA_LOCATION = "com.google.android.gms.location.stub.LOCATION";
    /** int: an error code; absent when there is no error. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stub.ERROR_CODE";

    private final int _errorCode;
    private final int _transition;
    private final List<Geofence> _geofences = new ArrayList<>();
    private final Location _location;

    private GeofencingEvent(Intent intent) {
        _errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        _transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        _location = intent.getParcelableExtra(EXTRA_LOCATION);
        List<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                _geofences.add(new Geofence(id, _transition, Geofence.NEVER_EXPIRE, 0, 0, 0));
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return _errorCode != -1;
    }

    public int getGeofenceTransition() {
        return _transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return _geofences;
    }

    public Location getTriggeringLocation() {
        return _location;
    }
}
