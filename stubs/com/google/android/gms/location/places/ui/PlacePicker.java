// Stand-in for Google Play services' place picker (which needs the Google Play services app): the
// picker intent is for the host to answer. The host returns RESULT_OK with a result intent that
// carries the EXTRA_ values below; getPlace reads the place from them.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.stub.PICK_PLACE";
    /** String: the place id. */
    public static final String EXTRA_PLACE_ID = "com.google.android.gms.location.places.ui.stub.PLACE_ID";
    /** String: the place name. */
    public static final String EXTRA_PLACE_NAME = "com.google.android.gms.location.places.ui.stub.PLACE_NAME";
    /** double: the place latitude and longitude, in degrees. */
    public static final String EXTRA_PLACE_LATITUDE = "com.google.android.gms.location.places.ui.stub.PLACE_LATITUDE";
    public static final String EXTRA_PLACE_LONGITUDE = "com.google.android.gms.location.places.ui.stub.PLACE_LONGITUDE";

    private PlacePicker() {
    }

    /** Null when there is no result intent or it carries no position. */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_PLACE_LATITUDE) || !intent.hasExtra(EXTRA_PLACE_LONGITUDE)) return null;
        final String id = intent.getStringExtra(EXTRA_PLACE_ID);
        final String name = intent.getStringExtra(EXTRA_PLACE_NAME);
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_PLACE_LATITUDE, 0), intent.getDoubleExtra(EXTRA_PLACE_LONGITUDE, 0));
        return new Place() {
            public String getId() { return id; }
            public CharSequence getName() { return name; }
            public LatLng getLatLng() { return latLng; }
            public boolean isDataValid() { return true; }
        };
    }

    public static class IntentBuilder {
        /** The exceptions are those Play services raises when it is missing or outdated; the host never is. */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE).setPackage(activity.getPackageName());
        }
    }
}
