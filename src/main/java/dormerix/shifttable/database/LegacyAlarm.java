/*
 * Holds an alarm hour and minute plus an integer flag for one shift number, all as public fields.
 */
package dormerix.shifttable.database;

public class LegacyAlarm {
    public int shift;
    public int hour;
    public int minute;
    public int flag;

    public LegacyAlarm(int shift, int hour, int minute, int flag){
        this.shift = shift;
        this.hour = hour;
        this.minute = minute;
        this.flag = flag;
    }
}
