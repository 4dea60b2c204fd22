/*
 * Creates the SQLite file "shift.db" at schema version 21 and moves older installs forward to it.
 * onCreate builds all current tables at once and seeds some of them through the CustomizedDB,
 * ColorDB and SpecialDB helpers. onUpgrade runs its blocks top to bottom, each keyed to the
 * version that brought a change, so a database at any older version gets every later step in
 * order. Most steps catch failures and show a short toast so the remaining steps still run.
 */
package dormerix.shifttable.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;

public class DBOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Kept for the seeding helpers and for the toasts shown during upgrade.
	 */
	Context context;
	
	public DBOpenHelper(Context context) {
		// SQLiteOpenHelper calls onUpgrade whenever the stored version is below this number, so a
		// new upgrade step only runs if this is raised.
		super(context, "shift.db", null, 21);//Version
		this.context = context;
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
	}
		
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Columns carry no declared type, so SQLite accepts values of any type in them.
		db.execSQL("create table shifttable(_shift, _overtimeflag, _overtimetime, _note, _allowance, _timeoff, _uid, _textcolor, _sid);");
		db.execSQL(CustomizedDB.CREATE_CUSTOMIZED_TABLE);
		// Seeding needs the table that the line above creates.
		CustomizedDB.initCustomized(context, db);
		db.execSQL("create table alarmclocktable(_shift, _hour, _minute, _flag);");
		db.execSQL("create table allowancetable(_shift, _allowance);");
		db.execSQL(FriendDB.CREATE_FRIEND_TABLE);
		db.execSQL("create table colortable(_index, _color);");
		ColorDB.initColorDB(db);
		db.execSQL(PatternDB.CREATE_PATTERN_TABLE);
		db.execSQL("create table specialtable(_sid, _name, _icontype, _iconsrc);");
		SpecialDB.initSpecialDB(db, context);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Only one of these two runs. Version 1 lacks the customized table, while version 2 drops
		// and recreates it, discarding its rows. The later "<" blocks then run as well.
		if(oldVersion == 1){
			db.execSQL(CustomizedDB.CREATE_CUSTOMIZED_TABLE);			
		}else if(oldVersion == 2){
			db.execSQL("drop table if exists " + CustomizedDB.CUSTOMIZED_TABLE);
			db.execSQL(CustomizedDB.CREATE_CUSTOMIZED_TABLE);			
		}
		
		if(oldVersion < 5){
			db.execSQL("create table alarmclocktable(_shift, _hour, _minute, _flag);");
		}
		
		if(oldVersion < 6){
			try{
				// If this statement throws, the _note statement below is skipped too.
				db.execSQL("alter table shifttable add column _overtimetime;");
				db.execSQL("alter table shifttable add column _note;");
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}
		}
		
		if(oldVersion < 7){
			try{
				db.execSQL("alter table shifttable add column _allowance;");
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}
		}
		
		if(oldVersion < 8){
			try{
				db.execSQL("alter table shifttable add column _timeoff;");
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}
		}
		
		if(oldVersion < 9){
			db.execSQL("create table allowancetable(_shift, _allowance);");
		}
		
		if(oldVersion < 10){
			// Rows are read before the drop so they can be reinserted into a table with the full
			// current column set. Reading after the drop would lose them.
			ArrayList<Shift> shiftlist = ShiftDB.getAllRecords(db, false);
			db.execSQL("drop table if exists shifttable");
			db.execSQL("create table shifttable(_shift, _overtimeflag, _overtimetime, _note, _allowance, _timeoff, _uid, _textcolor, _sid);");
			for(int i = 0; i < shiftlist.size(); i++){
				ShiftDB.insertRecord(db, shiftlist.get(i));
			}			
		}
		
		if(oldVersion < 11){			
			db.execSQL(FriendDB.CREATE_FRIEND_TABLE);
			try{
				// When upgrading from below 10, the rebuilt table already has _uid, so this fails
				// and is ignored silently.
				db.execSQL("alter table shifttable add column _uid;");
			}catch(Exception e){	
			}
			try{
				db.execSQL("update shifttable set _uid='';");
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}
		}
		
		if(oldVersion < 12){
			try{				
				db.execSQL("alter table " + FriendDB.FRIEND_TABLE + " add column " + FriendDB.FRIENDTYPE + ";");
			}catch(Exception e){	
			}
		}
		
		if(oldVersion < 13){
			try{				
				db.execSQL("create table colortable(_index, _color);");
				ColorDB.initColorDB(db);
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}
		}
		
		if(oldVersion < 14){
			try{
				if(oldVersion >= 10) // the table made at version 10 has it
					db.execSQL("alter table shifttable add column _textcolor;");
				// Runs for every old version, filling _textcolor in all existing rows with one
				// value so none is left null.
				db.execSQL("update shifttable set _textcolor=-16777216;");
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}	
		}
		
		if(oldVersion < 15){
			try{
				db.execSQL("alter table " + FriendDB.FRIEND_TABLE + " add column " + FriendDB.FRIENDFLAG + ";");
				db.execSQL("update " + FriendDB.FRIEND_TABLE + " set " + FriendDB.FRIENDFLAG + "=0;");
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}
		}
		
		if(oldVersion < 16){
			db.execSQL(PatternDB.CREATE_PATTERN_TABLE);
		}
		
		if(oldVersion < 19){
			// From versions 1 and 2, this seeds the table that was just created above.
			CustomizedDB.initCustomized(context, db);
		}
		
		if(oldVersion < 20){
			try{
				// Existing rows get null in the new column.
				db.execSQL("alter table " + CustomizedDB.CUSTOMIZED_TABLE + " add column " + CustomizedDB.NOTSHOW + ";");
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}
		}
		
		if(oldVersion < 21){
			
			try{				
				// If creating the table throws, seeding is skipped, and only the toast is shown.
				db.execSQL("create table specialtable(_sid, _name, _icontype, _iconsrc);");
				SpecialDB.initSpecialDB(db, context);
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}
			try{				
				if(oldVersion >= 10) // the table made at version 10 has it
					db.execSQL("alter table shifttable add column _sid;");
			}catch(Exception e){				
				Toast.makeText(context, R.string.checker2, Toast.LENGTH_SHORT).show();
			}
		}

	}
}
