// Stand-in for Google Play services location (which needs the Google Play services app): the
// update request that FusedLocationProviderClient hands on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long _interval = 60 * 60 * 1000;
    long _fastestInterval = -1;
    int _priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        _fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }

    /** The shortest gap between deliveries: the fastest interval when set, else the interval. */
    long minGap() {
        return _fastestInterval >= 0 ? Math.min(_fastestInterval, _interval) : _interval;
    }
}
