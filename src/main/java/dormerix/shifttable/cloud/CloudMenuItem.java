/*
 * One menu entry: icon value, title, subtitle, description and a state code.
 */
package dormerix.shifttable.cloud;

public class CloudMenuItem
{
	static final int STATE_GONE = -1;
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	
	int icon;
	String title;
	String subtitle;
	String desc;
	
	int state;
	
	CloudMenuItem(int icon, String title, String subtitle, String desc, int state)
	{
		this.icon = icon;
		this.title = title;
		this.subtitle = subtitle;
		this.desc = desc;
		// Any int is stored; nothing limits it to the three STATE values.
		this.state = state;
	}
}
