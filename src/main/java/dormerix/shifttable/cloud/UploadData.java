/*
 * Plain holder with package-private fields read directly by this package; the constructor keeps
 * the given list reference without copying.
 */
package dormerix.shifttable.cloud;

import java.util.ArrayList;

import dormerix.shifttable.db.Shift;

/**
 * Shift list and date range to upload
 *
 */
public class UploadData {
	ArrayList<Shift> locallist;
	int startdate;
	int enddate;
	
	public UploadData(ArrayList<Shift> locallist, int startdate, int enddate) {
		this.locallist = locallist;
		this.startdate = startdate;
		this.enddate = enddate;
	}
}
