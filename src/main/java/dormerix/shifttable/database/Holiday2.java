package dormerix.shifttable.database;

public class Holiday2 {
    public int hid;
    public int date;
    public String name;
    public String iconsrc;

    public Holiday2(int hid, int date, String name, String iconsrc) {
        this.hid = hid;
        this.date = date;
        this.name = name;
        this.iconsrc = iconsrc;
    }
}
