/*
 * Widget receiver that records its own class in the inherited providerClass field, then hands each
 * broadcast and update to CalendarWidgetProvider.
 */
package dormerix.shifttable;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class BigWidgetProvider extends CalendarWidgetProvider
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Assigned before super.onReceive so the inherited handling reads this subclass for the
		// broadcast being processed.
		providerClass = BigWidgetProvider.class;
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
