package dormerix.shifttable.shiftpattern;

public class DateShift {
    public int date;
    public int shift;
    
    DateShift(int date, int shift)
    {
        this.date = date;
        this.shift = shift;
    }
}
