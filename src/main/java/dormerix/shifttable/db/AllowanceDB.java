/*
 * Keeps one allowance amount per shift in an SQLite table, using the same pattern as the alarm
 * table: open, upsert or read, then close. storeRecord updates the row whose shift matches and
 * inserts only when none did. getAllRecords returns the rows in ascending shift order.
 */
package dormerix.shifttable.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AllowanceDB {
	final static String ALLOWANCE_TABLE = "allowancetable";
	final static String SHIFT = "_shift";
	final static String ALLOWANCE = "_allowance";
	final static String CREATE_ALLOWANCE_TABLE = "create table " + ALLOWANCE_TABLE + "(" +
			SHIFT + ", " +
			ALLOWANCE + ");";
	
	/**
	 * This overload is not synchronized, but it only delegates to the synchronized one, which
	 * takes the class lock for the database work.
	 */
	public static void storeRecord(Context context, AllowanceItem item) {
		storeRecord(context, item.shift, item.allowance);
	}
	
	public synchronized static void storeRecord(Context context, int shift, double allowance) {
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(SHIFT, shift);
		cv.put(ALLOWANCE, allowance);
		// A count of 0 means no row has this shift, so a new one is inserted. Otherwise the
		// existing amount is overwritten.
		int count = db.update(ALLOWANCE_TABLE, cv, SHIFT + "=" + shift, null);
		if (count == 0) {
			db.insert(ALLOWANCE_TABLE, null, cv);
		}
		
		db.close();
	}
	
	public synchronized static void deleteRecord(Context context, int shift) {
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(ALLOWANCE_TABLE, SHIFT + "=" + shift, null);
		
		db.close();		
	}
	
	public synchronized static ArrayList<AllowanceItem> getAllRecords(Context context) {
		ArrayList<AllowanceItem> recordlist = new ArrayList<AllowanceItem>();
		recordlist.clear();
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String query = "select * from " + ALLOWANCE_TABLE + " order by " + SHIFT + " asc;";
		Cursor c = db.rawQuery(query, null);
		c.moveToFirst();
		// An empty table gives a count of 0, so the loop is skipped and an empty list is returned.
		for (int i=0; i<c.getCount(); i++) {
			AllowanceItem record = db2record(c);
			recordlist.add(record);
			c.moveToNext();
		}
		c.close();
		db.close();
		return recordlist;
	}

	private static AllowanceItem db2record(Cursor c) {
		int shift = -1;
		try {
			shift = c.getInt(c.getColumnIndex(SHIFT));
		} catch (Exception e) {}
		// A failed read leaves shift at -1 and allowance at 0, the same values the AllowanceItem
		// no-argument constructor uses.
		double allowance = 0;
		try {
			allowance = c.getDouble(c.getColumnIndex(ALLOWANCE));
		} catch (Exception e) {}
		AllowanceItem item = new AllowanceItem(shift, allowance); 
		return item;
	}

}
