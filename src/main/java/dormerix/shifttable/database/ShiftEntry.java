/*
 * Shift definition with name, color string, id, hide flag, start and end times, order and note,
 * built either from all the values or as a blank default.
 */
package dormerix.shifttable.database;

public class ShiftEntry {
	public String name;
	public String color;
	public int id;
	public int hide;
	public int startTime;
	public int endTime;
	public int order;
	public String note;
	
	public ShiftEntry(String name, String color, int id, int hide, int startTime, int endTime, int order, String note) {
		this.name = name;
		this.color = color;
		this.id = id;
		this.hide = hide;
		this.startTime = startTime;
		this.endTime = endTime;
		this.order = order;
		this.note = note;
	}
	
	/**
	 * Blank entry: id and both times -1, a fully transparent ARGB color, and order set to the
	 * largest int so that it comes last in an ascending sort by order.
	 */
	public ShiftEntry() {
		this.name = "";
		this.color = "#00000000";
		this.id = -1;
		this.hide = 0;
		this.startTime = -1;
		this.endTime = -1;
		this.order = Integer.MAX_VALUE;
		this.note = "";
	}

}
