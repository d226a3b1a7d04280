// Stand-in for Google Play services location (which needs the Google Play services app): the
// callback that FusedLocationProviderClient calls with the fixes of android.location.LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
