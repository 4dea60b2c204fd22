/*
 * Stores and queries rows of shifttable, where an empty _uid marks the device's own shifts and
 * other values belong to other users. Most public methods open a new ShiftDatabaseHelper, take a
 * writable database and close it before returning. getAllShifts uses a database passed in instead,
 * and the private findShiftId uses its caller's database. Every query result goes through
 * fillShifts and readShift to become ShiftRecord objects. Date ranges are filtered by comparing
 * the integer _date keys, and getMonthShifts and clearOldShifts build those keys with
 * ShiftUtils.toDateKey. deleteCustomShifts also deletes rows of notetable linked by _shiftid.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.cloud.ShiftSnapshot;

public class ShiftDao {

    /**
     * A negative shiftId inserts a row and returns the id that insert reports. Any other id
     * updates that row and is returned unchanged.
     */
    public static synchronized long saveShift(Context c, long shiftId, int yyyymmdd, int shift, String uid, int textColor,
            int sid, int categoryId) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_date", yyyymmdd);
        values.put("_shift", shift);
        values.put("_uid", uid);
        values.put("_textcolor", textColor);
        values.put("_sid", sid);
        values.put("_cid", categoryId);
        long ret = shiftId;
        if (shiftId < 0)
            ret = db.insert("shifttable", null, values);
        else
            db.update("shifttable", values, "_shiftid=" + shiftId, null);
        db.close();
        return ret;
    }

    /**
     * Matches date and category in the SQL text and binds uid as a query argument. Returns -1 when
     * nothing matches, and the first row's id when one or more rows match. When there are several,
     * it also shows the db_error toast. The caller's database is left open.
     */
    private static synchronized long findShiftId(Context c, SQLiteDatabase db, int yyyymmdd, String uid,
            int categoryId) {
        String sql = "select * from shifttable where _date=" + yyyymmdd + " and _cid=" + categoryId + " and _uid=?;";
        ShiftRecord sr = null;
        Cursor cur = db.rawQuery(sql, new String[] { uid });
        int totalRow = cur.getCount();
        if (totalRow >= 1) {
            cur.moveToFirst();
            sr = readShift(cur);
        }
        cur.close();
        if (totalRow == 1)
            return sr.shiftId;
        if (totalRow > 1) {
            Toast.makeText(c, R.string.db_error, Toast.LENGTH_SHORT).show();
            return sr.shiftId;
        }
        return -1;
    }

    /**
     * Returns only the device's own shifts on that date, in the order the query yields them.
     */
    public static synchronized ArrayList<ShiftRecord> getShiftsByDate(Context c, int date) {
        ArrayList<ShiftRecord> shiftList = new ArrayList<ShiftRecord>();
        shiftList.clear();
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        String sql = "select * from shifttable where _date=" + date + " and _uid='';";
        Cursor cur = db.rawQuery(sql, null);
        fillShifts(cur, shiftList);
        cur.close();
        db.close();
        return shiftList;
    }

    /**
     * Both ends of the range are inclusive, and results are sorted by ascending date for the given
     * uid.
     */
    public static synchronized ArrayList<ShiftRecord> getShiftsInRange(Context c, int from, int to, String uid) {
        ArrayList<ShiftRecord> shiftList = new ArrayList<ShiftRecord>();
        shiftList.clear();
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        String sql = "select * from shifttable where _date>=" + from + " and _date<="
                + to + " and _uid=? order by _date asc;";
        Cursor cur = db.rawQuery(sql, new String[] { uid });
        fillShifts(cur, shiftList);
        cur.close();
        db.close();
        return shiftList;
    }

    /**
     * closeDb lets a caller that still needs the database keep it open after the read.
     */
    public static synchronized ArrayList<ShiftRecord> getAllShifts(SQLiteDatabase db, boolean closeDb) {
        ArrayList<ShiftRecord> shiftList = new ArrayList<ShiftRecord>();
        shiftList.clear();
        String sql = "select * from shifttable;";
        Cursor cur = db.rawQuery(sql, null);
        fillShifts(cur, shiftList);
        cur.close();
        if (closeDb)
            db.close();
        return shiftList;
    }

    /**
     * Each column has its own try block, so a read that throws keeps its default: -1 for ids and
     * shift, "" for uid, black text, _sid 0, category 1.
     */
    private static ShiftRecord readShift(Cursor cur) {
        long shiftId = -1;
        try {
            shiftId = cur.getInt(cur.getColumnIndex("_shiftid"));
        } catch (java.lang.Exception ex) {
        }
        int yyyymmdd = -1;
        try {
            yyyymmdd = cur.getInt(cur.getColumnIndex("_date"));
        } catch (java.lang.Exception ex) {
        }
        String uid = "";
        try {
            uid = cur.getString(cur.getColumnIndex("_uid"));
        } catch (java.lang.Exception ex) {
        }
        if (uid == null)
            uid = "";
        int shift = -1;
        try {
            shift = cur.getInt(cur.getColumnIndex("_shift"));
        } catch (java.lang.Exception ex) {
        }
        // A stored 0 (fully transparent) also reads back as black, so it cannot be told apart from
        // a missing colour.
        int textColor = Color.BLACK;
        try {
            textColor = cur.getInt(cur.getColumnIndex("_textcolor"));
        } catch (java.lang.Exception ex) {
        }
        if (textColor == 0)
            textColor = Color.BLACK;
        int sid = 0;
        try {
            sid = cur.getInt(cur.getColumnIndex("_sid"));
        } catch (java.lang.Exception ex) {
        }
        int categoryId = 1;
        try {
            categoryId = cur.getInt(cur.getColumnIndex("_cid"));
        } catch (java.lang.Exception ex) {
        }
        ShiftRecord sr = new ShiftRecord(shiftId, yyyymmdd, shift, uid, textColor, sid, categoryId);
        return sr;
    }

    /**
     * Resets _sid to 0 on every row of the table, for all users.
     */
    public static synchronized void clearShiftIds(Context c) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_sid", 0);
        db.update("shifttable", values, null, null);
        db.close();
    }

    /**
     * Unlike most methods here this one is not synchronized. A new row gets black text and _sid 0.
     * An update leaves the stored _textcolor and _sid as they are, because the values do not
     * contain them.
     */
    public static void saveOrUpdateShift(Context c, int yyyymmdd, int shift, String uid, int categoryId) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        long shiftId = findShiftId(c, db, yyyymmdd, uid, categoryId);
        ContentValues values = new ContentValues();
        values.put("_date", yyyymmdd);
        values.put("_shift", shift);
        values.put("_uid", uid);
        values.put("_cid", categoryId);
        if (shiftId == -1) {
            values.put("_textcolor", Color.BLACK);
            values.put("_sid", 0);
            db.insert("shifttable", null, values);
        } else
            db.update("shifttable", values, "_shiftid=" + shiftId, null);
        db.close();
    }

    public static synchronized void deleteShift(Context c, long shiftId) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        db.delete("shifttable", "_shiftid=" + shiftId, null);
        db.close();
    }

    /**
     * Removes every row of that uid on all dates.
     */
    public static synchronized void deleteShiftsByUser(Context c, String fid) {
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        db.delete("shifttable", "_uid=?", new String[] { fid });
        db.close();
    }

    /**
     * Walks the cursor from the first row, once per counted row. An empty cursor adds nothing.
     */
    private static void fillShifts(Cursor cur, ArrayList<ShiftRecord> shiftList) {
        cur.moveToFirst();
        for (int i = 0; i < cur.getCount(); i++) {
            ShiftRecord sr = readShift(cur);
            shiftList.add(sr);
            cur.moveToNext();
        }
    }

    /**
     * Includes every user on that date, sorted by uid, so the own shifts with an empty uid come
     * first.
     */
    public static synchronized ArrayList<ShiftRecord> getShiftsByDateOrdered(Context c, int date) {
        ArrayList<ShiftRecord> shiftList = new ArrayList<ShiftRecord>();
        shiftList.clear();
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        String sql = "select * from shifttable where _date=" + date + " order by _uid asc;";
        Cursor cur = db.rawQuery(sql, null);
        fillShifts(cur, shiftList);
        cur.close();
        db.close();
        return shiftList;
    }

    /**
     * The start date is inclusive, and only the device's own shifts are returned.
     */
    public static synchronized ArrayList<ShiftRecord> getShiftsFromDate(Context c, long fromDate) {
        ArrayList<ShiftRecord> shiftList = new ArrayList<ShiftRecord>();
        shiftList.clear();
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        String sql = "select * from shifttable where _date>=" + fromDate + " and _uid='';";
        Cursor cur = db.rawQuery(sql, null);
        fillShifts(cur, shiftList);
        cur.close();
        db.close();
        return shiftList;
    }

    // Deletes the own shifts with _cid above 1, together with their notes
    public static synchronized void deleteCustomShifts(Context c) {
        // getCustomShifts opens and closes its own database, so its list is complete before a
        // second database is opened here. The notes are removed first, while their shift ids are
        // still known.
        ArrayList<ShiftRecord> shiftList = getCustomShifts(c);
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        for (int i = 0; i < shiftList.size(); i++) {
            ShiftRecord cs = shiftList.get(i);
            db.delete("notetable", "_shiftid=" + cs.shiftId, null);
        }
        // This uses the same filter as getCustomShifts, so the notes removed above belong exactly
        // to the rows removed here.
        db.delete("shifttable", "_cid> 1 and _uid=''", null);
        db.close();
    }

    /**
     * Returns the own shifts in a three-month window, with startDate as the day of month on which
     * periods begin. Example with startDate 15: on the 10th of March the window is from January 15
     * to April 15. On the 20th of March it is from February 15 to May 15.
     */
    public static synchronized ShiftSnapshot getMonthShifts(Context c, int startDate) {
        ArrayList<ShiftRecord> shiftList = new ArrayList<ShiftRecord>();
        shiftList.clear();
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        Calendar cal = Calendar.getInstance();
        // Before startDate in the current month, the current period began last month, so step back
        // one extra month.
        if (cal.get(Calendar.DAY_OF_MONTH) < startDate)
            cal.add(Calendar.MONTH, -1);
        cal.add(Calendar.MONTH, -1);
        int startyear = cal.get(Calendar.YEAR);
        int startmonth = cal.get(Calendar.MONTH) + 1;
        // Three single-month steps move the calendar from the start month to the end month.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        int endyear = cal.get(Calendar.YEAR);
        int endmonth = cal.get(Calendar.MONTH) + 1;
        int startint = ShiftUtils.toDateKey(startyear, startmonth, startDate);
        int endint = ShiftUtils.toDateKey(endyear, endmonth, startDate);
        // The end key is exclusive, so shifts dated exactly on endint fall into the next window.
        String sql = "select * from shifttable where _date>=" + startint + " and _date<" + endint
                + " and _uid='';";
        Cursor cur = db.rawQuery(sql, null);
        fillShifts(cur, shiftList);
        cur.close();
        db.close();
        return new ShiftSnapshot(shiftList, startint, endint);
    }

    /**
     * Returns null when no row has that id. When several do, it returns the first one and shows
     * the db_error toast.
     */
    public static synchronized ShiftRecord getShiftById(Context c, long shiftId) {
        ShiftRecord sr = null;
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        String sql = "select * from shifttable where _shiftid=" + shiftId + ";";
        Cursor cur = db.rawQuery(sql, null);
        int totalRow = cur.getCount();
        if (totalRow >= 1) {
            cur.moveToFirst();
            sr = readShift(cur);
        }
        cur.close();
        db.close();
        if (totalRow == 1)
            return sr;
        if (totalRow > 1) {
            Toast.makeText(c, R.string.db_error, Toast.LENGTH_SHORT).show();
            return sr;
        }
        return null;
    }

    /**
     * Deletes rows of every user dated before the first day of the month two months back. For
     * example, any day in May gives a cutoff of March 1. The day is set to 1 before the month is
     * subtracted, so a long month's last day cannot shift the result.
     */
    public static synchronized void clearOldShifts(Context c) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.add(Calendar.MONTH, -2);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int todate = ShiftUtils.toDateKey(year, month, 1);
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        db.delete("shifttable", "_date<" + todate, null);
        db.close();
    }

    /**
     * Returns the own shifts whose category is above 1, opening and closing its own database.
     */
    private static synchronized ArrayList<ShiftRecord> getCustomShifts(Context c) {
        ArrayList<ShiftRecord> shiftList = new ArrayList<ShiftRecord>();
        shiftList.clear();
        ShiftDatabaseHelper adh = new ShiftDatabaseHelper(c);
        SQLiteDatabase db = adh.getWritableDatabase();
        String sql = "select * from shifttable where _cid> 1 and _uid='';";
        Cursor cur = db.rawQuery(sql, null);
        fillShifts(cur, shiftList);
        cur.close();
        db.close();
        return shiftList;
    }
}
