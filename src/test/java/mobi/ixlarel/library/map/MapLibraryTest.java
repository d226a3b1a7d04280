/*
 * Drives the map library's fragments inside MainActivity under Robolectric, with a MapsWebService
 * built from a local JSON file answering the network calls. Each test opens a fragment through
 * open, fetches its GoogleMap through map, then acts on views, markers and polylines. Answers made
 * on other threads reach the main looper, so settle idles the looper in short steps and waitFor
 * repeats settle until a condition holds. Direction and MapUtils are checked on paths built from
 * HOME with SphericalUtil. The service created in start is closed after every test.
 */
package mobi.ixlarel.library.map;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.webservice.MapsWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import mobi.ixlarel.library.core.component.BaseApp;
import mobi.ixlarel.library.location.component.RangeGeoSpotSystem;
import mobi.ixlarel.library.location.object.GeoSpot;
import mobi.ixlarel.library.map.control.sheet.LocationSheet;
import mobi.ixlarel.library.map.fragment.BaseFindLocation;
import mobi.ixlarel.library.map.fragment.BaseMap;
import mobi.ixlarel.library.map.fragment.BasePlaces;
import mobi.ixlarel.library.map.fragment.TestGeoSpotInRangeMap;
import mobi.ixlarel.library.map.object.ClusterMarker;
import mobi.ixlarel.library.map.utils.Direction;
import mobi.ixlarel.library.map.utils.MapUtils;
import mobi.ixlarel.roadex.Host;
import mobi.ixlarel.roadex.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Library map screens opened as the start opens them, against the local Maps web service. */
@RunWith(RobolectricTestRunner.class)
public class MapLibraryTest {
    /**
     * The point the range test's comment gives for Host.prepare; distances below are measured from
     * here.
     */
    static final LatLng HOME = new LatLng(22.3193, 114.1694);
    MapsWebService _service;
    ActivityController<MainActivity> _controller;
    MainActivity _activity;

    @Before
    public void start() throws Exception {
        // Created fresh for every test from the JSON file, and closed in stop.
        _service = new MapsWebService(new File("src/test/resources/maps/webservice.json"));
        Host.prepare();
        _controller = Robolectric.buildActivity(MainActivity.class, new Intent(Host.app(), MainActivity.class)).setup();
        _activity = _controller.get();
        settle();
    }

    @After
    public void stop() {
        _service.close();
    }

    @Test
    public void placesMapShowsNearbyPlacesOfTheTypeAndTheirDetails() throws Exception {
        BasePlaces screen = open(new BasePlaces(), new Bundle());
        GoogleMap map = map(screen);
        // paused and resumed, not stopped, as under a dialog
        _controller.pause().resume();
        settle();
        GridView types = screen.getView().findViewById(R.id.gridTypes);
        // Clicks the first type's button in the grid; its results become the two markers waited
        // for below.
        types.getAdapter().getView(0, null, types).findViewById(R.id.btnType).performClick();
        waitFor(() -> map.getMarkers().size() == 2);
        // The camera target checked below, 22.3180, 114.1710, is the midpoint of these two:
        // (22.3210 + 22.3150) / 2 and (114.1700 + 114.1720) / 2.
        LatLng nathan = new LatLng(22.3210, 114.1700);
        LatLng shanghai = new LatLng(22.3150, 114.1720);
        // fitted: the camera centred on the two
        assertEquals(0, SphericalUtil.computeDistanceBetween(new LatLng(22.3180, 114.1710), map.getCameraPosition().target), 1);

        map.clickMarker(marker(map, nathan));
        TextView name = screen.getView().findViewById(R.id.lblName);
        // The details come from the web service, so the test waits until the sheet leaves
        // STATE_HIDDEN.
        waitFor(() -> sheetState(name) != BottomSheetBehavior.STATE_HIDDEN);
        assertEquals("Nathan Road ATM\nActive: true\nOpen: true\nRating: 4", name.getText().toString());
        ImageView photo = screen.getView().findViewById(R.id.imgPhoto);
        waitFor(() -> photo.getDrawable() != null);
        // The photo arrives separately and shows once its 800-pixel-wide bitmap is set.
        assertEquals(800, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // Back is consumed while the sheet is open and closes it.
        assertTrue(screen.onBackKeyPressed());
        settle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(name));

        // the closed-for-good ATM, without photo
        map.clickMarker(marker(map, shanghai));
        waitFor(() -> name.getText().toString().startsWith("Shanghai Street ATM\nActive: false\nOpen: false"));
        // With no photo, the whole photo container is GONE.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.photoContainer).getVisibility());

        // the only car park is 4 km away
        types.getAdapter().getView(1, null, types).findViewById(R.id.btnType).performClick();
        // Searches the visible text of the whole window, so the check passes wherever the message
        // is placed.
        waitFor(() -> texts(_activity.getWindow().getDecorView()).contains(_activity.getString(R.string.map_no_item_found)));
        assertTrue(map.getMarkers().isEmpty());
    }

