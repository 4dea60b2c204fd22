/*
 * Stores date-range patterns, each with a numeric id, an int start date, an int end date and a
 * name. storePattern keeps the start date at or below the end date. It gives new patterns the
 * highest existing id plus one and updates existing patterns in place. The lookups open a
 * connection, read through db2record and close the connection again, and the list is ordered by
 * id.
 */
package dormerix.shifttable.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PatternDB {
	
	static final String PATTERN_TABLE = "patterntable";
	static final String PID = "_pid";
	static final String STARTDATE = "_startdate";
	static final String ENDDATE = "_enddate";
	static final String NAME = "_name";
	
	static final String CREATE_PATTERN_TABLE = "create table " +
		PATTERN_TABLE + "(" + PID + ", " 
		+ STARTDATE + ", " + ENDDATE + ", " + NAME + ");";
	
	public synchronized static long storePattern(
			Context context, long pid, int startdate, int enddate, String name){
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(NAME, name);
		// Swapping keeps the range in ascending order, so start 30 and end 10 are stored as 10 and
		// 30.
		if(startdate > enddate){
			int temp = startdate;
			startdate = enddate;
			enddate = temp;
		}
		cv.put(STARTDATE, startdate);
		cv.put(ENDDATE, enddate);
		
		// An id of 0 means a new pattern, and the id that is returned is the one actually
		// assigned.
		if(pid == 0){
			pid = searchNewPatternID(db);
			cv.put(PID, pid);
			db.insert(PATTERN_TABLE, null, cv);			
		}else{			
			// There is no insert fallback here, so an id with no matching row stores nothing, yet
			// the method still returns that id.
			db.update(PATTERN_TABLE, cv, PID+"="+pid, null);				
		}

		db.close();
		
		return pid;
	}
	
	/**
	 * The next id is the current maximum plus one, so a maximum of 7 gives 8.
	 */
	private static long searchNewPatternID(SQLiteDatabase db){
		
		Cursor c = db.rawQuery("select MAX(" + PID + ")" + " from " + PATTERN_TABLE + ";", null);
		c.moveToFirst();
		long maxid = c.getLong(0);		
		c.close();
		
		return maxid+1;
	}
	
	public synchronized static Pattern getPatternByPID(
			Context context, long pid){
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Cursor c = db.rawQuery("select * from " + PATTERN_TABLE + " where " + PID + "=" + pid + ";", null);
		Pattern pattern = null;
		// Only a single match counts. Zero rows or duplicate ids both give null.
		if(c.getCount() == 1){
			c.moveToFirst();
			pattern = db2record(c);
		}
		c.close();
		db.close();
		
		return pattern;
	}
	
	public synchronized static void deleteByPID(Context context, long pid){		
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(PATTERN_TABLE, PID + "=" + pid, null);
		db.close();
	}
	
	public synchronized static ArrayList<Pattern> getPatternList(Context context){
		
		ArrayList<Pattern> recordlist = new ArrayList<Pattern>();
		recordlist.clear();
		
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();	
		
		Cursor c = db.rawQuery("select * from " + PATTERN_TABLE + " order by " + PID + " asc;", null);		
		getRecordsKernel(c, recordlist);				
		c.close();
		db.close();
		
		return recordlist;
	}
	
	/**
	 * Appends one Pattern for each cursor row to the supplied list. Closing the cursor is left to
	 * the caller.
	 */
	private static void getRecordsKernel(Cursor c, ArrayList<Pattern> recordlist){
		c.moveToFirst();
		for(int i = 0; i < c.getCount(); i++){						
			Pattern record = db2record(c);
			recordlist.add(record);						
			c.moveToNext();
		}
	}
	
	/**
	 * Any column that cannot be read keeps its default of 0, or "" for the name.
	 */
	private static Pattern db2record(Cursor c){	
		
		long pid = 0;
		try{
			pid = c.getLong(c.getColumnIndex(PID));
		}catch(Exception e){
		}
				
		int startdate = 0;
		try{
			startdate = c.getInt(c.getColumnIndex(STARTDATE));
		}catch(Exception e){
		}
		
		int enddate = 0;
		try{
			enddate = c.getInt(c.getColumnIndex(ENDDATE));
		}catch(Exception e){
		}
		
		String name = "";
		try{
			name = c.getString(c.getColumnIndex(NAME));
		}catch(Exception e){
		}		
		if(name == null){
			name = "";
		}
		
		Pattern pattern = new Pattern(pid, startdate, enddate, name);
		
		return pattern;
	}

}
