// Stand-in for Firebase Realtime Database (com.google.firebase.database.DataSnapshot): a copy of a node of
// the in-memory tree taken when it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public DataSnapshot child(String path) {
        Object node = value;
        for (String s : path.split("/"))
            if (s.length() > 0)
                node = node instanceof Map ? ((Map<String, Object>) node).get(s) : null;
        // The key is the text after the last slash, so a path that ends in "/" gives an empty key
        // here, while Firebase drops empty segments and keys the snapshot by the last one.
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node);
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
        return children;
    }
}
