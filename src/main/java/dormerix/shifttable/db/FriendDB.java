/*
 * Stores friends keyed by a string id, along with a nickname, a type and a flag, in one SQLite
 * table. isExist looks a friend up by id with a bound parameter, and storeRecord uses it to decide
 * between insert and update. Deleting a friend first removes that user's shifts through ShiftDB
 * and then removes the friend row. Public methods are synchronized on the class, and each one
 * opens its own connection and closes it.
 */
package dormerix.shifttable.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class FriendDB {
	
	static final String FRIEND_TABLE = "friendtable";
	static final String FRIENDID = "_fid";
	static final String FRIENDNICKNAME = "_fname";
	static final String FRIENDTYPE = "_friendtype";
	static final String FRIENDFLAG = "_friendflag";
	
	static final String CREATE_FRIEND_TABLE = "create table " +
		FRIEND_TABLE + "(" + FRIENDID + ", " 
		+ FRIENDNICKNAME + ", " + FRIENDTYPE + ", " + FRIENDFLAG + ");";
	
	/**
	 * Opens a connection only for the lookup and passes it to the private overload.
	 */
	public synchronized static Friend isExist(Context context, String friendid){
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Friend friend = isExist(context, db, friendid);
		db.close();
		return friend;
	}
	
	/**
	 * Returns the first row with this id, or null when there is none. If more than one row shares
	 * the id, it shows the R.string.checker2 toast and still returns the first row.
	 */
	private static Friend isExist(Context context, SQLiteDatabase db, String friendid){
		Cursor c = db.rawQuery("select * from " + FRIEND_TABLE + " where "
				+ FRIENDID + "=?;", new String[]{String.valueOf(friendid)});
		
		int count = c.getCount();		
		Friend friend = null;
		
		if(count >= 1){
			c.moveToFirst();
			friend = db2record(c);
		}
		
		c.close();
		
		if(count == 1){
			return friend;
		}else if(count > 1){
			Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
		}
		return friend;
	}
	
	public synchronized static void storeRecord(
			Context context, String friendid, String friendnickname, int friendtype, int friendflag){
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(FRIENDID, friendid);
		cv.put(FRIENDNICKNAME, friendnickname);
		cv.put(FRIENDTYPE, friendtype);
		cv.put(FRIENDFLAG, friendflag);
				
		// Reuses the open db rather than the public isExist, so no second connection is opened.
		Friend friend = isExist(context, db, friendid);
		if(friend == null){
			db.insert(FRIEND_TABLE, null, cv);
		}else{
			// If duplicates exist, every row with this id is overwritten with the same values.
			int n = db.update(FRIEND_TABLE, cv, FRIENDID+"=?", new String[]{String.valueOf(friendid)});
			if(n == 0){
				db.insert(FRIEND_TABLE, null, cv);
			}			
		}
		
		db.close();
	}
	
	public synchronized static void clearCloudFriends(Context context){
		
		// removes every friend whose type is not 5
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rows whose type is NULL are kept as well, because a NULL compared with <> is never true.
		db.delete(FRIEND_TABLE, FRIENDTYPE + " <> 5", null);
		db.close();
	}
	
	public synchronized static void delelteFriend(Context context, String friendid){
		// ShiftDB opens and closes its own connection, so the shifts are gone before the friend
		// row is deleted here.
		ShiftDB.deleteByUserID(context, friendid); 
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(FRIEND_TABLE, FRIENDID + "=?", new String[]{String.valueOf(friendid)});
		db.close();
	}
	
	/**
	 * When visible is true, only rows with a flag of 0 are returned. Otherwise every row of the
	 * given type is returned, whatever its flag.
	 */
	public synchronized static ArrayList<Friend> getAllFriendsByType(Context context, int friendtype, boolean visible){
		ArrayList<Friend> recordlist = new ArrayList<Friend>();
		recordlist.clear();

		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String visibleStr = "";
		if(visible){
			visibleStr = " and " + FRIENDFLAG + "=" + "0";
		}
		Cursor c = db.rawQuery("select * from " + FRIEND_TABLE + " where "
				+ FRIENDTYPE + "=" + friendtype + visibleStr + ";", null);		
		c.moveToFirst();
		for(int i = 0; i < c.getCount(); i++){						
			Friend record = db2record(c);
			recordlist.add(record);						
			c.moveToNext();
		}
		c.close();
		db.close();
		return recordlist;
	}
	
	/**
	 * A missing id or nickname becomes "", and a missing type or flag becomes -1.
	 */
	private static Friend db2record(Cursor c){

	    String friendid = "";
		try{
			friendid = c.getString(c.getColumnIndex(FRIENDID));
		}catch(Exception e){
		}
		if(friendid == null){
			friendid = "";
		}
		
	    String friendnickname = "";
		try{
			friendnickname = c.getString(c.getColumnIndex(FRIENDNICKNAME));
		}catch(Exception e){
		}
		if(friendnickname == null){
			friendnickname = "";
		}
				
	    int friendtype = -1;
		try{
			friendtype = c.getInt(c.getColumnIndex(FRIENDTYPE));
		}catch(Exception e){
		}
		
	    int friendflag = -1;
		try{
			friendflag = c.getInt(c.getColumnIndex(FRIENDFLAG));
		}catch(Exception e){
		}
		
		Friend friend = new Friend(
				friendid, friendnickname,friendtype, friendflag);
		
		return friend;
	}
}
