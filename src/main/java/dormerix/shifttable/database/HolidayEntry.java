/*
 * Holds one holiday's id, int date, name and icon source string in public fields filled by its
 * only constructor.
 */
package dormerix.shifttable.database;

public class HolidayEntry {
    public int hid;
    public int date;
    public String name;
    public String iconsrc;

    public HolidayEntry(int hid, int date, String name, String iconsrc) {
        this.hid = hid;
        this.date = date;
        this.name = name;
        this.iconsrc = iconsrc;
    }
}
