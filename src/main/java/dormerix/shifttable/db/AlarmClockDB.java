/*
 * Stores one alarm row per shift in an SQLite table, holding the hour, minute and flag keyed by
 * shift number. Each public method opens its own DBOpenHelper and closes the database before it
 * returns. Both storeRecord overloads, deleteRecord and getAllRecords are synchronized on the
 * class. A write is an upsert: an update by shift, then an insert when no row matched.
 */
package dormerix.shifttable.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AlarmClockDB {
	final static String ALARMCLOCK_TABLE = "alarmclocktable";
	final static String SHIFT = "_shift";
	final static String HOUR = "_hour";
	final static String MINUTE = "_minute";
	final static String FLAG = "_flag";
	/**
	 * The columns have no declared types or key, so one row per shift depends only on
	 * storeRecord's update-then-insert.
	 */
	final static String CREATE_ALARMCLOCK_TABLE = "create table " + ALARMCLOCK_TABLE + "(" +
			 SHIFT + ", " +
			 HOUR + ", " +
			 MINUTE + ", " +
			 FLAG + ");";
	
	public synchronized static void storeRecord(Context context, ClockItem item) {
		storeRecord(context, item.hour, item.minute, item.shift, item.flag);
	}
	
	public synchronized static void storeRecord(Context context, int hour, int minute, int shift, int flag) {
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(HOUR, hour);
		cv.put(MINUTE, minute);
		cv.put(SHIFT, shift);
		cv.put(FLAG, flag);
		// update returns the number of matched rows, so 0 means this shift has no row yet. For
		// example, the first store for shift 3 inserts a row, and the second overwrites it.
		int count = db.update(ALARMCLOCK_TABLE, cv, SHIFT + "=" + shift, null);
		if (count == 0) {
			db.insert(ALARMCLOCK_TABLE, null, cv);
		}
		
		db.close();
	}
	
	public synchronized static void deleteRecord(Context context, int shift) {
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.delete(ALARMCLOCK_TABLE, SHIFT + "=" + shift, null);
		
		db.close();		
	}
	
	public synchronized static ArrayList<ClockItem> getAllRecords(Context context) {
		ArrayList<ClockItem> recordlist = new ArrayList<ClockItem>();
		recordlist.clear();
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Sorted by shift, so the list comes back in ascending shift order.
		String query = "select * from " + ALARMCLOCK_TABLE + " order by " + SHIFT + " asc;";
		Cursor c = db.rawQuery(query, null);
		c.moveToFirst();
		// The loop is driven by the row count. An empty table gives 0, so the result is an empty
		// list.
		for (int i=0; i<c.getCount(); i++) {
			ClockItem record = db2record(c);
			recordlist.add(record);
			c.moveToNext();
		}
		c.close();
		db.close();
		return recordlist;
	}

	/**
	 * Each column is read in its own guard. A missing or unreadable column leaves -1 in that field
	 * and the row is still built.
	 */
	private static ClockItem db2record(Cursor c) {
		int shift = -1;
		try {
			shift = c.getInt(c.getColumnIndex(SHIFT));
		} catch (Exception e) {}
		int hour = -1;
		try {
			hour = c.getInt(c.getColumnIndex(HOUR));
		} catch (Exception e) {}
		int minute = -1;
		try {
			minute = c.getInt(c.getColumnIndex(MINUTE));
		} catch (Exception e) {}
		int flag = -1;
		try {
			flag = c.getInt(c.getColumnIndex(FLAG));
		} catch (Exception e) {}
		ClockItem item = new ClockItem(shift, hour, minute, flag); 
		return item;
	}

}
