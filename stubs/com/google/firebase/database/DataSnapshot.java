// Stand-in for Firebase Realtime Database's DataSnapshot: one node of the tree that
// FirebaseDatabase serves, as it was when the event was raised.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String _key;
    private final Object _value;

    DataSnapshot(String key, Object value) {
        _key = key;
        _value = value;
    }

    /** The last key of the path; null at the root. */
    public String getKey() {
        return _key;
    }

    /** A Map, List, String, Long, Double or Boolean; null where there is no node. */
    public Object getValue() {
        return _value;
    }

    /** The direct children, in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (_value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) _value).entrySet())
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
        } else if (_value instanceof List) {
            List<?> list = (List<?>) _value;
            for (int i = 0; i < list.size(); i++)
                if (list.get(i) != null) children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
        }
        return children;
    }
}
