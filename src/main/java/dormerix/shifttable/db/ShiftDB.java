/*
 * Keeps shift records in one SQLite table and reads them back as Shift objects. Writers build
 * ContentValues keyed by the column constants. storeRecord first looks up the row for a date and
 * user id through isExist, then updates that row or inserts a new one. Readers run a query and
 * pass the cursor to getRecordsKernel, which turns each row into a Shift through db2record. Most
 * methods open their own database through DBOpenHelper and close it before returning, but
 * insertRecord and getAllRecords work on a database the caller passes in.
 */
package dormerix.shifttable.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.R;
import dormerix.shifttable.Util;
import dormerix.shifttable.cloud.UploadData;

public class ShiftDB {
	static final String SHIFT_TABLE="shifttable";

	static final String DATE="_overtimeflag";
	static final String MONTH="_month";
	static final String DAY="_day";
	static final String YEAR="_year";

	static final String SHIFT="_shift";
	static final String OVERTIMETIME="_overtimetime";
	static final String NOTE="_note";
	static final String ALLOWANCE="_allowance";
	static final String TIMEOFF="_timeoff";
	static final String TEXTCOLOR="_textcolor";
	static final String SID="_sid";
	static final String USERID="_uid";
	
	/**
	 * The columns are declared without types. YEAR, MONTH and DAY are not among them and are read
	 * only when the database version is 9 or lower.
	 */
	static final String CREATE_SHIFT_TABLE="create table " +
			 SHIFT_TABLE
			 +"("
			 +SHIFT+", "
			 +DATE+", "
			 +OVERTIMETIME+", "
			 +NOTE+", "
			 +ALLOWANCE+", "
			 +TIMEOFF+", "
			 +USERID+", "
			 +TEXTCOLOR+", "
			 +SID+");";
	
	/**
	 * Writes every field into the caller's database and leaves it open. No lookup is done first,
	 * so calling this twice for the same date and user leaves two rows.
	 */
	public synchronized static void insertRecord(SQLiteDatabase db, Shift shift){
		// Create a new map of values, where column names are the keys
		   ContentValues cv=new ContentValues();
		   cv.put(DATE, shift.date);
		   cv.put(SHIFT, shift.shift);
		   cv.put(OVERTIMETIME, shift.overtime);
		   cv.put(NOTE, shift.note);
		   cv.put(ALLOWANCE, shift.allowance);
		   cv.put(TIMEOFF, shift.timeoff);
		   cv.put(USERID, shift.userid);
		   cv.put(TEXTCOLOR, shift.txtcolor);
		   cv.put(SID, shift.sid);

		// Insert the new row
		   db.insert(SHIFT_TABLE, null, cv);
	}
	
	public static void storeRecord(Context context, Shift shift)
	{
		// Stores every field of the Shift with an empty user id. Because allnote is true,
		// overtime, note, allowance, time off, colour and sid are all written.
		storeRecord(context, shift.date, shift.shift, "", true, shift.overtime, shift.allowance, shift.timeoff, shift.note, 0, shift.txtcolor, shift.sid);
	}
	
	public static void storeRecord(Context context, int date, int shift, String userid)
	{
		// Writes only date, shift and user id. On an update the other columns keep their stored
		// values, and on an insert they are left unset.
		storeRecord(context, date, shift, userid, false, 0, 0, 0, "", 0, Color.BLACK, 0);
	} 
	
	public static void storeRecord(Context context, int year, int month, int day, int shift, String note, int cpoption, String userid)
	{
		// Only a cpoption of 2 also writes the note. With any other value an existing row keeps
		// its old note.
		int date=Util.getDBDate(year, month, day);
		storeRecord(context, date, shift, userid, false, 0, 0, 0, note, cpoption, Color.BLACK, 0);
	} 
	
