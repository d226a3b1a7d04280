package mobi.ixlarel.library.map.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapUtils {

    /**
     * Starts turn-by-turn navigation to the destination in the Google Maps app.
     */
    public static void openGoogleNativgator(Context context, LatLng destination) {
        // Locale.US keeps "." as the decimal point whatever the device locale is.
        Uri uri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", destination.latitude, destination.longitude));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        // Outside an activity a new task is required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Marker addCustomMarker(Context context, GoogleMap map, LatLng position, String text) {
        return addCustomMarker(context, map, position, text, 0, 0, IconGenerator.STYLE_DEFAULT);
    }

    /**
     * Adds a marker whose icon is the text in a speech bubble. Rotations are in degrees; style is
     * one of IconGenerator.STYLE_*, e.g. STYLE_ORANGE or STYLE_DEFAULT (white).
     */
    public static Marker addCustomMarker(Context context, GoogleMap map, LatLng position, String text, int rotation, int contentRotation, int style) {
        IconGenerator iconGenerator = new IconGenerator(context);
        iconGenerator.setRotation(rotation);
        iconGenerator.setContentRotation(contentRotation);
        iconGenerator.setStyle(style);

        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(text)))
                .position(position)
                .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV());
        return map.addMarker(markerOptions);
    }

    /**
     * Returns the point that many metres along the path from its start. Past the end it is the
     * last point.
     */
    public static Location getPositionToDestinationByDistance(String encodedPath, long distanceInMetres) {
        List<LatLng> path = PolyUtil.decode(encodedPath);
        LatLng position = path.get(path.size() - 1);
        double remaining = distanceInMetres;

        for (int i = 0; i + 1 < path.size(); i++) {
            double segment = SphericalUtil.computeDistanceBetween(path.get(i), path.get(i + 1));
            if (remaining <= segment) {
                position = SphericalUtil.interpolate(path.get(i), path.get(i + 1), segment == 0 ? 0 : remaining / segment);
                break;
            }
            remaining -= segment;
        }

        Location location = new Location("");
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        return location;
    }

    /**
     * Returns the start of the path and then a point every that many metres along it. The end is
     * included only when it falls on such a point.
     */
    public static List<LatLng> getPositionsByEqualDistance(String encodedPath, int distanceInMetres) {
        List<LatLng> path = PolyUtil.decode(encodedPath);
        List<LatLng> positions = new ArrayList<>();
        if (path.isEmpty()) {
            return positions;
        }
        positions.add(path.get(0));
        if (distanceInMetres <= 0) {
            return positions;
        }

        // How far along the current segment the next point lies.
        double next = distanceInMetres;
        for (int i = 0; i + 1 < path.size(); i++) {
            double segment = SphericalUtil.computeDistanceBetween(path.get(i), path.get(i + 1));
            while (next <= segment) {
                positions.add(SphericalUtil.interpolate(path.get(i), path.get(i + 1), next / segment));
                next += distanceInMetres;
            }
            next -= segment;
        }
        return positions;
    }
}
