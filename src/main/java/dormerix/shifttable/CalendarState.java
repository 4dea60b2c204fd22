package dormerix.shifttable;

public class CalendarState
{
    public int weekStart;            // first day of week (Calendar.DAY_OF_WEEK value, Sunday=1)
    public int firstDay;             // first day of the table
    public int year;                 // current year
    public int month;                // current month, +1 already
    public int nextYear;             // year of firstday + 1 month
    public int nextMonth;            // month of firstday + 1 month
    public int firstIndex;
    public int lastIndex;
    public int type;                 // 1: one-month table (firstDay == 1), 2: across two months
}
