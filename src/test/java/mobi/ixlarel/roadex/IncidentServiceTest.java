package mobi.ixlarel.roadex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import hk.gov.data.one.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import mobi.ixlarel.roadex.fragment.IncidentNews;
import mobi.ixlarel.roadex.fragment.Preference;
import mobi.ixlarel.roadex.object.Incident;
import mobi.ixlarel.roadex.object.IncidentDatabase;
import mobi.ixlarel.roadex.object.IncidentSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The incident-news service from the start: foreground, status, polling and notifying, push messages, actions. */
@RunWith(RobolectricTestRunner.class)
public class IncidentServiceTest {
    private static final String FEED = "/td/en/specialtrafficnews.xml";
    private MainActivity _activity;

    /** Starts the app; the system then creates and starts the service the activity asked for. */
    private AppService startService() {
        Host.prepare();
        _activity = Robolectric.buildActivity(MainActivity.class, new Intent(Host.app(), MainActivity.class)).setup().get();
        // The host also lists the billing store's binding here
        Intent started = shadowOf(Host.app()).getAllStartedServices().stream()
                .filter(i -> i.getComponent() != null).findFirst().get();
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());
        // The system lists the started service as running
        Host.listRunning(started.getComponent());
        return Robolectric.buildService(AppService.class, started).create().startCommand(0, 1).get();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** The sound the system plays: from Oreo on the channel's, unless grouping silences the alert. */
    private static Uri sound(Notification notification) {
        if (ReflectionHelpers.<Boolean>callInstanceMethod(notification, "suppressAlertingDueToGrouping"))
            return null;
        return notifications().getNotificationChannel(notification.getChannelId()).getSound();
    }

    private static void setPref(int key, boolean value) {
        App.Prefs.edit().putBoolean(Host.app().getString(key), value).commit();
    }

    @Test
    public void serviceRunsInForegroundAndStatusReportsIt() {
        Notification notification = shadowOf(startService()).getLastForegroundNotification();
        assertEquals("Watching for incident news.", text(notification, Notification.EXTRA_TEXT));
        assertEquals(MainActivity.ACTION_OPEN_INCIDENT_NEWS, shadowOf(notification.contentIntent).getSavedIntent().getAction());
        assertEquals(MainActivity.ACTION_OPEN_SETTING, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        _activity.doMenuClick(R.id.drawer_incident_news_service);
        assertEquals("Is running...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationActionsOpenSettingsAndIncidentNews() {
        Host.prepare();
        String[] actions = {MainActivity.ACTION_OPEN_SETTING, MainActivity.ACTION_OPEN_INCIDENT_NEWS};
        Class<?>[] screens = {Preference.class, IncidentNews.class};
        for (int i = 0; i < actions.length; i++) {
            Intent intent = new Intent(Host.app(), MainActivity.class).setAction(actions[i]);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Host.settle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
            assertEquals(screens[i], shown.getClass());
        }
    }

    /** Serves the feed with incident A dated a, B dated b with status s. */
    private static byte[] feed(Date a, Date b, String s) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd a hh:mm:ss", Locale.TRADITIONAL_CHINESE);
        try (InputStream in = IncidentServiceTest.class.getResourceAsStream("/incident/specialtrafficnews.xml")) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return xml.replace("$A", format.format(a)).replace("$B", format.format(b)).replace("$S", s).getBytes(StandardCharsets.UTF_8);
        }
    }

    private static void poll() {
        notifications().cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    @Test
    public void pollStoresNewIncidentsNotifiesAndPrunes() throws Exception {
        // The feed is fetched and parsed on the main thread here, so each poll ends before its check
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Date now = new Date(), threeDaysAgo = new Date(now.getTime() - 3 * 24 * 3600 * 1000L);
        try (DataServer server = new DataServer("127.0.0.3")) {
            startService();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
            assertTrue(server.Requests.isEmpty());

            // The feed is down: nothing is shown
            poll();
            assertEquals(Collections.singletonList(FEED), server.Requests);
            assertNull(shadowOf(notifications()).getNotification(1255));

            // Two new incidents show the count, with sound; A is more than two days old and pruned
            server.Files.put(FEED, feed(threeDaysAgo, now, "1"));
            poll();
            Notification notification = shadowOf(notifications()).getNotification(1255);
            assertEquals("2 new incidents", text(notification, Notification.EXTRA_TEXT));
            assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, sound(notification));
            assertEquals(1, IncidentSystem.get().getIncidents().size());

            // Only A is new again (B has the same id and status): its short text, expanded to the
            // long text cut at the marker; no sound
            setPref(R.string.pref_key_incident_news_notification_sound, false);
            server.Files.put(FEED, feed(now, now, "1"));
            poll();
            notification = shadowOf(notifications()).getNotification(1255);
            assertEquals("Tate's Cairn Tunnel closed", text(notification, Notification.EXTRA_TEXT));
            assertEquals("Tate's Cairn Tunnel closed.", text(notification, Notification.EXTRA_BIG_TEXT));
            assertNull(sound(notification));
            assertEquals(2, IncidentSystem.get().getIncidents().size());

            // B with a new status is stored, but nothing is shown while incident news is off
            setPref(R.string.pref_key_incident_news_enable, false);
            server.Files.put(FEED, feed(now, now, "2"));
            poll();
            assertEquals(3, IncidentSystem.get().getIncidents().size());
            assertNull(shadowOf(notifications()).getNotification(1255));
        }
    }

    /** The list is read on the main thread while a poll checks and stores incidents in the background. */
    @Test
    public void incidentsAreReadWhileAPollStoresThem() throws Exception {
        IncidentDatabase database = new IncidentDatabase(Host.app());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread poll = new Thread(() -> {
            try {
                for (int i = 0; i < 100; i++) {
                    Incident incident = new Incident(Host.app(), "" + i, "1", "c", "c", "e", "e", "2024/05/10 上午 10:05:00", "R" + i);
                    if (!database.isIncidentExists(incident))
                        database.addIncident(incident);
                }
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        poll.start();
        while (poll.isAlive())
            database.getIncidents();
        poll.join();
        assertNull(failure.get());
        assertEquals(100, database.getIncidents().size());
    }

    private static void deliver(String topic) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/" + topic)
                .putExtra("topic", topic).putExtra("incident", "Accident").putExtra("location", "Tuen Mun Road")
                .putExtra("direction", "Kowloon").putExtra("landmark", "Exit 2").putExtra("date", "2024-05-10T10:05:00");
        Robolectric.buildService(Messaging.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushMessageForTrafficNewsIsShown() {
        deliver(Messaging.HK_TRAFFIC_NEWS_TOPIC);
        Notification notification = shadowOf(notifications()).getNotification(1255);
        assertEquals("10:05 AM : Accident", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Tuen Mun Road（往Kowloon）[Exit 2]", text(notification, Notification.EXTRA_TEXT));
        assertEquals(MainActivity.ACTION_OPEN_INCIDENT_NEWS, shadowOf(notification.contentIntent).getSavedIntent().getAction());

        notifications().cancelAll();
        deliver("other_topic");
        assertNull(shadowOf(notifications()).getNotification(1255));
        // A message with no topic, such as a plain notification message, is ignored too
        deliver(null);
        assertNull(shadowOf(notifications()).getNotification(1255));

        setPref(R.string.pref_key_incident_news_enable, false);
        deliver(Messaging.HK_TRAFFIC_NEWS_TOPIC);
        assertNull(shadowOf(notifications()).getNotification(1255));
    }
}
