// Stand-in for Firebase Remote Config's settings: only the developer-mode flag that the app sets.
// FirebaseRemoteConfig keeps them; its fetch reads a local file, so no throttling applies.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final boolean _developerModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        _developerModeEnabled = builder._developerModeEnabled;
    }

    public static class Builder {
        private boolean _developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            _developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
