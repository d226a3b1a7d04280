/*
 * Driving directions, road snapping and reverse geocoding through the Google Maps web services,
 * plus drawing alternative routes as clickable polylines. The constructor builds the shared
 * GeoApiContext from a key cached in preferences, or from a one-time Firebase read that then
 * caches it. Every request method depends on that context. getRoute stores the returned routes and
 * marks the first as selected; show draws those stored routes with info markers; clicking a
 * polyline changes the selection and restyles lines and markers. The request methods wait
 * synchronously for the response, print and swallow API, interruption and I/O errors, and return
 * whatever they had collected.
 */
package mobi.ixlarel.library.map.utils;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.RoadsApi;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.errors.ApiException;
import com.google.maps.model.AddressComponent;
import com.google.maps.model.AddressComponentType;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.SnappedPoint;
import com.google.maps.model.TravelMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.ixlarel.library.core.component.BaseApp;

public class Direction implements GoogleMap.OnPolylineClickListener {
    /**
     * Preferences key for the cached API key; the remote read happens only while nothing is cached
     * under it.
     */
    private final String PREF_KEY_DIRECTION_API_KEY = "PREF_KEY_DIRECTION_API_KEY";
    GeoApiContext _geoApiContext;
    /**
     * Starts empty so getRoute still has an array to return if its first request fails.
     */
    DirectionsRoute[] _routes = new DirectionsRoute[0];
    /**
     * This list and _routeInfoMarkers are parallel to _routes: entry i of each belongs to route i,
     * which onPolylineClick relies on.
     */
    List<Polyline> _polylines = new ArrayList<>();
    DirectionsRoute _selectedRoute;
    Context _context;
    GoogleMap _map;

    List<Marker> _routeInfoMarkers = new ArrayList<>();

