/*
 * Draws a month of shifts into a home-screen widget with RemoteViews and wires up its buttons and
 * month arrows. Every broadcast goes through onReceive, which keeps the intent and redraws every
 * widget of providerClass; updateWidget reads EXTRA_MONTH and EXTRA_YEAR from that intent to pick
 * the month. fillCalendar hands the cell arrays and calendarState to MonthWidgetUpdater, and the
 * arrow intents carry the neighbouring months back into the next onReceive. The fields hold one
 * redraw's state and are rebuilt for each widget id.
 */
package dormerix.shifttable;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;

public class CalendarWidgetProvider extends AppWidgetProvider
{
	/**
	 * Subclasses set this in onReceive before calling super; it names both the component whose
	 * widget ids are redrawn and the target of the arrow broadcasts.
	 */
	protected Class providerClass;
	private DayCell[] dayViews;
	private RemoteViews[] columnViews;
	private Intent lastIntent;
	private Calendar displayCalendar;
	private Calendar todayCalendar;
	private int currentDay;
	private CalendarState calendarState;
	
	private void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId)
	{
		SharedPreferences prefs = context.getSharedPreferences("PREF_FILE", 0);
		boolean widgetButton = prefs.getBoolean("PREF_WIDGETBUTTON", true);
		// Fresh arrays for each widget: 42 cells cover six weeks of seven days, matching the 6 x 7
		// grid assembled below.
		dayViews = new DayCell[42];
		columnViews = new RemoteViews[42];
		for (int i = 0; i < 42; ++i)
		{
			dayViews[i] = new DayCell();
			columnViews[i] = new RemoteViews(context.getPackageName(),
					R.layout.calendar_column);
		}
		
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_big_layout);
		views.setInt(R.id.rl_topline, "setVisibility", View.GONE);
		views.setInt(R.id.ll_loadcalendar, "setVisibility", View.VISIBLE);		
		int background = prefs.getInt("PREF_WIDGETBG", 0);
		// Values outside 0 to 4 leave the layout's own background.
		switch (background)
		{
			case 0:
				views.setInt(R.id.widget_rootview, "setBackgroundResource",
						R.drawable.widget_background_stroke);
				break;
			case 1:
				views.setInt(R.id.widget_rootview, "setBackgroundResource",
						R.drawable.background1);
				break;			
			case 2:
				views.setInt(R.id.widget_rootview, "setBackgroundResource",
						R.drawable.background2);
				break;			
			case 3:
				views.setInt(R.id.widget_rootview, "setBackgroundResource",
						R.drawable.background3);
				break;			
			case 4:
				views.setInt(R.id.widget_rootview, "setBackgroundColor", Color.WHITE);
				break;
		}
		
		showLoading(context, views);
		if (widgetButton)
		{
			views.setInt(R.id.btn_edittable, "setVisibility", View.VISIBLE);
			views.setInt(R.id.btn_sendtable, "setVisibility", View.VISIBLE);
		} else
		{
			views.setInt(R.id.btn_edittable, "setVisibility", View.GONE);
			views.setInt(R.id.btn_sendtable, "setVisibility", View.GONE);
		}
		
		// -1 means no month was requested; both extras must be present to override the default
		// month.
		int month = -1;
		int year = -1;
		if (lastIntent != null)
		{
			month = lastIntent.getIntExtra("EXTRA_MONTH", -1);
			year = lastIntent.getIntExtra("EXTRA_YEAR", -1);
		}
	
		displayCalendar = Calendar.getInstance();
		todayCalendar = Calendar.getInstance();
		currentDay = displayCalendar.get(Calendar.DAY_OF_MONTH);
		int firstDay = prefs.getInt("PREF_FIRSTDAY", 1);
		// Example: with PREF_FIRSTDAY 15 and today the 10th, the calendar starts from the previous
		// month.
		if (currentDay < firstDay)
		{
			displayCalendar.add(Calendar.MONTH, -1);
		}
		if (month != -1 && year != -1)
		{
			// EXTRA_MONTH holds the zero-based Calendar.MONTH value written by setArrowClicks, so
			// it is set directly.
			displayCalendar.set(Calendar.MONTH, month);
			displayCalendar.set(Calendar.YEAR, year);
		}
		// The 1st day might from the last month.
		displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
		// Set the time 1 hour late to avoid daylight shift.
		displayCalendar.set(Calendar.HOUR_OF_DAY, 1);
		calendarState = new CalendarState();
		
		fillCalendar(context, prefs, views, appWidgetId);
		
		if (widgetButton)
		{
			Intent intent = new Intent();
			intent.setClass(context, MainActivity.class);
			intent.setAction(Constant.ACTION_EDITMODE);			
			// Request code 0 is shared with the send button's intent; their different actions keep
			// the two PendingIntents apart.
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.btn_edittable, pi);
		}

		views.setInt(R.id.rl_topline, "setVisibility", View.VISIBLE);
		views.setInt(R.id.ll_loadcalendar, "setVisibility", View.GONE);
		for (int i = 0; i < 6; ++i)
		{
			RemoteViews rowView = new RemoteViews(context.getPackageName(),
					R.layout.calendar_row_widget);
			rowView.setFloat(R.id.ll_row, "setWeightSum", 7);
			for (int j = 0; j < 7; ++j)
			{
				// Index i * 7 + j follows the same row-major order as the 42 cells.
				rowView.addView(R.id.ll_row, columnViews[i * 7 + j]);
			}
			views.addView(R.id.ll_calendar, rowView);
		}
		
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	private void updateWidgets(Context context,                            
			AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{		
		for (int appWidgetId : appWidgetIds)
	    {
	    	updateWidget(context, appWidgetManager, appWidgetId);
	    }
	}
	
	private void fillCalendar(Context context, SharedPreferences prefs, RemoteViews views, int appWidgetId)
	{
		
		// Order matters: the range and cells are computed before the header and grid, and
		// calendarState.weekStart is read after these calls.
		MonthWidgetUpdater builder = new MonthWidgetUpdater();
		builder.loadMonthRange(calendarState, prefs, displayCalendar);		
		builder.fillMonthCells(displayCalendar, calendarState, dayViews);
		builder.updateMonthHeader(context, views, calendarState, prefs,
						todayCalendar, dayViews, columnViews);
		setWeekdayHeaders(context, views, calendarState.weekStart);
		ArrayList<ShiftEntry> list = ShiftEntryDao.getShifts(context);
		builder.updateMonthGrid(context, prefs, calendarState, dayViews, list, columnViews);
		
		boolean widgetButton = prefs.getBoolean("PREF_WIDGETBUTTON", true);
		if (widgetButton)
		{
			Intent intent = new Intent();
			intent.setClass(context, MainActivity.class);			
			intent.setAction(Constant.ACTION_SENDTABLE);
			intent.putExtra("EXTRA_YEAR", calendarState.year);
			intent.putExtra("EXTRA_MONTH", calendarState.month);			
			intent.putExtra("EXTRA_DAY", -1);			
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.btn_sendtable, pi);
		}
		
		// Runs last because it moves displayCalendar for a while and then restores it.
		setArrowClicks(context, views, appWidgetId);
	}
	
	private void showLoading(Context context, RemoteViews views)
	{
		views.setTextViewText(R.id.tv_yearmonth, context.getString(R.string.loading));	
		int week[] =
		{ R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5, R.id.week6,
			R.id.week7, };
		for (int loop = 0; loop < 7; ++loop)
		{		
			views.setTextViewText(week[loop], "");
		}
		// Clearing ll_calendar leaves only the six rows that updateWidget adds at its end.
		views.removeAllViews(R.id.ll_calendar);
	}
	
	private void setArrowClicks(Context context, RemoteViews views, int appWidgetId)
	{		
		// Example: if March is shown, the left arrow carries February and the right arrow April
		// (two months on from February), and the final -1 restores March; Calendar.add handles
		// year rollover.
		displayCalendar.add(Calendar.MONTH, -1);
		Intent intent = new Intent(context, providerClass);		
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		// This replaces the update action set just above, so the broadcast arrives as ARROW_LEFT
		// and is redrawn through onReceive; separate left and right actions keep the two
		// PendingIntents from overwriting each other.
		intent.setAction("appmaker.ARROW_LEFT");
		int ids[] =
		{ appWidgetId };
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		
		intent.putExtra("EXTRA_MONTH", displayCalendar.get(Calendar.MONTH));
		intent.putExtra("EXTRA_YEAR", displayCalendar.get(Calendar.YEAR));
		views.setOnClickPendingIntent(R.id.iv_arrowleft,
				PendingIntent.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		
		displayCalendar.add(Calendar.MONTH, 1);
		displayCalendar.add(Calendar.MONTH, 1);
		intent = new Intent(context, providerClass);		
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		intent.setAction("appmaker.ARROW_RIGHT");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		intent.putExtra("EXTRA_MONTH", displayCalendar.get(Calendar.MONTH));
		intent.putExtra("EXTRA_YEAR", displayCalendar.get(Calendar.YEAR));
		views.setOnClickPendingIntent(R.id.iv_arrowright,
				PendingIntent.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		displayCalendar.add(Calendar.MONTH, -1);
	}
	
	private void setWeekdayHeaders(Context context, RemoteViews views, int weekStart)
	{
		int week[] =
		{ R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5, R.id.week6,
				R.id.week7, };
		// weekStart counts from 1 and the index wraps at 7. Example: weekStart 2 uses names 1 to
		// 6, then 0.
		int index = weekStart - 1;	
		for (int loop = 0; loop < 7; ++loop)
		{		
			views.setTextViewText(week[loop], context.getString(CalendarConstants.weekdayNames[index]));
			++index;
			if (index == 7)
				index = 0;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{					
		super.onReceive(context, intent);
		// Stored before redrawing so updateWidget can read the requested month from it.
		lastIntent = intent;
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context.getPackageName(), providerClass.getName());
		updateWidgets(context, mgr, mgr.getAppWidgetIds(cn));
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{
		updateWidgets(context, appWidgetManager, appWidgetIds);              
	}

	
}
