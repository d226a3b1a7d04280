package mobi.ixlarel.library.aware;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push messaging for the aware library. The server sends to WAKEUP_TOPIC to wake the app.
 */
public class FCMService {
    public static final String WAKEUP_TOPIC = "wakeup";

    /**
     * Safe to call again: subscribing to a topic already subscribed changes nothing.
     */
    public static void subscribeWakeupTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic(WAKEUP_TOPIC);
    }
}
