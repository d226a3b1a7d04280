// Stand-in for Firebase Analytics: records the current screen that setCurrentScreen reports
// (getCurrentScreen() reads it back); nothing is sent anywhere.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics _instance;

    private String _currentScreen;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (_instance == null) _instance = new FirebaseAnalytics();
        return _instance;
    }

    /** The screen class override is not kept: only the name is recorded. */
    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        _currentScreen = screenName;
    }

    /** The screen name last reported; null before any. */
    public synchronized String getCurrentScreen() {
        return _currentScreen;
    }
}
