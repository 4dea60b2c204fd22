/*
 * Plain holder for a note with overtime, subsidy and time-off amounts; the public constructor
 * gives id -1, an empty note and zero amounts.
 */
package dormerix.shifttable.database;

public class Location {
    public long id;
    public String note;
    public double overtime;
    public double subsidy;
    public double timeOff;

    public Location() {
        this.id = -1;
        this.note = "";
        this.overtime = 0;
        this.subsidy = 0;
        this.timeOff = 0;
    }

    Location(long id, String note, double overtime, double subsidy, double timeOff) {
        this.id = id;
        this.note = note;
        this.overtime = overtime;
        this.subsidy = subsidy;
        this.timeOff = timeOff;
    }
}
