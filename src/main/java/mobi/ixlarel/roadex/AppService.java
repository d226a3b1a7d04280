/*
 * Keeps incident news flowing while the service runs and turns each batch of incidents into a
 * notification. onCreate enables IncidentSystem and registers this service as its listener,
 * onDestroy undoes both, and onIncidentNewsAvailable posts the alert. getNotification takes the
 * base class's notification and adds texts, an icon, a tap target for incident news and a settings
 * action.
 */
package mobi.ixlarel.roadex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import java.util.List;

import mobi.ixlarel.library.core.utils.Utils;
import mobi.ixlarel.roadex.module.ModService;
import mobi.ixlarel.roadex.object.Incident;
import mobi.ixlarel.roadex.object.IncidentSystem;

public class AppService extends ModService implements IncidentSystem.OnIncidentNewsListener {
    @Override
    public void onCreate() {
        super.onCreate();
        // Enabling comes before registering, and onDestroy follows the same order, disabling
        // before it removes the listener.
        IncidentSystem.get().setEnabled(true);
        IncidentSystem.get().addIncidentNewsListener(this);
    }

    @Override
    protected NotificationCompat.Builder getNotification(String channelId, String groupName) {
        // The channel id and group name passed in are not used; this notification always goes to
        // the incident news channel.
        NotificationCompat.Builder builder = super.getNotification("incident_news_channel_id", getString(R.string.incident_news_notificatin_channel_name));

        Intent setting_intent = new Intent(this, MainActivity.class);
        setting_intent.setAction(MainActivity.ACTION_OPEN_SETTING);
        // Both pending intents share request code 0 but carry different actions, so the system
        // keeps them as two separate intents.
        PendingIntent setting_pending_intent = PendingIntent.getActivity(this, 0, setting_intent, 0);

        Intent incident_news_intent = new Intent(this, MainActivity.class);
        incident_news_intent.setAction(MainActivity.ACTION_OPEN_INCIDENT_NEWS);
        PendingIntent incident_news_pending_intent = PendingIntent.getActivity(this, 0, incident_news_intent, 0);

        builder.setContentText(getString(R.string.incident_news_notification_content))
                .setSmallIcon(R.drawable.ic_notification_foreground)
                .setContentIntent(incident_news_pending_intent)
                .addAction(R.mipmap.ic_launcher, getString(R.string.incident_news_notification_setting), setting_pending_intent);

        return builder;
    }

    @Override
    public void onDestroy() {
        IncidentSystem.get().setEnabled(false);
        IncidentSystem.get().removeIncidentNewsListener(this);
        // The base teardown runs last, after this service has stopped listening.
        super.onDestroy();
    }

    @Override
    public void onIncidentNewsAvailable(List<Incident> incidents) {
        // Incident news counts as enabled when the preference has never been set; when it is off,
        // the batch is dropped without a notification.
        if (App.Prefs.getBoolean(getString(R.string.pref_key_incident_news_enable), true)) {
            Intent incident_news_intent = new Intent(this, MainActivity.class);
            incident_news_intent.setAction(MainActivity.ACTION_OPEN_INCIDENT_NEWS);
            PendingIntent incident_news_pending_intent = PendingIntent.getActivity(this, 0, incident_news_intent, 0);
            NotificationCompat.Builder incident_news_notification_builder = Utils.getOreoCompatibleNotificationBuilder(this, "incident_news_channel_id", getString(R.string.incident_news_notificatin_channel_name))
                    .setSmallIcon(R.drawable.ic_notification_incident_news)
                    .setContentTitle(getString(R.string.menu_incident_news));

            if (App.Prefs.getBoolean(getString(R.string.pref_key_incident_news_notification_sound), true))
                incident_news_notification_builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            else // From Oreo on the channel's sound plays, unless grouping silences the alert
                incident_news_notification_builder.setGroup("incident_news_silent").setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

            // One incident shows its short message, with the long message in the expanded view.
            // Otherwise, for example with 3 incidents, the text is the formatted count message
            // with 3, and 3 also goes into content info and the badge number. An empty list takes
            // that second branch too, with a count of 0.
            if (incidents.size() == 1) {
                incident_news_notification_builder.setContentTitle(getString(R.string.menu_incident_news))
                        .setContentText(incidents.get(0).getShortMessage())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(incidents.get(0).getLongMessage()));
            } else {
                incident_news_notification_builder.setContentTitle(getString(R.string.menu_incident_news))
                        .setContentText(String.format(getString(R.string.incident_news_notify_message), incidents.size()))
                        .setContentInfo(String.valueOf(incidents.size()))
                        .setNumber(incidents.size());
            }

            // Posting under the fixed id 1255, which Messaging also uses, makes each new alert
            // replace the previous one from either source.
            incident_news_notification_builder.setContentIntent(incident_news_pending_intent);
            // Tapping the notification opens incident news and dismisses it.
            incident_news_notification_builder.setAutoCancel(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1255, incident_news_notification_builder.build());
        }
    }
}
