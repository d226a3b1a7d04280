/*
 * Exercises the location library under Robolectric: LocationSystem's last-known location, update
 * pacing, permission and settings checks, then GeoSpotDetection, GeoSpotSystem geofences and
 * RangeGeoSpotSystem. Fixes go in through the shadow location manager by drive, which first moves
 * the main looper clock two seconds so each fix comes later than the one before. Geofence
 * transitions show up as started service intents, and runGeofenceService replays them into
 * GeoSpotIntentService. Listeners record each report as id:transition into _heard.
 * GeoSpotSystem._geoSpots is static and shared between tests, so setUp clears it and tearDown
 * destroys the live system.
 */
package mobi.ixlarel.library.location;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.*;
import android.os.*;
import android.support.v7.preference.PreferenceManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;

import mobi.ixlarel.library.location.component.*;
import mobi.ixlarel.library.location.object.GeoSpot;
import mobi.ixlarel.roadex.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Location system, geospot detection, geofenced geospots and the ranged geospot system. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    // A spot in Kowloon; SOUTH is about 220 m south of it, INSIDE about 11 m south.
    private static final LatLng SPOT = new LatLng(22.3300, 114.1700);
    private static final LatLng SOUTH = new LatLng(22.3280, 114.1700), INSIDE = new LatLng(22.3299, 114.1700);
    /**
     * Reports from recorder, in the order the listener was called, each as id and transition type
     * joined by a colon.
     */
    private final List<String> _heard = new ArrayList<>();
    /**
     * Only the geofence test sets this; every other test leaves it null.
     */
    private GeoSpotSystem _system;

    @Before
    public void setUp() {
        // The spot list is static, so without clearing it, spots added by one test would still be
        // there in the next.
        GeoSpotSystem._geoSpots.clear();
    }

    @After
    public void tearDown() {
        // Skipped when the test never set _system.
        if (_system != null) _system.destroy();
    }

    /** A GPS fix with a bearing, later than the fastest interval of the updates. */
    private static void drive(LatLng at, float bearing) {
        // Advancing two seconds spaces consecutive fixes. With a 3000 ms fastest interval, a fix 2
        // s after the last one is dropped and a fix 4 s after it is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        location.setBearing(bearing);
        // Stamped with the advanced clock, so each fix is two seconds newer than the previous one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(Host.locationManager()).simulateLocation(location);
        Host.settle();
    }

    /** Runs the geofence service on each intent the geofences started. */
    private static void runGeofenceService() throws Exception {
        // onHandleIntent is protected, so it is reached by reflection and called directly on a
        // created service.
        Method handle = GeoSpotIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        // Each call takes one intent off the shadow's queue, so the loop ends once every started
        // intent has been handled.
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            handle.invoke(Robolectric.buildService(GeoSpotIntentService.class, intent).create().get(), intent);
        }
        Host.settle();
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * For example, plain:1 is the spot with id plain reporting transition type 1.
     */
    private GeoSpotSystem.GeoSpotListener recorder() {
        return (spot, location) -> _heard.add(spot.getId() + ":" + spot.getTransitionType());
    }

    /**
     * Expects the callback to fire during the settle; if it never does, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static Location last(LocationSystem system) {
        List<Location> heard = new ArrayList<>();
        system.getLastKnownLocation(heard::add);
        Host.settle();
        return heard.get(0);
    }

    @Test
    public void lastKnownLocationFallsBackToTheBestProviderThenTheDefault() {
        Location location = new LocationSystem(Host.app()).getDefaultLocation(); // from the resource
        assertEquals("22.3193,114.1694", location.getLatitude() + "," + location.getLongitude());
        // The preference only affects systems created after it is written, hence the second
        // LocationSystem below.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("PREF_DEFAULT_LOCATION", "22.28,114.16").commit();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationSystem system = new LocationSystem(Host.app());
        location = last(system); // no fix anywhere: the stored default
        assertEquals("22.28,114.16", location.getLatitude() + "," + location.getLongitude());
        assertTrue(LocationSystem.isDefaultLocation(location));

        // After Host.prepare the last location has accuracy 5, which tells it apart from the
        // default fallback.
        Host.prepare();
        assertEquals(5f, last(system).getAccuracy(), 0);
        // GPS turned off: the fused last location is empty, the best provider still has the fix
        shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(5f, last(system).getAccuracy(), 0);
    }

    @Test
    public void updatesComeAtTheAskedIntervalUntilStopped() {
        Host.prepare();
        List<Location> heard = new ArrayList<>();
        LocationSystem system = new LocationSystem(Host.app());
        // Fixes land at 2, 4 and 6 s. The 4 s fix is 2 s after the first, inside the 3000 ms
        // fastest interval, and is dropped. The 6 s fix is 4 s after and is kept, so two fixes are
        // heard and the second is SPOT.
        system.startUpdates(5000, 3000, true, heard::add);
        drive(INSIDE, 0);
        drive(SOUTH, 0); // 2 s later: within the fastest interval, dropped
        drive(SPOT, 0);
        assertEquals(2, heard.size());
        assertEquals(SPOT.latitude, heard.get(1).getLatitude(), 1e-9);
        // After stopUpdates no later fix reaches the listener, so the count stays at 2.
        system.stopUpdates();
        drive(SOUTH, 0);
        drive(INSIDE, 0);
        assertEquals(2, heard.size());
    }

    @Test
    public void missingPermissionIsAskedFromAnActivityAndToldFromAService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // From an activity the check returns false and requests ACCESS_FINE_LOCATION with
        // LOCATION_PERMISSION_REQUEST_CODE.
        assertFalse(LocationSystem.checkLocationPermission(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LocationSystem.LOCATION_PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // A service has no requestPermissions, so the check posts a notification instead; its
        // content intent carries LOCATION_PERMISSION_ACTION.
        GeoSpotIntentService service = Robolectric.setupService(GeoSpotIntentService.class);
        assertFalse(LocationSystem.checkLocationPermission(service));
        assertEquals(LocationSystem.LOCATION_PERMISSION_ACTION, shadowOf(notification(43802).contentIntent).getSavedIntent().getAction());

        // Once Host.prepare has run, the same service passes the check.
        Host.prepare();
        assertTrue(LocationSystem.checkLocationPermission(service));
    }

    @Test
    public void settingsCheckSucceedsWithGpsElseAsksForResolution() {
        Host.prepare();
        List<Object> heard = new ArrayList<>();
        LocationSystem.LocationServiceListener listener = new LocationSystem.LocationServiceListener() {
            public void onSuccess() { heard.add("ok"); }
            public void onResolutionRequired(ResolvableApiException e) { heard.add(e); }
        };
        // While the GPS provider is enabled, the listener gets onSuccess.
        new LocationSystem(Host.app()).checkLocationService(listener);
        Host.settle();
        assertEquals(Arrays.asList("ok"), heard);

        // With GPS off the check calls onResolutionRequired; from a service it also posts a
        // notification whose intent carries LOCATION_SERVICE_ACTION.
        shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GeoSpotIntentService service = Robolectric.setupService(GeoSpotIntentService.class);
        new LocationSystem(service).checkLocationService(listener);
        Host.settle();
        assertTrue(heard.get(1) instanceof ResolvableApiException);
        assertEquals(LocationSystem.LOCATION_SERVICE_ACTION, shadowOf(notification(1112).contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void detectionReportsASpotOnceOnEnteringWhileHeadingItsWay() {
        Host.prepare();
        List<GeoSpot> reported = new ArrayList<>();
        GeoSpot spot = new GeoSpot(SPOT, 300f); // heading 0 to 30 is within 90 degrees, across north
        GeoSpotDetection detection = new GeoSpotDetection(Host.app());
        detection.start(new ArrayList<>(Arrays.asList(spot)), (s, location) -> reported.add(s));
        drive(SOUTH, 0);
        // Heading 180 is 120 degrees off the spot's bearing of 300, beyond 90, so this entry is
        // not reported.
        drive(INSIDE, 180); // inside but heading away
        assertTrue(reported.isEmpty());
        // Entering at heading 0 (60 degrees off 300) and moving on to SPOT at 10 (70 degrees off)
        // give a single report between them.
        drive(INSIDE, 0);
        drive(SPOT, 10);
        assertEquals(Arrays.asList(spot), reported);
        // Leaving for SOUTH and coming back counts as a new entry, which gives the second report.
        drive(SOUTH, 0);
        drive(INSIDE, 0);
        assertEquals(2, reported.size());
        detection.stop();
    }

    @Test
    public void geofencesReportTriggeredSpotsByIdAndTransition() throws Exception {
        Host.prepare();
        // An earlier instance is built and destroyed first, so that its finalize can be run while
        // the live instance is in use.
        GeoSpotSystem earlier = new GeoSpotSystem(Host.app());
        earlier.destroy();
        _system = new GeoSpotSystem(Host.app());
        _system.addGeoSpotListener(recorder());
        // Three spots at SPOT with a 100 m radius: plain fires on enter, one has bearing 0 and an
        // id that buildId derives from SPOT, and leave fires on exit.
        _system.add(Arrays.asList(
                new GeoSpot("plain", SPOT.latitude, SPOT.longitude, 100, Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.NEVER_EXPIRE),
                new GeoSpot(SPOT, 0f, 100),
                new GeoSpot("leave", SPOT.latitude, SPOT.longitude, 100, Geofence.GEOFENCE_TRANSITION_EXIT, Geofence.NEVER_EXPIRE)));
        // the destroyed instance is collected: the live one keeps its spots and geofences
        Method finalize = GeoSpotSystem.class.getDeclaredMethod("finalize");
        finalize.setAccessible(true);
        finalize.invoke(earlier);
        drive(INSIDE, 180); // heading away: only the spot without a bearing
        runGeofenceService();
        // Only plain reports here: leave waits for an exit, and the bearing-0 spot is skipped at
        // heading 180.
        assertEquals(Arrays.asList("plain:1"), _heard);
        drive(SOUTH, 0);
        runGeofenceService();
        // SOUTH is about 220 m away, outside the 100 m radius, so leave reports its exit as type
        // 2.
        assertEquals(Arrays.asList("plain:1", "leave:2"), _heard);
        drive(INSIDE, 0);
        runGeofenceService();
        // plain enters again, and at heading 0 the bearing spot now reports too.
        assertEquals(Arrays.asList("plain:1", "leave:2", "plain:1", GeoSpot.buildId(SPOT) + ":1"), _heard);
    }

    /**
     * Keeps list order, so the assertions also check the order of nearByGeoSpots.
     */
    private static List<String> ids(List<GeoSpot> spots) {
        List<String> ids = new ArrayList<>();
        for (GeoSpot spot : spots) ids.add(spot.getId());
        return ids;
    }

    @Test
    public void rangeKeepsNearbySpotsAndRecentresOnLeaving() throws Exception {
        Host.prepare(); // at 22.3193, 114.1694
        GeoSpot near = new GeoSpot(new LatLng(22.3200, 114.1694));
        GeoSpot far = new GeoSpot("far", 22.3400, 114.1694, 50, Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.NEVER_EXPIRE);
        RangeGeoSpotSystem range = new RangeGeoSpotSystem(Host.app());
        // Range of 1000 m. near is about 78 m north of the start and is kept; far is about 2.3 km
        // north and is left out. The list also holds the range's own spot, whose id comes from the
        // start position.
        range.start(new ArrayList<>(Arrays.asList(near, far)), 1000, recorder());
        Host.settle();
        assertEquals(Arrays.asList(near.getId(), GeoSpot.buildId(22.3193, 114.1694)), ids(RangeGeoSpotSystem.nearByGeoSpots));

        drive(new LatLng(22.3350, 114.1694), 0); // 1.7 km north: out of the range
        runGeofenceService();
        assertTrue(_heard.isEmpty()); // the range's own exit is not handed on
        // Recentred on the new fix: far is now about 560 m away and inside the range, while near
        // is about 1.7 km off and has been dropped.
        assertEquals(Arrays.asList("far", GeoSpot.buildId(22.3350, 114.1694)), ids(RangeGeoSpotSystem.nearByGeoSpots));

        drive(new LatLng(22.3400, 114.1694), 0);
        runGeofenceService();
        // Reaching far reports its enter transition.
        assertEquals(Arrays.asList("far:1"), _heard);
        range.stop();
    }
}
