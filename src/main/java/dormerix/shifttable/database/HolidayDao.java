/*
 * Loads, looks up, saves and deletes rows of holidaytable, keyed by the integer _hid, and builds a
 * Holiday from each row in readHoliday. getAllHolidays collects every row through fillHolidays.
 * The public saveHoliday unpacks a Holiday into the private overload, which calls findHoliday on
 * the same open database to choose between insert and update. Each public entry point opens its
 * own database and closes it before returning.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class HolidayDao {

    public static synchronized ArrayList<Holiday> getAllHolidays(Context c) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        ArrayList<Holiday> holidayList = new ArrayList<Holiday>();
        holidayList.clear();
        String sql = "select * from holidaytable;";
        Cursor cur = db.rawQuery(sql, null);
        fillHolidays(cur, holidayList);
        cur.close();
        db.close();
        return holidayList;
    }

    /**
     * Returns null if no row has hid. With duplicate rows it shows the db_error toast and returns
     * the first. The caller owns db and closes it.
     */
    private synchronized static Holiday findHoliday(Context c, SQLiteDatabase db, int hid) {
        Holiday h = null;
        String sql = "select * from holidaytable where _hid=" + hid + ";";
        Cursor cur = db.rawQuery(sql, null);
        int totalRow = cur.getCount();
        if (totalRow >= 1) {
            cur.moveToFirst();
            h = readHoliday(cur);
        }
        cur.close();
        if (totalRow == 1)
            return h;
        if (totalRow > 1) {
            Toast.makeText(c, R.string.db_error, Toast.LENGTH_SHORT).show();
            return h;
        }
        return null;
    }

    /**
     * Columns are read one try at a time, so a missing one keeps its default: hid -1, year 0,
     * udate -1, and empty strings, which also replace nulls.
     */
    private static Holiday readHoliday(Cursor cur) {
        int hid = -1;
        try {
            hid = cur.getInt(cur.getColumnIndex("_hid"));
        } catch (java.lang.Exception ex) {
        }
        String name = "";
        try {
            name = cur.getString(cur.getColumnIndex("_name"));
        } catch (java.lang.Exception ex) {
        }
        if (name == null)
            name = "";
        int year = 0;
        try {
            year = cur.getInt(cur.getColumnIndex("_year"));
        } catch (java.lang.Exception ex) {
        }
        int udate = -1;
        try {
            udate = cur.getInt(cur.getColumnIndex("_udate"));
        } catch (java.lang.Exception ex) {
        }
        String icon = "";
        try {
            icon = cur.getString(cur.getColumnIndex("_icon"));
        } catch (java.lang.Exception ex) {
        }
        if (icon == null)
            icon = "";
        String language = "";
        try {
            language = cur.getString(cur.getColumnIndex("_language"));
        } catch (java.lang.Exception ex) {
        }
        if (language == null)
            language = "";
        String country = "";
        try {
            country = cur.getString(cur.getColumnIndex("_country"));
        } catch (java.lang.Exception ex) {
        }
        if (country == null)
            country = "";
        return new Holiday(hid, name, year, udate, icon, language, country);
    }

    public static synchronized void deleteHoliday(Context c, int hid) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        // Deletes every row with this _hid; when nothing matches, nothing is deleted.
        db.delete("holidaytable", "_hid=" + hid, null);
        db.close();
    }

    /**
     * hid is written into _hid as given, so the row key is the caller's id. Example: hid 7 with no
     * row 7 inserts a new row 7; if row 7 exists, all seven columns are overwritten.
     */
    private synchronized static void saveHoliday(Context c, int hid, String name, int year, int udate, String icon,
            String language, String country) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_hid", hid);
        values.put("_name", name);
        values.put("_year", year);
        values.put("_udate", udate);
        values.put("_icon", icon);
        values.put("_language", language);
        values.put("_country", country);
        Holiday h = findHoliday(c, db, hid);
        if (h == null)
            db.insert("holidaytable", null, values);
        else
            db.update("holidaytable", values, "_hid=" + hid, null);
        db.close();
    }

    /**
     * Holiday.status is not passed on, so it is never stored.
     */
    public static void saveHoliday(Context c, Holiday h) {
        saveHoliday(c, h.id, h.name, h.year, h.udate, h.icon, h.language, h.country);
    }

    /**
     * The cursor must be fresh. It is moved to the first row and read getCount times, so an empty
     * result adds nothing.
     */
    private static void fillHolidays(Cursor cur, ArrayList<Holiday> holidayList) {
        cur.moveToFirst();
        for (int i = 0; i < cur.getCount(); i++) {
            Holiday h = readHoliday(cur);
            holidayList.add(h);
            cur.moveToNext();
        }
    }
}
