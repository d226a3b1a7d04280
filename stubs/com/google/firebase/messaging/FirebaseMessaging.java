// Stand-in for Firebase Cloud Messaging's topic subscriptions: records the subscribed topics
// (getTopics() reads them back); a name Firebase would refuse fails the task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each subscription change settles its task at once from a local set, without Firebase's server
 * call; getTopics has no counterpart in Firebase's class.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging _instance;

    private final Set<String> _topics = new TreeSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (_instance == null) _instance = new FirebaseMessaging();
        return _instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    /** The topics subscribed to now. */
    public synchronized Set<String> getTopics() {
        return Collections.unmodifiableSet(new TreeSet<>(_topics));
    }

    private synchronized Task<Void> change(String topic, boolean subscribe) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            source.setException(new IllegalArgumentException("Invalid topic name: " + topic));
        } else {
            if (subscribe) _topics.add(topic); else _topics.remove(topic);
            source.setResult(null);
        }
        return source.getTask();
    }
}
