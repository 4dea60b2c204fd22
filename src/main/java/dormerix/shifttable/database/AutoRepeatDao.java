/*
 * Stores, per cid, which pid is linked to it in the patternautorepeattable table, with cid as the
 * lookup key and several cids able to share one pid. Every public method opens its own database
 * through ShiftDatabaseHelper, runs one query or write, and closes it before returning, so no
 * connection or cursor outlives a call. All public methods are static synchronized, so calls into
 * this class run one at a time. Rows become AutoRepeat objects through readRow, and multi-row
 * reads walk the cursor with fillList.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class AutoRepeatDao {

    /**
     * Save (create/update) by cid
     *
     * @return pid
     */
    public static synchronized long save(Context context, int cid, long pid) {
        // The existence check in findByCid and the insert or update below share this one open
        // connection, which is closed only after the write.
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Check if cid exist
        AutoRepeat autoRepeat = findByCid(context, db, cid);

        // Update db
        ContentValues cv = new ContentValues();
        cv.put("_cid", cid);
        cv.put("_pid", pid);

        // Upsert: with no row for this cid a new row is inserted; otherwise every row with this
        // cid gets the new pid, so duplicated cids are all rewritten rather than merged.
        if (autoRepeat == null) {
            db.insert("patternautorepeattable", null, cv);
        } else {
            db.update("patternautorepeattable", cv,
                    "_cid=" + cid, null);
        }

        db.close();

        // Returns the pid passed in unchanged, whether the row was inserted or updated.
        return pid;
    }

    /**
     * Get all
     */
    public static synchronized ArrayList<AutoRepeat> getAll(Context context) {
        ArrayList<AutoRepeat> allAutoRepeat = new ArrayList<>();
        allAutoRepeat.clear();

        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from patternautorepeattable;",
                null);
        // The list stays empty, not null, when the table has no rows.
        fillList(cursor, allAutoRepeat);

        cursor.close();
        db.close();

        return allAutoRepeat;
    }

    /**
     * Get by pid
     */
    public static synchronized ArrayList<AutoRepeat> getByPid(Context context, long pid) {
        ArrayList<AutoRepeat> allAutoRepeat = new ArrayList<>();
        allAutoRepeat.clear();

        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Matches every row with this pid, so a pid shared by several cids yields several entries,
        // in no order the query states.
        Cursor cursor = db.rawQuery("select * from patternautorepeattable" +
                " where _pid=" + pid + ";", null);
        fillList(cursor, allAutoRepeat);

        cursor.close();
        db.close();

        return allAutoRepeat;
    }

    /**
     * Get by cid
     */
    public static synchronized AutoRepeat getByCid(Context context, int cid) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Query
        Cursor cursor = db.rawQuery("select * from patternautorepeattable" +
                " where _cid=" + cid + ";", null);
        AutoRepeat autoRepeat = null;
        // Only exactly one match yields a result; zero rows and duplicate rows both return null,
        // unlike findByCid, which returns the first of duplicates.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            autoRepeat = readRow(cursor);
        }
        cursor.close();
        db.close();

        return autoRepeat;
    }

    /**
     * Find by cid
     */
    private static synchronized AutoRepeat findByCid(Context context, SQLiteDatabase db, int cid) {
        // Runs on the caller's open database and leaves it open for the caller to close.
        Cursor cursor = db.rawQuery("select * from patternautorepeattable" +
                " where _cid=" + cid + ";", null);
        int count = cursor.getCount();
        AutoRepeat result = null;
        if (count >= 1) {
            cursor.moveToFirst();
            result = readRow(cursor);
        }
        cursor.close();

        // With duplicates, a short db_error toast is shown but the first row is still returned, so
        // save takes its update branch instead of inserting another copy.
        if (count == 1) {
            // normal
            return result;
        } else if (count > 1) {
            // Table error
            Toast.makeText(context, R.string.db_error, Toast.LENGTH_SHORT).show();
            return result;
        } else {
            // new
            return null;
        }
    }

    /**
     * Read a row from Cursor
     */
    private static AutoRepeat readRow(Cursor cursor) {
        int cid;
        long pid;

        // cid
        try {
            // If reading the column throws, cid falls back to 0 instead of failing the whole read;
            // pid below does the same.
            cid = cursor.getInt(cursor.getColumnIndex("_cid"));
        } catch (Exception e) {
            cid = 0;
        }

        // pid
        try {
            pid = cursor.getLong(cursor.getColumnIndex("_pid"));
        } catch (Exception e) {
            pid = 0;
        }

        return new AutoRepeat(cid, pid);
    }

    /**
     * Set list from cursor
     */
    private static void fillList(Cursor cursor, ArrayList<AutoRepeat> allAutoRepeat) {
        // Loop cursor
        cursor.moveToFirst();
        // After moveToFirst the loop runs getCount times, so an empty cursor adds nothing and each
        // row is read once in cursor order.
        for (int i = 0; i < cursor.getCount(); i++) {
            AutoRepeat autoRepeat = readRow(cursor);
            allAutoRepeat.add(autoRepeat);
            cursor.moveToNext();
        }
    }

    /**
     * Delete
     */
    public static synchronized void deleteByCid(Context context, int cid) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Removes every row with this cid, duplicates included; no match is a silent no-op.
        db.delete("patternautorepeattable",
                "_cid=" + cid, null);

        db.close();
    }

    /**
     * Delete by pid
     */
    public static synchronized void deleteByPid(Context context, long pid) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Removes all cids linked to this pid in one statement.
        db.delete("patternautorepeattable",
                "_pid=" + pid, null);

        db.close();
    }
}