    public Direction(Context context) {
        _context = context;

        String directionApiKey = BaseApp.Prefs.getString(PREF_KEY_DIRECTION_API_KEY, null);
        // Until the remote read delivers a key, _geoApiContext stays null, so requests made before
        // then run without a context.
        if (directionApiKey == null) {
            // fetch the key from the remote database and cache it in preferences
            DatabaseReference database = FirebaseDatabase.getInstance().getReference("api_keys");
            database.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        // Only the child keyed direction is used; other keys under api_keys are
                        // ignored.
                        if (data.getKey().equals("direction")) {
                            String directionApiKey = data.getValue().toString();
                            BaseApp.Prefs.edit().putString(PREF_KEY_DIRECTION_API_KEY, directionApiKey).apply();

                            _geoApiContext = new GeoApiContext().setApiKey(directionApiKey);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            _geoApiContext = new GeoApiContext().setApiKey(directionApiKey);
        }
    }

    public GeoApiContext getGeoApiContext() {
        return _geoApiContext;
    }

    /**
     * Decodes the encoded polyline and delegates to the list overload.
     */
    public List<LatLng> getSnapToRoad(String encodedPath) {
        List<LatLng> decodedPathList = PolyUtil.decode(encodedPath);
        return getSnapToRoad(decodedPathList);
    }

    /**
     * Samples the given path every 40 m.
     */
    public List<LatLng> getSnapToRoad(List<LatLng> decodedPathList) {
        // The path is re-encoded because the sampler takes an encoded path; its sampled points are
        // what get snapped.
        List<LatLng> points = MapUtils.getPositionsByEqualDistance(PolyUtil.encode(decodedPathList), 40);
        List<List<LatLng>> pointsSlices = new ArrayList<>();

        // split the points into slices of at most 100 for each request
        int start = 0;
        while (start < points.size()) {
            // With 250 points the slices cover indexes 0–99, 100–199 and 200–249; Math.min stops
            // the last slice at the list end.
            int end = start + 100;
            pointsSlices.add(new ArrayList<>(points.subList(start, Math.min(points.size(), end))));
            start = end;
        }

        List<LatLng> savePoints = new ArrayList<>();

        try {
            for (List<LatLng> subPoints : pointsSlices) {
                // false turns off interpolation, so each slice returns only snapped versions of
                // the sampled points; await blocks until the response arrives.
                SnappedPoint[] snappedPoints = RoadsApi.snapToRoads(_geoApiContext, false, convertLatLng(subPoints).toArray(new com.google.maps.model.LatLng[subPoints.size()])).await();

                for (SnappedPoint snappedPoint : snappedPoints) {
                    LatLng savePoint = convertLatLng(snappedPoint.location);
                    savePoints.add(savePoint);
                }
            }
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failing slice stops the loop, but points snapped by earlier slices are still returned,
        // so the list may be partial or empty.
        return savePoints;
    }

    public DirectionsRoute[] getRoute(LatLng start, LatLng finish, boolean isAlternate) {
        return getRoute(start, finish, isAlternate, Locale.ENGLISH);
    }

    public DirectionsRoute[] getRoute(LatLng start, LatLng finish, boolean isAlternate, Locale locale) {
        try {
            // Coordinates are formatted with Locale.US so the decimal separator is always a dot,
            // whatever the device locale; %f writes six decimals.
            DirectionsResult result = DirectionsApi.getDirections(_geoApiContext, String.format(Locale.US, "%f,%f", start.latitude, start.longitude), String.format(Locale.US, "%f,%f", finish.latitude, finish.longitude))
                    .mode(TravelMode.DRIVING)
                    .alternatives(isAlternate)
                    .language(locale.getLanguage())
                    .await();
            // If the request fails, the previous routes and selected route are kept; before the
            // first success that is an empty array. No route selects none.
            _routes = result.routes;
            _selectedRoute = _routes.length > 0 ? _routes[0] : null;
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return _routes;
    }

    /**
     * Draws the routes stored by the last successful getRoute and first removes everything drawn
     * by an earlier call.
     */
    public List<Polyline> show(GoogleMap map) {
        _map = map;
        // The click listener is attached here, so polyline selection works only after show has
        // run.
        _map.setOnPolylineClickListener(this);

        // remove all exists polylines and info markers and clear the lists
        for (Polyline polyline : _polylines) {
            polyline.remove();
        }
        for (Marker marker : _routeInfoMarkers) {
            marker.remove();
        }
        _polylines.clear();
        _routeInfoMarkers.clear();

        LatLngBounds.Builder boundaryBuilder = new LatLngBounds.Builder();

        // prepare to update routes
        for (int i=0; i < _routes.length; i++) {
            PolylineOptions polylineOptions = new PolylineOptions();
            DirectionsRoute route = _routes[i];

            // add all location points into polylines
            for (com.google.maps.model.LatLng point : route.overviewPolyline.decodePath()) {
                polylineOptions.add(convertLatLng(point));
            }

            polylineOptions.clickable(true);
            // Index 0 gets the selected colour, matching getRoute's choice of the first route as
            // selected.
            polylineOptions.color(i == 0 ? POLYLINE_SELECTED_COLOR : POLYLINE_ALTERNATIVE_COLOR);

            // set the polyline and attach the route data as a tag
            Polyline polyline = _map.addPolyline(polylineOptions);
            // The tag carries the route so onPolylineClick can recover it from the clicked line.
            polyline.setTag(_routes[i]);
            _polylines.add(polyline);

            // place the info marker at a different point along each route
            long targetDistance = (route.legs[0].distance.inMeters / 4) * 3;
            if (i == 0) {
                targetDistance = route.legs[0].distance.inMeters / 2;
            }
            else if (i == 1) {
                targetDistance = route.legs[0].distance.inMeters / 4;
            }

            // The distance is measured along the route's overview polyline; the MapUtils helper
            // turns it into a location.
            Location location = MapUtils.getPositionToDestinationByDistance(route.overviewPolyline.getEncodedPath(), targetDistance);

            // The label shows only the first leg's distance and duration, one per line.
            String routeInfo = String.format("%s\n%s", route.legs[0].distance.humanReadable, route.legs[0].duration.humanReadable);
            // marker style: orange for the selected route, the default white for the alternatives
            int markerStyle = i == 0 ? IconGenerator.STYLE_ORANGE : IconGenerator.STYLE_DEFAULT;
            Marker marker = MapUtils.addCustomMarker(_context, _map, new LatLng(location.getLatitude(), location.getLongitude()), routeInfo, 0, 0, markerStyle);
            marker.setTag(routeInfo);
            _routeInfoMarkers.add(marker);

            // Both corners of each route's bounds widen the box, so the camera fit covers every
            // route.
            boundaryBuilder.include(convertLatLng(route.bounds.northeast));
            boundaryBuilder.include(convertLatLng(route.bounds.southwest));
        }
        // The higher z-index draws the selected route above the alternatives where they overlap.
        _polylines.get(0).setZIndex(100);

        // adjust and animate the camera so fit all routes
        _map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundaryBuilder.build(), 0));

        return _polylines;
    }

    public DirectionsRoute getSelectedRoute() {
        return _selectedRoute;
    }

    /**
     * Unlike the labels in show, which use only the first leg, this sums every leg, in metres.
     */
    public static long getDistance(DirectionsRoute route) {
        long distance = 0;

        for (DirectionsLeg leg : route.legs) {
            distance += leg.distance.inMeters;
        }
        return distance;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        // first reset all polylines style
        for (Polyline otherPolyline : _polylines) {
            otherPolyline.setZIndex(0);
            otherPolyline.setColor(POLYLINE_ALTERNATIVE_COLOR);
        }

        polyline.setZIndex(100);
        polyline.setColor(POLYLINE_SELECTED_COLOR);

        // The tag set in show returns the route itself, so the selection follows the clicked line.
        _selectedRoute = (DirectionsRoute) polyline.getTag();

        // replace the info markers so the selected route gets the highlighted style
        for (int i = 0; i < _routes.length; i++) {
            String routeInfo = String.format("%s\n%s", _routes[i].legs[0].distance.humanReadable, _routes[i].legs[0].duration.humanReadable);
            int markerStyle = _routes[i].equals(_selectedRoute) ? IconGenerator.STYLE_ORANGE : IconGenerator.STYLE_DEFAULT;
            Marker oldMarker = _routeInfoMarkers.remove(i);
            _routeInfoMarkers.add(i, MapUtils.addCustomMarker(_context, _map, oldMarker.getPosition(), routeInfo, 0, 0, markerStyle));
            oldMarker.remove();
        }
    }

    /**
     * Converts web-service coordinates to the Android map type; the list overload converts the
     * other way.
     */
    public static LatLng convertLatLng(com.google.maps.model.LatLng location) {
        return new LatLng(location.lat, location.lng);
    }

    public static List<com.google.maps.model.LatLng> convertLatLng(List<LatLng> locations) {
        List<com.google.maps.model.LatLng> result = new ArrayList<>();

        for (LatLng location : locations) {
            result.add(new com.google.maps.model.LatLng(location.latitude, location.longitude));
        }

        return result;
    }

    public class RoadPosition {
        public LatLng position;
        public float bearing;
    }

    /**
     * Samples each step's polyline separately and appends the results in leg and step order.
     */
    public static List<LatLng> getPositionsByEqualDistance(DirectionsRoute route, int distanceInMetres) {
        List<LatLng> latlngs = new ArrayList<>();
        for (DirectionsLeg leg : route.legs) {
            for (int j = 0; j < leg.steps.length; j++) {
                latlngs.addAll(MapUtils.getPositionsByEqualDistance(leg.steps[j].polyline.getEncodedPath(), distanceInMetres));
            }
        }
        return latlngs;
    }

    /**
     * Finds the road position by asking for a driving route to a point 1000 m due north (heading
     * 0) and taking the route's first point. The heading from that point to the second becomes the
     * bearing. The call blocks, and the listener is invoked on the calling thread only when a
     * route with at least two points comes back; otherwise it is never called.
     */
    public void getRoadPosition(LatLng latlng, final OnRoadPositionListener listener) {
        final RoadPosition roadPosition = new RoadPosition();

        int indexPoint = 0;
        // route to a point 1 km north to find the nearest road and its direction
        LatLng endLatLng = SphericalUtil.computeOffset(latlng, 1000, 0);
        DirectionsResult result;
        try {
            result = DirectionsApi.getDirections(_geoApiContext, String.format(Locale.US, "%f,%f", latlng.latitude, latlng.longitude), String.format(Locale.US, "%f,%f", endLatLng.latitude, endLatLng.longitude))
                    .mode(TravelMode.DRIVING)
                    .alternatives(false)
                    .await();

            if (result.routes.length > 0 && result.routes[0] != null) {
                List<com.google.maps.model.LatLng> decodedPaths = result.routes[0].overviewPolyline.decodePath();

                // A second point is needed to compute a heading.
                if (decodedPaths.size() > indexPoint + 1) {
                    roadPosition.position = convertLatLng(decodedPaths.get(indexPoint));
                    float bearing = (float) SphericalUtil.computeHeading(convertLatLng(decodedPaths.get(indexPoint)), convertLatLng(decodedPaths.get(indexPoint + 1)));
                    // computeHeading returns degrees in [-180, 180). Adding 360 to negatives maps
                    // the result to [0, 360), so -90 becomes 270.
                    if (bearing < 0) {
                        bearing = 360 + bearing;
                    }
                    roadPosition.bearing = bearing;
                    if (listener != null) {
                        listener.onReady(roadPosition);
                    }
                }
            }

        } catch (ApiException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface OnRoadPositionListener {
        void onReady(RoadPosition roadPosition);
    }

    /**
     * Scans every component of every result. Each component typed country overwrites the result,
     * so the last such component found is returned, or null if there is none or the request fails.
     */
    public AddressComponent getCountry(double lat, double lng) {
        AddressComponent result = null;

        try {
            GeocodingResult[] results = GeocodingApi.reverseGeocode(_geoApiContext, new com.google.maps.model.LatLng(lat, lng)).await();
            for (GeocodingResult geocodingResult : results) {

                for (AddressComponent component : geocodingResult.addressComponents) {
                    for (AddressComponentType componentType : component.types) {
                        if (componentType.toString().equals("country")) {
                            result = component;
                            break;
                        }
                    }
                }
            }
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Colours for the selected and alternative lines, used both when drawing in show and when
     * restyling on click.
     */
    public static final int POLYLINE_SELECTED_COLOR = Color.BLUE;
    public static final int POLYLINE_ALTERNATIVE_COLOR = Color.GRAY;
}
