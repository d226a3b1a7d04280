// Stand-in for Firebase Remote Config: fetch() reads the values from the JSON object file named by
// the system property stub.firebase.remoteconfig (no property or file: the fetch fails);
// activateFetched() makes the fetched values the ones the getters read.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String PROPERTY = "stub.firebase.remoteconfig";

    private static FirebaseRemoteConfig _instance;

    private FirebaseRemoteConfigSettings _settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> _fetched;
    private Map<String, String> _active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (_instance == null) _instance = new FirebaseRemoteConfig();
        return _instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        _settings = settings;
    }

    /** Reads the file; its values wait for activateFetched. */
    public Task<Void> fetch() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String name = System.getProperty(PROPERTY);
        try {
            if (name == null) throw new java.io.IOException("no remote config file: " + PROPERTY + " is not set");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(name).toPath()), "UTF-8"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
            synchronized (this) {
                _fetched = values;
            }
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** True when there were fetched values to activate. */
    public synchronized boolean activateFetched() {
        if (_fetched == null) return false;
        _active = _fetched;
        _fetched = null;
        return true;
    }

    /** The active value as a number; 0 when absent or not a number. */
    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(_active.get(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
