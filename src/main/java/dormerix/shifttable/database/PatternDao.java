/*
 * Creates, edits, lists and deletes patterns in patterntable, each row holding a pid, a name, a
 * start and end date value and a cid. New patterns get their pid from nextPid, the current largest
 * pid plus one, read on the same connection just before the insert. Every public method opens and
 * closes its own database and all are static synchronized, so the max lookup and the insert cannot
 * interleave with another call into this class. Rows become PatternData through readRow, which
 * substitutes defaults for unreadable columns.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PatternDao {

    /**
     * Save (create if pid is 0, else update)
     *
     * @return pid
     */
    public static synchronized long save(Context context, long pid, int startDate, int endDate, String name, int cid) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Update db
        ContentValues cv = new ContentValues();
        cv.put("_name", name);

        // Sort dates
        if (startDate > endDate) {
            int temp = startDate;
            startDate = endDate;
            endDate = temp;
        }

        cv.put("_startdate", startDate);
        cv.put("_enddate", endDate);
        cv.put("_cid", cid);

        // A pid of 0 requests a new pattern; any other value updates that pattern's row, and a pid
        // with no row changes nothing and creates nothing.
        if (pid == 0) {
            // new pattern
            pid = nextPid(db);
            cv.put("_pid", pid);
            db.insert("patterntable", null, cv);
        } else {
            // edit old pattern
            db.update("patterntable", cv,
                    "_pid=" + pid, null);
        }

        db.close();

        // Returns the newly assigned pid for a new pattern, or the given pid after an edit.
        return pid;
    }

    /**
     * Get next pid (largest pid + 1)
     */
    private static long nextPid(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select MAX(_pid) from " +
                "patterntable;", null);
        cursor.moveToFirst();
        // With pids 1, 2 and 7 present the maximum is 7 and the next pid is 8; gaps left by
        // deletions are not reused.
        long maxId = cursor.getLong(0);
        cursor.close();
        return maxId + 1;
    }

    /**
     * Get by pid
     */
    public static synchronized PatternData getByPid(Context context, long pid) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Query
        Cursor cursor = db.rawQuery("select * from patterntable" +
                " where _pid=" + pid + ";", null);
        PatternData patternData = null;
        // Returns null unless exactly one row has this pid.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            patternData = readRow(cursor);
        }
        cursor.close();
        db.close();

        return patternData;
    }

    /**
     * Get all
     */
    public static synchronized ArrayList<PatternData> getAll(Context context) {
        ArrayList<PatternData> allPatternData = new ArrayList<>();
        allPatternData.clear();

        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Sorted by ascending pid.
        Cursor cursor = db.rawQuery("select * from patterntable" +
                " order by _pid asc;", null);
        fillList(cursor, allPatternData);

        cursor.close();
        db.close();

        return allPatternData;
    }

    /**
     * Read a row from Cursor
     */
    private static PatternData readRow(Cursor cursor) {
        long pid;
        int startDate;
        int endDate;
        String name;
        int cid;

        // pid
        try {
            pid = cursor.getLong(cursor.getColumnIndex("_pid"));
        } catch (Exception e) {
            pid = 0;
        }

        // startDate
        try {
            startDate = cursor.getInt(cursor.getColumnIndex("_startdate"));
        } catch (Exception e) {
            startDate = 0;
        }

        // endDate
        try {
            endDate = cursor.getInt(cursor.getColumnIndex("_enddate"));
        } catch (Exception e) {
            endDate = 0;
        }

        // name
        try {
            name = cursor.getString(cursor.getColumnIndex("_name"));
        } catch (Exception e) {
            name = "";
        }
        // Null names become empty strings so callers never receive null.
        if (name == null) {
            name = "";
        }

        // cid
        try {
            cid = cursor.getInt(cursor.getColumnIndex("_cid"));
        } catch (Exception e) {
            // An unreadable cid defaults to 1, unlike the 0 defaults of the other numeric fields.
            cid = 1;
        }

        return new PatternData(pid, startDate, endDate, name, cid);
    }

    /**
     * Set list from cursor
     */
    private static void fillList(Cursor cursor, ArrayList<PatternData> allPatterns) {
        // Loop cursor
        cursor.moveToFirst();
        // After moveToFirst the loop runs getCount times, so an empty cursor adds nothing and each
        // row is read once.
        for (int i = 0; i < cursor.getCount(); i++) {
            PatternData pattern = readRow(cursor);
            allPatterns.add(pattern);
            cursor.moveToNext();
        }
    }

    /**
     * Delete
     */
    public static synchronized void deleteByCid(Context context, int cid) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Deletes every pattern with this cid; rows in patternautorepeattable that refer to those
        // pids are not touched by this call.
        db.delete("patterntable",
                "_cid=" + cid, null);

        db.close();
    }

    /**
     * Delete by pid
     */
    public static synchronized void deleteByPid(Context context, long pid) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("patterntable",
                "_pid=" + pid, null);

        db.close();
    }
}
