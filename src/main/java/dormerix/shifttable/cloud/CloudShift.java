/*
 * Holds one shift's date, name, color and user id, all set by the package-private constructor.
 */
package dormerix.shifttable.cloud;

public class CloudShift {
	int date;
	String shiftname;
	String userid;
	int color;
	
	CloudShift(int date, String shiftname, int color, String userid) {
		this.date = date;
		this.shiftname = shiftname;
		this.userid = userid;
		this.color = color;
	}
}
