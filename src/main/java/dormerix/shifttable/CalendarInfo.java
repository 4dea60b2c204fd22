package dormerix.shifttable;

public class CalendarInfo
{
    public int weekStart;            // first day of week (Calendar.DAY_OF_WEEK value, Sunday=1)
    public int firstday;             // first day of the table
    public int year;                 // current year
    public int month;                // current month, +1 already
    public int nextmonth_year;       // year of firstday + 1 month
    public int nextmonth_month;      // month of firstday + 1 month
    public int currentStartIndex;
    public int currentEndIndex;
}
