// Stand-in for Google Play services location (which needs the Google Play services app): the
// answer of a successful SettingsClient check (a location provider is enabled).
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
