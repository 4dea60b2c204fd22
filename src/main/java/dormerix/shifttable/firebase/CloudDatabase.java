/*
 * Wraps the Firebase Realtime Database for the cloud screens: one shared root reference reads
 * accounts, public nicknames and friend lists, and writes account and nickname changes. Each call
 * returns at once, and its result arrives later as a local broadcast with action
 * "shifttable.FIREBASE.OPERATION". An integer EXTRA_ACTION tells which operation answered, and
 * EXTRA_KEY and EXTRA_VALUE carry the data. Every operation uses the same broadcast action, so
 * callers must register a receiver for it before calling and tell results apart by EXTRA_ACTION.
 */
package dormerix.shifttable.firebase;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CloudDatabase {
    /**
     * Created lazily by getInstance, which is synchronized so two threads can't each create a
     * copy.
     */
    private static CloudDatabase instance = null;
    /**
     * Root of the database tree; every path below (accounts, publicinfo, friends) is taken from
     * it.
     */
    private DatabaseReference database;

    public static synchronized CloudDatabase getInstance() {
        if (instance == null) {
            instance = new CloudDatabase();
        }
        return instance;
    }

    private CloudDatabase() {
        database = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Reads accounts/<uid> once and broadcasts EXTRA_ACTION 2. When the record exists, EXTRA_KEY
     * is its stored userid and EXTRA_VALUE its nickname. When it doesn't, neither extra is set, so
     * a null EXTRA_KEY means no account is saved for this uid.
     */
    public void loadAccount(final Context context, String uid) {
        DatabaseReference accountReference = database.child("accounts");
        accountReference.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent();
                intent.setAction("shifttable.FIREBASE.OPERATION");
                intent.putExtra("EXTRA_ACTION", 2);
                if (dataSnapshot.exists()) {
                    // getValue returns Object; the cast expects these fields to be stored as
                    // strings.
                    intent.putExtra("EXTRA_KEY", (String) dataSnapshot.child("userid").getValue());
                    intent.putExtra("EXTRA_VALUE", (String) dataSnapshot.child("nickname").getValue());
                }
                bcManager.sendBroadcast(intent);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Looks up publicinfo/<userid> once and broadcasts with the caller's own action code, so
     * several screens can share this lookup. If found, EXTRA_KEY is the node key (the userid) and
     * EXTRA_VALUE the nickname. If not found, only EXTRA_VALUE is set, to the userid itself, so a
     * caller still has something to show.
     */
    public void loadPublicInfo(final Context context, final String userid, final int action) {
        DatabaseReference publicInfoReference = database.child("publicinfo");
        publicInfoReference.child(userid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent();
                intent.setAction("shifttable.FIREBASE.OPERATION");
                intent.putExtra("EXTRA_ACTION", action);
                if (dataSnapshot.exists()) {
                    intent.putExtra("EXTRA_KEY", dataSnapshot.getKey());
                    intent.putExtra("EXTRA_VALUE", (String) dataSnapshot.child("nickname").getValue());
                } else {
                    intent.putExtra("EXTRA_VALUE", userid);
                }
                bcManager.sendBroadcast(intent);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes the full account under accounts/<uid> and the nickname under publicinfo/<userId>; for
     * uid "abc" and userId "bob" the paths are /accounts/abc and /publicinfo/bob/nickname.
     * Broadcasts EXTRA_ACTION 1, with EXTRA_KEY "OK" only when the write succeeded.
     */
    public void saveAccount(final Context context, Account account) {
        Map accountValues = new HashMap();
        accountValues.put("userid", account.userId);
        accountValues.put("email", account.email);
        accountValues.put("nickname", account.nickname);
        // Concatenating with "" stores the user type as a string rather than a number.
        accountValues.put("usertype", "" + account.userType);
        // Write the account record and its public nickname in one update
        Map childUpdates = new HashMap();
        childUpdates.put("/accounts/" + account.uid, accountValues);
        childUpdates.put("/publicinfo/" + account.userId + "/nickname", account.nickname);
        database.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent();
                intent.setAction("shifttable.FIREBASE.OPERATION");
                intent.putExtra("EXTRA_ACTION", 1);
                if (databaseError == null)
                    intent.putExtra("EXTRA_KEY", "OK");
                bcManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Sets only the two nickname leaves, so the other account fields keep their values. On success
     * EXTRA_ACTION 4 carries the new nickname in EXTRA_KEY; on failure EXTRA_KEY is absent.
     */
    public void updateNickname(final Context context, Account account, final String nickname) {
        Map childUpdates = new HashMap();
        childUpdates.put("/accounts/" + account.uid + "/nickname", nickname);
        childUpdates.put("/publicinfo/" + account.userId + "/nickname", nickname);
        database.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent();
                intent.setAction("shifttable.FIREBASE.OPERATION");
                intent.putExtra("EXTRA_ACTION", 4);
                if (databaseError == null)
                    intent.putExtra("EXTRA_KEY", nickname);
                bcManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Reads friends/<userid> once; each child key is a friend id and its value a numeric relation.
     * Broadcasts EXTRA_ACTION 6 with EXTRA_KEY "OK" and the list in EXTRA_VALUE, empty when the
     * node is missing. For {alice: 1} the list holds one CloudFriend for "alice" with relation 1
     * and an empty third argument.
     */
    public void loadFriends(final Context context, String userid) {
        DatabaseReference friendsReference = database.child("friends");
        friendsReference.child(userid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent();
                intent.setAction("shifttable.FIREBASE.OPERATION");
                intent.putExtra("EXTRA_ACTION", 6);
                intent.putExtra("EXTRA_KEY", "OK");
                ArrayList<CloudFriend> friendList = new ArrayList<>();
                if (dataSnapshot.exists()) {
                    for(DataSnapshot ds : dataSnapshot.getChildren()) {
                        String friendId = ds.getKey();
                        // Firebase returns whole numbers as Long, so casting to Number and taking
                        // intValue reads the relation; a non-numeric value would throw here.
                        int relation = ((Number) ds.getValue()).intValue();
                        friendList.add(new CloudFriend(friendId, relation, ""));
                    }
                }
                intent.putParcelableArrayListExtra("EXTRA_VALUE", friendList);
                bcManager.sendBroadcast(intent);
            }

            // On cancellation action 6 is sent without EXTRA_KEY or a list, which is how a
            // receiver tells failure from an empty result.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent();
                intent.setAction("shifttable.FIREBASE.OPERATION");
                intent.putExtra("EXTRA_ACTION", 6);
                bcManager.sendBroadcast(intent);
            }
        });
    }
}
