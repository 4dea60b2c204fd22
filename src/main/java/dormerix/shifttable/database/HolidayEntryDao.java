/*
 * Reads, writes and deletes rows of the holidayentry table, where each row is identified by the
 * pair of _hid and _date. Each public method opens a new ShiftDatabaseHelper, takes a writable
 * database and closes it before returning, while the private helpers work on the database or
 * cursor handed to them. saveHolidayEntry first looks the pair up through findHolidayEntry and
 * then chooses between insert and update. Every row read is turned into a HolidayEntry by
 * readHolidayEntry, through fillHolidayEntries when a list is built.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class HolidayEntryDao {

    /**
     * Returns every holiday entry on the given date, for any _hid, or an empty list when none
     * match.
     */
    public static synchronized ArrayList<HolidayEntry> getHolidayEntries(Context c, int udate) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        String sql = "select * from holidayentry where _date=" + udate + ";";
        Cursor cur = db.rawQuery(sql, null);
        ArrayList<HolidayEntry> entryList = new ArrayList<HolidayEntry>();
        entryList.clear();
        fillHolidayEntries(cur, entryList);
        cur.close();
        db.close();
        return entryList;
    }

    /**
     * Uses the caller's open database and leaves it open. Returns the first matching row when one
     * or more rows match, and also shows the db_error toast when there are several. Returns null
     * when none match.
     */
    private static synchronized HolidayEntry findHolidayEntry(Context c, SQLiteDatabase db, int hid,
            int udate) {
        HolidayEntry he = null;
        String sql = "select * from holidayentry where _hid=" + hid + " and _date=" + udate
                + ";";
        Cursor cur = db.rawQuery(sql, null);
        int totalRow = cur.getCount();
        if (totalRow >= 1) {
            cur.moveToFirst();
            he = readHolidayEntry(cur);
        }
        cur.close();
        if (totalRow == 1)
            return he;
        if (totalRow > 1) {
            Toast.makeText(c, R.string.db_error, Toast.LENGTH_SHORT).show();
            return he;
        }
        return null;
    }

    /**
     * Each column is read in its own try block, so a read that throws keeps that field's default
     * (-1 for the ints, "" for the strings). A stored null string also becomes "".
     */
    private static HolidayEntry readHolidayEntry(Cursor cur) {
        int hid = -1;
        try {
            hid = cur.getInt(cur.getColumnIndex("_hid"));
        } catch (java.lang.Exception ex) {
        }
        int udate = -1;
        try {
            udate = cur.getInt(cur.getColumnIndex("_date"));
        } catch (java.lang.Exception ex) {
        }
        String name = "";
        try {
            name = cur.getString(cur.getColumnIndex("_name"));
        } catch (java.lang.Exception ex) {
        }
        if (name == null)
            name = "";
        String iconsrc = "";
        try {
            iconsrc = cur.getString(cur.getColumnIndex("_iconsrc"));
        } catch (java.lang.Exception ex) {
        }
        if (iconsrc == null)
            iconsrc = "";
        return new HolidayEntry(hid, udate, name, iconsrc);
    }

    public static synchronized void saveHolidayEntry(Context c, int hid, int udate, String name, String iconsrc) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_hid", hid);
        values.put("_date", udate);
        values.put("_name", name);
        values.put("_iconsrc", iconsrc);
        // The lookup must run before the write: insert only when no row has this hid and date,
        // otherwise update the rows matching the same pair.
        HolidayEntry he = findHolidayEntry(c, db, hid, udate);
        if (he == null)
            db.insert("holidayentry", null, values);
        else
            db.update("holidayentry", values, "_date=" + udate + " and _hid=" + hid, null);
        db.close();
    }

    /**
     * Walks the cursor from the first row, once per counted row. On an empty cursor the loop body
     * never runs.
     */
    private static void fillHolidayEntries(Cursor cur, ArrayList<HolidayEntry> entryList) {
        cur.moveToFirst();
        for (int i = 0; i < cur.getCount(); i++) {
            HolidayEntry he = readHolidayEntry(cur);
            entryList.add(he);
            cur.moveToNext();
        }
    }

    /**
     * Removes the rows of this hid on every date, not on a single date.
     */
    public static synchronized void deleteHolidayEntries(Context c, int hid) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        db.delete("holidayentry", "_hid=" + hid, null);
        db.close();
    }
}
