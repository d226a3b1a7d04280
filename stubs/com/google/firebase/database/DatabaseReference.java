// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the tree that
// FirebaseDatabase serves from its file; listeners are kept there.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase _database;
    private final String[] _path;

    DatabaseReference(FirebaseDatabase database, String path) {
        _database = database;
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty()) keys.add(key);
        _path = keys.toArray(new String[0]);
    }

    /** The node now and again at every change, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        _database.addListener(_path, listener, false);
        return listener;
    }

    /** The node once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        _database.addListener(_path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        _database.removeListener(_path, listener);
    }
}