	/**
	 * Upserts one row keyed by date and user id. allnote adds the extra columns, and cpoption 2
	 * adds the note on its own.
	 */
	private synchronized static void storeRecord(Context context, int date, int shift, String userid, boolean allnote, double overtimetime, double allowance, double timeoff, String note, int cpoption, int textcolor, int sid)
	{
		DBOpenHelper dbHelper;
		SQLiteDatabase shiftdb;
		dbHelper=new DBOpenHelper(context);
		shiftdb=dbHelper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put(DATE, date);
		cv.put(SHIFT, shift);
		cv.put(USERID, userid);
		
		if(allnote) {
			cv.put(OVERTIMETIME, overtimetime);
			cv.put(NOTE, note);
			cv.put(ALLOWANCE, allowance);
			cv.put(TIMEOFF, timeoff);
			cv.put(TEXTCOLOR, textcolor);
			cv.put(SID, sid);
		}
		
		// copy option 2: the note is stored as well
		if(cpoption == 2) {
			cv.put(NOTE, note);
		}
		
			// The lookup uses the same open database before the write. If duplicates exist, the
			// update's where clause matches all of them, so every duplicate row is changed.
			Shift shiftrecord=isExist(context, shiftdb, date, userid);// shift==null -> it's new data
			if (shiftrecord == null) {
				shiftdb.insert(SHIFT_TABLE, null, cv);
			} else {
				shiftdb.update(SHIFT_TABLE, cv, DATE+"="+date+" and "+USERID+"=?", new String[]{String.valueOf(userid)});
			}
		
		// The database opened at the top is closed here on both the insert path and the update
		// path.
		shiftdb.close();
	}

	// set the allowance of every record to zero
	public synchronized static void resetAllowance(Context context)	{
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase shiftdb = dbHelper.getWritableDatabase();

		// There is no where clause, so rows of every user id are reset.
		shiftdb.execSQL("update "+SHIFT_TABLE+" set "+ALLOWANCE+"=0;");

		shiftdb.close();
	}	
	
	/**
	 * Rewrites every row whose shift code equals from to the code to, across all user ids. For
	 * example, from=3 and to=5 turns every 3 into a 5.
	 */
	public synchronized static void nightShift2(Context context, int from, int to)	{
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase shiftdb = dbHelper.getWritableDatabase();

		ContentValues cv=new ContentValues();
		cv.put(SHIFT, to);
		shiftdb.update(SHIFT_TABLE, cv, SHIFT+"="+from, null);
		
		shiftdb.close();
	}
	
	/**
	 * Returns the first matching row as a Shift, or null when nothing matches. With more than one
	 * match it shows a toast and still returns the first row.
	 */
	private synchronized static Shift isExist(Context context, SQLiteDatabase shiftdb, int date, String userid) {
		Cursor c=shiftdb.rawQuery("select * from "+SHIFT_TABLE+" where "+DATE+"="+date+" and "+USERID+"=?;", new String[]{String.valueOf(userid)});
		// find out if any duplicate records exist
		int num=c.getCount();
		
		Shift shift=null;
		if (num>=1) {
			c.moveToFirst();
			// The database version is passed on so that db2record picks the right column layout
			// for the date.
			shift=db2record(c, shiftdb.getVersion());
		}

		c.close();
		
		if (num==1)  {
			// only one record exists
		} else if (num>1) {
			// duplicate records exist, the first one is returned
			Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
		} else {
			shift=null;
		}
			
		
		return shift;
	}
	
	public synchronized static Shift getOneRecord(Context context, int date) {
	      DBOpenHelper dbHelper=new DBOpenHelper(context);
	      SQLiteDatabase shiftdb=dbHelper.getWritableDatabase();
	      
	      // get one row of date
	      Shift shift=isExist(context, shiftdb, date, "");
	      	      
		  shiftdb.close();
		  
		  return shift;
	}
	
	public synchronized static void deleteByUserID(Context context, String userid) {
	      DBOpenHelper dbHelper=new DBOpenHelper(context);
	      SQLiteDatabase shiftdb=dbHelper.getWritableDatabase();
	      
		  shiftdb.delete(SHIFT_TABLE, USERID+"=?", new String[]{String.valueOf(userid)});
	      shiftdb.close();
	}
	
	public synchronized static void deleteOldData(Context context) {
		Calendar c = Calendar.getInstance();
		// Moving to day 1 and then back two months gives a cutoff of the first of the month two
		// months ago. Run in March, the cutoff becomes January 1 of the same year, and any row
		// with a smaller date is deleted.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 1);
		c.add(Calendar.MONTH, -2);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int date = Util.getDBDate(year, month, 1);
	      
	      DBOpenHelper dbHelper=new DBOpenHelper(context);
	      SQLiteDatabase shiftdb=dbHelper.getWritableDatabase();
	      
		  shiftdb.delete(SHIFT_TABLE, DATE+"<"+date, null);
	      shiftdb.close();
	}
	
