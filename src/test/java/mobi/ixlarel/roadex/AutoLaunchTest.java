/*
 * Robolectric tests of launching a chosen screen once the device starts driving. openScreen opens
 * the auto-launch list through the drawer, and choose taps a row, which stores that row's drawer
 * item id in ModApp.Prefs. choose uses _list, so it needs openScreen first. drive advances the
 * main looper clock six seconds, sends a location at the given speed through Host, and reports
 * whether MainActivity was started with ACTION_AUTO_LAUNCH. Each test starts from Host.prepare.
 */
package mobi.ixlarel.roadex;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;

import mobi.ixlarel.library.aware.FCMService;
import mobi.ixlarel.roadex.module.ModApp;
import mobi.ixlarel.roadex.module.ModMainActivity;
import mobi.ixlarel.roadex.module.fragment.ModAutoLaunch;
import mobi.ixlarel.roadex.module.fragment.ModCruiseMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Auto-launch while driving: the auto-launch screen, driving detection and the launched screen. */
@RunWith(RobolectricTestRunner.class)
public class AutoLaunchTest {
    // Rows: none, camera map, favourites, multi-map, incident news (added by AutoLaunch), cruise.
    private static final int NONE = 0, CRUISE = 5;
    /**
     * Speeds are in metres per second. 20 / 3.6 ≈ 5.556 is 20 km/h, and 5.5 × 3.6 = 19.8 km/h, so
     * the two speeds lie on either side of what counts as driving.
     */
    private static final float FAST = 20 / 3.6f, SLOW = 5.5f;
    private ListView _list;

    @Before
    public void setUp() {
        Host.prepare();
    }

    private void openScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        activity.doMenuClick(R.id.drawer_auto_launch);
        Host.settle();
        _list = activity.findViewById(R.id.list);
    }

    private void choose(int row) {
        // The child index serves as the position, which is valid only while row 0 is the first row
        // shown.
        _list.performItemClick(_list.getChildAt(row), row, _list.getItemIdAtPosition(row));
        Host.settle();
    }

    /** A fix later than the 5 s fastest interval of detection; true when it launched MainActivity. */
    private boolean drive(float speed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Drops activities started earlier, so only one started by this location is seen.
        shadowOf(Host.app()).clearNextStartedActivities();
        Host.fix(22.3193, 114.1694, speed);
        Host.settle();
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        // No started activity means this location launched nothing.
        if (started == null) return false;
        assertEquals(ModMainActivity.ACTION_AUTO_LAUNCH, started.getAction());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return true;
    }

    @Test
    public void chosenFeatureLaunchesItWhileDriving() {
        openScreen();
        choose(CRUISE);
        // The stored value is the drawer item id of the chosen row.
        assertEquals(R.id.drawer_cruise_mode, ModApp.Prefs.getInt(ModAutoLaunch.PREF_KEY_AUTO_LAUNCH_DRAWER_ID, 0));
        for (int i = 0; i < _list.getChildCount(); i++)
            assertEquals(i == CRUISE ? View.VISIBLE : View.INVISIBLE, _list.getChildAt(i).findViewById(R.id.imgChecked).getVisibility());
        assertTrue(drive(FAST));

        // A fresh activity is built with the launch action, as the recorded start would open it,
        // so the launched screen can be checked.
        Intent wake = new Intent(Host.app(), MainActivity.class).setAction(ModMainActivity.ACTION_AUTO_LAUNCH);
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, wake).setup().get();
        Host.settle();
        int flags = launched.getWindow().getAttributes().flags;
        int wakeFlags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking keeps only the four wake flags, so all four must be set while any other flags
        // are ignored.
        assertEquals(wakeFlags, flags & wakeFlags);
        assertTrue(launched.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ModCruiseMode);
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(FCMService.WAKEUP_TOPIC));
    }

    @Test
    public void noneStopsDetectionAndNothingLaunches() {
        openScreen();
        choose(CRUISE);
        choose(NONE);
        // The default of -1 shows that None stores 0 rather than removing the key.
        assertEquals(0, ModApp.Prefs.getInt(ModAutoLaunch.PREF_KEY_AUTO_LAUNCH_DRAWER_ID, -1));
        assertEquals(View.VISIBLE, _list.getChildAt(NONE).findViewById(R.id.imgChecked).getVisibility());
        assertEquals(View.INVISIBLE, _list.getChildAt(CRUISE).findViewById(R.id.imgChecked).getVisibility());
        assertTrue(shadowOf(Host.locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(drive(FAST));
    }

    @Test
    public void onlyAChangeToDrivingLaunches() {
        openScreen();
        choose(CRUISE);
        assertTrue(drive(FAST));   // 20 km/h is driving
        assertFalse(drive(FAST));  // still driving: no second launch
        assertFalse(drive(SLOW));  // 19.8 km/h is not driving
        assertTrue(drive(FAST));
    }

    @Test
    public void storedChoiceStartsDetectionAfterRestart() {
        // The choice is stored without opening the screen. The first drive shows nothing starts
        // detection until the app's onCreate runs again.
        ModApp.Prefs.edit().putInt(ModAutoLaunch.PREF_KEY_AUTO_LAUNCH_DRAWER_ID, R.id.drawer_multimap).apply();
        assertFalse(drive(FAST));
        Host.app().onCreate();
        assertTrue(drive(FAST));
    }
}
