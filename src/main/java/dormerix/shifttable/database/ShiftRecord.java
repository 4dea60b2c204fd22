/*
 * Holds one shift entry as stored in shifttable, plus shiftColor and label, which only the copy
 * constructor sets and writeShifts does not store. The no-argument and (shift, categoryId)
 * constructors use the defaults readShift falls back to: shift -1, date -1, black text, special 0
 * and category 1, with shiftId -1.
 */
package dormerix.shifttable.database;

import android.graphics.Color;

public class ShiftRecord {
    public long shiftId;
    public int shift;
    public String userId;
    public int date;
    public int textColor;
    public int specialId;
    public int categoryId;

    public int shiftColor;
    public String label;

    public ShiftRecord(){
        shiftId = -1;
        shift = -1;
        userId = "";
        date = -1;
        textColor = Color.BLACK;
        specialId = 0;
        categoryId = 1;
    }

    public ShiftRecord(int shift, int categoryId){
        shiftId = -1;
        this.shift = shift;
        userId = "";
        date = -1;
        textColor = Color.BLACK;
        specialId = 0;
        this.categoryId = categoryId;
    }

    /**
     * Package-private and takes date before shift; readShift passes the cursor position as
     * shiftId.
     */
    ShiftRecord(long shiftId, int date, int shift, String userId, int textColor, int specialId, int categoryId){
        this.shiftId = shiftId;
        this.shift = shift;
        this.userId = userId;
        this.date = date;
        this.textColor = textColor;
        this.specialId = specialId;
        this.categoryId = categoryId;
    }

    public ShiftRecord(ShiftRecord sr){
        this.shiftId = sr.shiftId;
        this.shift = sr.shift;
        this.userId = sr.userId;
        this.date = sr.date;
        this.textColor = sr.textColor;
        this.specialId = sr.specialId;
        this.categoryId = sr.categoryId;
        this.shiftColor = sr.shiftColor;
        this.label = sr.label;
    }

}
