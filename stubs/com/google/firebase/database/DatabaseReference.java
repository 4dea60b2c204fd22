// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseReference): a path in the
// in-memory tree of FirebaseDatabase; writes happen at once, listeners are called later on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase db;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public DatabaseReference child(String relative) {
        List<String> p = new ArrayList<String>(path);
        for (String s : relative.split("/"))
            if (s.length() > 0)
                p.add(s);
        return new DatabaseReference(db, p);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void write(Object value) {
        Map<String, Object> node = db.root;
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        Object v = FirebaseDatabase.copy(value);
        if (path.isEmpty()) {
            db.root.clear();
            if (v instanceof Map)
                db.root.putAll((Map<String, Object>) v);
        } else if (v == null)
            node.remove(getKey());
        else
            node.put(getKey(), v);
        Object pruned = FirebaseDatabase.copy(db.root);
        db.root.clear();
        if (pruned != null)
            db.root.putAll((Map<String, Object>) pruned);
    }

    @SuppressWarnings("unchecked")
    private Object read() {
        Object node = db.root;
        for (String key : path) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return FirebaseDatabase.copy(node);
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        synchronized (db) {
            for (Map.Entry<String, Object> e : update.entrySet())
                child(e.getKey()).write(e.getValue());
        }
        final DatabaseReference ref = this;
        if (listener != null)
            post(new Runnable() {
                public void run() {
                    // The error is always null in this stub, unlike Firebase, which reports failed
                    // writes such as permission denied.
                    listener.onComplete(null, ref);
                }
            });
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (db) {
            snapshot = new DataSnapshot(getKey(), read());
        }
        post(new Runnable() {
            public void run() {
                // This stub never calls onCancelled; Firebase calls it when a read is refused.
                listener.onDataChange(snapshot);
            }
        });
    }
}
