package dormerix.shifttable.cloud;

import java.util.ArrayList;

import dormerix.shifttable.database.Workday;

public class ShiftSnapshot{
	ArrayList<Workday> shifts;
	int clearDate;
	int firstDay;
	public ShiftSnapshot(ArrayList<Workday> shifts, int clearDate,int firstDay) {
		this.shifts = shifts;
		this.clearDate = clearDate;
		this.firstDay=firstDay;
	}
}
