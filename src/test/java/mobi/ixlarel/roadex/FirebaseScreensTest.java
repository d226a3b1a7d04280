/*
 * Robolectric tests of the incident-news and headlines lists, the incident-news switch and the
 * camera-source download. The Firebase database reads a JSON file named by the system property
 * FirebaseDatabase.PROPERTY. push writes a copy with one node replaced, points the property at it
 * and reloads. After each test, restore puts back the property, the time zone and the database.
 * start prepares Host, opens the activity and taps a drawer item, and await polls for results
 * produced on other threads. DataServer answers image requests with the bytes a test puts in its
 * Files map.
 */
package mobi.ixlarel.roadex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import hk.gov.data.one.DataServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import mobi.ixlarel.roadex.module.object.CameraSource;
import mobi.ixlarel.roadex.module.object.TrafficSystem;

import static org.junit.Assert.*;

/** Incident news, headlines, the incident-news switch and the camera source update, fed by the Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseScreensTest {
    /**
     * Read when JUnit builds the instance for each test, before any test changes the property or
     * the zone, so restore can put both back.
     */
    private static final String DB = FirebaseDatabase.PROPERTY;
    private final String _database = System.getProperty(DB);
    private final TimeZone _zone = TimeZone.getDefault();

    @After
    public void restore() {
        System.setProperty(DB, _database);
        TimeZone.setDefault(_zone);
        // Reloading makes the database read the original file again for the next test.
        FirebaseDatabase.getInstance().reload();
    }

    private ActivityController<MainActivity> start(int item) {
        Host.prepare();
        // setup runs create, start and resume. The controller is kept so a test can stop the
        // activity and start it again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Host.app(), MainActivity.class)).setup();
        controller.get().doMenuClick(item);
        Host.settle();
        return controller;
    }

    private static ListFragment shown(MainActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The text of a row's label. */
    private static String row(ListFragment list, int position, int label) {
        ListAdapter adapter = list.getListAdapter();
        // A null convertView makes the adapter build a fresh row, so the label reflects the
        // adapter's data even when no row is laid out.
        return ((TextView) adapter.getView(position, null, list.getListView()).findViewById(label)).getText().toString();
    }

    /** Serves the default database with one node replaced, as the server pushing an update would. */
    private static void push(String path, Object value) throws Exception {
        // Reads whichever file the property names now, so a second push builds on the first. The
        // value replaces only the top-level node named by path.
        JSONObject root = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty(DB)).toPath()), "UTF-8"));
        root.put(path, value);
        // A temp file, deleted when the JVM exits, so the default database file is never changed.
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), root.toString().getBytes("UTF-8"));
        System.setProperty(DB, file.getPath());
        FirebaseDatabase.getInstance().reload();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 250 rounds of a 20 ms sleep and a settle, about five seconds. On timeout it
        // returns quietly, and the next assert reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Host.settle();
        }
    }

    @Test
    public void incidentNewsListsLastMessageFirstAndRefreshesWhileStarted() throws Exception {
        ActivityController<MainActivity> controller = start(R.id.drawer_incident_news);
        ListFragment list = shown(controller.get());
        // The second document's broken message (no location) is dropped; its first message stays
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("狀態：更新", row(list, 0, R.id.lblStatus));
        assertEquals("事故：道路工程, ", row(list, 0, R.id.lblIncident));
        assertEquals("位置：屯門公路", row(list, 0, R.id.lblLocation));
        assertEquals("全線重開", row(list, 0, R.id.lblDesc));
        assertEquals("位置：紅磡海底隧道（往九龍）[收費廣場]", row(list, 1, R.id.lblLocation));

        // A message announced 90 minutes ago at 12:30 local time, in a zone chosen to make it so
        long then = System.currentTimeMillis() - 90 * 60000;
        // The zone offset is 12:30 minus the UTC time of day of then, modulo one day, so then
        // falls at 12:30 local time. If then is 03:00 UTC, 45,000,000 − 10,800,000 = 34,200,000 ms
        // (+9.5 h). If then is 20:00 UTC, 45,000,000 − 72,000,000 = −27,000,000 ms (−7.5 h), since
        // Java's % keeps the sign.
        TimeZone.setDefault(new SimpleTimeZone((int) ((12 * 3600000 + 30 * 60000 - then % 86400000) % 86400000), "Noon"));
        // Formatted in the new default zone with no zone suffix, so the text reads 12:30.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(then));
        // Stopped before the push, the list keeps its two rows. Only after start and resume does
        // it load the new node.
        controller.pause().stop();
        push("hk_traffic_news", new JSONObject().put("a", "<list><message><LOCATION_CN>青馬大橋</LOCATION_CN><DIRECTION_CN/><NEAR_LANDMARK_CN/>"
                + "<CONTENT_CN>x</CONTENT_CN><ANNOUNCEMENT_DATE>" + date + "</ANNOUNCEMENT_DATE></message></list>"));
        Host.settle();
        assertEquals(2, list.getListAdapter().getCount());
        controller.start().resume();
        Host.settle();
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals("位置：青馬大橋", row(list, 0, R.id.lblLocation));
        // Ninety minutes show as 1 hr., so the part hour is dropped.
        assertEquals("1 hr. ago", row(list, 0, R.id.lblElapsedTime));
    }

    @Test
    public void incidentNewsSnackbarStaysUntilItsButtonIsTapped() throws Exception {
        MainActivity activity = start(R.id.drawer_incident_news).get();
        // Opened again: the snackbar comes back until its button is tapped
        activity.doMenuClick(R.id.drawer_incident_news);
        Host.settle();
        TextView action = activity.findViewById(R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
        Host.settle();
        activity.doMenuClick(R.id.drawer_incident_news);
        Host.settle();
        View snack = activity.findViewById(R.id.snackbar_text);
        assertTrue(snack == null || !snack.isShown());
    }

    @Test
    public void headlinesListArticlesWithTheirImages() throws Exception {
        // A 4×3 PNG is served for the image paths. A bitmap 4 pixels wide in the row shows the
        // image came from this server.
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (DataServer server = new DataServer("127.0.0.2")) {
            server.Files.put("/news/a1.jpg", png.toByteArray());
            server.Files.put("/news/a2.jpg", png.toByteArray());
            ListFragment list = shown(start(R.id.drawer_headlines).get());
            assertEquals(2, list.getListAdapter().getCount());
            View row = list.getListAdapter().getView(0, null, list.getListView());
            assertEquals("Tunnel tolls change", ((TextView) row.findViewById(R.id.lblTitle)).getText().toString());
            assertEquals("", ((TextView) row.findViewById(R.id.lblDesc)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.lblDate)).getText().toString().matches("\\d+ days ago"));
            assertEquals("Route 960 runs overnight", row(list, 1, R.id.lblDesc));
            ImageView img = row.findViewById(R.id.img);
            // Waits until a2 has been requested and row 0's image holds a bitmap, since both
            // arrive asynchronously.
            await(() -> server.Requests.contains("/news/a2.jpg") && ((BitmapDrawable) img.getDrawable()).getBitmap() != null);
            assertEquals(4, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
            assertTrue(server.Requests.contains("/news/a2.jpg"));
        }
    }

    /** A recycled row that showed a picture shows none for an article without one. */
    @Test
    public void headlinesRecycledRowOfAnArticleWithoutImageShowsNone() throws Exception {
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Two articles a minute old: the first has an image path served below, and the second
        // keeps urlToImage null. data holds the payload as a JSON string.
        push("hk_headline_news_json", new JSONObject().put("data", new JSONObject().put("status", "ok").put("articles", new org.json.JSONArray()
                .put(article(60000).put("urlToImage", "http://tdcctv.data.one.gov.hk/news/a1.jpg")).put(article(60000))).toString()));
        try (DataServer server = new DataServer("127.0.0.2")) {
            server.Files.put("/news/a1.jpg", png.toByteArray());
            ListFragment list = shown(start(R.id.drawer_headlines).get());
            View row = list.getListAdapter().getView(0, null, list.getListView());
            ImageView img = row.findViewById(R.id.img);
            await(() -> ((BitmapDrawable) img.getDrawable()).getBitmap() != null);
            // Passing row back as convertView makes the adapter reuse it, which assertSame checks,
            // so the image loaded for article 0 must be cleared.
            assertSame(row, list.getListAdapter().getView(1, row, list.getListView()));
            assertTrue(img.getDrawable() == null || ((BitmapDrawable) img.getDrawable()).getBitmap() == null);
        }
    }

    /** The user opens the headlines and leaves before the database answers. */
    @Test
    public void headlinesLeftBeforeTheDatabaseAnswers() throws Exception {
        // executePendingTransactions commits each switch at once with no settle in between, so the
        // headlines screen is gone before the database answers. The test passes when that late
        // answer leaves the settings screen in place.
        MainActivity activity = start(R.id.drawer_settings).get();
        activity.doMenuClick(R.id.drawer_headlines);
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.doMenuClick(R.id.drawer_settings);
        activity.getSupportFragmentManager().executePendingTransactions();
        Host.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PreferenceFragmentCompat);
    }

    private static JSONObject article(long agoMillis) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // org.json accepts unquoted keys and values, and the bare null becomes JSONObject.NULL.
        // publishedAt is now minus agoMillis, written in UTC with Z as a literal.
        return new JSONObject("{source: {name: s}, title: t, author: a, description: d, url: u, urlToImage: null, content: c}")
                .put("publishedAt", utc.format(new Date(System.currentTimeMillis() - agoMillis)));
    }

    @Test
    public void headlinesElapsedHoursOrMinutesAndEmptyTextForOtherStatus() throws Exception {
        // A zone without daylight saving, so the local-time round trip of publishedAt is exact
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        push("hk_headline_news_json", new JSONObject().put("data", new JSONObject().put("status", "ok")
                .put("articles", new org.json.JSONArray().put(article(3 * 3600000 + 5 * 60000)).put(article(5 * 60000 + 2000))).toString()));
        MainActivity activity = start(R.id.drawer_headlines).get();
        ListFragment list = shown(activity);
        assertEquals("3 hours ago", row(list, 0, R.id.lblDate));
        assertEquals("5 min ago", row(list, 1, R.id.lblDate));

        // Here data is a string whose status is error. Reopening the screen then gives no rows and
        // shows the empty view.
        push("hk_headline_news_json", new JSONObject().put("data", "{\"status\": \"error\", \"articles\": []}"));
        activity.doMenuClick(R.id.drawer_headlines);
        Host.settle();
        list = shown(activity);
        assertEquals(0, list.getListAdapter().getCount());
        TextView empty = (TextView) list.getListView().getEmptyView();
        assertEquals("No headlines.", empty.getText().toString());
        assertTrue(empty.isShown());
    }

    @Test
    public void incidentNewsSwitchSubscribesAndVoiceLanguageSummary() throws Exception {
        MainActivity activity = start(R.id.drawer_settings).get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("hk_traffic_news"));
        RecyclerView recycler = settings.getListView();
        // The first row of the settings list is the incident-news switch, and each click flips the
        // topic subscription.
        View incidentNews = recycler.getChildAt(0);
        incidentNews.performClick();
        Host.settle();
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("hk_traffic_news"));
        incidentNews.performClick();
        Host.settle();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("hk_traffic_news"));

        String key = activity.getString(R.string.pref_key_alert_voice_language);
        assertEquals("System language", settings.findPreference(key).getSummary());
        // commit writes at once, and the summary follows the stored language,country as its
        // display name without the screen being reopened.
        App.Prefs.edit().putString(key, "en,GB").commit();
        assertEquals("English (United Kingdom)", settings.findPreference(key).getSummary());
    }

    @Test
    public void cameraSourceUpdateReplacesTheCatalogue() throws Exception {
        // Routes AsyncTask work to Host.BACKGROUND, so the download runs where the helpers below
        // can drive it.
        ShadowPausedAsyncTask.overrideExecutor(Host.BACKGROUND);
        App app = (App) Host.app();
        Host.settle();
        // Equal numbers at this start: nothing downloaded, the bundled catalogue
        assertFalse(CameraSource.isSourceExist(app));
        assertEquals(3, TrafficSystem.get().Regions.size());

        File config = File.createTempFile("remoteconfig", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), "{\"camera_source\": 2}".getBytes("UTF-8"));
        // The previous property is saved and put back in finally, so other tests keep their config
        // even when this test fails.
        String property = System.getProperty("stub.firebase.remoteconfig");
        System.setProperty("stub.firebase.remoteconfig", config.getPath());
        try {
            // This start fetches and activates 2; the number counts from the next start on
            app.onCreate();
            Host.settle();
            assertFalse(CameraSource.isSourceExist(app));
            // The download fails (no such object): nothing is stored, so the next start tries again
            String storage = System.getProperty("stub.firebase.storage");
            // An empty temp directory as storage holds no object for the download to find. The
            // property is restored right after that start.
            System.setProperty("stub.firebase.storage", Files.createTempDirectory("storage").toString());
            app.onCreate();
            Host.pass(Duration.ZERO);
            System.setProperty("stub.firebase.storage", storage);
            // Version 0 and three regions confirm that nothing from the failed download was
            // applied.
            assertEquals(0, App.Prefs.getLong(CameraSource.PREF_KEY_CAMERA_SOURCE_VERSION, 0));
            assertEquals(3, TrafficSystem.get().Regions.size());
            app.onCreate();
            // The third start, with storage restored, downloads the catalogue, and await allows up
            // to five seconds for version 2.
            await(() -> App.Prefs.getLong(CameraSource.PREF_KEY_CAMERA_SOURCE_VERSION, 0) == 2);
            Host.settle();
        } finally {
            System.setProperty("stub.firebase.remoteconfig", property);
        }
        assertEquals(2, App.Prefs.getLong(CameraSource.PREF_KEY_CAMERA_SOURCE_VERSION, 0));
        assertTrue(CameraSource.isSourceExist(app));
        // The downloaded catalogue replaces the bundled one: one region with two cameras.
        assertEquals(1, TrafficSystem.get().Regions.size());
        assertEquals(2, TrafficSystem.get().Regions.get(0).Cameras.size());
        // The config of the other tests is active again before they start
        app.onCreate();
        Host.settle();
    }
}
