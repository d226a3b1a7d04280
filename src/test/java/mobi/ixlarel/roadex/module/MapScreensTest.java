/*
 * Drives MainActivity under Robolectric through three drawer screens: the cruise map, the
 * multi-map and settings. Each test opens a screen through the drawer. It then reaches the
 * screen's GoogleMap objects through getMapAsync and feeds GPS fixes through the shadow
 * LocationManager. Finally it asserts on camera, markers, traffic or visible texts. Every helper
 * that starts asynchronous work ends with settle(), so callbacks have run before the next
 * assertion reads their effects.
 */
package mobi.ixlarel.roadex.module;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.library.core.component.BaseApp;
import mobi.ixlarel.roadex.Host;
import mobi.ixlarel.roadex.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Cruise map, multi-map and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * Two fixed points a short way apart, so a test can tell a camera that followed a fix from one
     * left where a gesture put it.
     */
    static final LatLng MONG_KOK = new LatLng(22.3193, 114.1694), KOWLOON_TONG = new LatLng(22.3370, 114.1760);
    MainActivity _activity;

    @Before
    public void start() throws Exception {
        Host.prepare();
        // setup() takes the activity through create, start and resume, so the drawer and fragments
        // are live before every test; Host.prepare() runs first so whatever it readies exists when
        // MainActivity starts.
        _activity = Robolectric.buildActivity(MainActivity.class, new Intent(Host.app(), MainActivity.class)).setup().get();
    }

    /**
     * Six rounds of 100 ms on the paused main looper, about 600 ms of looper time, each followed
     * by 30 ms of real sleep so work on other threads can post back and run in a later round.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /**
     * Returns whatever fragment fills R.id.content after the click has settled, which the tests
     * treat as the screen the drawer item opened.
     */
    Fragment open(int drawerItem) throws InterruptedException {
        _activity.doMenuClick(drawerItem);
        settle();
        return _activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static GoogleMap map(Fragment parent, int id) throws InterruptedException {
        // getMapAsync answers through a callback, so the one-slot array lets the lambda hand the
        // map out; if the callback never ran within settle(), null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) parent.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        settle();
        return map[0];
    }

    /** The maps of the multi-map screen, slot 1 first. */
    static List<GoogleMap> maps(Fragment screen) throws InterruptedException {
        List<GoogleMap> maps = new ArrayList<>();
        // Probes ids fragment1, fragment2 and so on until one is missing, so the count follows the
        // inflated layout: with multi_map_3, fragment4 is absent and three maps come back. Each
        // slot's map fragment has id R.id.fragment inside it.
        for (int i = 1; screen.getView().findViewById(id("fragment" + i)) != null; i++)
            maps.add(map(screen.getChildFragmentManager().findFragmentById(id("fragment" + i)), R.id.fragment));
        return maps;
    }

    static int id(String name) {
        // The slot ids are built from strings, so they are looked up by name; an unknown name
        // gives 0.
        return Host.app().getResources().getIdentifier(name, "id", Host.app().getPackageName());
    }

    /** The device moves at the given speed (metres a second), heading east. */
    static void drive(LatLng at, float speed) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        location.setSpeed(speed);
        // The bearing is always 90, which is why the cruise test expects a camera bearing of 90.
        // Both timestamps are taken now so the fix reads as current.
        location.setBearing(90);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(Host.locationManager()).simulateLocation(location);
        settle();
    }

    static void texts(View view, List<String> out) {
        // A view that is not VISIBLE drops its whole subtree, so texts under a hidden parent are
        // left out; the settings test relies on this to assert that a preference is absent.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    static View menuItem(View view, int id) {
        // Depth-first search that returns the first menu item view with that item id, or null, so
        // an action-bar item can be clicked without a view id.
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == id)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = menuItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void cruiseFollowsFixesWithZoomFromSpeedUntilAGesture() throws Exception {
        Fragment screen = open(R.id.drawer_cruise_mode);
        GoogleMap map = map(screen, R.id.map);
        assertEquals(70f, map.getCameraPosition().tilt, 0);
        assertEquals(1, map.getMarkers().size());
        // km/h below 30, below 70, and above.
        float[][] speedZoom = {{5, 16.5f}, {15, 15.5f}, {25, 15f}};
        // The speeds are metres a second: 5, 15 and 25 m/s are 18, 54 and 90 km/h, one per band,
        // and are expected to give zooms 16.5, 15.5 and 15.
        for (float[] sz : speedZoom) {
            drive(MONG_KOK, sz[0]);
            CameraPosition camera = map.getCameraPosition();
            assertEquals(MONG_KOK, camera.target);
            assertEquals(sz[1], camera.zoom, 0);
            assertEquals(90f, camera.bearing, 0);
            assertEquals(MONG_KOK, map.getMarkers().get(0).getPosition());
        }

        // The drag stands for a user gesture: afterwards the marker is expected gone, tilt flat,
        // and a new fix at Mong Kok must leave the camera at Kowloon Tong.
        map.dragCamera(CameraUpdateFactory.newLatLngZoom(KOWLOON_TONG, 12));
        settle();
        assertEquals(0, map.getMarkers().size());
        assertEquals(0f, map.getCameraPosition().tilt, 0);
        drive(MONG_KOK, 5);
        assertEquals(KOWLOON_TONG, map.getCameraPosition().target);

        // The button is expected visible once following stops; clicking it restores the marker,
        // and the next fix moves the marker to Kowloon Tong.
        View fab = screen.getView().findViewById(R.id.fabCruiseMode);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        settle();
        assertEquals(1, map.getMarkers().size());
        drive(KOWLOON_TONG, 5);
        assertEquals(KOWLOON_TONG, map.getMarkers().get(0).getPosition());
    }

    @Test
    public void multimapRestoresSlotsSwitchesLayoutAndTogglesTraffic() throws Exception {
        // The layout id is stored before the screen opens, so the first visit inflates three
        // slots.
        BaseApp.Prefs.edit().putInt("PREF_KEY_LAYOUT_ID", R.layout.multi_map_3).commit();
        List<GoogleMap> maps = maps(open(R.id.drawer_multimap));
        assertEquals(3, maps.size());
        // Only slot 2 moves. Reopening then checks that it comes back at Kowloon Tong and zoom 16,
        // while slot 1 keeps zoom 13.
        maps.get(1).dragCamera(CameraUpdateFactory.newLatLngZoom(KOWLOON_TONG, 16));

        maps = maps(open(R.id.drawer_multimap));
        assertEquals(3, maps.size());
        assertEquals(KOWLOON_TONG, maps.get(1).getCameraPosition().target);
        assertEquals(16f, maps.get(1).getCameraPosition().zoom, 0);
        assertEquals(13f, maps.get(0).getCameraPosition().zoom, 0);

        Fragment screen = _activity.getSupportFragmentManager().findFragmentById(R.id.content);
        screen.getView().findViewById(R.id.btnLayout4).performClick();
        settle();
        // Looked up again because the layout button is expected to put a new screen in
        // R.id.content; slot 2 must keep its position across the switch to four slots.
        screen = _activity.getSupportFragmentManager().findFragmentById(R.id.content);
        maps = maps(screen);
        assertEquals(4, maps.size());
        assertEquals(KOWLOON_TONG, maps.get(1).getCameraPosition().target);

        menuItem(_activity.getWindow().getDecorView(), R.id.menu_traffic).performClick();
        settle();
        // After the traffic item is clicked, all four maps are expected to have traffic off.
        for (GoogleMap map : maps)
            assertFalse(map.isTrafficEnabled());
    }

    @Test
    public void settingsShowsTheHongKongPreferences() throws Exception {
        Fragment screen = open(R.id.drawer_settings);
        List<String> texts = new ArrayList<>();
        texts(screen.getView(), texts);
        assertTrue(texts.contains(_activity.getString(R.string.pref_title_incident_news_enable)));
        assertTrue(texts.contains(_activity.getString(R.string.pref_title_incident_news_notification_sound)));
        assertFalse(texts.contains(_activity.getString(R.string.pref_title_alert_voice_language)));
    }
}
