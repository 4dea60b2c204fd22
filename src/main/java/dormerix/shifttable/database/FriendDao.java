/*
 * Reads and writes rows of friendtable, keyed by the _fid string, and turns each row into a
 * FriendEntry through readFriend. Every public method is static synchronized, so calls lock the
 * FriendDao class and run one at a time. Each one opens its own database from a new
 * ShiftDatabaseHelper and closes it before returning. The private findFriend lookup takes an
 * already open database, so getFriend and saveFriend can use it between their own open and close.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class FriendDao {

    /**
     * Example: friendType 2 with onlyUnused true selects rows where _friendtype=2 and
     * _friendflag=0. With onlyUnused false the flag is not checked. Returns an empty list when
     * nothing matches.
     */
    public static synchronized ArrayList<FriendEntry> getFriendsByType(Context c, int friendType, boolean onlyUnused) {
        ArrayList<FriendEntry> friendList = new ArrayList<FriendEntry>();
        friendList.clear();
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        String sql = "select * from friendtable where _friendtype=" + friendType
                + (onlyUnused ? " and _friendflag=0" : "") + ";";
        Cursor cur = db.rawQuery(sql, null);
        cur.moveToFirst();
        // Reads exactly getCount rows, starting from the first and advancing after each one, so an
        // empty result adds nothing.
        for (int i = 0; i < cur.getCount(); i++) {
            FriendEntry dr = readFriend(cur);
            friendList.add(dr);
            cur.moveToNext();
        }
        cur.close();
        db.close();
        return friendList;
    }

    /**
     * Returns null when no row matches. With more than one row for fid it shows the db_error toast
     * and still returns the first row. Leaves db open for the caller to close.
     */
    private static FriendEntry findFriend(Context c, SQLiteDatabase db, String fid) {
        FriendEntry dr = null;
        String sql = "select * from friendtable where _fid=?;";
        Cursor cur = db.rawQuery(sql, new String[] { fid });
        int totalRow = cur.getCount();
        if (totalRow >= 1) {
            cur.moveToFirst();
            dr = readFriend(cur);
        }
        cur.close();
        if (totalRow == 1)
            return dr;
        if (totalRow > 1) {
            Toast.makeText(c, R.string.db_error, Toast.LENGTH_SHORT).show();
            return dr;
        }
        return null;
    }

    public static synchronized FriendEntry getFriend(Context c, String fid) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        FriendEntry fe = findFriend(c, db, fid);
        db.close();
        return fe;
    }

    /**
     * Each column is read in its own try, so a missing or unreadable column keeps its default
     * without losing the others. The defaults are an empty string, or -1 for type and flag. Null
     * strings also become empty.
     */
    private static FriendEntry readFriend(Cursor cur) {
        String fid = "";
        try {
            fid = cur.getString(cur.getColumnIndex("_fid"));
        } catch (java.lang.Exception ex) {
        }
        if (fid == null)
            fid = "";
        String fname = "";
        try {
            fname = cur.getString(cur.getColumnIndex("_fname"));
        } catch (java.lang.Exception ex) {
        }
        if (fname == null)
            fname = "";
        int friendType = -1;
        try {
            friendType = cur.getInt(cur.getColumnIndex("_friendtype"));
        } catch (java.lang.Exception ex) {
        }
        int friendFlag = -1;
        try {
            friendFlag = cur.getInt(cur.getColumnIndex("_friendflag"));
        } catch (java.lang.Exception ex) {
        }
        FriendEntry fe = new FriendEntry(fid, fname, friendType, friendFlag);
        return fe;
    }

    public static synchronized void clearFriends(Context c) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        // Keeps rows whose _friendtype is 5 and deletes all the others.
        db.delete("friendtable", "_friendtype <> 5", null);
        db.close();
    }

    public static synchronized void saveFriend(Context c, String fid, String fname, int friendType, int friendFlag) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("_fid", fid);
        values.put("_fname", fname);
        values.put("_friendtype", friendType);
        values.put("_friendflag", friendFlag);

        FriendEntry fe = findFriend(c, db, fid);
        // Updates when a row with fid exists, and inserts when none exists or the update changed
        // no rows. Because of short-circuit evaluation the update is skipped when fe is null.
        if (fe == null || db.update("friendtable", values, "_fid=?", new String[] { fid }) == 0)
            db.insert("friendtable", null, values);
        db.close();
    }

    public static synchronized void deleteFriend(Context c, String fid) {
        // Passes fid to ShiftDao.deleteShiftsByUser before the friend row is removed; each step
        // uses its own database handle.
        ShiftDao.deleteShiftsByUser(c, fid);
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        db.delete("friendtable", "_fid=?", new String[] { fid });
        db.close();
    }
}