    /**
     * Keeps the target so the test can read what confirmOnClick received.
     */
    public static class FindLocation extends BaseFindLocation {
        LatLng _confirmed;

        @Override
        protected void confirmOnClick(View v, LatLng currentTarget) {
            _confirmed = currentTarget;
        }
    }

    @Test
    public void findLocationConfirmsTheDraggedOrSearchedTarget() throws Exception {
        FindLocation screen = open(new FindLocation(), new Bundle());
        GoogleMap map = map(screen);
        assertTrue(texts(_activity.getWindow().getDecorView()).contains(_activity.getString(R.string.map_find_location_guide)));
        View confirm = screen.getView().findViewById(R.id.btnConfirm);
        // Confirm stays hidden until the camera has moved.
        assertEquals(View.GONE, confirm.getVisibility());

        LatLng dragged = new LatLng(22.30, 114.18);
        map.dragCamera(CameraUpdateFactory.newLatLng(dragged));
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // After the drag, confirm passes the camera's new target.
        confirm.performClick();
        assertEquals(dragged, screen._confirmed);

        screen.getView().findViewById(R.id.btnSearch).performClick();
        // Search starts the PlacePicker for a result; the test answers with the place's id, name
        // and coordinates.
        Intent picker = shadowOf(_activity).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.getAction());
        shadowOf(_activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_PLACE_ID, "tst").putExtra(PlacePicker.EXTRA_PLACE_NAME, "Tsim Sha Tsui")
                .putExtra(PlacePicker.EXTRA_PLACE_LATITUDE, 22.2976).putExtra(PlacePicker.EXTRA_PLACE_LONGITUDE, 114.1722));
        // Once the result is handled, confirm reports the picked place's coordinates instead of
        // the dragged ones.
        settle();
        confirm.performClick();
        assertEquals(new LatLng(22.2976, 114.1722), screen._confirmed);
    }

    @Test
    public void geoSpotMapShowsTheSpotsInRangeWhileTheServiceRuns() throws Exception {
        Bundle args = new Bundle();
        // A 5 km range, which the screen's summary text repeats.
        args.putInt(TestGeoSpotInRangeMap.ARGS_RANGE_KM, 5);
        open(new TestGeoSpotInRangeMap(), args);
        // Before the service is listed as running, only a prompt to start it is shown.
        assertTrue(texts(_activity.getWindow().getDecorView()).contains("Kindly start the foreground service to load geospot in range."));

        // Listing the app service class as running and starting the range system are what let the
        // reopened screen show spots.
        Host.listRunning(new ComponentName(Host.app(), BaseApp.AppServiceClass));
        // Range of 5000 m from HOME. The first two spots lie about 1.2 and 2.4 km away; the third
        // is about 20 km off and left out.
        new RangeGeoSpotSystem(Host.app()).start(new ArrayList<>(Arrays.asList(new GeoSpot(new LatLng(22.33, 114.17)),
                new GeoSpot(new LatLng(22.30, 114.16)), new GeoSpot(new LatLng(22.50, 114.10)))), 5000, null);
        settle();
        // Opened again because the first instance was opened before any spots existed.
        TestGeoSpotInRangeMap screen = open(new TestGeoSpotInRangeMap(), args);
        // the two spots within 5 km and the range itself
        assertEquals(3, map(screen).getMarkers().size());
        assertTrue(texts(_activity.getWindow().getDecorView()).contains("Total 3 GeoSpot in range 5 km"));
    }

    /** The host's geocoder: an address naming the point asked for. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Returns one US-locale address naming the point to four decimals, so the expected text
         * follows from the coordinates alone.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, String.format(Locale.US, "Near %.4f,%.4f", latitude, longitude));
            address.setCountryName("Hong Kong");
            return Collections.singletonList(address);
        }
    }

    /**
     * The geocoder shadow applies only to this test.
     */
    @Test
    @Config(shadows = HostGeocoder.class)
    public void locationSheetShowsTheMarkerAddressAndSwitchesPages() throws Exception {
        BaseMap screen = open(new BaseMap(), new Bundle());
        GoogleMap map = map(screen);
        // Built on the screen's own inflater and view, so its labels are found under
        // screen.getView().
        LocationSheet sheet = new LocationSheet(screen, screen.getLayoutInflater(), screen.getView());
        settle();
        ClusterMarker marker = new ClusterMarker(_activity, HOME);
        marker.setMarker(map.addMarker(new MarkerOptions().position(HOME)));
        // Coordinates show to six decimals, so 22.3193 reads 22.319300. The address is filled in
        // later as the address line and country joined by a newline.
        sheet.show(map, marker, 0);
        View root = screen.getView();
        assertEquals("22.319300", ((TextView) root.findViewById(R.id.lblLatitude)).getText().toString());
        assertEquals("114.169400", ((TextView) root.findViewById(R.id.lblLongitude)).getText().toString());
        TextView address = root.findViewById(R.id.lblAddress);
        waitFor(() -> address.getText().length() > 0);
        assertEquals("Near 22.3193,114.1694\nHong Kong", address.getText().toString());

        ((ViewGroup) root.findViewById(R.id.topToolbar)).getChildAt(1).performClick();
        settle();
        // The second toolbar child, clicked above, flips the switcher to its second page and
        // expands the sheet.
        assertEquals(1, ((ViewFlipper) root.findViewById(R.id.switcher)).getDisplayedChild());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(address));

        // the sheet hidden before the lookup for another marker runs
        List<Runnable> lookups = new ArrayList<>();
        // Background tasks are held in lookups instead of run, so the hide below happens before
        // the lookup for other.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ClusterMarker other = new ClusterMarker(_activity, new LatLng(22.3370, 114.1760));
        other.setMarker(map.addMarker(new MarkerOptions().position(other.getPosition())));
        sheet.show(map, other, 0);
        sheet.hide();
        // Running the held lookups after hide still writes the other marker's address, so a late
        // result reaches a hidden sheet.
        for (Runnable lookup : lookups)
            lookup.run();
        settle();
        assertEquals("Near 22.3370,114.1760\nHong Kong", address.getText().toString());
    }

    @Test
    public void directionsDrawRoutesAndSelectOneByClick() throws Exception {
        GoogleMap map = map(open(new BaseMap(), new Bundle()));
        Direction direction = new Direction(_activity);
        settle();
        // 4000 m due east of HOME.
        LatLng east = SphericalUtil.computeOffset(HOME, 4000, 90);
        // Two routes come back; the first is 4000 m long, shown as 4.0 km and 6 mins.
        DirectionsRoute[] routes = direction.getRoute(HOME, east, true);
        assertEquals(2, routes.length);
        assertEquals(4000, routes[0].legs[0].distance.inMeters);
        assertEquals("4.0 km\n6 mins", String.format("%s\n%s", routes[0].legs[0].distance.humanReadable, routes[0].legs[0].duration.humanReadable));

        // show draws both routes and marks the first as selected: POLYLINE_SELECTED_COLOR at
        // zIndex 100.
        List<Polyline> lines = direction.show(map);
        assertEquals(2, map.getPolylines().size());
        assertTrue(lines.get(0).toString().contains(String.format("color=#%08x, zIndex=100", Direction.POLYLINE_SELECTED_COLOR)));
        // the selected route's info marker halfway along it
        Marker info = map.getMarkers().get(0);
        assertEquals(2000, SphericalUtil.computeDistanceBetween(HOME, info.getPosition()), 2);

        // Clicking the second line selects routes[1] and swaps the styles, dropping the first to
        // POLYLINE_ALTERNATIVE_COLOR at zIndex 0.
        map.clickPolyline(lines.get(1));
        assertSame(routes[1], direction.getSelectedRoute());
        assertTrue(lines.get(0).toString().contains(String.format("color=#%08x, zIndex=0", Direction.POLYLINE_ALTERNATIVE_COLOR)));
        assertTrue(lines.get(1).toString().contains(String.format("color=#%08x, zIndex=100", Direction.POLYLINE_SELECTED_COLOR)));

        // drawn again: the routes and their info markers replace the earlier ones
        direction.show(map);
        assertEquals(2, map.getPolylines().size());
        assertEquals(2, map.getMarkers().size());

        // the given path's points every 40 m, whichever route is selected, snapped in slices of 100
        String path = routes[0].overviewPolyline.getEncodedPath();
        // Every 40 m along about 4000 m gives over 100 points; getSnapToRoad returns one point per
        // input point and ends at the same longitude.
        List<LatLng> points = MapUtils.getPositionsByEqualDistance(path, 40);
        List<LatLng> snapped = direction.getSnapToRoad(path);
        assertTrue(points.size() > 100);
        assertEquals(points.size(), snapped.size());
        assertEquals(points.get(points.size() - 1).longitude, snapped.get(snapped.size() - 1).longitude, 1e-6);

        // no driving route out to sea
        assertEquals(0, direction.getRoute(HOME, new LatLng(22.0, 114.0), false).length);
        // An empty answer also clears the earlier selection.
        assertNull(direction.getSelectedRoute());

        Direction.RoadPosition[] road = new Direction.RoadPosition[1];
        // The callback gets a position within 2 m of HOME and a bearing within 0.1 degree of
        // north, where 360 counts as 0.
        direction.getRoadPosition(HOME, position -> road[0] = position);
        assertEquals(0, SphericalUtil.computeDistanceBetween(HOME, road[0].position), 2);
        assertEquals(0, Math.min(road[0].bearing, 360 - road[0].bearing), 0.1);

        // The country lookup answers HK at HOME and null at 0, 0.
        assertEquals("HK", direction.getCountry(HOME.latitude, HOME.longitude).shortName);
        assertNull(direction.getCountry(0, 0));
    }

    @Test
    public void mapUtilsWalkAlongPaths() {
        // 1000 m north, then 1000 m east
        LatLng corner = SphericalUtil.computeOffset(HOME, 1000, 0), end = SphericalUtil.computeOffset(corner, 1000, 90);
        String path = PolyUtil.encode(Arrays.asList(HOME, corner, end));
        // 1500 m along is 500 m east of the corner. Asking for 5000 m, beyond the 2000 m path,
        // gives the end point.
        assertEquals(0, metres(SphericalUtil.computeOffset(corner, 500, 90), MapUtils.getPositionToDestinationByDistance(path, 1500)), 2);
        assertEquals(0, metres(end, MapUtils.getPositionToDestinationByDistance(path, 5000)), 2);

        // 0, 300, ... 1800 m along, the fifth 200 m past the corner
        List<LatLng> points = MapUtils.getPositionsByEqualDistance(path, 300);
        // Seven points, since the 2000 m path fits six whole 300 m steps after the start; index 4
        // is 4 × 300 = 1200 m.
        assertEquals(7, points.size());
        assertEquals(0, SphericalUtil.computeDistanceBetween(SphericalUtil.computeOffset(corner, 200, 90), points.get(4)), 2);
        // A one-point path yields just that point.
        assertEquals(1, MapUtils.getPositionsByEqualDistance(PolyUtil.encode(Collections.singletonList(HOME)), 300).size());
    }

    /**
     * Distance in metres from the expected point to a Location, used in tolerance checks.
     */
    static double metres(LatLng expected, Location location) {
        return SphericalUtil.computeDistanceBetween(expected, new LatLng(location.getLatitude(), location.getLongitude()));
    }

    <T extends Fragment> T open(T fragment, Bundle args) throws InterruptedException {
        // Writes into the caller's Bundle, so a bundle reused for a second open already holds the
        // title; every screen opened here is titled with the app name.
        args.putInt("ARG_TITLE_RES_ID", R.string.app_name);
        fragment.setArguments(args);
        _activity.openFragment(fragment);
        settle();
        return fragment;
    }

    /**
     * getMapAsync answers through the main looper, so settle runs before the array is read; map[0]
     * stays null if no answer came.
     */
    static GoogleMap map(Fragment screen) throws InterruptedException {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        settle();
        return map[0];
    }

    /**
     * Matches by position within 1 m, not by identity. When no marker is that close, it fails and
     * lists every marker on the map.
     */
    static Marker marker(GoogleMap map, LatLng position) {
        for (Marker marker : map.getMarkers())
            if (SphericalUtil.computeDistanceBetween(position, marker.getPosition()) < 1)
                return marker;
        throw new AssertionError("no marker at " + position + " in " + map.getMarkers());
    }

    /**
     * Precondition: the view lies inside the view with id sheet. Parents are walked up to that
     * view, and its BottomSheetBehavior state is read.
     */
    static int sheetState(View inside) {
        View view = inside;
        while (view.getId() != R.id.sheet)
            view = (View) view.getParent();
        return BottomSheetBehavior.from(view).getState();
    }

    /**
     * Collects text depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * Six rounds of 100 ms looper time, each followed by a 20 ms real sleep, letting work on other
     * threads post to the main looper between rounds.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Answers from the web service come from other threads, through the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 50 settles, about 6 s of real sleep and 30 s of looper time, before the final
        // assert fails.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
            settle();
        assertTrue(done.getAsBoolean());
    }
}
