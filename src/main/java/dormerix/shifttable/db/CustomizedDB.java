/*
 * Keeps user-defined shift types (a name, a color string, a shift number and a flag) in one SQLite
 * table. Each public method that takes a Context opens its own DBOpenHelper connection and closes
 * it before returning, while methods that take a SQLiteDatabase leave closing to the caller.
 * storeRecord either gives a new row the next free number from 100 upward or upserts by shift
 * number. initCustomized seeds default shifts numbered 1 to 4 once per stored preference value.
 * Every row read back passes through db2record, which fills in defaults for missing or unparsable
 * columns.
 */
package dormerix.shifttable.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class CustomizedDB {
	
	static final String CUSTOMIZED_TABLE = "customizedtable";
	static final String SHIFTNAME = "_shiftname";
	static final String COLOR = "_color";
	static final String SHIFT = "_shift";
	static final String NOTSHOW = "_show";
	
	/**
	 * The columns are declared without types, so SQLite keeps each value in the type it was put
	 * with, for example the color as text and the shift as an integer.
	 */
	static final String CREATE_CUSTOMIZED_TABLE = "create table " +
		CUSTOMIZED_TABLE + "(" + SHIFTNAME + ", " 
		+ COLOR + ", " + SHIFT + ", " + NOTSHOW + ");"; 
	
	/**
	 * Turns an ARGB int into an eight-digit uppercase hex string, so 0xFFFF0000 becomes
	 * "#FFFF0000". Rows stored through this overload always get a flag of 1.
	 */
	public synchronized static int storeRecord(
			Context context, String shiftname, int color, int shift){
		String colorstr = String.format("#%08X", (color & 0xFFFFFFFF));
		return storeRecord(context, shiftname, colorstr, shift, 1);
	}
	
	/**
	 * Returns the shift number actually used, which differs from the argument only when the
	 * argument is -1.
	 */
	public synchronized static int storeRecord(
			Context context, String shiftname, String color, int shift, int notshow){
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(SHIFTNAME, shiftname);
		cv.put(COLOR, color);
		cv.put(SHIFT, shift);
		cv.put(NOTSHOW, notshow);
				
		// -1 marks a new shift, so a fresh number is chosen and written over the -1 already put
		// into cv.
		if(shift == -1){
			shift = searchShiftNumber(db);
			cv.put(SHIFT, shift);
			db.insert(CUSTOMIZED_TABLE, null, cv);
		}else{
			// Updates every row with this shift number and inserts only when none matched, so an
			// unknown positive number still creates a row.
			int n = db.update(CUSTOMIZED_TABLE, cv, SHIFT+"="+shift, null);			
			if(n == 0){
				db.insert(CUSTOMIZED_TABLE, null, cv);
			}
			
		}

		db.close();
		return shift;
	}
	
	/**
	 * Inserts only when no row has this shift number yet, so seeding twice never duplicates a
	 * default shift. It returns the shift unchanged.
	 */
	private synchronized static int insert(SQLiteDatabase db, ContentValues cv, int shift){
		Cursor c = db.rawQuery("select * from " + CUSTOMIZED_TABLE + " where "
				+ SHIFT + "=" + shift + ";", null);
		if(c.getCount() == 0){
			db.insert(CUSTOMIZED_TABLE, null, cv);
		}
		c.close();
		return shift;
	}

	/**
	 * Uses the caller's open database and does not close it. Type 1 seeds four shifts numbered 1,
	 * 3, 4 and 2, type 2 seeds shifts 1 and 2, and any other value seeds nothing.
	 */
	public synchronized static void initCustomized(Context context, SQLiteDatabase db){	
		SharedPreferences pref = context.getSharedPreferences("PREF_FILE", 0);
		int shifttype = pref.getInt("PREF_SHIFT_TYPE", 1);	
		if(shifttype == 1){
			ContentValues cv = new ContentValues();
			cv.put(SHIFTNAME, context.getString(R.string.shift_day));
			cv.put(COLOR, "#5000FFFF");
			cv.put(SHIFT, 1);
			cv.put(NOTSHOW, 0);
			insert(db, cv, 1);

			ContentValues cv1 = new ContentValues();
			cv1.put(SHIFTNAME, context.getString(R.string.shift_later));
			cv1.put(COLOR, "#50CD8500");
			cv1.put(SHIFT, 3);
			cv1.put(NOTSHOW, 0);
			insert(db, cv1, 3);

			ContentValues cv2 = new ContentValues();
			cv2.put(SHIFTNAME, context.getString(R.string.shift_graveyard));
			cv2.put(COLOR, "#509A32CD");
			cv2.put(SHIFT, 4);
			cv2.put(NOTSHOW, 0);
			insert(db, cv2, 4);

			ContentValues cv3 = new ContentValues();
			cv3.put(SHIFTNAME, context.getString(R.string.shift_night));
			cv3.put(COLOR, "#509A32CD");
			cv3.put(SHIFT, 2);
			cv3.put(NOTSHOW, 0);
			insert(db, cv3, 2);
			
		}else if(shifttype == 2){
			ContentValues cv = new ContentValues();
			cv.put(SHIFTNAME, context.getString(R.string.shift_day));
			cv.put(COLOR, "#5000FFFF");
			cv.put(SHIFT, 1);
			cv.put(NOTSHOW, 0);
			insert(db, cv, 1);

			ContentValues cv1 = new ContentValues();
			cv1.put(SHIFTNAME, context.getString(R.string.shift_night));
			cv1.put(COLOR, "#509A32CD");
			cv1.put(SHIFT, 2);
			cv1.put(NOTSHOW, 0);
			insert(db, cv1, 2);
		}
		// The key is removed synchronously with commit. A later call then reads the default of 1
		// again, but insert skips numbers already present, so only deleted defaults come back.
		SharedPreferences.Editor edit = pref.edit();
		edit.remove("PREF_SHIFT_TYPE");
		edit.commit();
	}
		
	/**
	 * Custom numbers start at 100 and stay above the seeded 1 to 4. A maximum of 4 gives 100 and a
	 * maximum of 105 gives 106. Any exception is swallowed and leaves 100.
	 */
	private static int searchShiftNumber(SQLiteDatabase db){
		int maxnumber = 0;
	    int newnumber = 100;
		try{
			String query = "select MAX(" + SHIFT + ")" + " from " + CUSTOMIZED_TABLE + ";";
			Cursor c = db.rawQuery(query, null);
			c.moveToFirst();
			maxnumber = c.getInt(0);
			c.close();
			if(maxnumber >= 100){
				newnumber = maxnumber + 1;
			}
		}catch (Exception e) {}
			
		return newnumber;
	}
	
	/**
	 * Removes every row with this shift number. The number is an int, so it goes straight into the
	 * where clause.
	 */
	public synchronized static void deleteRecord(Context context, int shift){
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(CUSTOMIZED_TABLE, SHIFT + "=" + shift, null);		
		db.close();
	}

	/**
	 * Reads every row in table order, with no sorting, on the caller's database. The cursor is
	 * closed here but the database is not.
	 */
	public synchronized static ArrayList<Customized> getAllRecords(SQLiteDatabase db){
		ArrayList<Customized> recordlist = new ArrayList<Customized>();
		recordlist.clear();
		
	    Cursor c = db.rawQuery("select * from " + CUSTOMIZED_TABLE + ";", null);		
		c.moveToFirst();
		for(int i = 0; i < c.getCount(); i++){						
			Customized record = db2record(c);
			recordlist.add(record);						
			c.moveToNext();
		}
		c.close();
		return recordlist;
	}
	
	public synchronized static ArrayList<Customized> getAllRecords(Context context){
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ArrayList<Customized> recordlist = getAllRecords(db);
		db.close();
		return recordlist;
	}
	
	/**
	 * Converts the cursor's current row. Each column is read in its own try, so a failure leaves
	 * just that field at its default. Color.parseColor is called only to validate the color, and a
	 * missing or invalid color becomes "#00000000".
	 */
	private static Customized db2record(Cursor c){
	    String shiftname = "";
		try{
			shiftname = c.getString(c.getColumnIndex(SHIFTNAME));
		}catch(Exception e){
		}
		if(shiftname == null){
			shiftname = "";
		}
		
	    String color = "";
		try{
			color = c.getString(c.getColumnIndex(COLOR));
			// throws on an invalid color string
			Color.parseColor(color);
		}catch(Exception e){
			color = "#00000000";
		}
		if(color == null){
			color = "#00000000";
		}
		
	    int shift = -1;
		try{
			shift = c.getInt(c.getColumnIndex(SHIFT));
		}catch(Exception e){
		}
		
	    int notshow = 0;
		try{
			notshow = c.getInt(c.getColumnIndex(NOTSHOW));
		}catch(Exception e){
		}
		
		Customized customized = new Customized(
				shiftname,
				color,
				shift,
				notshow);
		
		return customized;
	}
}
