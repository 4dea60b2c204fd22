/*
 * Groups a list of database ShiftRecords with two int values. The list is kept by reference, so
 * later changes to it show here.
 */
package dormerix.shifttable.cloud;

import java.util.ArrayList;

import dormerix.shifttable.database.ShiftRecord;

public class ShiftSnapshot{
	ArrayList<ShiftRecord> shifts;
	int clearDate;
	int firstDay;
	public ShiftSnapshot(ArrayList<ShiftRecord> shifts, int clearDate,int firstDay) {
		this.shifts = shifts;
		this.clearDate = clearDate;
		this.firstDay=firstDay;
	}
}
