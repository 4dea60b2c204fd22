/*
 * Holds the chosen alarm's epoch-millisecond time, display name and shift code.
 */
package dormerix.shifttable.alarmclock;

public class AlarmResult {
	
	long alarmtime;
	String shiftname;
	int shift;
	
	AlarmResult (long alarmtime, String shiftname, int shift){
		this.alarmtime = alarmtime;
		this.shiftname = shiftname;
		this.shift = shift;
	}
}