	public synchronized static ArrayList<Shift> getAllRecordsAfterDate(Context context, long date) {
	      ArrayList<Shift> recordlist=new ArrayList<Shift>();
	      recordlist.clear();
	
	      DBOpenHelper dbHelper=new DBOpenHelper(context);
	      SQLiteDatabase shiftdb=dbHelper.getWritableDatabase();
	      
		  // The user id is compared with an empty string literal, so only rows stored with an
		  // empty user id are returned. The date bound is inclusive.
		  Cursor c=shiftdb.rawQuery("select * from "+SHIFT_TABLE+" where "+DATE+">="+date+" and "+USERID+"=" + "'" + "';", null);
		  
		  getRecordsKernel(c, recordlist, shiftdb.getVersion());

		  c.close();
	      shiftdb.close();
	      
	      return recordlist;

	}	
	
	public synchronized static ArrayList<Shift> getAllRecordsByUserID(Context context, String userid) {
	      ArrayList<Shift> recordlist=new ArrayList<Shift>();
	      recordlist.clear();
	
	      DBOpenHelper dbHelper=new DBOpenHelper(context);
	      SQLiteDatabase shiftdb=dbHelper.getWritableDatabase();
	      
		  Cursor c=shiftdb.rawQuery("select * from "+SHIFT_TABLE+" where "+USERID+"=?;", new String[]{String.valueOf(userid)});
		  
		  getRecordsKernel(c, recordlist, shiftdb.getVersion());

		  c.close();
	      shiftdb.close();
	      
	      return recordlist;

	}	
	
	public synchronized static ArrayList<Shift> getAllRecords(SQLiteDatabase shiftdb, boolean closeflag) {
	      ArrayList<Shift> recordlist=new ArrayList<Shift>();
	      recordlist.clear();
	      
		  Cursor c=shiftdb.rawQuery("select * from "+SHIFT_TABLE+";", null);
		  
		  getRecordsKernel(c, recordlist, shiftdb.getVersion());

		  c.close();
		  
		  // The caller decides ownership. With closeflag false, the database stays open for
		  // further use.
		  if (closeflag) {
			  shiftdb.close();
		  } 
	      
	      return recordlist;

	}
	
	public synchronized static UploadData getUploadData(Context context, int firstday) {
	      ArrayList<Shift> recordlist=new ArrayList<Shift>(); 
	      recordlist.clear();
	      
	      DBOpenHelper dbHelper=new DBOpenHelper(context);
	      SQLiteDatabase shiftdb=dbHelper.getWritableDatabase();
		  //for cloud use
		  Calendar c=Calendar.getInstance();
		  int today_day = c.get(Calendar.DATE);
		  
		  // Picks a window of three periods, each starting on firstday. Suppose today is March 10
		  // and firstday is 15: since 10 < 15, the calendar moves back to February, then once more
		  // to January, giving a start of January 15. Three months forward gives April, so the end
		  // is April 15. If today were March 20, the window would run from February 15 to May 15.
		  if (today_day < firstday) {
			//it's last month
			c.add(Calendar.MONTH, -1);
		  }
		  
		  // roll back to past month
		  c.add(Calendar.MONTH, -1);
		  int start_year = c.get(Calendar.YEAR);
		  int start_month = c.get(Calendar.MONTH)+1;
		  // roll forward to future months
		  c.add(Calendar.MONTH, 1);
		  c.add(Calendar.MONTH, 1);
		  c.add(Calendar.MONTH, 1);
		  int end_year = c.get(Calendar.YEAR);
		  int end_month = c.get(Calendar.MONTH)+1;
		  
		  int startdate=Util.getDBDate(start_year, start_month, firstday);
		  int enddate=Util.getDBDate(end_year, end_month, firstday);
		  //the end time is compared by < in database
		  
		  Cursor c2=shiftdb.rawQuery("select * from "+SHIFT_TABLE+" where "+DATE+">="+startdate+" and "+DATE+"<"+enddate+";", null);
		  getRecordsKernel(c2, recordlist, shiftdb.getVersion());
		  c2.close();
		  shiftdb.close();
	      
	      return (new UploadData(recordlist, startdate, enddate));
	}
	
