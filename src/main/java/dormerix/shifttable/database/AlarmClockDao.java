/*
 * Stores alarms in alarmclocktable, reads them back as AlarmClock objects, and rebuilds the table
 * from its older layout during a schema upgrade. Each public call opens its own database through
 * ShiftDatabaseHelper and closes it before returning, while migrateAlarms works on the database
 * handed in by the upgrade and leaves it open. All entry points are static synchronized, so calls
 * within this class share one lock. saveAlarm goes through upsertAlarm, which picks insert or
 * update from the sign of the id.
 */
package dormerix.shifttable.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AlarmClockDao {

    /**
     * A negative id means the alarm has no row yet, so a new row is inserted and its id returned
     * (insert gives -1 on failure). Otherwise the row with that _id is overwritten and id itself
     * is returned, whether or not such a row existed.
     */
    private static synchronized long upsertAlarm(Context context, long id, int shiftId, int hour, int minute,
                                             int active, int before, int order) {
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("_hour", hour);
        initialValues.put("_minute", minute);
        initialValues.put("_shift", shiftId);
        initialValues.put("_active", active);
        initialValues.put("_beforeflag", before);
        initialValues.put("_order", order);

        long resultId = -1;
        if(id < 0) {
            resultId = db.insert("alarmclocktable", null, initialValues);
        }
        else {
            String where = "_id=" + id;
            db.update("alarmclocktable", initialValues, where, null);
            resultId = id;
        }

        db.close();
        return resultId;
    }

    public static synchronized ArrayList<AlarmClock> getAlarms(Context context) {
        ArrayList<AlarmClock> alarms = new ArrayList<>();
        alarms.clear();

        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();
        // Rows are grouped by shift, with a nonzero _beforeflag first within a shift, then ordered
        // by time of day; two alarms of one shift and flag at 07:30 and 06:00 come out 06:00
        // first.
        Cursor cursor = db.rawQuery("select * from alarmclocktable order by _shift asc, _beforeflag desc, _hour asc, _minute asc;",
                null);

        // An empty table gives a count of 0, so the loop never runs and an empty list is returned.
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++ ){
            AlarmClock ac = readAlarm(cursor);
            alarms.add(ac);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return alarms;
    }

    /**
     * Each column is read in its own try, so a missing or unreadable column keeps its default
     * instead of failing the whole row: -1 for id, shift and time, 0 for the flags and order.
     */
    private static AlarmClock readAlarm(Cursor cursor){
        long id = -1;
        try{
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        catch(Exception ex)
        {
        }

        int shift = -1;
        try{
            shift = cursor.getInt(cursor.getColumnIndex("_shift"));
        }
        catch(Exception ex)
        {
        }

        int hour = -1;
        try{
            hour = cursor.getInt(cursor.getColumnIndex("_hour"));
        }
        catch(Exception ex)
        {
        }

        int minute=-1;
        try{
            minute = cursor.getInt(cursor.getColumnIndex("_minute"));
        }
        catch(Exception ex)
        {
        }

        int active = 0;
        try{
            active = cursor.getInt(cursor.getColumnIndex("_active"));
        }
        catch(Exception ex)
        {
        }

        int before = 0;
        try{
            before = cursor.getInt(cursor.getColumnIndex("_beforeflag"));
        }
        catch(Exception ex)
        {
        }

        int order = 0;
        try{
            order = cursor.getInt(cursor.getColumnIndex("_order"));
        }
        catch(Exception ex)
        {
        }

        return new AlarmClock(id, shift, hour, minute, active, before, order);
    }

    public static synchronized void deleteAlarm(Context context, long id){
        SQLiteDatabase db = new ShiftDatabaseHelper(context).getWritableDatabase();
        String where = "_id=" + id;
        db.delete("alarmclocktable", where, null);
        db.close();
    }

    public static synchronized void saveAlarm(Context context, AlarmClock ac) {
        upsertAlarm(context, ac.id, ac.shiftId, ac.hour, ac.minute,
                ac.active, ac.beforeAfter, ac.order);
    }

    /**
     * Old rows are copied into memory first because the table is then dropped and recreated with
     * _active, _beforeflag and _order columns, and each row is written back afterwards.
     */
    public static synchronized void migrateAlarms(SQLiteDatabase db) {
        ArrayList<LegacyAlarm> results = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from alarmclocktable;", null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++ ){
            LegacyAlarm la = readLegacyAlarm(cursor);
            results.add(la);
            cursor.moveToNext();
        }
        cursor.close();

        db.execSQL("drop table if exists alarmclocktable");
        db.execSQL("create table alarmclocktable(_id INTEGER PRIMARY KEY AUTOINCREMENT, _shift, _hour, _minute, _active, _beforeflag, _order);");
        for(int i = 0; i < results.size(); i++) {
            LegacyAlarm la = results.get(i);

            ContentValues initialValues = new ContentValues();
            initialValues.put("_shift", la.shift);
            initialValues.put("_hour", la.hour);
            initialValues.put("_minute", la.minute);
            // The legacy flag is split by bit: bit 0 becomes _active and bit 1 is kept unshifted,
            // so flag 3 gives _active 1 and _beforeflag 2, and flag 2 gives 0 and 2.
            initialValues.put("_active", la.flag & 0x01);
            initialValues.put("_beforeflag", la.flag & 0x02);
            initialValues.put("_order", 1);
            db.insert("alarmclocktable", null, initialValues);
        }
    }

    private static LegacyAlarm readLegacyAlarm(Cursor cursor){
        int shift = -1;
        try{
            shift = cursor.getInt(cursor.getColumnIndex("_shift"));
        }
        catch(Exception ex)
        {
        }

        int hour = -1;
        try{
            hour = cursor.getInt(cursor.getColumnIndex("_hour"));
        }
        catch(Exception ex)
        {
        }

        int minute=-1;
        try{
            minute = cursor.getInt(cursor.getColumnIndex("_minute"));
        }
        catch(Exception ex)
        {
        }

        // An unreadable _flag stays -1, which has every bit set, so the alarm migrates with
        // _active 1 and _beforeflag 2.
        int flag=-1;
        try{
            flag = cursor.getInt(cursor.getColumnIndex("_flag"));
        }
        catch(Exception ex)
        {
        }

        return new LegacyAlarm(shift, hour, minute, flag);
    }
}
