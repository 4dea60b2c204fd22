/*
 * Plain record for one row of the special table, one field per column.
 */
package dormerix.shifttable.db;

public class Special {
	public int sid;
	public int icontype;
	public String iconsrc;
	public String name;

	Special(int sid, String name, int icontype, String iconsrc) {
		this.sid = sid;
		this.icontype = icontype;
		this.iconsrc = iconsrc;
		this.name = name;
	}

	public Special() {
		// Same defaults db2record falls back to for unreadable columns.
		this.sid = -1;
		this.icontype = 0;
		this.iconsrc = "";
		this.name = "";
	}
}
