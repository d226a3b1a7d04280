// Stand-in for Google Play services places (which needs the Google Play services app): a place,
// as PlacePicker reads it from the host's result intent or as the library's Places helper makes it.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getName();

    LatLng getLatLng();

    /** False for a place that could not be read. */
    boolean isDataValid();
}
