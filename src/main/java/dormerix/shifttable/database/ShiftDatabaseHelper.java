/*
 * Opens shift.db through SQLiteOpenHelper, creates the full current schema on a fresh install and
 * walks older databases up to the current version. onCreate builds every table in its latest
 * layout and seeds default shifts, colors and specials through the DAO and seeder classes, which
 * need the stored context. onUpgrade runs a chain of independent version checks, so a database at
 * version N applies every later step in order, and steps that may meet a column or table already
 * made by an earlier step are wrapped in try blocks. readAllShifts, readShift and writeShifts
 * serve the version 25 step, which rebuilds the shift table and moves per-day notes into
 * notetable.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class ShiftDatabaseHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 32;
    public static final String DATABASE_NAME = "shift.db";
    /**
     * Used by the seeding calls and for the Toast messages shown when some upgrade steps fail.
     */
    Context context;

    public ShiftDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table shifttable(_shiftid INTEGER PRIMARY KEY, _shift, _date, _uid, _textcolor, _sid, _cid);");

        db.execSQL("create table notetable(_shiftid, _overtime, _note, _subsidy, _timeoff);");

        db.execSQL("create table customizedtable(_shiftname, _color, _shift, _show, _starttime, _endtime, _order, _note);");

        ShiftEntryDao.initDefaultShifts(context, db);

        db.execSQL("create table alarmclocktable(_id INTEGER PRIMARY KEY AUTOINCREMENT, _shift, _hour, _minute, _active, _beforeflag, _order);");

        db.execSQL("create table allowancetable(_shift, _allowance);");

        db.execSQL("create table friendtable(_fid, _fname, _friendtype, _friendflag);");

        db.execSQL("create table colortable(_index, _color);");
        ColorDao.seedColors(db);

        db.execSQL("create table patterntable(_pid, _startdate, _enddate, _name, _cid);");

        db.execSQL("create table specialtable(_sid, _name, _icontype, _iconsrc);");
        SpecialSeeder.insertDefaultSpecials(db, context);

        db.execSQL("create table holidaytable(_hid, _udate, _name, _icon, _language, _country, _year);");

        db.execSQL("create table holidayentry(_hid, _date, _name, _iconsrc);");

        db.execSQL("create table patternautorepeattable(_cid, _pid);");

        db.execSQL("create table settingtable(_key TEXT PRIMARY KEY, _value);");

        db.execSQL("create table shifthourtable(_shift, _hour, _minute);");

        db.execSQL("create table patterncontenttable(_pid, _order, _shift);");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * Turns one row of the old shift table into a ShiftRecord and, when it carries any note data,
     * a Location, both keyed by count, the row's position in the cursor. Returns false and adds
     * nothing when no positive date key results.
     */
    private boolean readShift(Cursor cursor, ArrayList<ShiftRecord> shiftList, ArrayList<Location> locationList, long count){
        int date = -1;
        // The presence of _overtimeflag tells the two old layouts apart: without it the date is
        // built from separate _year, _month and _day columns, and with it that column's value is
        // taken as the date key directly.
        int columnIndex = cursor.getColumnIndex("_overtimeflag");
        if(columnIndex < 0){
            int year = -1;
            try{
                year = cursor.getInt(cursor.getColumnIndex("_year"));
            } catch (Exception ex){}

            int month = -1;
            try{
                month = cursor.getInt(cursor.getColumnIndex("_month"));
            } catch (Exception ex){}

            int day = -1;
            try{
                day = cursor.getInt(cursor.getColumnIndex("_day"));
            } catch (Exception ex){}

            date = ShiftUtils.toDateKey(year, month, day);
            // Any negative key is normalized to -1 so the date > 0 test below rejects it.
            if(date < 0){
                date = -1;
            }
        } else {
            try{
                date = cursor.getInt(columnIndex);
            } catch (Exception ex){}
        }

        String userId = "";
        try{
            userId = cursor.getString(cursor.getColumnIndex("_uid"));
        } catch (Exception ex){}
        if(userId == null) {
            userId = "";
        }

        int shift = -1;
        try{
            shift = cursor.getInt(cursor.getColumnIndex("_shift"));
        } catch (Exception ex){}

        int textColor = Color.BLACK;
        try{
            textColor = cursor.getInt(cursor.getColumnIndex("_textcolor"));
        } catch (Exception ex){}
        // A stored 0 is replaced by opaque Color.BLACK, the same default used when the column
        // can't be read.
        if(textColor == 0){
            textColor = Color.BLACK;
        }

        int special = 0;
        try{
            special = cursor.getInt(cursor.getColumnIndex("_sid"));
        } catch (Exception ex){}

        int category = 1;
        try{
            category = cursor.getInt(cursor.getColumnIndex("_cid"));
        } catch (Exception ex){}

        if (date > 0) {

            // count becomes the new _shiftid, so rejected rows leave gaps: if rows 0 and 2 are
            // valid and row 1 has no date, the records get ids 0 and 2.
            shiftList.add(new ShiftRecord(count, date, shift, userId, textColor, special, category));

            // Old column names map onto the new fields: _overtimetime to overtime and _allowance
            // to subsidy.
            double overtime = 0;
            try {
                overtime = cursor.getDouble(cursor.getColumnIndex("_overtimetime"));
            } catch (Exception ex) {
            }

            String note = "";
            try {
                note = cursor.getString(cursor.getColumnIndex("_note"));
            } catch (Exception ex) {
            }
            if(note == null) {
                note = "";
            }

            double subsidy = 0;
            try {
                subsidy = cursor.getDouble(cursor.getColumnIndex("_allowance"));
            } catch (Exception ex) {
            }

            double timeoff = 0;
            try {
                timeoff = cursor.getDouble(cursor.getColumnIndex("_timeoff"));
            } catch (Exception ex) {
            }

            // A Location is kept only if note, time off, subsidy or overtime is set, so plain
            // shifts get no notetable row.
            if ((note.length() > 0) || (timeoff != 0) || (subsidy != 0) || (overtime != 0)) {
                locationList.add(new Location(count, note, overtime, subsidy, timeoff));
            }

            return true;
        }
        return false;
    }

    /**
     * All rows are written in one transaction; marking it successful before endTransaction is what
     * commits, and without that call every insert would be rolled back. A failed insert only turns
     * the result false, and the rows that did insert are still committed.
     */
    private boolean writeShifts(SQLiteDatabase db, ArrayList<ShiftRecord> shiftList, ArrayList<Location> locationList){

        boolean result = true;

        db.beginTransaction();

        for(int i = 0; i < shiftList.size(); i++) {
            ShiftRecord sr = shiftList.get(i);

            ContentValues initialValues = new ContentValues();
            // The same positional id goes into both tables, which is what links each notetable row
            // to its shift.
            initialValues.put("_shiftid", sr.shiftId);
            initialValues.put("_shift", sr.shift);
            initialValues.put("_date", sr.date);
            initialValues.put("_uid", sr.userId);
            initialValues.put("_textcolor", sr.textColor);
            initialValues.put("_sid", sr.specialId);
            initialValues.put("_cid", sr.categoryId);

            long id = -1;
            id = db.insert("shifttable", null, initialValues);
            if(id < 0){
                result = false;
            }
        }

        for(int i = 0; i < locationList.size(); i++) {
            Location l = locationList.get(i);
            ContentValues initialValues = new ContentValues();
            initialValues.put("_shiftid",  l.id);
            initialValues.put("_note", l.note);
            initialValues.put("_timeoff",  l.timeOff);
            initialValues.put("_subsidy",  l.subsidy);
            initialValues.put("_overtime",  l.overtime);
            long id = -1;
            id = db.insert("notetable", null, initialValues);
            if(id < 0){
                result = false;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return result;
    }

    // read all shifts and their notes from the shift table
    private boolean readAllShifts(SQLiteDatabase db, ArrayList<ShiftRecord> shiftList, ArrayList<Location> locationList){
        Cursor cursor = db.rawQuery("select * from shifttable;", null);
        cursor.moveToFirst();
        long count = 0;

        boolean result = true;

        // count is both the cursor position and the new id handed to readShift, and it advances
        // for rejected rows too.
        while (count < cursor.getCount()) {
            if(readShift(cursor, shiftList, locationList, count) == false)
                result = false;
            cursor.moveToNext();
            count++;
        }
        cursor.close();
        return result;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only versions 1 and 2 take these branches: version 1 has no customizedtable, and version
        // 2 has one that is dropped and recreated in the current layout, losing its rows.
        if (oldVersion == 1) {
            db.execSQL("create table customizedtable(_shiftname, _color, _shift, _show, _starttime, _endtime, _order, _note);");
        } else if (oldVersion == 2) {
            db.execSQL("drop table if exists customizedtable");
            db.execSQL("create table customizedtable(_shiftname, _color, _shift, _show, _starttime, _endtime, _order, _note);");
        }
        if (oldVersion < 5) {
            // For databases older than 5 this table starts empty in the new layout, so the version
            // 30 migration reads no rows and just recreates it.
            db.execSQL("create table alarmclocktable(_id INTEGER PRIMARY KEY AUTOINCREMENT, _shift, _hour, _minute, _active, _beforeflag, _order);");
        }
        if (oldVersion < 9) {
            db.execSQL("create table allowancetable(_shift, _allowance);");
        }
        if (oldVersion < 11) {
            db.execSQL("create table friendtable(_fid, _fname, _friendtype, _friendflag);");
        }
        if (oldVersion < 12) {
            // For databases older than 11 the table created above already has _friendtype, so this
            // alter fails and the catch lets the upgrade continue.
            try {
                db.execSQL("alter table friendtable add column _friendtype;");
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 13) {
            try {
                db.execSQL("create table colortable(_index, _color);");
                ColorDao.seedColors(db);
            } catch (Exception ex) {
                Toast.makeText(context, R.string.db_error, Toast.LENGTH_SHORT).show();
            }
        }
        if (oldVersion < 15) {
            try {
                db.execSQL("alter table friendtable add column _friendflag;");
                // Existing friend rows get flag 0 instead of the NULL a new column would hold.
                db.execSQL("update friendtable set _friendflag=0;");
            } catch (Exception ex) {
                Toast.makeText(context, R.string.db_error, Toast.LENGTH_SHORT).show();
            }
        }
        if (oldVersion < 16) {
            db.execSQL("create table patterntable(_pid, _startdate, _enddate, _name, _cid);");
        }
        if (oldVersion < 19) {
            ShiftEntryDao.initDefaultShifts(context, db);
        }
        if (oldVersion < 20) {
            try {
                db.execSQL("alter table customizedtable add column _show;");
            } catch (Exception ex) {
                Toast.makeText(context, R.string.db_error, Toast.LENGTH_SHORT).show();
            }
        }
        if (oldVersion < 21) {
            try {
                db.execSQL("create table specialtable(_sid, _name, _icontype, _iconsrc);");
                SpecialSeeder.insertDefaultSpecials(db, context);
            } catch (Exception ex) {
                Toast.makeText(context, R.string.db_error, Toast.LENGTH_SHORT).show();
            }
        }
        if (oldVersion < 22) {
            try {
                db.execSQL("create table holidaytable(_hid, _udate, _name, _icon, _language, _country, _year);");

                db.execSQL("create table holidayentry(_hid, _date, _name, _iconsrc);");
            } catch (Exception ex) {
                Toast.makeText(context, R.string.db_error, Toast.LENGTH_SHORT).show();
            }
        }
        if (oldVersion < 23) {
            try {
                db.execSQL("alter table customizedtable add column _starttime  default(-1);");
                db.execSQL("alter table customizedtable add column _endtime default(-1);");
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 24) {
            try {
                // Rows present before this step take Integer.MAX_VALUE as their _order.
                db.execSQL("alter table customizedtable add column _order  default(" + Integer.MAX_VALUE + ");");
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 25) {
            try {
                // Old rows are read into memory before the drop; afterwards shifttable keeps a
                // single _date key, and notes, overtime, subsidy and time off live in notetable
                // keyed by _shiftid.
                ArrayList<ShiftRecord> shiftList = new ArrayList<>();
                ArrayList<Location> locationList = new ArrayList<>();
                readAllShifts(db, shiftList, locationList);

                db.execSQL("drop table if exists shifttable");
                db.execSQL("create table shifttable(_shiftid INTEGER PRIMARY KEY, _shift, _date, _uid, _textcolor, _sid, _cid);");
                db.execSQL("create table notetable(_shiftid, _overtime, _note, _subsidy, _timeoff);");
                writeShifts(db, shiftList, locationList);
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 26) {
            try {
                db.execSQL("alter table patterntable add column _cid default(1);");
                db.execSQL("create table patternautorepeattable(_cid, _pid);");
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 27) {
            try {
                db.execSQL("create table settingtable(_key TEXT PRIMARY KEY, _value);");
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 28) {
            try {
                db.execSQL("create table shifthourtable(_shift, _hour, _minute);");

            } catch (Exception ex) {
            }
        }
        if (oldVersion < 29) {
            try {
                db.execSQL("alter table customizedtable add column _note;");
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 30) {
            try {
                // Runs after the earlier steps, so alarmclocktable exists even for very old
                // databases; any failure in the rebuild is swallowed and the upgrade goes on.
                AlarmClockDao.migrateAlarms(db);
            } catch (Exception ex) {
            }
        }
        if (oldVersion < 31) {
            db.execSQL("create table patterncontenttable(_pid, _order, _shift);");
        }
        if (oldVersion < 32) {
            // the column already exists when the holiday table was created by the step above
            try {
                db.execSQL("alter table holidaytable add column _year  default(0);");
            } catch (Exception ex) {
            }
        }
    }
}