	public synchronized static ArrayList<Shift> getShiftsByDurationandUserID(Context context, int startdate, int enddate, String userid) {
	      ArrayList<Shift> recordlist=new ArrayList<Shift>(); 
	      recordlist.clear();
	      DBOpenHelper dbHelper=new DBOpenHelper(context);
	      SQLiteDatabase shiftdb=dbHelper.getWritableDatabase();
		  // Both bounds are inclusive here, unlike getUploadData. Rows come back sorted by
		  // ascending date.
		  Cursor c2=shiftdb.rawQuery
				  ("select * from "+SHIFT_TABLE+" where "+DATE+">="+startdate+
				  		" and "+DATE+"<="+enddate+" and "+USERID+"=?"+
				  		" order by "+DATE+" asc;", new String[]{String.valueOf(userid)});
		  getRecordsKernel(c2, recordlist, shiftdb.getVersion());
		  c2.close();
		  shiftdb.close();
	      
	      return (recordlist);
	}
	
	private static void getRecordsKernel(Cursor c, ArrayList<Shift> recordlist, int dbversion)	{
		int i;
		Shift record;
		c.moveToFirst();
		// Steps through exactly getCount rows, moving to the next one after each conversion. An
		// empty cursor adds nothing to the list.
		for (i=0;i<c.getCount();i++) {
			record=db2record(c,dbversion);
			recordlist.add(record);
			
			c.moveToNext();
		}
	}

	private static Shift db2record(Cursor c, int dbversion)	{
		Shift record;
		int date=-1;
		// For versions up to 9 the date is built from three separate columns. Any part that cannot
		// be read stays -1 and is still passed to Util.getDBDate.
		if (dbversion <= 9) {//previous database used parameter yyyy mm dd
			int year=-1;
			try {
				year=c.getInt(c.getColumnIndex(YEAR));
			}catch(Exception e) {}
			int month=-1;
			try {
				month=c.getInt(c.getColumnIndex(MONTH));
			}catch(Exception e) {}
			int day=-1;
			try {
				day=c.getInt(c.getColumnIndex(DAY));
			}catch(Exception e) {}
			date=Util.getDBDate(year, month, day);
		}
		
		// From version 10 on, the date is read from its single column. If that read fails, the
		// date is -1.
		if (dbversion >= 10) {
			date=-1;
			try {
				date=c.getInt(c.getColumnIndex(DATE));
			}catch(Exception e) {
			}
		}
		
		// Each column is read inside its own try, so a column that cannot be read leaves the
		// default set just before it. A null user id or note also becomes an empty string.
		String userid="";
		try {
			userid=c.getString(c.getColumnIndex(USERID));
		}catch(Exception e) {
		}
		if(userid == null) {
			userid="";
		}
			
		int shifttype=-1;
		try {
			shifttype=c.getInt(c.getColumnIndex(SHIFT));
		}catch(Exception e) {
		}
		
		double overtimetime=0;
		try {
			overtimetime=c.getDouble(c.getColumnIndex(OVERTIMETIME));
		}catch(Exception e) {
		}
		
		String note="";
		try {
			note=c.getString(c.getColumnIndex(NOTE));
		}catch(Exception e) {
		}
		if(note == null) {
			note="";
		}
		
		double allowance=0;
		try {
			allowance=c.getDouble(c.getColumnIndex(ALLOWANCE));
		}catch(Exception e) {
		}
		double timeoff=0;
		try {
			timeoff=c.getDouble(c.getColumnIndex(TIMEOFF));
		}catch(Exception e) {
		}
		
		int txtcolor=Color.BLACK;
		try {
			txtcolor=c.getInt(c.getColumnIndex(TEXTCOLOR));
		}catch(Exception e) {
		}
		// A stored colour of 0 is replaced by Color.BLACK, the same default used when the column
		// cannot be read.
		if(txtcolor == 0) {
			// no text colour stored: default to black
			txtcolor=Color.BLACK;
		}
		
		int sid=0;
		try {
			sid=c.getInt(c.getColumnIndex(SID));
		}catch(Exception e) {
		}
		
		record=new Shift(shifttype, userid, date, overtimetime, allowance, timeoff, note, txtcolor, sid);
		
		return record;
	}
}
