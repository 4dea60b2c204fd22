/*
 * Stores the 24 palette colors as rows of index and ARGB int. initColorDB writes the defaults into
 * a database it is handed. updateRecord rewrites one slot's color by index, and getColorList reads
 * all rows in index order into a 24-slot array.
 */
package dormerix.shifttable.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

public class ColorDB {
	final static String COLOR_TABLE = "colortable";
	final static String INDEX = "_index";
	final static String COLOR = "_color";
	final static String CREATE_COLOR_TABLE = "create table " + COLOR_TABLE + "(" +
			INDEX + ", " +
			COLOR + ");";
	
	/**
	 * Inserts 24 rows, indexes 0 to 23, into the given database and leaves it open for the caller
	 * to close.
	 */
	public synchronized static void initColorDB(SQLiteDatabase db) {
		String[] COLOR_CUSTOMIZED = new String[] {"#50000080", "#500000FF", "#501E90FF", "#5000FFFF"
			, "#508B0000", "#50FF0000", "#50EE1289", "#50FFB5C5"
			, "#50CDAD00", "#50FFFF00", "#50FFB90F", "#50FFD700"
			, "#50006400", "#5000FF00", "#502E8B57", "#503CB371"
			, "#508B4500", "#50FF7F00", "#50FFA500", "#50CD8500"
			, "#509932CC", "#50A020F0", "#509A32CD", "#50EE82EE"};
		
		for (int i=0; i<COLOR_CUSTOMIZED.length; i++) {
			ContentValues cv = new ContentValues();
			cv.put(INDEX, i);
			// parseColor reads the #AARRGGBB form, so every default shares the alpha byte 0x50,
			// which is 80 of 255 and partly transparent.
			cv.put(COLOR, Color.parseColor(COLOR_CUSTOMIZED[i]));
			db.insert(COLOR_TABLE, null, cv);
		}
	}
	
	public synchronized static void updateRecord(Context context, int index, int color) {
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(INDEX, index);
		cv.put(COLOR, color);
		// This only updates. An index with no row matches nothing, and nothing is written.
		db.update(COLOR_TABLE, cv, INDEX + "=" + index, null);
		
		db.close();
	}
	
	public synchronized static int[] getColorList(Context context) {
		// Slots that no row fills stay 0. Rows fill the slots in query order, so slot i holds the
		// i-th row by ascending index.
		int[] colorlist = new int[24];
		for (int i=0; i<colorlist.length; i++) {
			colorlist[i] = 0;
		}
		DBOpenHelper dbHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String query = "select * from " + COLOR_TABLE + " order by " + INDEX + " asc;";
		Cursor c = db.rawQuery(query, null);
		c.moveToFirst();
		for (int i=0; i<c.getCount(); i++) {
			colorlist[i] = db2record(c);
			c.moveToNext();
		}
		c.close();
		db.close();
		return colorlist;
	}
	
	private static int db2record(Cursor c) {
		int color = 0;
		try {
			color = c.getInt(c.getColumnIndex(COLOR));
		} catch (Exception e) {}
		return color;
	}

}
