/*
 * Record of an alarm tied to a shift by shiftId, with hour, minute, the int fields active and
 * beforeAfter, and a sort order; shiftName starts empty because the constructor never sets it.
 */
package dormerix.shifttable.database;

public class AlarmClock {
    public long id;
    public int shiftId;
    public int hour;
    public int minute;
    public int active;
    public int beforeAfter;
    public int order;
    public String shiftName = "";

    public AlarmClock(long id, int shiftId, int hour, int minute, int active, int beforeAfter, int order) {
        this.id = id;
        this.shiftId = shiftId;
        this.hour = hour;
        this.minute = minute;
        this.active = active;
        this.beforeAfter = beforeAfter;
        this.order = order;
    }
}
