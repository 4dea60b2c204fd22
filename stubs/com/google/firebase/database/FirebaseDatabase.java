// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): a small working
// replacement holding the whole tree in memory (maps of child nodes; leaves as written), shared by all references.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    final Map<String, Object> root = new TreeMap<String, Object>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** A deep copy of a value: maps become sorted maps, empty maps and nulls are dropped (null). */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> out = new TreeMap<String, Object>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            Object v = copy(e.getValue());
            if (v != null)
                out.put(e.getKey(), v);
        }
        return out.isEmpty() ? null : out;
    }
}
