/*
 * Holds one shift's allowance amount. shiftname starts empty, and the no-argument constructor sets
 * shift to -1 and allowance to 0.
 */
package dormerix.shifttable.db;

public class AllowanceItem {
	public int shift;
	public double allowance;
	public String shiftname;
	
	public AllowanceItem(int shift, double allowance) {
		this.shift = shift;
		this.allowance = allowance;
		shiftname = "";
	}
	
	public AllowanceItem() {
		shift = -1;
		allowance = 0;
		shiftname = "";
	}
}
