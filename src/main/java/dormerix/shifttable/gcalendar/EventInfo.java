/*
 * Holds one event title, set only through a package-private constructor.
 */
package dormerix.shifttable.gcalendar;

public class EventInfo
{

	public String title;// 標題;

	EventInfo(String title)
	{
		this.title = title;
	}
}
