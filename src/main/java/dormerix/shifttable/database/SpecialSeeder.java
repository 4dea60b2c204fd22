/*
 * Inserts one default row into specialtable: sid 1, named from the payday string resource, icon
 * type 1, with its icon source stored as text. The caller owns the open database.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dormerix.shifttable.R;

public class SpecialSeeder {

    public static synchronized void insertDefaultSpecials(SQLiteDatabase db, Context context) {
        ContentValues values = new ContentValues();
        values.put("_sid", 1);
        values.put("_name", context.getString(R.string.payday));
        values.put("_icontype", 1);
        values.put("_iconsrc", "2131099814");
        db.insert("specialtable", null, values);
    }
}
