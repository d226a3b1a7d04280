/*
 * Drives the parking screen of an app that Host has prepared. The screen is opened from the drawer
 * and its GoogleMap is captured. The tests then check the map's markers, the bottom sheet's
 * details and vacancy rows, the navigation intent, and how the sheet hides on a map tap or the
 * back key. Private fields are read by reflection: the marker icon bitmaps, and the screen's
 * ParkingAreas so that vacancies can be added. The last two tests build ParkingAreas straight from
 * resources. One of them swaps the raw vacancy JSON through a Resources subclass handed over by a
 * ContextWrapper.
 */
package mobi.ixlarel.roadex;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;

import mobi.ixlarel.library.core.utils.DateTime;
import mobi.ixlarel.roadex.fragment.ParkingMap;
import mobi.ixlarel.roadex.object.ParkingArea;
import mobi.ixlarel.roadex.object.ParkingAreas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParkingTest {
    private MainActivity _activity;
    private Fragment _screen;
    private GoogleMap _map;

    /**
     * Host.prepare must come before the activity is built. The first settle lets the drawer's
     * fragment transaction finish before the fragment is looked up. _map is only set once the
     * getMapAsync callback has run, which is why there is a second settle.
     */
    private void open() throws Exception {
        Host.prepare();
        _activity = Robolectric.buildActivity(MainActivity.class, new Intent(Host.app(), MainActivity.class)).setup().get();
        _activity.doMenuClick(R.id.drawer_parking);
        settle();
        _screen = _activity.getSupportFragmentManager().findFragmentById(R.id.content);
        ((SupportMapFragment) _screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> _map = m);
        settle();
    }

    /** Clustering renders markers from its own thread. */
    private static void settle() throws InterruptedException {
        // Each of the six rounds idles the main looper and then sleeps 100 ms, about 0.6 s of real
        // time in all. This gives the clustering thread time to post marker work, which the next
        // idle then runs.
        for (int i = 0; i < 6; i++) {
            Host.settle();
            Thread.sleep(100);
        }
    }

    /**
     * Positions are matched by exact LatLng equality, so the coordinates must equal the park data
     * exactly. A miss throws with the position instead of returning null.
     */
    private Marker marker(double lat, double lng) {
        for (Marker m : _map.getMarkers())
            if (m.getPosition().equals(new LatLng(lat, lng))) return m;
        throw new AssertionError("no marker at " + lat + "," + lng);
    }

    /**
     * Returns the bitmap inside the marker's private _icon descriptor. The tests compare these
     * objects by identity to see whether a selected marker's icon was replaced and then restored.
     */
    private Object icon(Marker marker) throws Exception {
        Field f = Marker.class.getDeclaredField("_icon");
        f.setAccessible(true);
        Object descriptor = f.get(marker);
        Field b = descriptor.getClass().getDeclaredField("_bitmap");
        b.setAccessible(true);
        return b.get(descriptor);
    }

    private String text(int id) {
        return ((TextView) _screen.getView().findViewById(id)).getText().toString();
    }

    /**
     * Builds "name|vacancy|age" from the first three TextViews of row i. Each row must be a
     * ViewGroup with at least three TextView children.
     */
    private String row(int i) {
        ViewGroup row = (ViewGroup) ((ViewGroup) _screen.getView().findViewById(R.id.lstVacancy)).getChildAt(i);
        return ((TextView) row.getChildAt(0)).getText() + "|" + ((TextView) row.getChildAt(1)).getText() + "|" + ((TextView) row.getChildAt(2)).getText();
    }

    private boolean sheetHidden() {
        // The sheet's id comes from the library's R, not the app's.
        View sheet = _screen.getView().findViewById(mobi.ixlarel.library.core.R.id.sheet);
        return BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_HIDDEN;
    }

    @Test
    public void parksAsMarkersSheetNavigationAndHide() throws Exception {
        open();
        // The three parks from the resources each get their own marker. Each one must lie inside
        // the visible region, so the camera has to be fitted to all of them.
        assertEquals(3, _map.getMarkers().size());
        LatLngBounds seen = _map.getProjection().getVisibleRegion().latLngBounds;
        for (Marker m : _map.getMarkers())
            assertTrue(m + " outside " + seen, seen.contains(m.getPosition()));

        Marker cityHall = marker(22.2816, 114.1616);
        // The unselected icon is kept so that later checks can compare it by identity.
        Object plain = icon(cityHall);
        // City Hall has two vacancy entries, Star House one: both are drawn with the parking icon
        assertEquals(shadowOf((Bitmap) icon(marker(22.2950, 114.1690))).getDescription(), shadowOf((Bitmap) plain).getDescription());
        // Selecting the marker shows the sheet and gives City Hall a different icon object.
        _map.clickMarker(cityHall);
        settle();
        assertFalse(sheetHidden());
        assertNotSame(plain, icon(cityHall));
        assertEquals("City Hall Car Park", text(R.id.lblName));
        assertEquals("Central and Western", text(R.id.lblDistrict));
        assertEquals("5 Edinburgh Place, Central", text(R.id.lblAddress));
        assertEquals("2521 1234", text(R.id.lblContact));
        assertEquals(2, ((ViewGroup) _screen.getView().findViewById(R.id.lstVacancy)).getChildCount());
        assertEquals("Private car|25|60 min ago", row(0));
        assertEquals("Motorcycle|4|60 min ago", row(1));

        _screen.getView().findViewById(R.id.btnNavigation).performClick();
        Intent nav = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The coordinates are written with six decimals, so 22.2816 becomes 22.281600.
        assertEquals("google.navigation:q=22.281600,114.161600", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());

        // A tap on the map away from the markers hides the sheet and puts back the very same plain
        // bitmap.
        _map.clickMap(new LatLng(22.3, 114.2));
        settle();
        assertTrue(sheetHidden());
        assertSame(plain, icon(cityHall));

        _map.clickMarker(cityHall);
        settle();
        // With the sheet open, the back key only closes the sheet; the parking screen stays as the
        // content fragment.
        _activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(sheetHidden());
        assertSame(plain, icon(cityHall));
        assertSame(_screen, _activity.getSupportFragmentManager().findFragmentById(R.id.content));
    }

    /** Type A gives the count, type B (any places) "Available"; minutes past an hour show 60. */
    @Test
    public void vacancyRowsCountOrAvailableAndCappedMinutes() throws Exception {
        open();
        // The vacancies are added to the same ParkingAreas object that the screen renders, so the
        // next marker tap shows them.
        Field f = ParkingMap.class.getDeclaredField("_parkingAreas");
        f.setAccessible(true);
        ParkingArea starHouse = ((ParkingAreas) f.get(_screen)).getParkingArea("22");
        long now = System.currentTimeMillis();
        // LGV is type A with 0 places 45 minutes old, so it shows "0" and "45 min ago". HGV is 24
        // h 5 min old and shows the capped "60 min ago". Star House's existing private-car entry
        // comes first, followed by the added rows in insertion order.
        starHouse.addVacancy("LGV", "A", 0, 0, DateTime.toString(new Date(now - 45 * 60000L)));
        starHouse.addVacancy("HGV", "A", 2, 0, DateTime.toString(new Date(now - (24 * 60 + 5) * 60000L)));

        _map.clickMarker(marker(22.2950, 114.1690));
        settle();
        assertEquals("Private car|Available|60 min ago", row(0));
        assertEquals("Light goods vehicle|0|45 min ago", row(1));
        assertEquals("Heavy goods vehicle|2|60 min ago", row(2));
    }

    @Test
    public void parkObjectMissingFieldsKeepsDefaults() {
        ParkingAreas areas = new ParkingAreas(Host.app());
        assertEquals(3, areas.getParkingAreas().size());
        ParkingArea starHouse = areas.getParkingArea("22"), shaTin = areas.getParkingArea("tdc3p1");
        assertEquals("", starHouse.getImageUrl());
        // Shows the format of OpeningHours.toString: time range, days, then a flag.
        assertEquals("[07:00 - 23:00|MON,TUE,WED,THU,FRI|true]", starHouse.getOpeningHours().toString());
        assertEquals("", shaTin.getImageUrl());
        assertTrue(shaTin.getOpeningHours().isEmpty());
        // The Sha Tin park has no opening hours and no image, yet it keeps its position and two
        // vacancies.
        assertEquals(new LatLng(22.3815, 114.1880), shaTin.getPosition());
        assertEquals(2, shaTin.getVacancies().size());
    }

    /** Vacancies of a park missing from the park list, or whose id follows them, are left out. */
    @Test
    public void vacancyOfAnUnknownParkIsLeftOut() {
        // The first result names park 99, which is not in the list. The second has HGV before its
        // park_Id "22". Only the third, privateCar for 22, should be kept.
        String vacancy = "[{\"vacancy_type\":\"A\",\"vacancy\":5,\"lastupdate\":\"2019-06-01 12:00:00\"}]";
        String json = "{\"results\":[{\"park_Id\":\"99\",\"LGV\":" + vacancy + "},{\"HGV\":" + vacancy + ",\"park_Id\":\"22\"},"
                + "{\"park_Id\":\"22\",\"privateCar\":" + vacancy + "}]}";
        Resources app = Host.app().getResources();
        // Only R.raw.parking_vacancy is replaced; every other id falls through to the real
        // resources, so the park list still loads.
        Resources resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return id == R.raw.parking_vacancy ? new ByteArrayInputStream(json.getBytes()) : super.openRawResource(id);
            }
        };
        ParkingAreas areas = new ParkingAreas(new ContextWrapper(Host.app()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        // All three parks still load, and park 22 gets exactly one vacancy, from the third result.
        assertEquals(3, areas.getParkingAreas().size());
        assertEquals(1, areas.getParkingArea("22").getVacancies().size());
    }
}
