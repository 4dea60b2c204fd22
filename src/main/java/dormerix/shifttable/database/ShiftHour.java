/*
 * Mutable holder pairing a shift number with a time of day and a label; the one-argument
 * constructor sets 0:00 and an empty label.
 */
package dormerix.shifttable.database;

public class ShiftHour {
    public int shift;
    public int hour;
    public int minute;
    public String label;

    public ShiftHour(int shift) {
        this.shift = shift;
        hour = 0;
        minute = 0;
        label = "";
    }

    public ShiftHour(int shift, int hour, int minute) {
        this.shift = shift;
        this.hour = hour;
        this.minute = minute;
        label = "";
    }
}
