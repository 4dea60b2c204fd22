/*
 * Static, synchronized access to "shifthourtable", which stores an hour and a minute per shift id.
 * Each method opens its own writable database through ShiftDatabaseHelper and closes it before
 * returning. readShiftHour turns a row into a ShiftHour, and saveShiftHour upserts a row keyed by
 * _shift.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ShiftHourDao {
    /**
     * Returns the rows sorted ascending by _shift, and an empty list when the table has no rows.
     */
    public synchronized static ArrayList<ShiftHour> getShiftHours(Context context) {
        ArrayList<ShiftHour> shifthours = new ArrayList<ShiftHour>();
        shifthours.clear();

        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();
        String sql = "select * from shifthourtable order by _shift asc;";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            ShiftHour hour = readShiftHour(cursor);
            shifthours.add(hour);
            cursor.moveToNext();
        }
        cursor.close();

        db.close();
        return shifthours;
    }

    /**
     * Each column is read in its own try, so a column that cannot be read leaves -1 in that field
     * alone.
     */
    private static ShiftHour readShiftHour(Cursor cursor) {
        int shift = -1;
        try {
            shift = cursor.getInt(cursor.getColumnIndex("_shift"));
        } catch (Exception e) {
        }
        int hour = -1;
        try {
            hour = cursor.getInt(cursor.getColumnIndex("_hour"));
        } catch (Exception e) {
        }
        int minute = -1;
        try {
            minute = cursor.getInt(cursor.getColumnIndex("_minute"));
        } catch (Exception e) {
        }
        ShiftHour shifthour = new ShiftHour(shift, hour, minute);
        return shifthour;
    }

    public synchronized static void deleteShiftHour(Context context, int id) {
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        // Removes every hour row for that shift id.
        db.delete("shifthourtable", "_shift=" + id, null);
        db.close();
    }

    public synchronized static void saveShiftHour(Context context, int shift, int hour, int minute) {
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_shift", shift);
        values.put("_hour", hour);
        values.put("_minute", minute);

        // The update runs first and an insert follows only when no row matched, so saving the same
        // shift again replaces its hour and minute instead of adding a second row.
        if (db.update("shifthourtable", values, "_shift=" + shift, null) == 0) {
            db.insert("shifthourtable", null, values);
        }
        db.close();
    }
}
