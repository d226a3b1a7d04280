// Stand-in for Firebase Cloud Messaging's RemoteMessage: built from a delivered intent's extras;
// the data are the pairs other than "from" and the google./gcm. and collapse_key entries.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> _data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null && !key.equals("from") && !key.equals("collapse_key")
                    && !key.startsWith("google.") && !key.startsWith("gcm."))
                _data.put(key, value.toString());
        }
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(_data);
    }
}
