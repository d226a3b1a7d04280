// Stand-in for Facebook Audience Network's start-up call: no ad network here, it only notes that
// it was initialized (isInitialized() reads it back).
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static boolean _initialized;

    public static synchronized void initialize(Context context) {
        _initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return _initialized;
    }
}
