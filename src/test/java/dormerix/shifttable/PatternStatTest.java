/*
 * Tests the shift-pattern screens, the statistics screen, and PatternCalculator with
 * PatternSyncThread under Robolectric. Each test stores shift rows for days of the current month
 * through ShiftDao, then drives the activities and reads their views or the DAOs. Days are date
 * keys of today's month built by day(d), and calendar dialogs and cells are located by walking
 * views from the cell showing "1". Edit and note screens save as their controllers run pause, stop
 * and destroy. settle() idles the main looper with short sleeps so that posted and background work
 * lands before assertions.
 */
package dormerix.shifttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dormerix.shifttable.database.AllowanceDao;
import dormerix.shifttable.database.AutoRepeatDao;
import dormerix.shifttable.database.PatternContentDao;
import dormerix.shifttable.database.PatternDao;
import dormerix.shifttable.database.PatternData;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftHourDao;
import dormerix.shifttable.note.NoteActivity;
import dormerix.shifttable.shiftpattern.PatternCalculator;
import dormerix.shifttable.shiftpattern.PatternEditActivity;
import dormerix.shifttable.shiftpattern.PatternItem;
import dormerix.shifttable.shiftpattern.PatternSyncThread;
import dormerix.shifttable.shiftpattern.ShiftPatternActivity;
import dormerix.shifttable.stat.AllNotesActivity;
import dormerix.shifttable.stat.StatActivity;

