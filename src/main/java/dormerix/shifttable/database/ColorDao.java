/*
 * Stores the 24 shift colors in the colortable table, one row per _index holding an int color.
 * seedColors fills the table with defaults through a database handle that the caller opens and
 * closes. updateColor and getColors each open their own helper database and close it before
 * returning. getColors reads rows in _index order into a fixed 24-slot array, so the seeded
 * indices 0 to 23 map directly onto array positions. All three public methods are static
 * synchronized, so they share the class lock and don't interleave within one process.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

public class ColorDao {
    
    /**
     * Returns 0 when the _color column can't be read from the current row.
     */
    private static int readColor(Cursor cursor) {
        int resultColor = 0;
        try {
            // get the saved color
            resultColor = cursor.getInt(cursor.getColumnIndex("_color"));
        } catch (Exception ex) {
        }

        return resultColor;
    }

    public static synchronized void updateColor(Context context, int index, int color) {
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("_index", index);
        initialValues.put("_color", color);
        // Rewrites the row matching index; if no such row exists, nothing is inserted and the
        // table stays unchanged.
        db.update("colortable", initialValues,
                "_index=" + index, null);

        db.close();
    }

    public static synchronized void seedColors(SQLiteDatabase db) {
        String[] defaultColors = new String[]{
                // 0: navy blue
                "#50000080",
                // 1: blue
                "#500000FF",
                // 2: dodger blue
                "#501E90FF",
                // 3: aqua
                "#5000FFFF",
                // 4: dark red
                "#508B0000",
                // 5: red
                "#50FF0000",
                "#50EE1289",
                // 7: pink
                "#50FFB5C5",
                "#50CDAD00",
                // 9: yellow
                "#50FFFF00",
                "#50FFB90F",
                // 11: gold
                "#50FFD700",
                // 12: dark green
                "#50006400",
                // 13: green
                "#5000FF00",
                "#502E8B57",
                // 15: medium sea green
                "#503CB371",
                "#508B4500",
                "#50FF7F00",
                "#50FFA500",
                "#50CD8500",
                // 20: dark orchid
                "#509932CC",
                "#50A020F0",
                "#509A32CD",
                "#50EE82EE",
        };

        for (int i = 0; i < defaultColors.length; i++) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("_index", i);
            // Color.parseColor turns each #AARRGGBB string into a packed int, so entry i of the
            // list becomes the row with _index i.
            initialValues.put("_color", Color.parseColor(defaultColors[i]));
            db.insert("colortable", null, initialValues);

        }
    }

    public static synchronized int[] getColors(Context context) {
        // Slots with no matching row stay 0; for example, an empty table returns 24 zeros.
        int[] colors = new int[24];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0;
        }

        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from colortable order by _index asc;", null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            int c = readColor(cursor);
            colors[i] = c;
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return colors;
    }
}
