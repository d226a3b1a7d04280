/*
 * Drives the core library through a MainActivity that Robolectric builds before each test: the
 * debug list of settings pages, the log screen, back-key handling, the rating dialog, the Slider
 * and ScrollGridView controls, billing and DateTime. Screens are opened through the activity with
 * open, which also forgets any activities started while opening. Time moves only through idle,
 * which runs the main looper's clock forward. The rating tests share the dialog date stored in
 * BaseApp.Prefs, written by ratedDaysAgo and read by ratingDate.
 */
package mobi.ixlarel.library.core;

import android.app.Dialog;
import android.content.*;
import android.os.*;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.*;

import mobi.ixlarel.library.core.component.*;
import mobi.ixlarel.library.core.control.*;
import mobi.ixlarel.library.core.fragment.DebugSystem;
import mobi.ixlarel.library.core.fragment.Log;
import mobi.ixlarel.library.core.Iab.Purchase;
import mobi.ixlarel.library.core.utils.DateTime;
import mobi.ixlarel.roadex.Host;
import mobi.ixlarel.roadex.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Core library parts the app does not open itself: debug list, log, rating dialog, controls, billing, dates. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private MainActivity _activity;

    @Before
    public void setUp() {
        Host.prepare();
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
    }

    private View open(Fragment fragment) {
        _activity.openFragment(fragment);
        Host.settle();
        // Without this, getNextStartedActivity could return an intent started by opening the
        // screen instead of by the test's own click.
        shadowOf(Host.app()).clearNextStartedActivities();
        return fragment.getView();
    }

    private static void idle(long millis) {
        // Runs every post due within that span; the log refresh, the slider timer and the billing
        // wait all depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks each row; returns "label action-or-component data" for each. */
    private List<String> debugRows() {
        ListView list = open(new DebugSystem()).findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Position doubles as the row id; each click should start exactly one activity, which
            // the next line takes.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent intent = shadowOf(Host.app()).getNextStartedActivity();
            // Rows with an explicit component and no action report that component's package
            // instead.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.lblTitle)).getText() + " "
                    + (intent.getAction() != null ? intent.getAction() : intent.getComponent().getPackageName()) + " " + intent.getDataString());
        }
        return rows;
    }

    @Test
    public void debugRowsOpenTheirSettingsPages() {
        // In this default state each row has an action, and only the two package rows carry data,
        // the app's own "package:" URI.
        assertEquals(Arrays.asList("Location " + Settings.ACTION_LOCATION_SOURCE_SETTINGS + " null",
                "Battery Optimization " + Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS + " null",
                "Ignore Battery Optimization " + Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:mobi.ixlarel.roadex",
                "App Details " + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:mobi.ixlarel.roadex"), debugRows());
    }

    @Test
    public void debugRowsFollowBatteryStateAndTheMakersPage() {
        // With the maker's page resolvable and the exemption already granted, the third row
        // becomes that page while the row count stays four.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        shadowOf(Host.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
        List<String> rows = debugRows();
        assertEquals(4, rows.size());
        assertEquals("Huawei Battery Launch com.huawei.systemmanager null", rows.get(2));
        assertTrue(rows.get(3).startsWith("App Details"));
    }

    @Test
    public void logShowsTheStoredLogEverySecondAndClearEmptiesIt() {
        // The log screen reads its text from this preference key.
        BaseApp.Prefs.edit().putString("PREF_KEY_UTILS_LOG", "fix 22.3,114.1").apply();
        View view = open(new Log());
        TextView label = view.findViewById(R.id.lblLog);
        // The label refreshes on a one-second timer, so it is read only after a second has passed.
        idle(1000);
        assertEquals("fix 22.3,114.1", label.getText().toString());
        view.findViewById(R.id.btnClear).performClick();
        idle(1000);
        assertEquals("", label.getText().toString());
    }

    /** Screens that take the back key, counting the presses that reach them. */
    public static class BackLog extends Log {
        int _backs;
        /**
         * Returning true marks the press as consumed; the counter shows how many presses arrived.
         */
        @Override public boolean onBackKeyPressed() { _backs++; return true; }
    }

    public static class BackDebugSystem extends DebugSystem {
        int _backs;
        @Override public boolean onBackKeyPressed() { _backs++; return true; }
    }

    @Test
    public void oneBackPressReachesTheScreenOnce() {
        BackLog log = new BackLog();
        BackDebugSystem list = new BackDebugSystem();
        for (Fragment screen : Arrays.asList(log, list)) {
            open(screen);
            // Both the down and the up event are sent, and the assertions below require that only
            // one of the pair reaches the screen.
            _activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            _activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertEquals(1, log._backs);
        assertEquals(1, list._backs);
    }

    private static void ratedDaysAgo(double days) {
        // Converts days to milliseconds before now, e.g. 7.9 days is 682,560,000 ms.
        BaseApp.Prefs.edit().putLong(RatingDialog.PREF_KEY_RATING_DIALOG_DATE, new Date().getTime() - (long) (days * DAY)).commit();
    }

    private static long ratingDate() {
        return BaseApp.Prefs.getLong(RatingDialog.PREF_KEY_RATING_DIALOG_DATE, 0);
    }

    private AlertDialog showRating() {
        assertTrue(RatingDialog.startWhenNeeded(_activity));
        Host.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void ratingShowsAfterTheDaysAndYesThenOkOpensTheStore() {
        // The first call only records the current time and shows nothing.
        assertFalse(RatingDialog.startWhenNeeded(_activity)); // first call: only the date
        assertTrue(Math.abs(new Date().getTime() - ratingDate()) < 60000);
        assertNull(ShadowDialog.getLatestDialog());

        // Eight days is past the wait, while 7.9 days is not, as checked below, so the threshold
        // lies between them.
        ratedDaysAgo(8);
        AlertDialog dialog = showRating();
        assertEquals(_activity.getString(R.string.core_rating_dialog_q1), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(_activity.getString(R.string.core_rating_dialog_q2), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=mobi.ixlarel.roadex", shadowOf(Host.app()).getNextStartedActivity().getDataString());
        // Long.MAX_VALUE marks the dialog as never due again, as the last check of the next test
        // confirms.
        assertEquals(Long.MAX_VALUE, ratingDate());
    }

    @Test
    public void ratingWaitsMoreThanTheDaysAndNoOptsOutButLaterDoesNot() {
        ratedDaysAgo(7.9);
        long date = ratingDate();
        assertFalse(RatingDialog.startWhenNeeded(_activity));
        assertEquals(date, ratingDate());

        ratedDaysAgo(8);
        AlertDialog dialog = showRating();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Answering later on the second question restarts the wait from now, not for good.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // later
        Host.settle();
        assertFalse(dialog.isShowing());
        assertTrue(Math.abs(new Date().getTime() - ratingDate()) < 60000);

        ratedDaysAgo(8);
        // Answering no at the first question stores the same never-again value as rating.
        showRating().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no
        Host.settle();
        assertEquals(Long.MAX_VALUE, ratingDate());
        assertFalse(RatingDialog.startWhenNeeded(_activity));
    }

    @Test
    public void sliderShowsAndHidesByItselfAfterTheTime() {
        View panel = new View(_activity);
        _activity.addContentView(panel, new ViewGroup.LayoutParams(200, 100));
        Slider slider = new Slider(_activity, panel, Slider.SLIDE_DIRECTION.DOWN, 300);
        // A new Slider starts hidden.
        assertEquals(View.GONE, panel.getVisibility());
        slider.show(1000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        idle(600);
        // Timeline: shown at 0 for 1000 ms, shown again at 600, so it is still up at 1200 and
        // hidden by 1700; the extra 500 ms lets the slide-out finish.
        slider.show(1000); // shown again: the timer starts over
        idle(600);
        assertFalse(slider.isHide());
        idle(500);
        assertTrue(slider.isHide());
        idle(500); // slid out
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void scrollGridViewMeasuresItsFullHeight() {
        FrameLayout parent = new FrameLayout(_activity);
        ScrollGridView grid = new ScrollGridView(_activity);
        grid.setNumColumns(2);
        // 19 cells in 2 columns make 10 rows of 50, i.e. 500 px, although the parent offers only
        // 300.
        grid.setAdapter(new ArrayAdapter<Integer>(_activity, 0, Collections.nCopies(19, 0)) {
            public View getView(int position, View convertView, ViewGroup group) {
                View cell = new View(getContext());
                cell.setLayoutParams(new AbsListView.LayoutParams(-1, 50));
                return cell;
            }
        });
        parent.addView(grid, new FrameLayout.LayoutParams(-1, 300));
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(500, grid.getMeasuredHeight()); // 10 rows of 50
        // The grid also writes its full height into its layout params.
        assertEquals(500, grid.getLayoutParams().height);
    }

    @Test
    public void consumingAnItemTheStoreDoesNotHoldDoesNothing() {
        Billing billing = new Billing(Host.app());
        Host.settle();
        List<Purchase> consumed = new ArrayList<>();
        billing.consume("remove_ads", new Billing.BillingListener() {
            public void onPurchaseSuccess(Purchase purchase) { consumed.add(purchase); }
            public void onConsumeSuccess(Purchase purchase) { consumed.add(purchase); }
        });
        // Gives any asynchronous reply from the store a second to arrive.
        idle(1000);
        assertTrue(consumed.isEmpty());
        assertFalse(Billing.isPurchased(Host.app(), "remove_ads"));
    }

    @Test
    public void dateTimeConvertsAndAdds() {
        Date date = DateTime.toDate("2020-01-31 23:45:10");
        assertEquals("2020-01-31 23:45:10", DateTime.toString(date));
        // Adding a month to the last day of January gives the last day of February, which has 29
        // days in this leap year, and the time of day is kept.
        assertEquals("2020-02-29 23:45:10", DateTime.toString(DateTime.dateAdd(date, DateTime.PERIOD_TYPES.MONTH, 1)));
        // A string in any other pattern yields null rather than an exception.
        assertNull(DateTime.toDate("31/01/2020"));
    }
}