/** J15 shift patterns, J16 statistics, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PatternStatTest {
	Application app;
	/**
	 * Year at index 0 and month at index 1, split from today's date key.
	 */
	int[] ym;

	@Before
	public void setUp() {
		app = Host.prepare();
		ym = ShiftUtils.splitDateKey(ShiftUtils.getTodayKey());
	}

	@Test
	public void patternsAreListedAddedEditedRepeatedAndDeleted() {
		// Day 1 holds type 1 (Day) and day 2 type 2 (Night), both on job 1. Day 3 is left empty
		// and shows as OFF.
		shift(1, 1, 1);
		shift(2, 2, 1);
		ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainScreen.get();
		// Menu item 12 opens ShiftPatternActivity, whose start intent is taken from the main
		// screen.
		shadowOf(main).clickMenuItem(12);
		mainScreen.pause();
		ActivityController<ShiftPatternActivity> list = Robolectric.buildActivity(ShiftPatternActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(list.get()).clickMenuItem(2); // add
		Intent add = shadowOf(list.get()).getNextStartedActivity();
		// EXTRA_PID 0 marks a new pattern.
		assertEquals(0L, add.getLongExtra("EXTRA_PID", -1));

		// a new pattern: name, days 1 to 3 from the calendar dialog, auto-repeat
		ActivityController<PatternEditActivity> edit = Robolectric.buildActivity(PatternEditActivity.class, add).setup();
		((EditText) edit.get().findViewById(R.id.et_patternname)).setText("Three");
		pick(edit.get().findViewById(R.id.btn_startdate), 1);
		pick(edit.get().findViewById(R.id.btn_enddate), 3);
		// One name per day of the range; the empty day 3 is listed as OFF.
		assertEquals("A 3-days pattern: Day, Night, OFF", text(edit.get(), R.id.tv_desc));
		edit.get().findViewById(R.id.ivcb_autorepeat).performClick();
		// The pattern and its auto-repeat row are stored as the edit screen is paused, stopped and
		// destroyed.
		edit.pause().stop().destroy();
		PatternData p = PatternDao.getAll(app).get(0);
		assertEquals(day(1) + "-" + day(3) + " Three", p.startDate + "-" + p.endDate + " " + p.name);
		assertEquals(p.id, AutoRepeatDao.getByCid(app, 1).pid);

		// the list shows it with its description, a click edits it
		list.pause().resume();
		ListView lv = list.get().findViewById(R.id.lv_patternlist);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Three", text(row, R.id.tv_name));
		assertEquals("A 3-days pattern: Day, Night, OFF", text(row, R.id.tv_desc));
		lv.performItemClick(row, 0, 0);
		assertEquals(p.id, shadowOf(list.get()).getNextStartedActivity().getLongExtra("EXTRA_PID", 0));

		// auto-repeat fills the main calendar after the pattern's end
		mainScreen.resume();
		settle();
		assertTrue(cellText(main, 4).contains("Day"));
		assertTrue(cellText(main, 5).contains("Night"));
		assertTrue(cellText(main, 7).contains("Day"));

		// delete removes the pattern, its days and its auto-repeat row
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, PatternDao.getAll(app).size());
		assertEquals(0, PatternContentDao.getContents(app, p.id).size());
		assertEquals(0, AutoRepeatDao.getAll(app).size());
		// With no patterns left, the list shows its empty view.
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.tv_empty).getVisibility());
		mainScreen.pause().resume(); // the calendar still draws, without the pattern
		settle();
		assertTrue(!cellText(main, 4).contains("Day"));
	}

	@Test
	public void statisticsShowCountsPayHoursNotesAndFilter() {
		// Days 1 and 3 hold Day and day 2 holds Night. The allowances of 100 and 150 and the hours
		// of 8:00 and 10:30 belong to types 1 and 2.
		shift(1, 1, 1);
		shift(2, 2, 1);
		shift(3, 1, 1);
		AllowanceDao.saveAllowance(app, 1, 100);
		AllowanceDao.saveAllowance(app, 2, 150);
		ShiftHourDao.saveShiftHour(app, 1, 8, 0);
		ShiftHourDao.saveShiftHour(app, 2, 10, 30);
		// the day note screen saves note, overtime, time off and subsidy of the day's job
		ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class,
				new Intent(app, NoteActivity.class).putExtra("EXTRA_DATE", day(2))).setup();
		assertEquals("Night", text(note.get(), R.id.tv_shiftname));
		((EditText) note.get().findViewById(R.id.et_note)).setText("Late bus");
		((EditText) note.get().findViewById(R.id.et_overtime)).setText("2");
		((EditText) note.get().findViewById(R.id.et_timeoff)).setText("0.5");
		((EditText) note.get().findViewById(R.id.et_subsidy)).setText("20");
		note.pause().stop().destroy();

		StatActivity s = Robolectric.buildActivity(StatActivity.class, new Intent(app, StatActivity.class)
				.putExtra("EXTRA_YEAR", ym[0]).putExtra("EXTRA_MONTH", ym[1])
				.putExtra("EXTRA_STARTDATE", day(1)).putExtra("EXTRA_ENDDATE", day(10))).setup().get();
		ViewGroup counts = s.findViewById(R.id.ll_shiftstatlist);
		// Of the ten days in range, two are Day and one is Night. The other seven have no record
		// and count as OFF.
		assertEquals("Day 2", text(counts.getChildAt(0), R.id.tv_shiftname) + " " + text(counts.getChildAt(0), R.id.tv_amount));
		assertEquals("Night 1", text(counts.getChildAt(1), R.id.tv_shiftname) + " " + text(counts.getChildAt(1), R.id.tv_amount));
		assertEquals("OFF 7", text(counts.getChildAt(2), R.id.tv_shiftname) + " " + text(counts.getChildAt(2), R.id.tv_amount));
		// Shift pay is 2 × 100 + 150 = 350. The total adds day 2's subsidy of 20, giving 370.
		assertEquals("350.00", text(s, R.id.tv_shiftpay_amount));
		assertEquals("20.00", text(s, R.id.tv_dailysubsidy_amount));
		assertEquals("370.00", text(s, R.id.tv_total_amount));
		assertEquals("1 2.00", text(s, R.id.overtime_dayamount) + " " + text(s, R.id.overtime_houramount));
		assertEquals("1 0.50", text(s, R.id.timeoff_dayamount) + " " + text(s, R.id.timeoff_houramount));
		assertEquals("28.00", text(s, R.id.tv_hoursworked_total)); // 2*8 + 10.5 + 2 - 0.5
		ViewGroup notes = s.findViewById(R.id.ll_notelistmain);
		assertEquals("Late bus", text(notes.getChildAt(0), R.id.tv_note));

		// filter: unticking "shifts" hides the counts and is kept in STATINFODISPLAY
		shadowOf(s).clickMenuItem(2);
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		ListView fl = filter.findViewById(R.id.dialog_lv);
		// Measured and laid out so that the list has row views for performItemClick to click.
		fl.measure(480, 800);
		fl.layout(0, 0, 480, 800); // the list as shown
		// Row 0 is the shift counts; clicking it unticks them before the positive button saves.
		shadowOf(fl).performItemClick(0);
		press(filter, DialogInterface.BUTTON_POSITIVE);
		assertEquals("62", SettingDao.getByKey(app, "STATINFODISPLAY").value);
		assertEquals(View.GONE, s.findViewById(R.id.ll_shifts).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_overtime).getVisibility());

		// the month arrow and the date picker reopen the statistics for the new range
		s.findViewById(R.id.iv_arrowright).performClick();
		Intent next = shadowOf(s).getNextStartedActivity();
		// The right arrow opens the next month, wrapping 12 to 1. For example, month 5 gives 6 and
		// month 12 gives 1.
		assertEquals(ym[1] % 12 + 1, next.getIntExtra("EXTRA_MONTH", 0));
		pick(s.findViewById(R.id.btn_startdate), 2);
		// Picking day 2 as the start reopens the statistics with that day's key in
		// EXTRA_STARTDATE.
		assertEquals(day(2), shadowOf(s).getNextStartedActivity().getIntExtra("EXTRA_STARTDATE", 0));

		// all notes, by date
		shadowOf(s).clickMenuItem(3);
		Activity all = Robolectric.buildActivity(AllNotesActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		ViewGroup allNotes = all.findViewById(R.id.ll_notelistmain);
		assertEquals(1, allNotes.getChildCount());
		assertEquals("Late bus", text(allNotes.getChildAt(0), R.id.tv_note));
	}

	@Test
	public void patternDaysComeFromTheJobAndAreStoredBySync() {
		shift(1, 1, 1);
		// Day 2 belongs to job 2, so a job-1 pattern sees nothing there.
		shift(2, 3, 2); // another job: not in a job-1 pattern
		shift(3, 2, 1);
		// Start and end are given in reverse; the items still run from day 1 to day 3.
		PatternData p = new PatternData(0L, day(3), day(1), "", 1); // dates in either order
		ArrayList<PatternItem> items = PatternCalculator.getInstance().getItems(app, p, true);
		// Day 2 has no job-1 shift, so it appears as 5, the OFF type, between Day (1) and Night
		// (2).
		assertEquals("1,5,2", join(items));
		assertEquals(0, PatternContentDao.getPids(app).size()); // a new pattern is not stored

		// a saved pattern gets its days stored by the sync, then read from the store
		p.id = PatternDao.save(app, 0L, day(1), day(3), "P", 1);
		// run() is called directly, so the sync finishes on the test thread before the next line.
		new PatternSyncThread(app).run();
		assertEquals("1,5,2", join(PatternContentDao.getContents(app, p.id)));
		ShiftDao.saveOrUpdateShift(app, day(2), 4, "", 1);
		// With true, a saved pattern is read from the stored contents and keeps 1,5,2. With false,
		// it is recalculated from the current shifts and picks up the new type 4 on day 2.
		assertEquals("1,5,2", join(PatternCalculator.getInstance().getItems(app, p, true)));
		assertEquals("1,4,2", join(PatternCalculator.getInstance().getItems(app, p, false)));
	}

	int day(int d) {
		// Date key of day d in today's year and month.
		return ShiftUtils.toDateKey(ym[0], ym[1], d);
	}

	void shift(int d, int type, int job) {
		// A new record (id -1) of the given type on day d for the user's own calendar; job picks
		// which job the day belongs to.
		ShiftDao.saveShift(app, -1, day(d), type, "", Color.BLACK, 0, job);
	}

	static String join(ArrayList<PatternItem> items) {
		StringBuilder sb = new StringBuilder();
		for (PatternItem item : items) {
			// Shift ids joined with commas, as compared in
			// patternDaysComeFromTheJobAndAreStoredBySync.
			sb.append(sb.length() > 0 ? "," : "").append(item.shift);
		}
		return sb.toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		settle();
	}

	static void settle() {
		// Ten rounds of idle and a 20 ms sleep, about 200 ms in all. The closing idle runs
		// whatever was posted during the last sleep.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the main calendar's cell of day d of this month. */
	static String cellText(MainActivity main, int d) {
		ViewGroup rows = main.findViewById(R.id.ll_calendar);
		ArrayList<View> days = new ArrayList<View>();
		collect(rows, R.id.rl_day, days);
		int i = 0;
		// Skips the leading cells of the previous month up to the first "1"; day d is then d - 1
		// cells further on.
		while (!text(days.get(i), R.id.tv_day).equals("1"))
			i++;
		ArrayList<View> texts = new ArrayList<View>();
		// Id 0 gathers every view in the cell; only TextViews add their text, each followed by a
		// space.
		collect(days.get(i + d - 1), 0, texts);
		StringBuilder sb = new StringBuilder();
		for (View t : texts) {
			if (t instanceof TextView)
				sb.append(((TextView) t).getText()).append(' ');
		}
		return sb.toString();
	}

	static void collect(View v, int id, ArrayList<View> out) {
		// Id 0 collects every view. Otherwise only views with that id are collected, and the walk
		// does not descend into a match, so nested rl_day views are not listed twice.
		if (id == 0 || v.getId() == id)
			out.add(v);
		if (v instanceof ViewGroup && (id == 0 || v.getId() != id))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, out);
	}

	/** Opens the calendar dialog of the button and picks day d of the month it shows. */
	static void pick(View button, int d) {
		button.performClick();
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ArrayList<View> days = new ArrayList<View>();
		collect(dialog.findViewById(R.id.ll_calendar), R.id.rl_day, days);
		int i = 0;
		while (!text(days.get(i), R.id.tv_day).equals("1"))
			i++;
		// Clicks the cell of day d, counted from the 1st of the month that the dialog shows, then
		// lets the dialog close and the button update.
		days.get(i + d - 1).performClick();
		settle();
	}
}
