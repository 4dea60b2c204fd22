/*
 * Checks the month widget providers through Robolectric's ShadowAppWidgetManager, which applies
 * each widget's RemoteViews to real views so the tests can read texts and click them. Each test
 * creates a widget and drives it either by clicking its arrows and buttons or by sending the
 * provider's arrow broadcast with a chosen year and month; after each step the main looper is
 * idled and the view is fetched again to see the new state. Shifts, holidays and preferences are
 * written through the DAOs and SharedPreferences before the widget draws. Day cells are found by
 * walking the calendar rows, seven cells each, from the first cell that reads 1.
 */
package dormerix.shifttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import dormerix.shifttable.database.HolidayEntryDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.note.NoteActivity;

/** J31: the month widgets, as the home screen shows them (RemoteViews applied to views). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application app;
	ShadowAppWidgetManager widgets;

	/**
	 * Runs before each test, giving it the prepared application and the shadow of its
	 * AppWidgetManager.
	 */
	@Before
	public void setUp() {
		app = Host.prepare();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	@Test
	public void widgetDrawsTheMonthAndOpensTheMainScreen() {
		int today = ShiftUtils.getTodayKey();
		int[] ymd = ShiftUtils.splitDateKey(today);
		ShiftDao.saveShift(app, -1, today, 1, "", Color.BLACK, 1, 1); // day shift, payday
		HolidayEntryDao.saveHolidayEntry(app, 1, today, "Holiday", "");
		// createWidget runs the provider's update for a new widget id and returns it; getViewFor
		// then gives the views built from its RemoteViews.
		int id = widgets.createWidget(BigWidgetProvider.class, R.layout.widget_big_layout);
		View w = widgets.getViewFor(id);
		// ymd[1] is the 1-based month, so for 2026-03 the header is the name of month 3 followed
		// by " 2026".
		assertEquals(ShiftUtils.getMonthName(app, ymd[1]) + " " + ymd[0], text(w, R.id.tv_yearmonth));
		View cell = cell(w, ymd[2]);
		assertEquals(app.getString(R.string.shift_day), text(cell, R.id.tv_shift));
		// The today marker comes from the date, payday from the last argument of the saved shift
		// and the special-day marker from the holiday entry.
		assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_today).getVisibility());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_payday).getVisibility());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_specialday).getVisibility());

		// the right arrow shows the next month
		w.findViewById(R.id.iv_arrowright).performClick();
		idle();
		w = widgets.getViewFor(id);
		Calendar next = Calendar.getInstance();
		next.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar months are 0-based, hence the +1 below before getMonthName and toDateKey.
		next.add(Calendar.MONTH, 1);
		assertEquals(ShiftUtils.getMonthName(app, next.get(Calendar.MONTH) + 1) + " " + next.get(Calendar.YEAR),
				text(w, R.id.tv_yearmonth));

		// a day opens its note through the main screen
		cell(w, 10).findViewById(R.id.rl_day).performClick();
		// The widget starts MainActivity rather than the note; building MainActivity with that
		// intent makes it start NoteActivity, read from the activity's own shadow.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		Intent note = shadowOf(main).getNextStartedActivity();
		assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
		assertEquals(ShiftUtils.toDateKey(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, 10),
				note.getIntExtra("EXTRA_DATE", 0));

		// the edit button opens the main screen in edit mode, the send button its send dialog
		w.findViewById(R.id.btn_edittable).performClick();
		open = shadowOf(app).getNextStartedActivity();
		assertEquals(Constant.ACTION_EDITMODE, open.getAction());
		main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_editmode).getVisibility());
		w.findViewById(R.id.btn_sendtable).performClick();
		open = shadowOf(app).getNextStartedActivity();
		assertEquals(Constant.ACTION_SENDTABLE, open.getAction());
		ActivityController<MainActivity> sending = Robolectric.buildActivity(MainActivity.class, open).setup();
		// The send action opens its dialog during setup, so the latest dialog is already showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// the main screen's stop updates the widget
		int other = ymd[2] == 1 ? 2 : 1;
		ShiftDao.saveShift(app, -1, ShiftUtils.toDateKey(ymd[0], ymd[1], other), 2, "", Color.BLACK, 0, 1);
		// Pausing and stopping MainActivity is what refreshes the widget here; idling lets that
		// update run before the cell is read.
		sending.pause().stop();
		idle();
		assertEquals(app.getString(R.string.shift_night), text(cell(widgets.getViewFor(id), other), R.id.tv_shift));

		// the 5x5 widget draws the same month
		int id5 = widgets.createWidget(BigWidgetProvider5x5.class, R.layout.widget_big_layout);
		assertEquals(app.getString(R.string.shift_day), text(cell(widgets.getViewFor(id5), ymd[2]), R.id.tv_shift));
		// and its intents leave the 4x4's day taps working
		cell(widgets.getViewFor(id), 10).findViewById(R.id.rl_day).performClick();
		open = shadowOf(app).getNextStartedActivity();
		assertEquals(10, open.getIntExtra("EXTRA_DAY", 0));
	}

	@Test
	public void arrowsCrossTheYearEnd() {
		int id = widgets.createWidget(BigWidgetProvider.class, R.layout.widget_big_layout);
		// December is 11 in Calendar's 0-based months; the arrows must turn 2026-12 into 2027-01
		// and back.
		show(id, 2026, Calendar.DECEMBER);
		View w = widgets.getViewFor(id);
		assertEquals(ShiftUtils.getMonthName(app, 12) + " 2026", text(w, R.id.tv_yearmonth));
		w.findViewById(R.id.iv_arrowright).performClick();
		idle();
		w = widgets.getViewFor(id);
		assertEquals(ShiftUtils.getMonthName(app, 1) + " 2027", text(w, R.id.tv_yearmonth));
		w.findViewById(R.id.iv_arrowleft).performClick();
		idle();
		assertEquals(ShiftUtils.getMonthName(app, 12) + " 2026", text(widgets.getViewFor(id), R.id.tv_yearmonth));
	}

	@Test
	public void weekStartSetsHeadersAndCells() {
		int id = widgets.createWidget(BigWidgetProvider.class, R.layout.widget_big_layout);
		// In Calendar, Sunday is 1, Monday 2 and Saturday 7.
		int[] starts = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.SATURDAY };
		int[] names = CalendarConstants.weekdayNames;
		for (int start : starts) {
			app.getSharedPreferences("PREF_FILE", 0).edit().putInt("PREF_WEEKSTART", start).commit();
			show(id, 2026, Calendar.MARCH); // 1 March 2026 is a Sunday
			View w = widgets.getViewFor(id);
			// weekdayNames is indexed from Sunday, so the first header is names[start - 1] and the
			// seventh, the day before start, is names[(start + 5) % 7]; for Monday (2) these are
			// names[1] and names[0].
			assertEquals(app.getString(names[start - 1]), text(w, R.id.week1));
			assertEquals(app.getString(names[(start + 5) % 7]), text(w, R.id.week7));
			// Day 1 is a Sunday, so it sits (1 - start + 7) % 7 cells in: 0 for a Sunday start, 6
			// for Monday, 1 for Saturday; March's 31 days put day 31 thirty cells later.
			int index = (Calendar.SUNDAY - start + 7) % 7;
			assertEquals("1", text(cellAt(w, index), R.id.tv_day));
			assertEquals("31", text(cellAt(w, index + 30), R.id.tv_day));
		}
		// a table from the 15th: 15 March .. 14 April
		app.getSharedPreferences("PREF_FILE", 0).edit().putInt("PREF_WEEKSTART", Calendar.SUNDAY)
				.putInt("PREF_FIRSTDAY", 15).commit();
		// With PREF_FIRSTDAY 15 the table runs from 15 March through 14 April, 17 + 14 = 31 days,
		// so they fill cells 0 to 30.
		show(id, 2026, Calendar.MARCH);
		View w = widgets.getViewFor(id);
		assertEquals("15", text(cellAt(w, 0), R.id.tv_day)); // 15 March 2026 is a Sunday
		assertEquals("14", text(cellAt(w, 30), R.id.tv_day));
	}

	/** The widget's own arrow broadcast for a month (0-based). */
	private void show(int id, int year, int month) {
		// EXTRA_APPWIDGET_IDS limits the update to this one widget, and idling afterwards lets the
		// provider handle the broadcast before the view is read.
		Intent i = new Intent(app, BigWidgetProvider.class).setAction("appmaker.ARROW_RIGHT");
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		i.putExtra("EXTRA_MONTH", month).putExtra("EXTRA_YEAR", year);
		app.sendBroadcast(i);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View cellAt(View w, int index) {
		// ll_calendar holds one child per week and each child's ll_row holds seven cells, so index
		// 9 is row 1, cell 2.
		ViewGroup rows = w.findViewById(R.id.ll_calendar);
		ViewGroup row = (ViewGroup) rows.getChildAt(index / 7);
		return ((ViewGroup) row.findViewById(R.id.ll_row)).getChildAt(index % 7);
	}

	/** The cell showing day {@code day} of the shown month. */
	private static View cell(View w, int day) {
		// The first cell reading 1 starts the run of consecutive days, so day d is d - 1 cells
		// further on; when the table starts later than the 1st, that first 1 belongs to the
		// following month.
		int i = 0;
		while (!text(cellAt(w, i), R.id.tv_day).equals("1"))
			i++;
		return cellAt(w, i + day - 1);
	}
}
