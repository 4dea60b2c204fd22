/*
 * Holds an allowance amount for one shift number, with a note that starts empty.
 */
package dormerix.shifttable.database;

public class AllowanceEntry {
    public int shift;
    public double allowance;
    public String note;

    public AllowanceEntry(int shift, double allowance){
        this.shift = shift;
        this.allowance = allowance;
        this.note = "";
    }
}
