package dormerix.shifttable.database;

public class Location {
    public long id;
    public String name;
    public double offsetX;
    public double offsetY;
    public double offsetZ;

    public Location() {
        this.id = -1;
        this.name = "";
        this.offsetX = 0;
        this.offsetY = 0;
        this.offsetZ = 0;
    }

    Location(long id, String name, double offsetX, double offsetY, double offsetZ) {
        this.id = id;
        this.name = name;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }
}
