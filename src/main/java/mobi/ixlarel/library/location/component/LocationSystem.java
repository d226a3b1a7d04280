/*
 * Wraps the fused location provider for three jobs: streaming updates to one
 * LocationUpdatedListener between startUpdates() and stopUpdates(), answering one-off
 * last-known-location requests through a fallback chain, and checking permission and location
 * settings. The chain goes from the fused last location to the best LocationManager provider's
 * last fix, then to a default position read in the constructor from preferences or a string
 * resource. The default carries a sentinel accuracy that isDefaultLocation() tests. When running
 * in a Service, the permission and settings checks post a notification that opens the app's launch
 * activity with a distinguishing action.
 */
package mobi.ixlarel.library.location.component;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.library.location.R;

public class LocationSystem {

    /**
     * These actions are set on the notifications' launch intent so the launched activity can tell
     * which problem to resolve.
     */
    public static final String LOCATION_PERMISSION_ACTION = "LOCATION_PERMISSION_ACTION";
    public static final String LOCATION_SERVICE_ACTION = "LOCATION_SERVICE_ACTION";
    /**
     * Passed to requestPermissions, so the activity's onRequestPermissionsResult receives this
     * code.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 4107;
    /**
     * An accuracy of 100000 m marks the fallback location; isDefaultLocation() compares exactly,
     * so any fix with this same accuracy also counts as the default.
     */
    private static final int LOCATION_DEFAULT_ACCURACY = 100000;
    /**
     * Preference key for a "latitude,longitude" string that overrides the string resource default.
     */
    private final String PREF_DEFAULT_LOCATION = "PREF_DEFAULT_LOCATION";
    private Context _context;
    private FusedLocationProviderClient _locationClient;
    private LocationRequest _locationRequest;
    private Location _defalutLocation;
    private LocationUpdatedListener _locationUpdatedListener;
    /**
     * Only the last location of each batch reaches the listener; with no listener set, results are
     * discarded.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            if (_locationUpdatedListener != null) {
                _locationUpdatedListener.onLocationUpdated(locationResult.getLastLocation());
            }
        }
    };

    public LocationSystem(Context context) {
        _context = context;
        _locationClient = LocationServices.getFusedLocationProviderClient(_context);

        // The provider name is empty; only the coordinates and the sentinel accuracy identify this
        // location.
        _defalutLocation = new Location("");
        _defalutLocation.setAccuracy(LOCATION_DEFAULT_ACCURACY);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        String defLoc = sharedPreferences.getString(PREF_DEFAULT_LOCATION, _context.getString(R.string.location_default_position));
        // The value must be two numbers separated by a comma: "48.5,2.25" gives latitude 48.5 and
        // longitude 2.25; a value without a comma or with a non-number throws here in the
        // constructor.
        _defalutLocation.setLatitude(Double.parseDouble(defLoc.split(",")[0]));
        _defalutLocation.setLongitude(Double.parseDouble(defLoc.split(",")[1]));
    }

    public Location getDefaultLocation() {
        return _defalutLocation;
    }

    public static boolean isDefaultLocation(Location location) {
        // Exact float equality with the sentinel accuracy set in the constructor.
        return location.getAccuracy() == LOCATION_DEFAULT_ACCURACY;
    }

    /**
     * The listener is called once, on success or on failure, possibly with the default location,
     * which callers can detect with isDefaultLocation().
     */
    public void getLastKnownLocation(final LastKnownLocationListener listener) throws SecurityException {
        Task<Location> task = _locationClient.getLastLocation();
        // A failed task or a null last location falls back to getBestLocation().
        task.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    listener.onLastKnownLocationUpdated(location);
                } else {
                    listener.onLastKnownLocationUpdated(getBestLocation());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                listener.onLastKnownLocationUpdated(getBestLocation());
            }
        });
    }

    private Location getBestLocation() throws SecurityException {
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly set to false a disabled provider can be chosen, and its stale last fix
        // can still be returned.
        String locationProvider = locationManager.getBestProvider(new Criteria(), false);

        Location location = locationManager.getLastKnownLocation(locationProvider);
        // A fix at exactly 0,0 is treated as no fix; && binds tighter than ||, so the test reads
        // as null, or both coordinates zero.
        if (location == null || location.getLatitude() == 0 && location.getLongitude() == 0) {
            // If there is no location it will return ${_defalutLocation} which comes from preferences or strings.xml
            location = _defalutLocation;
        }
        return location;
    }

    public void startUpdates(long interval,long fastestInterval ,boolean highAccuracy) {
        // With a null listener, updates are still requested but the callback discards them.
        startUpdates(interval,fastestInterval,highAccuracy,null);
    }

    public void startUpdates(long interval,long fastestInterval ,boolean highAccuracy, LocationUpdatedListener locationUpdatedListener) throws SecurityException {
        // Replaces any earlier listener, so one instance serves one listener; a second call
        // registers the same callback again with the new request.
        _locationUpdatedListener = locationUpdatedListener;
        _locationRequest = new LocationRequest();
        _locationRequest.setInterval(interval);
        _locationRequest.setFastestInterval(fastestInterval);
        _locationRequest.setPriority(highAccuracy ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // A null Looper delivers callbacks on the calling thread's looper; without permission the
        // declared SecurityException is thrown.
        _locationClient.requestLocationUpdates(_locationRequest, locationCallback, null);
    }

    public void stopUpdates() {
        // Removes by the shared callback object, so it stops updates started by either overload.
        _locationClient.removeLocationUpdates(locationCallback);
    }

    public static boolean isLocationPermissionDenied(Context context) {
        // Permission counts as denied only when both fine and coarse are missing, so coarse alone
        // passes.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkLocationPermission(Context context) {
        if (isLocationPermissionDenied(context)) {
            // A Service cannot show the permission dialog, so it posts a notification whose tap
            // opens the launch activity with LOCATION_PERMISSION_ACTION.
            if (context instanceof Service) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                launchIntent.setAction(LOCATION_PERMISSION_ACTION);

                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder = Utils.getOreoCompatibleNotificationBuilder(context, "Reminder", "Reminder");
                builder.setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                        .setContentText(context.getString(R.string.location_permission_notificatin_text));

                manager.notify(43802, builder.build());
            } else if (context instanceof Activity) {
                // Only fine location is requested; the answer arrives asynchronously, so this call
                // still returns false.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
            // A context that is neither a Service nor an Activity gets no prompt, only the false
            // result.
            return false;
        }
        return true;
    }

    public void checkLocationService(final LocationServiceListener locationServiceListener) {
        LocationRequest mLocationRequest = new LocationRequest();
        // Settings are checked against a high-accuracy request, whatever startUpdates later uses.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(_context);
        client.checkLocationSettings(builder.build())
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // All location settings are satisfied. The client can initialize
                        // location requests here.
                        locationServiceListener.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // When running in a Service, the notification is posted for any failure,
                        // before the resolvable check.
                        if (_context instanceof Service) {
                            Intent launchIntent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
                            launchIntent.setAction(LOCATION_SERVICE_ACTION);

                            PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationManager manager =
                                    (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

                            NotificationCompat.Builder builder = Utils.getOreoCompatibleNotificationBuilder(_context, "Reminder", "Reminder");
                            builder.setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .setSmallIcon(_context.getApplicationInfo().icon)
                                    .setContentTitle(_context.getApplicationInfo().loadLabel(_context.getPackageManager()))
                                    .setContentText(_context.getString(R.string.location_service_required_content));

                            manager.notify(1112, builder.build());
                        }

                        // A failure that is not a ResolvableApiException reaches the listener
                        // through neither callback.
                        if (e instanceof ResolvableApiException) {
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            locationServiceListener.onResolutionRequired((ResolvableApiException) e);
                        }
                    }
                });
    }

    public void destroy() {

    }

    public interface LastKnownLocationListener {
        void onLastKnownLocationUpdated(Location location);
    }

    public interface LocationUpdatedListener {
        void onLocationUpdated(Location location);
    }

    public interface LocationServiceListener {
        void onSuccess();

        void onResolutionRequired(ResolvableApiException e);
    }


}
