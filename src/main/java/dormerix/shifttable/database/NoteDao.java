/*
 * Keeps one note record per shift id in notetable: free text plus overtime, time-off and subsidy
 * amounts, read back as Location objects. save checks for an existing row with findByShiftId on
 * the same open connection and then inserts or updates, while getByShiftId reuses that lookup on
 * its own connection. Every public method opens and closes its own database, and all are static
 * synchronized, so they run one at a time. readRow turns unreadable columns into defaults, so
 * callers get a Location even from partly filled rows.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class NoteDao {

    /**
     * Save (create/update)
     */
    public static synchronized void save(Context context, long shiftId, String note, double overtime, double timeOff, double subsidy) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Find data
        Location loc = findByShiftId(context, db, shiftId);

        // Update db
        ContentValues cv = new ContentValues();
        cv.put("_shiftid", shiftId);
        cv.put("_note", note);
        cv.put("_overtime", overtime);
        cv.put("_timeoff", timeOff);
        cv.put("_subsidy", subsidy);
        // A shift id with no row is inserted; an existing one has all five columns overwritten, so
        // passing an empty note or 0 amounts clears what was stored.
        if (loc == null) {
            db.insert("notetable", null, cv);
        } else {
            db.update("notetable", cv, "_shiftid=" + shiftId, null);
        }

        db.close();
    }

    /**
     * Query
     */
    public static synchronized Location getByShiftId(Context context, long shiftId) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Returns null when the shift has no note; with duplicate rows it returns the first and
        // shows the db_error toast.
        Location result = findByShiftId(context, db, shiftId);

        db.close();

        return result;
    }

    /**
     * Get all
     */
    public static synchronized ArrayList<Location> getAll(Context context) {
        ArrayList<Location> allNotes = new ArrayList<>();
        allNotes.clear();

        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from notetable;", null);
        // The list stays empty, not null, when the table has no rows.
        fillList(cursor, allNotes);

        cursor.close();
        db.close();

        return allNotes;
    }

    /**
     * Delete
     */
    public static synchronized void deleteByShiftId(Context context, long shiftId) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("notetable",
                "_shiftid=" + shiftId, null);

        db.close();
    }

    /**
     * Find by shiftId
     */
    private static synchronized Location findByShiftId(Context context, SQLiteDatabase db, long shiftId) {
        Cursor cursor = db.rawQuery("select * from notetable" +
                " where _shiftid=" + shiftId + ";", null);
        int count = cursor.getCount();
        Location result = null;
        if (count >= 1) {
            cursor.moveToFirst();
            result = readRow(cursor);
        }
        cursor.close();

        // One row is the normal case; several are flagged with a toast but the first still counts
        // as the match; none returns null, which makes save insert.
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
    private static Location readRow(Cursor cursor) {
        long shiftId;
        double overtime;
        String note;
        double timeOff;
        double subsidy;

        // shiftId
        try {
            shiftId = cursor.getInt(cursor.getColumnIndex("_shiftid"));
        } catch (Exception e) {
            // -1 marks an unreadable id, kept apart from the 0 defaults used for the amounts.
            shiftId = -1;
        }

        // overtime
        try {
            overtime = cursor.getDouble(cursor.getColumnIndex("_overtime"));
        } catch (Exception e) {
            overtime = 0;
        }

        // note
        try {
            note = cursor.getString(cursor.getColumnIndex("_note"));
        } catch (Exception e) {
            note = "";
        }
        // Normalises a null note to an empty string so callers never receive null text.
        if (note == null) {
            note = "";
        }

        // timeOff
        try {
            timeOff = cursor.getDouble(cursor.getColumnIndex("_timeoff"));
        } catch (Exception e) {
            timeOff = 0;
        }

        // subsidy
        try {
            subsidy = cursor.getDouble(cursor.getColumnIndex("_subsidy"));
        } catch (Exception e) {
            subsidy = 0;
        }

        // Arguments follow the Location constructor's order: id, note, overtime, subsidy, then
        // time off.
        return new Location(shiftId, note, overtime, subsidy, timeOff);
    }

    /**
     * Set location list from cursor
     */
    private static void fillList(Cursor cursor, ArrayList<Location> allNotes) {
        // Loop cursor
        cursor.moveToFirst();
        // Reads each row once in cursor order; an empty cursor adds nothing.
        for (int i = 0; i < cursor.getCount(); i++) {
            Location loc = readRow(cursor);
            allNotes.add(loc);
            cursor.moveToNext();
        }
    }
}
