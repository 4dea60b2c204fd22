/*
 * Keeps one allowance amount per shift in allowancetable: getAllowances returns all rows ordered
 * by shift, saveAllowance writes the amount for a shift, and deleteAllowance removes it. Each call
 * opens and closes its own database under this class's lock.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AllowanceDao {

    public static synchronized ArrayList<AllowanceEntry> getAllowances(Context context) {
        ArrayList<AllowanceEntry> allowances = new ArrayList<>();
        allowances.clear();

        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from allowancetable order by _shift asc;", null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++ ){
            AllowanceEntry entry = readAllowance(cursor);
            allowances.add(entry);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return allowances;
    }

    /**
     * A missing or unreadable column leaves shift at -1 or the allowance at 0 rather than failing
     * the row.
     */
    private static AllowanceEntry readAllowance(Cursor cursor){
        int shift = -1;
        try{
            shift = cursor.getInt(cursor.getColumnIndex("_shift"));
        }
        catch(Exception ex)
        {
        }

        double allowance=0;
        try{
            allowance = cursor.getDouble(cursor.getColumnIndex("_allowance"));
        }
        catch(Exception ex)
        {
        }

        return new AllowanceEntry(shift, allowance);
    }


    public static synchronized void deleteAllowance(Context context, int shift){
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();
        // Removes every row for that shift, since the table has no key on _shift.
        String where = "_shift=" + shift;
        db.delete("allowancetable", where, null);
        db.close();
    }


    public static synchronized void saveAllowance(Context context, int shift, double allowance) {

        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("_shift", shift);
        initialValues.put("_allowance", allowance);

        // Update first and insert only when no row matched, so a shift that already has rows gets
        // them all overwritten and a new shift gets exactly one row; saving shift 3 twice leaves
        // one row holding the second amount.
        int updated = 0;
        String where = "_shift=" + shift;
        updated = db.update("allowancetable", initialValues, where, null);
        if(updated == 0)
        {
            db.insert("allowancetable", null, initialValues);
        }

        db.close();
    }

}
