/*
 * Persists string settings in settingtable as key/value rows, with key as the lookup column.
 * saveValue looks the key up with findByKey on its open connection and then updates or inserts,
 * getByKey returns the stored row or null, and deleteByKey removes it. The key goes into every
 * query as a bound argument, and each public method opens and closes its own database under the
 * class lock.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import dormerix.shifttable.R;

public class SettingDao {

    /**
     * Save (create/update)
     */
    public static synchronized void saveValue(Context context, String key, String value) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Find data
        Setting setting = findByKey(context, db, key);

        // Update db
        ContentValues cv = new ContentValues();
        // Only the value is written on update; the key column is added just for an insert.
        cv.put("_value", value);

        if (setting == null) {
            cv.put("_key", key);
            db.insert("settingtable", null, cv);
        } else {
            db.update("settingtable", cv,
                    "_key=?", new String[]{String.valueOf(key)});
        }

        db.close();
    }

    /**
     * Query
     */
    public static synchronized Setting getByKey(Context context, String key) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Setting setting = findByKey(context, db, key);

        db.close();

        // Null means the key has never been saved; a stored null value is read back as an empty
        // string.
        return setting;
    }

    /**
     * Find by key
     */
    private static synchronized Setting findByKey(Context context, SQLiteDatabase db, String key) {
        Cursor cursor = db.rawQuery("select * from settingtable" +
                " where _key=?;", new String[]{String.valueOf(key)});
        int count = cursor.getCount();
        Setting result = null;
        if (count >= 1) {
            cursor.moveToFirst();
            result = readRow(cursor);
        }
        cursor.close();

        // Duplicate keys show the db_error toast and still yield the first row, so saveValue
        // updates all of them.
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
    private static Setting readRow(Cursor cursor) {
        String key, value;

        // key
        try {
            key = cursor.getString(cursor.getColumnIndex("_key"));
        } catch (Exception e) {
            key = "";
        }
        // A null key or value read from the row becomes an empty string.
        if (key == null) {
            key = "";
        }

        // value
        try {
            value = cursor.getString(cursor.getColumnIndex("_value"));
        } catch (Exception e) {
            value = "";
        }
        if (value == null) {
            value = "";
        }

        return new Setting(key, value);
    }

    /**
     * Delete
     */
    public static synchronized void deleteByKey(Context context, String key) {
        ShiftDatabaseHelper dbHelper = new ShiftDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Deletes every row with this key; an absent key does nothing.
        db.delete("settingtable",
                "_key=?", new String[]{String.valueOf(key)});

        db.close();
    }
}
