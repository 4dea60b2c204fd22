/*
 * Creates, seeds and reads the special table, whose four columns map onto Special's fields.
 * initSpecialDB inserts one payday row into a database the caller already holds open.
 * getAllRecords opens its own database through DBOpenHelper and selects every row. It passes the
 * cursor to getRecordsKernel, which builds one Special per row through db2record, then closes the
 * cursor and the database. Public methods are synchronized statics, so they share one class-wide
 * lock.
 */
package dormerix.shifttable.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class SpecialDB {

	static final String SPECIAL_TABLE = "specialtable";

	static final String SPECIALID = "_sid";
	static final String NAME = "_name";
	static final String ICONTYPE = "_icontype";
	static final String ICONSRC = "_iconsrc";	

	/**
	 * Columns declare no types, so SQLite keeps each value with whatever type it was inserted as.
	 */
	static final String CREATE_SPECIAL_TABLE = "create table "
			+ SPECIAL_TABLE + "(" + SPECIALID + ", " + NAME + ", " + ICONTYPE
			+ ", " + ICONSRC + ");";

	public synchronized static void initSpecialDB(SQLiteDatabase db, Context context) {
		ContentValues cv = new ContentValues();
		cv.put(SPECIALID, 1);//payday is set to default first special record
		cv.put(NAME, context.getString(R.string.payday));//payday
		cv.put(ICONTYPE, 1);
		cv.put(ICONSRC, "2130837545");
		db.insert(SPECIAL_TABLE, null, cv);
	}
	
	/**
	 * Returns the next sid as the highest stored sid plus one, so a highest sid of 3 gives 4; any
	 * exception during the query gives 1.
	 */
	private static int searchSpecialId(SQLiteDatabase db) {
		try {
			Cursor c = db.rawQuery("select MAX("+SPECIALID+") from "
					+ SPECIAL_TABLE + ";", null);
			c.moveToFirst();
			int id = c.getInt(0);
			c.close();
			return id + 1;
		} catch (Exception e) {
			return 1;
		}
	}

	private synchronized static void storeRecord(Context context)
	{
		DBOpenHelper dbHelper;
		SQLiteDatabase shiftdb;
		dbHelper = new DBOpenHelper(context);
		shiftdb = dbHelper.getWritableDatabase();

		shiftdb.close();
	}

	private synchronized static Shift isExist(Context context,
			SQLiteDatabase shiftdb, int date, String userid) {
		return null;
	}

	public synchronized static void deleteBySID(Context context, int sid) {
	}

	public synchronized static ArrayList<Special> getAllRecords(Context context) {
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase shift2db = dbHelper.getWritableDatabase();
		
		ArrayList<Special> recordlist = new ArrayList<Special>();
		recordlist.clear();

		Cursor c = shift2db.rawQuery("select * from " + SpecialDB.SPECIAL_TABLE
				+ ";", null);
		getRecordsKernel(c, recordlist);

		c.close();
		shift2db.close();

		return recordlist;
	}
	
	/**
	 * Walks the cursor from its first row for getCount rows, appending one Special per row; an
	 * empty cursor adds nothing.
	 */
	private static void getRecordsKernel(Cursor c,
			ArrayList<Special> recordlist) {
		int i;
		Special record;
		c.moveToFirst();
		for (i = 0; i < c.getCount(); i++) {
			record = db2record(c);
			recordlist.add(record);

			c.moveToNext();
		}
	}

	/**
	 * Each column is read in its own try block, so a missing or unreadable column keeps its
	 * default (-1, empty string or 0) while the others are still filled; null text also becomes an
	 * empty string.
	 */
	private static Special db2record(Cursor c) {
		Special record;
		int sid = -1;
		try {
			sid = c.getInt(c.getColumnIndex(SPECIALID));
		} catch (Exception e) {
		}

		String name = "";
		try {
			name = c.getString(c.getColumnIndex(NAME));
		} catch (Exception e) {
		}
		if (name == null) {
			name = "";
		}

		int icontype = 0;
		try {
			icontype = c.getInt(c.getColumnIndex(ICONTYPE));
		} catch (Exception e) {
		}

		String iconsrc = "";
		try {
			iconsrc = c.getString(c.getColumnIndex(ICONSRC));
		} catch (Exception e) {
		}
		if (iconsrc == null) {
			iconsrc = "";
		}

		record = new Special(sid, name, icontype, iconsrc);

		return record;
	}
}
