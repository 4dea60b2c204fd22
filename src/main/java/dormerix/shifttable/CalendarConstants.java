/*
 * Fixed lookup tables used across the app: currency symbol strings and string resource ids for the
 * weekday names.
 */
package dormerix.shifttable;

public class CalendarConstants
{
	public final static String currencySymbols[] = new String[]
	{ "元", "£", "$", "€", "円", "₹", "руб", "R", "₴", "BYR", "RM", "Ft", "zł",
			"Kč", "Ruble", "lei", "R$", "kr", "د.إ", "BD", "₨", "Rp", };
	
	/**
	 * Index 0 is Sunday and index 6 is Saturday.
	 */
	public final static int weekdayNames[] = new int[]
	{ R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
			R.string.thursday, R.string.friday, R.string.saturday, };
}
