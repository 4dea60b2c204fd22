/*
 * Plain holder for one holidaytable row as built by HolidayDao.
 */
package dormerix.shifttable.database;

public class Holiday {
    public int id;
    public String name;
    public int year;
    public int udate;
    public String icon;
    public String language;
    public String country;
    public int status;

    public Holiday(int id, String name, int year, int udate, String icon, String language, String country) {
        this.id = id;
        this.name = name;
        this.year = year;
        this.udate = udate;
        this.icon = icon;
        this.language = language;
        this.country = country;
        // HolidayDao neither reads nor saves status, and it starts at 0.
        this.status = 0;
    }

    /**
     * Returns only the name, so anything that lists Holiday objects through toString shows the
     * name.
     */
    @Override
    public String toString() {
        return name;
    }
}
