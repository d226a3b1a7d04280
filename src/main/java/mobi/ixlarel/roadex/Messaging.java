/*
 * Receives pushed data messages and shows traffic incidents as notifications. onMessageReceived
 * accepts only the traffic news topic. It prefixes the incident text with its time, adds direction
 * and landmark to the location, and calls showNotification when incident news is enabled.
 * showNotification creates the news channel on Oreo and later and posts a notification: a tap and
 * the details action open incident news, and the second action opens settings.
 */
package mobi.ixlarel.roadex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import mobi.ixlarel.library.core.utils.DateTime;

public class Messaging extends FirebaseMessagingService {
    public static final String HK_TRAFFIC_NEWS_TOPIC = "hk_traffic_news";
    /**
     * This channel is separate from the one AppService posts to, and showNotification creates it.
     */
    private static String CHANNEL_ID = "news_notification";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> dataMap = remoteMessage.getData();
        // Only payloads for the traffic news topic are handled; a message with no topic is ignored.
        // They are read through the keys topic, incident, location, direction, landmark and date.
        if (HK_TRAFFIC_NEWS_TOPIC.equals(dataMap.get("topic"))) {
            String message = dataMap.get("incident").toString();
            String location = dataMap.get("location").toString();
            String direction = dataMap.get("direction").toString();
            String landmark = dataMap.get("landmark").toString();
            Date date = DateTime.toDate(dataMap.get("date").toString(), "yyyy-MM-dd'T'HH:mm:ss");
            String date_string = DateUtils.getRelativeTimeSpanString(date.getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();

            // Example: an incident at quarter past three in the afternoon becomes "03:15 PM : "
            // followed by the incident text.
            message = String.format("%s : %s", DateTime.toString(date, "hh:mm aa"), message);
            // Example: location "A", direction "B" and landmark "C" give "A（往B）[C]"; an empty
            // direction or landmark adds nothing.
            if (!direction.isEmpty())
                location += String.format("（往%s）", direction);

            if (!landmark.isEmpty())
                location += String.format("[%s]", landmark);

            // The time-prefixed incident becomes the title and the location the text, under the id
            // 1255 that AppService also uses.
            if(App.Prefs.getBoolean(getString(R.string.pref_key_incident_news_enable), true))
                showNotification(this, 1255, message, location);
        }
    }

    public static void showNotification(Context context, int id, String title, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists changes its name and description but not its
        // importance, so calling this for every message still leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            notificationChannel.setDescription(String.format("%s notification", context.getString(R.string.app_name)));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent incident_news_intent = new Intent(context, MainActivity.class);
        incident_news_intent.setAction(MainActivity.ACTION_OPEN_INCIDENT_NEWS);
        // Both intents use request code 0 but differ in action, so they remain two distinct
        // pending intents.
        PendingIntent incident_news_pending_intent = PendingIntent.getActivity(context, 0, incident_news_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent setting_intent = new Intent(context, MainActivity.class);
        setting_intent.setAction(MainActivity.ACTION_OPEN_SETTING);
        PendingIntent setting_pending_intent = PendingIntent.getActivity(context, 0, setting_intent, 0);

        // The details action and a tap on the body open the same incident news screen. Priority
        // and sound take effect below Oreo; from Oreo on, the low-importance channel decides how
        // the alert behaves.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_incident_news)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(incident_news_pending_intent)
                .setAutoCancel(true)
                .addAction(R.mipmap.ic_launcher, context.getString(R.string.incident_news_notification_details), incident_news_pending_intent)
                .addAction(R.mipmap.ic_launcher, context.getString(R.string.incident_news_notification_setting), setting_pending_intent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_MAX);

        notificationManager.notify(id, builder.build());
    }
}
