/*
 * Robolectric tests of MainActivity's navigation drawer and the ads-free purchase. start prepares
 * Host, builds the activity, and alternates settling the main looper with short sleeps, so work
 * done on other threads can post back before the checks. Tests treat the fragment in R.id.content
 * as the current screen. They check the drawer's checked item, the order of the back key, a store
 * that answers without a purchase, the emulator message and a notification channel.
 */
package mobi.ixlarel.roadex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.android.vending.billing.StoreService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import mobi.ixlarel.library.core.component.Billing;
import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.roadex.fragment.AutoLaunch;
import mobi.ixlarel.roadex.fragment.Headlines;
import mobi.ixlarel.roadex.fragment.IncidentNews;
import mobi.ixlarel.roadex.fragment.ParkingMap;
import mobi.ixlarel.roadex.fragment.Preference;
import mobi.ixlarel.roadex.module.fragment.ModCameraImageList;
import mobi.ixlarel.roadex.module.fragment.ModCameraMap;
import mobi.ixlarel.roadex.module.fragment.ModCruiseMode;
import mobi.ixlarel.roadex.module.fragment.ModFavorite;
import mobi.ixlarel.roadex.module.fragment.ModMultimap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** App start, the drawer's screens, the back key and the ads-free purchase (answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private MainActivity start() throws Exception {
        Host.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Host.app(), MainActivity.class)).setup().get();
        // Five rounds of settle, each followed by a 50 ms sleep (250 ms in all), give background
        // work time to post its results to the main looper.
        for (int i = 0; i < 5; i++) {
            Host.settle();
            Thread.sleep(50);
        }
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void startsOnCameraMapAndEachItemOpensItsScreen() throws Exception {
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof ModCameraMap);
        assertFalse(activity.isDrawerOpen());

        // These are parallel arrays: item i must open screens[i], so both hold nine entries. The
        // camera map comes last, so the loop ends on the start screen.
        int[] items = {R.id.drawer_favorite_camera, R.id.drawer_cruise_mode, R.id.drawer_multimap, R.id.drawer_incident_news,
                R.id.drawer_headlines, R.id.drawer_parking, R.id.drawer_auto_launch, R.id.drawer_settings, R.id.drawer_camera_map};
        Class<?>[] screens = {ModFavorite.class, ModCruiseMode.class, ModMultimap.class, IncidentNews.class,
                Headlines.class, ParkingMap.class, AutoLaunch.class, Preference.class, ModCameraMap.class};
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        for (int i = 0; i < items.length; i++) {
            // The drawer is opened before each tap, so the check below proves the tap closes it.
            activity.openDrawer();
            activity.doMenuClick(items[i]);
            Host.settle();
            assertEquals(screens[i], shown(activity).getClass());
            // Each section starts on an empty back stack: the screen is the root
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(items[i], drawer.getCheckedItem().getItemId());
            assertFalse(activity.isDrawerOpen());
        }
        // The parking screen's title is literal text, not a resource
        activity.doMenuClick(R.id.drawer_parking);
        Host.settle();
        assertEquals("Parking", ((TextView) shown(activity).getView().findViewById(R.id.lblTitle)).getText().toString());
    }

    @Test
    public void backPopsThenOpensDrawerAtRootThenFinishes() throws Exception {
        MainActivity activity = start();
        // The user taps a lone camera: its region grid opens over the camera map
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shown(activity).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Marker tuenMun = null;
        // Up to 50 rounds of settle and a 20 ms sleep wait for the marker whose position equals
        // that LatLng exactly. LatLng.equals compares the coordinates as given.
        for (int i = 0; i < 50 && tuenMun == null; i++) {
            Host.settle();
            Thread.sleep(20);
            for (Marker marker : map[0].getMarkers())
                if (marker.getPosition().equals(new LatLng(22.3680, 114.0590))) tuenMun = marker;
        }
        map[0].clickMarker(tuenMun);
        Host.settle();
        assertTrue(shown(activity) instanceof ModCameraImageList);

        // With the drawer open, a single back press both closes the drawer and leaves the grid. At
        // the root, back opens the drawer, and back again with it open finishes the activity.
        activity.openDrawer();
        activity.onBackPressed();
        Host.settle();
        assertFalse(activity.isDrawerOpen());
        assertTrue(shown(activity) instanceof ModCameraMap);
        activity.onBackPressed();
        assertTrue(activity.isDrawerOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsFreeReachesStoreAndEndsUnpaid() throws Exception {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The inventory query at start caches what the store reports owned: nothing
        for (int i = 0; i < 100 && prefs.getStringSet("PREF_KEY_PURCHASED_ITEMS", null) == null; i++) {
            Thread.sleep(20);
            Host.settle();
        }

        // The buy screen cannot be started: nothing is bought, and the next try still reaches the store
        shadow.setThrowIntentSenderException(true);
        activity.doMenuClick(R.id.drawer_ads_free);
        assertNull(shadow.getLastIntentSenderRequest());
        shadow.setThrowIntentSenderException(false);

        activity.doMenuClick(R.id.drawer_ads_free);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        // 2200 is the request code the billing flow uses for the buy screen.
        assertEquals(2200, request.requestCode);
        // send fires the pending intent, which starts the store's buy action. The result is then
        // handed back as the store would send it, with BUY_RESULT_CODE and buyResult().
        request.send();
        assertEquals(StoreService.ACTION_BUY, shadowOf(Host.app()).getNextStartedActivity().getAction());
        shadow.callOnActivityResult(request.requestCode, StoreService.BUY_RESULT_CODE, StoreService.buyResult());
        Host.settle();

        assertFalse(Billing.isPurchased(activity, "ads_free"));
        // The cache is present but empty, unlike the null left on an emulator, where no query
        // runs.
        assertTrue(prefs.getStringSet("PREF_KEY_PURCHASED_ITEMS", null).isEmpty());
        // Ads-free is an action, not a screen: the camera map stays and stays checked
        assertTrue(shown(activity) instanceof ModCameraMap);
        assertEquals(R.id.drawer_camera_map, ((NavigationView) activity.findViewById(R.id.navigationView)).getCheckedItem().getItemId());
    }

    @Test
    public void adsFreeOnEmulatorOnlyTells() throws Exception {
        // This fingerprint makes Utils.isEmulator return true, which the assert checks before the
        // activity starts.
        ShadowBuild.setFingerprint("generic/sdk/generic:8.0.0");
        assertTrue(Utils.isEmulator());
        MainActivity activity = start();
        activity.doMenuClick(R.id.drawer_ads_free);
        Host.settle();
        assertEquals("Billing cannot run in emulator", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // On an emulator, no purchase request is made.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        // On an emulator, setup never starts, so nothing is cached from the store either
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("PREF_KEY_PURCHASED_ITEMS", null));
    }

    @Test
    public void notificationBuilderCreatesItsChannel() {
        // The builder creates the channel as a side effect, and the manager then reports it under
        // the id news with the given name.
        Utils.getOreoCompatibleNotificationBuilder(Host.app(), "news", "Incident news");
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Activity.NOTIFICATION_SERVICE);
        assertEquals("Incident news", manager.getNotificationChannel("news").getName());
    }
}
