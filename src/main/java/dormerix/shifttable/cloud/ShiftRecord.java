/*
 * Record of one dated shift: name, color, user id and category id; its fields and constructor are
 * package-private.
 */
package dormerix.shifttable.cloud;

public class ShiftRecord {
	int date;
	String shiftName;
	int color;
	String userId;
	int categoryId;

	ShiftRecord(int date, String shiftName, int color, String userId, int categoryId) {
		this.date = date;
		this.shiftName = shiftName;
		this.color = color;
		this.userId = userId;
		this.categoryId = categoryId;
	}
}
