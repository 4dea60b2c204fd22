/*
 * Holds one shift's alarm hour, minute and flag. shiftname starts empty, and the no-argument
 * constructor sets every numeric field to -1, the same value AlarmClockDB leaves for a column it
 * cannot read.
 */
package dormerix.shifttable.db;

public class ClockItem {
	public static int FLAG_ACTIVE = 1;
	public static int FLAG_BEFORE = 2;
	public int shift;
	public int hour;
	public int minute;
	public int flag;
	public String shiftname;
	
	public ClockItem(int shift, int hour, int minute, int flag) {
		this.shift = shift;
		this.hour = hour;
		this.minute = minute;
		this.flag = flag;
		this.shiftname = "";
	}
	
	public ClockItem() {
		shift = -1;
		hour = -1;
		minute = -1;
		flag = -1;
		shiftname = "";
	}
	
}
