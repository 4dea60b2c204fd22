/*
 * Static, synchronized access to the "customizedtable" SQLite table of shifts. Methods that open
 * their own database through ShiftDatabaseHelper close it before returning; getShiftList,
 * insertIfAbsent, nextShiftId and initDefaultShifts instead work on a database the caller passes
 * in and leave it open. Every row is turned into a ShiftEntry by readShift, which puts a default
 * in place of any column it cannot read. initDefaultShifts seeds a fixed set of shifts chosen by a
 * stored preference and then removes that preference.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class ShiftEntryDao {
    /**
     * Sets _note on every row whose _shift matches, and returns the given shift even when no row
     * matched.
     */
    public synchronized static int setShiftNote(Context context, int shift, String note) {
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_note", note);

        db.update("customizedtable", values, "_shift=" + shift, null);
        db.close();
        return shift;
    }

    public synchronized static int addShift(Context context, String name, int color, int shiftId) {
        // Formats the ARGB int as eight uppercase hex digits, e.g. 0xFF0000FF becomes "#FF0000FF",
        // the form readShift later checks with Color.parseColor.
        String cc = String.format("#%08X", (0xFFFFFFFF & color));
        // A new shift gets -1 as its id, so saveShift allocates one; it is stored with _show 1 and
        // no start or end time, and its order of Integer.MAX_VALUE sorts it after the existing
        // shifts in getShiftList.
        return saveShift(context, name, cc, shiftId, 1, -1, -1, Integer.MAX_VALUE);
    }

    /**
     * Upserts one row keyed by _shift and returns the id that was written; the hide argument is
     * stored in the _show column.
     */
    public synchronized static int saveShift(Context context, String name, String color, int shiftId, int hide, int starttime, int endtime, int order) {
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_shiftname", name);
        values.put("_color", color);
        values.put("_shift", shiftId);
        values.put("_show", hide);
        values.put("_starttime", starttime);
        values.put("_endtime", endtime);
        values.put("_order", order);

        int id = shiftId;
        if (shiftId == -1) {
            // -1 means a new shift: allocate the next free id
            id = nextShiftId(db);
            values.put("_shift", id);
            db.insert("customizedtable", null, values);
        } else if (db.update("customizedtable", values, "_shift=" + id, null) == 0) {
            db.insert("customizedtable", null, values);
        }
        db.close();
        return id;
    }

    /**
     * Inserts only when no row has this _shift, so rows that already exist are never overwritten.
     * Returns the shift id whether or not an insert happened, or -1 if the query threw.
     */
    private synchronized static int insertIfAbsent(SQLiteDatabase db, ContentValues values, int shift) {
        int ret = -1;
        try {
            String sql = "select * from customizedtable where _shift=" + shift + ";";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() == 0) {
                db.insert("customizedtable", null, values);
            }
            cursor.close();
            ret = shift;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Maps each row by its shift id; when two rows share a _shift, the later row replaces the
     * earlier one.
     */
    public synchronized static SparseArray<ShiftEntry> getShiftMap(Context context) {
        SparseArray<ShiftEntry> map = new SparseArray<ShiftEntry>();
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();
        String sql = "select * from customizedtable;";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        // The loop runs getCount times after moveToFirst, so an empty table gives an empty map.
        for (int i = 0; i < cursor.getCount(); i++) {
            ShiftEntry shiftItem = readShift(cursor);
            map.put(shiftItem.id, shiftItem);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return map;
    }

    /**
     * The caller owns db and must close it.
     */
    public synchronized static ArrayList<ShiftEntry> getShiftList(SQLiteDatabase db) {
        ArrayList<ShiftEntry> shiftItems = new ArrayList<ShiftEntry>();
        shiftItems.clear();
        String sql = "select * from customizedtable order by _order asc;";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            ShiftEntry shiftItem = readShift(cursor);
            shiftItems.add(shiftItem);
            cursor.moveToNext();
        }
        cursor.close();

        // renumber the order by list position
        for (int i = 0; i < shiftItems.size(); i++) {
            // The renumbering happens only in memory and the database keeps its stored _order,
            // e.g. stored orders 0, 1 and MAX_VALUE come back as 0, 1 and 2.
            shiftItems.get(i).order = i;
        }
        return shiftItems;
    }

    /**
     * Each column is read in its own try, so a missing or unreadable column resets only that field
     * to its default and the rest of the row still loads.
     */
    private static ShiftEntry readShift(Cursor cursor) {
        String s = "";
        try {
            s = cursor.getString(cursor.getColumnIndex("_shiftname"));
        } catch (Exception e) {
        }
        if (s == null) s = "";
        String name = s;

        try {
            s = cursor.getString(cursor.getColumnIndex("_color"));
            // Color.parseColor throws on a string it cannot parse, which replaces the stored value
            // with transparent "#00000000".
            Color.parseColor(s);
        } catch (Exception e) {
            s = "#00000000";
        }
        if (s == null) s = "#00000000";
        String color = s;

        int shift = -1;
        try {
            shift = cursor.getInt(cursor.getColumnIndex("_shift"));
        } catch (Exception e) {
        }

        int hide = 0;
        try {
            hide = cursor.getInt(cursor.getColumnIndex("_show"));
        } catch (Exception e) {
        }

        int starttime = -1;
        try {
            starttime = cursor.getInt(cursor.getColumnIndex("_starttime"));
        } catch (Exception e) {
        }

        int endtime = -1;
        try {
            endtime = cursor.getInt(cursor.getColumnIndex("_endtime"));
        } catch (Exception e) {
        }

        // A row whose order cannot be read defaults to Integer.MAX_VALUE, the same value addShift
        // uses, so it sorts last.
        int order = Integer.MAX_VALUE;
        try {
            order = cursor.getInt(cursor.getColumnIndex("_order"));
        } catch (Exception e) {
        }
        
        s = "";
        try {
            s = cursor.getString(cursor.getColumnIndex("_note"));
        } catch (Exception e) {
        }
        if (s == null) s = "";
        String note = s;

        ShiftEntry shiftItem = new ShiftEntry(name, color, shift, hide, starttime, endtime, order, note);
        return shiftItem;
    }

    public synchronized static void deleteShift(Context context, int id) {
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        // Removes every row with that _shift.
        db.delete("customizedtable", "_shift=" + id, null);
        db.close();
    }

    /**
     * Type 1, which is also the result when the preference is missing, seeds four shifts with ids
     * 1, 3, 4 and 2; type 2 seeds ids 1 and 2; any other type seeds nothing.
     */
    public synchronized static void initDefaultShifts(Context context, SQLiteDatabase db) {
        SharedPreferences prefs = context.getSharedPreferences("PREF_FILE", 0);
        int shiftType = prefs.getInt("PREF_SHIFT_TYPE", 1);
        ContentValues values;
        if (shiftType == 1) {
            values = new ContentValues();
            values.put("_shiftname", context.getString(R.string.shift_day));
            // No _order is put for this row, so it gets the column's default.
            values.put("_color", "#5000FFFF");
            values.put("_shift", 1);
            values.put("_show", 0);
            values.put("_starttime", -1);
            values.put("_endtime", -1);
            insertIfAbsent(db, values, 1);

            values = new ContentValues();
            values.put("_shiftname", context.getString(R.string.shift_later));
            values.put("_color", "#50CD8500");
            values.put("_shift", 3);
            values.put("_show", 0);
            values.put("_starttime", -1);
            values.put("_endtime", -1);
            values.put("_order", 0);
            insertIfAbsent(db, values, 3);

            values = new ContentValues();
            values.put("_shiftname", context.getString(R.string.shift_graveyard));
            values.put("_color", "#509A32CD");
            values.put("_shift", 4);
            values.put("_show", 0);
            values.put("_starttime", -1);
            values.put("_endtime", -1);
            values.put("_order", 1);
            insertIfAbsent(db, values, 4);

            values = new ContentValues();
            values.put("_shiftname", context.getString(R.string.shift_night));
            values.put("_color", "#509A32CD");
            values.put("_shift", 2);
            values.put("_show", 0);
            // The night shift is the only default row that has a start and end time set.
            values.put("_starttime", 2300);
            values.put("_endtime", 700);
            values.put("_order", 2);
            insertIfAbsent(db, values, 2);
        } else if (shiftType == 2) {
            values = new ContentValues();
            values.put("_shiftname", context.getString(R.string.shift_day));
            values.put("_color", "#5000FFFF");
            values.put("_shift", 1);
            values.put("_show", 0);
            values.put("_starttime", -1);
            values.put("_endtime", -1);
            values.put("_order", 0);
            insertIfAbsent(db, values, 1);

            values = new ContentValues();
            values.put("_shiftname", context.getString(R.string.shift_night));
            values.put("_color", "#509A32CD");
            values.put("_shift", 2);
            values.put("_show", 0);
            values.put("_starttime", 2300);
            values.put("_endtime", 700);
            values.put("_order", 1);
            insertIfAbsent(db, values, 2);
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Once the preference is removed, a later call reads the default of 1 and seeds whichever
        // type 1 shifts are still absent.
        editor.remove("PREF_SHIFT_TYPE");
        // commit writes synchronously, so the removal is stored before this method returns.
        editor.commit();
    }

    // user-created shifts get ids from 100 upwards
    private static int nextShiftId(SQLiteDatabase db) {
        int id = 100;
        try {
            String sql = "select MAX(_shift) from customizedtable;";
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            id = cursor.getInt(0);
            cursor.close();

            // An empty table or a highest id below 100 gives 100, and otherwise the highest id
            // plus one, e.g. a maximum of 3 gives 100 and a maximum of 104 gives 105; any
            // exception also falls back to 100.
            if (id < 100) {
                id = 100;
            } else {
                id++;
            }
        } catch (Exception e) {
            id = 100;
        }
        return id;
    }

    /**
     * Opens its own database around getShiftList and closes it after the list is built.
     */
    public synchronized static ArrayList<ShiftEntry> getShifts(Context context) {
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();
        ArrayList<ShiftEntry> shifts = getShiftList(db);
        db.close();
        return shifts;
    }

    /**
     * Returns null when no row matches. When several rows match, the first is returned and a short
     * Toast shows the db_error string.
     */
    public synchronized static ShiftEntry getShift(Context context, int id) {
        ShiftEntry shift = null;
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();
        String sql = "select * from customizedtable where _shift=" + id + ";";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        if (count >= 1) {
            shift = readShift(cursor);
        }
        if (count > 1) {
            Toast.makeText(context, R.string.db_error, Toast.LENGTH_SHORT).show();
        }
        cursor.close();
        db.close();
        return shift;
    }
}
