/*
 * Tests the camera module inside MainActivity, which is launched fresh on a prepared Host before
 * each test. map() captures the screen's GoogleMap. settle advances the main looper's virtual time
 * and sleeps so that work from the renderer and loader threads can land. The tests compare the
 * clustered markers with TrafficSystem's catalogue and open the New Territories grid. They load
 * snapshots from a local DataServer with a fallback image, and enforce the favourite limit through
 * the sheet button and ModApp.DB. They also remove a favourite while queued snapshot fetches are
 * held back.
 */
package mobi.ixlarel.roadex.module;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.HashSet;
import java.util.Set;

import hk.gov.data.one.DataServer;

import mobi.ixlarel.roadex.Host;
import mobi.ixlarel.roadex.MainActivity;
import mobi.ixlarel.roadex.module.fragment.ModCameraImageList;
import mobi.ixlarel.roadex.module.fragment.ModFavorite;
import mobi.ixlarel.roadex.module.object.Camera;
import mobi.ixlarel.roadex.module.object.TrafficSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Camera map, region grid with its sheet and favourites, the favourites screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    // A 4 x 3 PNG snapshot.
    static final byte[] SNAPSHOT = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAADklEQVR4nGNoQAIMODkAXzYSAY5zHKsAAAAASUVORK5CYII=");
    /**
     * Set anew by start before each test.
     */
    MainActivity _activity;

    @Before
    public void start() throws Exception {
        Host.prepare();
        _activity = Robolectric.buildActivity(MainActivity.class, new Intent(Host.app(), MainActivity.class)).setup().get();
        settle();
    }

    /**
     * Six rounds each advance the main looper by 100 ms of virtual time and then sleep 30 ms of
     * real time. Virtual delays fire, and other threads get time to post results.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    Fragment screen() {
        return _activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The one-element array lets the callback hand out the map. The settle lets that callback run
     * before the array is read. Every call settles again.
     */
    GoogleMap map() throws InterruptedException {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen().getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        settle();
        return map[0];
    }

    static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getMarkers())
            if (m.getPosition().equals(new LatLng(lat, lng)))
                return m;
        // Fails with the position instead of returning null.
        throw new AssertionError("no marker at " + lat + "," + lng);
    }

    /** The user taps the Tuen Mun Road camera on the map: the New Territories grid opens. */
    GridView openNewTerritories() throws InterruptedException {
        // map() is called twice here, so the tap follows two settles.
        map().clickMarker(markerAt(map(), 22.3680, 114.0590));
        settle();
        return screen().getView().findViewById(R.id.imageGrid);
    }

    @Test
    public void cameraMapShowsCataloguePinsAndTapOpensRegionGrid() throws Exception {
        GoogleMap map = map();
        Set<LatLng> cameras = new HashSet<>();
        for (Camera camera : TrafficSystem.get().getCameras())
            cameras.add(camera.getPosition());
        // A Set of positions counts cameras that share a position only once, so this checks eight
        // distinct places.
        assertEquals(8, cameras.size());
        // Two lone cameras and one cluster of the six in town (at its first camera): a tap opens it up.
        assertEquals(3, map.getMarkers().size());
        map.clickMarker(markerAt(map, 22.2786, 114.1750));
        Set<LatLng> shown = new HashSet<>();
        // The renderer adds the markers from its own thread.
        for (int i = 0; i < 30 && shown.size() < 8; i++) {
            settle();
            shown.clear();
            for (Marker marker : map.getMarkers())
                shown.add(marker.getPosition());
        }
        assertEquals(cameras, shown);

        // A lone camera opens its region grid: the title is "New Territories" and there are two
        // cameras.
        map.clickMarker(markerAt(map, 22.3680, 114.0590));
        settle();
        assertTrue(screen() instanceof ModCameraImageList);
        assertEquals("New Territories", _activity.getSupportActionBar().getTitle());
        assertEquals(2, ((GridView) screen().getView().findViewById(R.id.imageGrid)).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no data, no bitmap
    public void regionGridShowsSnapshotsAndNoImageOnFailure() throws Exception {
        try (DataServer server = new DataServer("127.0.0.2")) {
            // Only TC560F.JPG is stored, so the other camera's request gets a 404.
            server.Files.put("/TC560F.JPG", SNAPSHOT);
            GridView grid = openNewTerritories();
            // Waits up to 20 rounds for both snapshot requests. The extra settle then lets the
            // responses be decoded and set on the cells.
            for (int i = 0; i < 20 && server.Requests.size() < 2; i++)
                settle();
            settle();
            // The first is served, the second answers 404.
            Bitmap served = ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap();
            Bitmap missing = ((BitmapDrawable) ((ImageView) grid.getChildAt(1)).getDrawable()).getBitmap();
            assertEquals(4, served.getWidth());
            // sameAs compares pixels with the decoded placeholder, so the missing image must be
            // exactly that drawable.
            assertTrue(missing.sameAs(BitmapFactory.decodeResource(_activity.getResources(), R.drawable.no_image_available)));
        }
    }

    @Test
    public void sheetButtonAddsFavouriteOnceAndNotBeyondTwenty() throws Exception {
        GridView grid = openNewTerritories();
        // Item 1 is the Tolo Highway camera shown in the sheet.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        View view = screen().getView();
        assertEquals("Tolo Highway near Science Park", ((TextView) view.findViewById(R.id.lblDesc)).getText().toString());
        View button = view.findViewById(R.id.btnAction);
        button.performClick();
        assertEquals(_activity.getString(R.string.favorite_added_msg), ShadowToast.getTextOfLatestToast());
        button.performClick();
        // A second press gives the "exists" toast and leaves a single stored favourite.
        assertEquals(_activity.getString(R.string.favorite_item_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ModApp.DB.getFavorites().size());

        // Nineteen more ids bring the total to twenty. Adding TC560F, item 0, is then refused with
        // the "full" toast and it is not stored.
        for (int i = 1; i < 20; i++)
            ModApp.DB.addFavorite("K" + i);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        button.performClick();
        assertEquals(_activity.getString(R.string.favorite_list_full), ShadowToast.getTextOfLatestToast());
        assertFalse(ModApp.DB.isFavoriteExists("TC560F"));
    }

    @Test
    public void favouritesListsStoredCamerasAndRemovesOne() throws Exception {
        // Snapshot fetches are still under way when a favourite is removed.
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the snapshot fetches only run after the
        // removal.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ModApp.DB.addFavorite("K109F");
        ModApp.DB.addFavorite("GONE1");
        ModApp.DB.addFavorite("H106F");
        _activity.doMenuClick(R.id.drawer_favorite_camera);
        settle();
        assertTrue(screen() instanceof ModFavorite);
        GridView grid = screen().getView().findViewById(R.id.imageGrid);
        // Three ids are stored but only two are shown; GONE1 has no cell.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        screen().getView().findViewById(R.id.btnAction).performClick();
        settle();
        assertEquals(1, grid.getAdapter().getCount());
        // The held-back fetches finish after the grid has shrunk to one cell.
        for (Runnable fetch : fetches)
            fetch.run();
        settle();
        // Item 0 was K109F, and its removal stays in the database once the late fetches have run.
        assertFalse(ModApp.DB.isFavoriteExists("K109F"));
        assertTrue(ModApp.DB.isFavoriteExists("H106F"));
    }
}
