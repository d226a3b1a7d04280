// Stand-in for Google Play services location (which needs the Google Play services app): checks
// the settings against android.location.LocationManager. A high-accuracy request needs the GPS
// provider enabled, any other request any provider but the passive one. Otherwise the task fails
// with a ResolvableApiException whose resolution opens the system location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context _context;

    SettingsClient(Context context) {
        _context = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        boolean highAccuracy = false;
        for (LocationRequest r : request._requests) {
            highAccuracy |= r._priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        boolean satisfied = false;
        for (String provider : manager.getProviders(true)) {
            if (highAccuracy ? provider.equals(LocationManager.GPS_PROVIDER)
                    : !provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                satisfied = true;
            }
        }
        if (satisfied) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent resolution = PendingIntent.getActivity(_context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                highAccuracy ? "GPS location is off" : "Location is off", resolution)));
    }
}
