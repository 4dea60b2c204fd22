/*
 * Reads and writes the rows of patterncontenttable, each holding a pid, an order position and a
 * shift. Every method opens its own database through ShiftDatabaseHelper, runs its statements and
 * closes it again, and all are static synchronized, so calls from different threads run one at a
 * time. getPids lists the stored pids, getContents rebuilds one pattern as PatternItems,
 * saveContents replaces a pid's rows and deleteByPid removes them.
 */
package dormerix.shifttable.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.shiftpattern.PatternItem;

/**
 * Access to the shifts stored in patterncontenttable
 */
public class PatternContentDao {

    /**
     * Get all pids
     */
    public static synchronized ArrayList<Long> getPids(Context context) {
        ArrayList<Long> result = new ArrayList<>();

        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from patterncontenttable" +
                ";", null);

        // Starting lastPid at -1 means a first row whose pid is unreadable (also -1) is not added.
        long pid = -1, lastPid = -1;
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            // pid
            try {
                pid = cursor.getLong(cursor.getColumnIndex("_pid"));
            } catch (Exception e) {
                pid = -1;
            }

            // Only a change from the previous row adds a pid, so rows with pids 3, 3, 5 give [3,
            // 5].
            if (pid != lastPid) {
                result.add(pid);
                lastPid = pid;
            }

            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Get by pid, contents are in ascending order
     */
    public static synchronized ArrayList<PatternItem> getContents(Context context, long pid) {
        ArrayList<PatternItem> result = new ArrayList<>();

        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The SQL sorts rows by _order, so the list comes back in pattern order.
        Cursor cursor = db.rawQuery("select * from patterncontenttable" +
                " where _pid=" + pid + " order by " +
                "_order asc;", null);

        int order, shift;
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            // shift (rest when unreadable)
            try {
                shift = cursor.getInt(cursor.getColumnIndex("_shift"));
            } catch (Exception e) {
                // An unreadable shift is read as a rest day, so the pattern keeps its length.
                shift = Constant.SHIFT_REST;
            }

            // order
            try {
                order = cursor.getInt(cursor.getColumnIndex("_order"));
            } catch (Exception e) {
                // An unreadable order becomes Integer.MAX_VALUE, but the item keeps its place from
                // the SQL ordering.
                order = Integer.MAX_VALUE;
            }

            result.add(new PatternItem(order, shift));

            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Save contents (delete contents with this pid first)
     */
    public static synchronized void saveContents(Context context, long pid, ArrayList<PatternItem> shiftPattern) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Delete old shiftPattern
        db.delete("patterncontenttable",
                "_pid=" + pid, null);

        // Save new shiftPattern
        db.beginTransaction();

        // All inserts run in one transaction, and each VALUES list is written as pid, order, shift
        // in the table's column order.
        for (int i = 0; i < shiftPattern.size(); i++) {
            PatternItem patternItem = shiftPattern.get(i);
            db.execSQL("INSERT INTO patterncontenttable" +
                    " VALUES (" + pid + ", " + patternItem.order + ", " + patternItem.shift + ");");
        }

        // Without setTransactionSuccessful, endTransaction would roll back every insert.
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Delete
     */
    public static synchronized void deleteByPid(Context context, long pid) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("patterncontenttable",
                "_pid=" + pid, null);

        db.close();
    }
}
