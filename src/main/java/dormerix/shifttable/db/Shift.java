/*
 * Holds one shift entry as public fields. The package-private constructor sets every field except
 * shiftname and color, and the public no-argument constructor sets shift and date to -1, the text
 * color to black and the numbers to zero, leaving shiftname null and sid and color at 0.
 */
package dormerix.shifttable.db;

import android.graphics.Color;

public class Shift {
	
	public int shift;
	public String userid;
	public int date;
	public double overtime;
	public String note;
	public double allowance;
	public double timeoff;	
	public int txtcolor;
	public String shiftname;
	public int color;
	public int sid;
	
	Shift(int shift, String userid, int date, double overtimetime, double allowance, double timeoff, String note, int txtcolor, int sid){
		this.shift = shift;
		this.userid = userid;
		this.date = date;
		this.overtime = overtimetime;
		this.note = note;
		this.allowance = allowance;
		this.timeoff = timeoff;
		this.txtcolor = txtcolor;
		this.sid = sid;		
	}
	
	public Shift(){
		this.shift = -1;
		this.userid = "";
		this.date = -1;
		this.overtime = 0.0;
		this.note = "";
		this.allowance = 0.0;
		this.timeoff = 0.0;
		this.txtcolor = Color.BLACK;
	}

}
