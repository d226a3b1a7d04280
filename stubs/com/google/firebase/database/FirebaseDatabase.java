// Stand-in for Firebase Realtime Database: serves a JSON tree read from the file named by the
// system property stub.firebase.database (no property or no file: an empty tree, a null value at
// every path). Listeners are called on the main looper. reload() re-reads the file and tells the
// continuing listeners whose node changed, as the server pushing an update would.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    public static final String PROPERTY = "stub.firebase.database";

    /**
     * Children come in key order: keys that are 32-bit integers first, by number, then the others
     * as strings.
     */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static FirebaseDatabase _instance;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<Registration> _registrations = new ArrayList<>();
    /** Maps, lists, strings, longs, doubles and booleans; null for an empty tree. */
    private Object _root;
    /** Set when the file cannot be read or is not JSON; listeners are then cancelled. */
    private DatabaseError _error;

    public static synchronized FirebaseDatabase getInstance() {
        if (_instance == null) {
            _instance = new FirebaseDatabase();
            _instance.load();
        }
        return _instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /**
     * Re-reads the file named by the property and delivers the node again to every continuing
     * listener whose node changed.
     */
    public synchronized void reload() {
        Object old = _root;
        load();
        for (Registration r : _registrations)
            if (_error != null || !Objects.equals(nodeAt(old, r.path), nodeAt(_root, r.path)))
                post(r);
    }

    synchronized void addListener(String[] path, ValueEventListener listener, boolean once) {
        Registration r = new Registration(path, listener, once);
        _registrations.add(r);
        post(r);
    }

    synchronized void removeListener(String[] path, ValueEventListener listener) {
        _registrations.removeIf(r -> r.listener == listener && java.util.Arrays.equals(r.path, path));
    }

    /** Hands the node as it is now to the listener on the main looper, unless removed by then. */
    private void post(Registration r) {
        final Object node = nodeAt(_root, r.path);
        final DatabaseError error = _error;
        _handler.post(() -> {
            synchronized (this) {
                if (!_registrations.contains(r)) return;
                // Firebase drops a listener once it is cancelled.
                if (r.once || error != null) _registrations.remove(r);
            }
            if (error != null) {
                r.listener.onCancelled(error);
            } else {
                r.listener.onDataChange(new DataSnapshot(r.path.length == 0 ? null : r.path[r.path.length - 1], node));
            }
        });
    }

    private void load() {
        _root = null;
        _error = null;
        String name = System.getProperty(PROPERTY);
        if (name == null || !new File(name).isFile()) return;
        try {
            String text = new String(Files.readAllBytes(new File(name).toPath()), "UTF-8");
            if (!text.trim().isEmpty()) _root = convert(new JSONTokener(text).nextValue());
        } catch (Exception e) {
            _error = new DatabaseError(name + ": " + e.getMessage());
        }
    }

    /** JSON to the values Firebase hands out; empty objects and nulls are no node at all. */
    private static Object convert(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = convert(object.opt(key));
                if (value != null) map.put(key, value);
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(convert(array.opt(i)));
            return list.isEmpty() ? null : list;
        }
        if (json instanceof Number) {
            // Whole numbers come back as Long, the others as Double.
            Number number = (Number) json;
            double d = number.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) number.longValue() : (Object) d;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static Object nodeAt(Object node, String[] path) {
        for (String key : path) {
            if (node instanceof Map) {
                node = ((Map<?, ?>) node).get(key);
            } else if (node instanceof List) {
                Integer i = asIndex(key);
                List<?> list = (List<?>) node;
                node = i != null && i >= 0 && i < list.size() ? list.get(i) : null;
            } else {
                return null;
            }
        }
        return node;
    }

    static Integer asIndex(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    private static class Registration {
        final String[] path;
        final ValueEventListener listener;
        final boolean once;

        Registration(String[] path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
