/*
 * Drives MainActivity under Robolectric through its main-screen jobs. Each test seeds preferences
 * and database rows through the DAOs, builds the activity, then acts on it with clicks, synthetic
 * touch events and dialog buttons. The month table is read as 42 cells in rows of seven, and a
 * day's cell is found by its text rather than by a computed position. Drawing and dialogs complete
 * through posted work, so every touch and click idles the main looper, and loaded and waitFor poll
 * with short sleeps until a condition holds. Each test starts from Host.prepare, which also points
 * the app at the shared backend stub.
 */
package dormerix.shifttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dormerix.shifttable.cipher.PasswordCipher;
import dormerix.shifttable.database.NoteDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;
import dormerix.shifttable.database.ShiftRecord;
import dormerix.shifttable.backuprecover.BackupRecoverActivity;
import dormerix.shifttable.cloud.CloudNoticeActivity;
import dormerix.shifttable.database.AlarmClock;
import dormerix.shifttable.database.AlarmClockDao;
import dormerix.shifttable.database.FriendDao;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.friends.FriendSettingActivity;
import dormerix.shifttable.friends.OfflineFriendActivity;
import dormerix.shifttable.note.NoteActivity;
import dormerix.shifttable.setting.SettingActivity;
import dormerix.shifttable.shiftpattern.ShiftPatternActivity;

/**
 * The main screen (J1-J9): month table, password lock, month navigation, edit mode and its range dialog, day notes,
 * sending the table, friend calendars, start-up dialogs, options menu, stop/destroy work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	Application app;
	/**
	 * Captured when the test instance is built; key() and the month titles asserted below take
	 * their year and month from it.
	 */
	Calendar today = Calendar.getInstance();

	@Before
	public void setUp() {
		app = Host.prepare();
	}

	// ---- helpers: a returning user, the table's cells, touches and dialogs ----

	SharedPreferences prefs() {
		// The preferences file the app reads its settings from; mode 0 is Context.MODE_PRIVATE.
		return app.getSharedPreferences("PREF_FILE", 0);
	}

	/** A user who has opened the app before and turned the hints off (no new-version dialog, no swipe hint over the table). */
	void returningUser() {
		// An open count above zero and a version code of Integer.MAX_VALUE, which no real version
		// code exceeds, mark the install as already seen. A start time of now keeps the day-based
		// reminders of startUpDialogs quiet. commit() writes synchronously, so the activity built
		// next reads these values.
		prefs().edit().putInt("PREF_OPENCOUNT", 3).putInt("PREF_VERSIONCODE", Integer.MAX_VALUE).putBoolean("PREF_USAGEHINT", false)
				.putLong("PREF_STARTTIME", System.currentTimeMillis()).commit();
	}

	static void idle() {
		// Runs the tasks queued on the main looper so far, so that posted UI work such as dialogs
		// and redraws finishes before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the table of the shown month has been drawn. */
	static void loaded(Activity a) throws InterruptedException {
		// Up to 200 rounds of 25 ms, about five seconds. Each round idles the looper so that
		// posted results arrive. Both conditions are required: the loading view must be gone and
		// the title must have text.
		for (int i = 0; i < 200; i++) {
			idle();
			if (a.findViewById(R.id.ll_loadcalendar).getVisibility() == View.GONE
					&& ((TextView) a.findViewById(R.id.tv_calendartitle)).length() > 0)
				return;
			Thread.sleep(25);
		}
		// Thrown as AssertionError, so JUnit reports a failed test rather than a hang or an error.
		throw new AssertionError("table not drawn");
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// The same bound as loaded. The closing assertTrue evaluates the condition once more, so a
		// timeout fails the test instead of passing silently.
		for (int i = 0; i < 200 && !done.call(); i++) {
			idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	MainActivity start() throws Exception {
		// setup() runs create, start, post-create, resume and visible, so the views have sizes and
		// screen positions before touches are aimed at them.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		loaded(a);
		return a;
	}

	static View cell(Activity a, int i) {
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.ll_calendar);
		// Cell i sits in row i / 7 at column i % 7 of that row's ll_rowbody. For example, i = 15
		// is row 2, column 1.
		return ((ViewGroup) rows.getChildAt(i / 7).findViewById(R.id.ll_rowbody)).getChildAt(i % 7);
	}

	static String dayText(View cell) {
		return ((TextView) cell.findViewById(R.id.tv_day)).getText().toString();
	}

	static String shiftText(View cell) {
		ViewGroup shifts = (ViewGroup) cell.findViewById(R.id.ll_shifts);
		// Returns the empty string for a cell with no shift view. Otherwise only the first shift
		// view is read, so a second job's shift on the same day is not seen here.
		return shifts.getChildCount() == 0 ? "" : ((TextView) shifts.getChildAt(0).findViewById(R.id.tv_shift)).getText().toString();
	}

	/** Index of the cell showing this day number, from the month's first day when the first row has one. */
	static int indexOf(Activity a, int day) {
		// Looks for "1" in the first row so that leading days of the previous month are skipped.
		// For example, in a first row of 29 30 31 1 2 3 4, start becomes 3, and day 30 is then
		// found in this month, not in the leading cells. If row one has no "1" (start reaches 7),
		// the search begins at cell 0.
		int start = 0;
		while (start < 7 && !dayText(cell(a, start)).equals("1"))
			start++;
		for (int i = start == 7 ? 0 : start; i < 42; i++)
			if (dayText(cell(a, i)).equals("" + day))
				return i;
		throw new AssertionError("no day " + day);
	}

	int key(int day) {
		// Calendar months are zero-based, hence the +1 before ShiftUtils.toDateKey.
		return ShiftUtils.toDateKey(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, day);
	}

	static float[] center(View v) {
		int[] l = new int[2];
		v.getLocationOnScreen(l);
		// The view's midpoint from getLocationOnScreen, used as the raw x and y of the events that
		// touch() sends through Activity.dispatchTouchEvent.
		return new float[] { l[0] + v.getWidth() / 2f, l[1] + v.getHeight() / 2f };
	}

	static void touch(Activity a, int action, float[] p) {
		// Down time and event time are equal, with meta state 0. The event is recycled back to
		// MotionEvent's pool after dispatch. idle() then runs whatever the gesture posted, such as
		// the range dialog shown after ACTION_UP.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, p[0], p[1], 0);
		a.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** Drags in edit mode from one day to another and returns the range dialog. */
	static AlertDialog drag(Activity a, int fromDay, int toDay) {
		// Down on the first day, a move onto the last, and up there. The dialog is read back as
		// the latest AlertDialog after touch() has idled the looper.
		touch(a, MotionEvent.ACTION_DOWN, center(cell(a, indexOf(a, fromDay))));
		touch(a, MotionEvent.ACTION_MOVE, center(cell(a, indexOf(a, toDay))));
		touch(a, MotionEvent.ACTION_UP, center(cell(a, indexOf(a, toDay))));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals s. Buttons are TextViews,
	 * so this finds a dialog button by its label.
	 */
	static View withText(View v, String s) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(s))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = withText(((ViewGroup) v).getChildAt(i), s);
				if (f != null)
					return f;
			}
		return null;
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	ShiftEntry shift(int index) {
		// Counts only shifts with hide == 0, in ShiftEntryDao's order. shift(0) is therefore the
		// first visible shift, which editModeSavesRangeAndDrawsIt checks is the label of
		// btn_customizedshift1.
		ArrayList<ShiftEntry> shown = new ArrayList<ShiftEntry>();
		for (ShiftEntry e : ShiftEntryDao.getShifts(app))
			if (e.hide == 0)
				shown.add(e);
		return shown.get(index);
	}

	int savedShift(int day) {
		// The empty friend id reads the user's own calendar; friendCalendars passes a friend's id
		// instead. A day with no record gives -1, and only the first record's shift is returned.
		ArrayList<ShiftRecord> r = ShiftDao.getShiftsInRange(app, key(day), key(day), "");
		return r.isEmpty() ? -1 : r.get(0).shift;
	}

	long save(int day, int shift) {
		// Adds a new record (id -1) for the user's own calendar on job 1. The returned row id is
		// used by rangeDialogButtons to attach a note to that day.
		return ShiftDao.saveShift(app, -1, key(day), shift, "", Color.BLACK, 0, 1);
	}

	// ---- jobs ----

	/** J3: select days in edit mode, press a shift button: saved in shift.db and drawn in the table. */
	@Test
	public void editModeSavesRangeAndDrawsIt() throws Exception {
		returningUser();
		MainActivity a = start();
		// tv_editmode becoming visible confirms edit mode. Outside it, a tap on a day opens its
		// note instead, as tapDayOpensNote shows.
		a.findViewById(R.id.iv_edit1).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_editmode).getVisibility());
		AlertDialog range = drag(a, 3, 5);
		Button first = (Button) range.findViewById(R.id.btn_customizedshift1);
		String name = first.getText().toString();
		assertEquals(shift(0).name, name);
		first.performClick();
		idle();
		// Pressing a shift button both saves the range and closes the dialog.
		assertFalse(range.isShowing());
		for (int day = 3; day <= 5; day++) {
			assertEquals(shift(0).id, savedShift(day));
			assertEquals(name, shiftText(cell(a, indexOf(a, day))));
		}
		// Day 6 stays empty, so the range 3..5 includes its ends and nothing past them.
		assertEquals(-1, savedShift(6));
	}

	/** J3: with two shifts a day, "edit 2" saves the second job's shift of the selected days. */
	@Test
	public void secondJobEditing() throws Exception {
		returningUser();
		// Two shifts per day gives the second edit button that this test presses.
		prefs().edit().putInt("PREF_SHIFTSPERDAY", 2).commit();
		MainActivity a = start();
		a.findViewById(R.id.iv_edit2).performClick();
		assertTrue(((TextView) a.findViewById(R.id.tv_editmode)).getText().toString().endsWith("(2)"));
		drag(a, 7, 7).findViewById(R.id.btn_customizedshift1).performClick();
		idle();
		ArrayList<ShiftRecord> saved = ShiftDao.getShiftsInRange(app, key(7), key(7), "");
		assertEquals(1, saved.size());
		// categoryId 2 is the job that "edit 2" writes; the shift id is still that of the first
		// visible shift.
		assertEquals(2, saved.get(0).categoryId);
		assertEquals(shift(0).id, saved.get(0).shift);
		// an edit of the first job ends with both edit buttons as they were
		a.findViewById(R.id.iv_edit1).performClick();
		drag(a, 8, 8).findViewById(R.id.btn_customizedshift1).performClick();
		idle();
		// The second click on iv_edit1 leaves edit mode, and btn_edit1 must show its plain label
		// again.
		a.findViewById(R.id.iv_edit1).performClick(); // done
		assertEquals("Edit 1", ((TextView) a.findViewById(R.id.btn_edit1)).getText().toString());
	}

	/** J3: rest, repeat x10, copy/paste, paste a pattern, delete with notes, "Shifts". */
	@Test
	public void rangeDialogButtons() throws Exception {
		returningUser();
		// a1 and b1 fill days 1 and 2. The note hangs on day 2's row id, and pattern P spans days
		// 1-2 for job 1, so the later copy, repeat, pattern and delete steps each have a known
		// two-day source.
		int a1 = shift(0).id, b1 = shift(1).id;
		save(1, a1);
		long day2 = save(2, b1);
		NoteDao.save(app, day2, "bring keys", 1, 0, 0);
		dormerix.shifttable.database.PatternDao.save(app, 0, key(1), key(2), "P", 1);
		final MainActivity a = start();
		a.findViewById(R.id.iv_edit1).performClick();

		AlertDialog range = drag(a, 5, 5);
		((Button) withText(range.getWindow().getDecorView(), app.getString(R.string.shift_rest))).performClick();
		idle();
		// The rest button stores shift id 5.
		assertEquals(5, savedShift(5));

		// repeat days 1-2 ten times from day 3: days 3..22 alternate, day 23 untouched
		range = drag(a, 1, 2);
		click(range, R.id.btn_repeat);
		final AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
		click(repeat, R.id.btn_10times);
		// The repeat dialog closes only once its work is done, so the test waits for that before
		// reading the database.
		waitFor(() -> !repeat.isShowing());
		// Two days repeated ten times fill 20 days, 3..22. Odd days take a1 and even days take b1,
		// so day 22 is the second of the last pair and holds b1.
		assertEquals(a1, savedShift(3));
		assertEquals(b1, savedShift(4));
		assertEquals(b1, savedShift(22));
		assertEquals(-1, savedShift(23));

		// copy days 1-2, paste at day 24
		click(drag(a, 1, 2), R.id.btn_copy);
		// Copying gives only a toast; nothing is written.
		assertNotNull(ShadowToast.getTextOfLatestToast());
		click(drag(a, 24, 24), R.id.btn_paste);
		// Pasting asks for confirmation. The positive button writes two days, 24 and 25, from a
		// one-day selection, because the length comes from the copied range.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(a1, savedShift(24));
		assertEquals(b1, savedShift(25));

		// paste pattern P (days 1-2) at day 26
		click(drag(a, 26, 26), R.id.btn_pastepattern);
		final AlertDialog patterns = ShadowAlertDialog.getLatestAlertDialog();
		final android.widget.ListView list = (android.widget.ListView) patterns.findViewById(R.id.lv_patternlist);
		// The pattern list is filled later, so the test waits until its adapter holds exactly one
		// entry, P.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		waitFor(() -> !patterns.isShowing());
		assertEquals(a1, savedShift(26));
		assertEquals(b1, savedShift(27));

		// delete days 1-2 with the note of day 2
		click(drag(a, 1, 2), R.id.btn_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting redraws the table, so loaded() waits for the new drawing before the cell is
		// read.
		loaded(a);
		assertEquals(-1, savedShift(1));
		assertEquals(-1, savedShift(2));
		// The note of day 2 goes with its shift row.
		assertNull(NoteDao.getByShiftId(app, day2));
		assertFalse(shift(0).name.equals(shiftText(cell(a, indexOf(a, 1)))));

		click(drag(a, 1, 1), R.id.btn_shifts);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// The "Shifts" button opens the settings with EXTRA_OPENSHIFTSETTING set, so they start at
		// the shift settings.
		assertTrue(settings.getBooleanExtra("EXTRA_OPENSHIFTSETTING", false));
	}

	/** Rules of a drag: the cell under the finger, a backward drag, a release outside the table, an empty range. */
	@Test
	public void dragRules() throws Exception {
		returningUser();
		MainActivity a = start();
		a.findViewById(R.id.iv_edit1).performClick();
		// Month name for the 1-based month, as used in the range dialog's title.
		String month = ShiftUtils.getMonthName(app, today.get(Calendar.MONTH) + 1);

		// backward drag: the range is flipped to 8..10
		AlertDialog range = drag(a, 10, 8);
		// A drag from 10 back to 8 is ordered low to high in both the title and the saved range.
		assertEquals(month + " 8 ~ " + month + " 10", shadowOf(range).getTitle().toString());
		range.findViewById(R.id.btn_customizedshift1).performClick();
		idle();
		for (int day = 8; day <= 10; day++)
			assertEquals(shift(0).id, savedShift(day));

		// released outside the table: the range ends at the last cell dragged over
		float[] outside = center(a.findViewById(R.id.tv_calendartitle));
		touch(a, MotionEvent.ACTION_DOWN, center(cell(a, indexOf(a, 12))));
		touch(a, MotionEvent.ACTION_MOVE, center(cell(a, indexOf(a, 14))));
		touch(a, MotionEvent.ACTION_UP, outside);
		range = ShadowAlertDialog.getLatestAlertDialog();
		// The move over day 14 is the last cell reached, so it ends the range even though the
		// finger lifts off the table.
		assertEquals(month + " 12 ~ " + month + " 14", shadowOf(range).getTitle().toString());
		range.dismiss();
		idle();

		// pressed outside the table, released on a day: no range
		touch(a, MotionEvent.ACTION_DOWN, outside);
		touch(a, MotionEvent.ACTION_UP, center(cell(a, indexOf(a, 20))));
		// A press outside the table starts no range, so lifting on day 20 gives the error_range
		// toast and no dialog.
		assertEquals(app.getString(R.string.error_range), ShadowToast.getTextOfLatestToast());
	}

	/** J1: a set password is asked at start; a wrong one closes the app, the right one keeps it open. */
	@Test
	public void passwordLock() throws Exception {
		returningUser();
		// The password is stored through PasswordCipher.encrypt, so the app has to decrypt it to
		// compare.
		prefs().edit().putString("PREF_PASSWORD", PasswordCipher.encrypt("ShiftCalendar", "1234")).commit();
		// A new activity for each attempt: first a wrong entry, then the right one.
		for (String entered : new String[] { "0000", "1234" }) {
			MainActivity a = start();
			AlertDialog ask = null;
			// Scans every shown dialog; the last one showing the password label wins.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && withText(d.getWindow().getDecorView(), app.getString(R.string.password)) != null)
					ask = (AlertDialog) d;
			assertNotNull(ask);
			EditText input = (EditText) find(ask.getWindow().getDecorView(), EditText.class);
			assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
			input.setText(entered);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// The activity is finishing exactly when the wrong password was entered.
			assertEquals(entered.equals("0000"), a.isFinishing());
		}
	}

	/** J1: the language chosen in the settings is applied when the app starts, and the table's title follows it. */
	@Test
	public void languageAtStart() throws Exception {
		returningUser();
		prefs().edit().putInt("PREF_LANGUAGE", 9).commit(); // Chinese
		((ShiftApplication) app).onCreate();
		assertEquals("zh", app.getResources().getConfiguration().locale.getLanguage());
		MainActivity a = start();
		// In this language the title is year, year word, month number, month word, with no month
		// name.
		assertEquals(today.get(Calendar.YEAR) + app.getString(R.string.common_year) + (today.get(Calendar.MONTH) + 1)
				+ app.getString(R.string.common_month), title(a));
	}

	/**
	 * Depth-first search for the first view of the given type, starting with v itself.
	 */
	static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null)
					return f;
			}
		return null;
	}

	String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_calendartitle)).getText().toString();
	}

	String monthTitle(Calendar c) {
		// The one-month title text, month name then year, that the shown title must contain.
		return ShiftUtils.getMonthName(app, c.get(Calendar.MONTH) + 1) + " " + c.get(Calendar.YEAR);
	}

	/** J2: arrows, swipe, go-to-date and today change the month; the title of a one-month and of a two-month table. */
	@Test
	public void monthNavigation() throws Exception {
		returningUser();
		MainActivity a = start();
		// Day set to 1 so that getActualMaximum below gives the length of the shown month.
		Calendar c = (Calendar) today.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		assertTrue(title(a), title(a).contains(monthTitle(c)));
		// each cell keeps its own border background: white in the month, clear outside it
		int first = indexOf(a, 1), last = first + c.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
		for (int i = 0; i < 42; i++) {
			// Each cell's background is a LayerDrawable whose first layer is a GradientDrawable.
			// Its fill colour marks days inside the month as white and the rest as transparent.
			GradientDrawable layer = (GradientDrawable) ((LayerDrawable) cell(a, i).getBackground()).getDrawable(0);
			assertEquals("cell " + i, i >= first && i <= last ? Color.WHITE : Color.TRANSPARENT, layer.getColor().getDefaultColor());
		}
		a.findViewById(R.id.iv_arrowright).performClick();
		loaded(a);
		c.add(Calendar.MONTH, 1);
		assertTrue(title(a), title(a).contains(monthTitle(c)));
		// swipe to the right: the month before
		touch(a, MotionEvent.ACTION_DOWN, center(cell(a, 14)));
		touch(a, MotionEvent.ACTION_UP, center(cell(a, 20)));
		loaded(a);
		c.add(Calendar.MONTH, -1);
		assertTrue(title(a), title(a).contains(monthTitle(c)));
		a.findViewById(R.id.iv_arrowleft).performClick();
		loaded(a);
		c.add(Calendar.MONTH, -1);
		assertTrue(title(a), title(a).contains(monthTitle(c)));

		a.findViewById(R.id.iv_goto).performClick();
		AlertDialog go = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.DatePicker) go.findViewById(R.id.datepicker)).updateDate(2027, 2, 1);
		go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loaded(a);
		assertTrue(title(a), title(a).contains(ShiftUtils.getMonthName(app, 3) + " 2027"));
		// The today button brings the table back to the current month, whatever month was shown.
		a.findViewById(R.id.iv_gototoday).performClick();
		loaded(a);
		c = (Calendar) today.clone();
		assertTrue(title(a), title(a).contains(monthTitle(c)));
	}

	/** J2 rule: first day 15 and week start Monday give a table from the 15th to the 14th, starting on a Monday. */
	@Test
	public void monthRangeWithFirstDayAndWeekStart() throws Exception {
		returningUser();
		// The month's period starts on the 15th. Week start 2 is Calendar.MONDAY, so the first
		// column is Monday.
		prefs().edit().putInt("PREF_FIRSTDAY", 15).putInt("PREF_WEEKSTART", 2).commit();
		MainActivity a = start();
		Calendar from = (Calendar) today.clone();
		// Before the 15th, today belongs to the period that began on the 15th of the previous
		// month.
		if (from.get(Calendar.DAY_OF_MONTH) < 15)
			from.add(Calendar.MONTH, -1);
		from.set(Calendar.DAY_OF_MONTH, 15);
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.MONTH, 1);
		String t = title(a);
		// Title "from/to" in short month names. When the two months fall in different years, the
		// from year goes before the slash.
		assertTrue(t, t.contains(ShiftUtils.getShortMonthName(app, from.get(Calendar.MONTH) + 1) + (from.get(Calendar.YEAR) == to.get(Calendar.YEAR) ? "/" : " " + from.get(Calendar.YEAR) + "/")
				+ ShiftUtils.getShortMonthName(app, to.get(Calendar.MONTH) + 1)));
		assertEquals(app.getString(R.string.monday), ((TextView) a.findViewById(R.id.week1)).getText().toString());
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (d + 5) % 7 maps Monday to 0 and
		// Sunday to 6. For example, Wednesday (4) gives 9 % 7 = 2.
		int column = (from.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		assertEquals("15", dayText(cell(a, column)));
		int first = indexOf(a, 15);
		assertEquals(column, first);
		// the 14th of the next month ends the table's range: it comes after the 15th
		int last = -1;
		// The loop keeps the last "14" after the 15th. In a 31-day from-month it lies 30 cells
		// after the 15th, which is first + 31 - 1.
		for (int i = first; i < 42; i++)
			if (dayText(cell(a, i)).equals("14"))
				last = i;
		assertEquals(first + from.getActualMaximum(Calendar.DAY_OF_MONTH) - 1, last);
		// a month picked in go-to-date is shown as picked, whatever today's day
		a.findViewById(R.id.iv_goto).performClick();
		AlertDialog go = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.DatePicker) go.findViewById(R.id.datepicker)).updateDate(2027, 2, 1);
		go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loaded(a);
		// With the first day at 15, picking the 1st of the third month shows that month's period,
		// third to fourth month. The period before it is not shown, even though the 1st comes
		// before the 15th.
		assertTrue(title(a), title(a).contains(ShiftUtils.getShortMonthName(app, 3) + "/" + ShiftUtils.getShortMonthName(app, 4)));
	}

	/** J4: tapping a day opens its note; the saved note shows the day's asterisk. */
	@Test
	public void tapDayOpensNote() throws Exception {
		returningUser();
		// The controller is kept so that the test can pause, stop and restart the main screen
		// around the note screen.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = main.get();
		loaded(a);
		View day = cell(a, indexOf(a, 9));
		// Down and up on the same cell outside edit mode is a tap. It starts NoteActivity with the
		// day's date key in EXTRA_DATE.
		touch(a, MotionEvent.ACTION_DOWN, center(day));
		touch(a, MotionEvent.ACTION_UP, center(day));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(NoteActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(key(9), open.getIntExtra("EXTRA_DATE", -1));

		main.pause().stop();
		ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, open).setup();
		((EditText) note.get().findViewById(R.id.et_note)).setText("dentist");
		((EditText) note.get().findViewById(R.id.et_overtime)).setText("2");
		// The note is stored as NoteActivity goes through pause, stop and destroy; no save button
		// is pressed.
		note.pause().stop().destroy();
		// Restart and resume redraw the table, which must now show the asterisk on day 9 and not
		// on day 8.
		main.restart().resume();
		loaded(a);
		assertEquals(View.VISIBLE, cell(a, indexOf(a, 9)).findViewById(R.id.tv_asterisk).getVisibility());
		assertEquals(View.GONE, cell(a, indexOf(a, 8)).findViewById(R.id.tv_asterisk).getVisibility());
	}

	/**
	 * Unlike withText, this matches a substring anywhere in the dialog, which suits messages that
	 * wrap other text.
	 */
	static Dialog dialogWith(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && containing(d.getWindow().getDecorView(), text))
				return d;
		return null;
	}

	static boolean containing(View v, String s) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (containing(((ViewGroup) v).getChildAt(i), s))
					return true;
		return false;
	}

	static void pick(Activity a, int position) {
		// Clicks row position of the list in the latest AlertDialog, the list dialog that the
		// share button and the friend manager open.
		android.widget.ListView list = (android.widget.ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_lv);
		shadowOf(list).performItemClick(position);
		idle();
	}

	/** J5: send the month as text (ACTION_SEND chooser) and as a JPEG shared through the FileProvider. */
	@Test
	public void sendTable() throws Exception {
		returningUser();
		// Day 4 holds the first visible shift, so the sent text must name it followed by " 4 ".
		save(4, shift(0).id);
		MainActivity a = start();
		a.findViewById(R.id.iv_share).performClick();
		// Position 0 of the share list sends text through an ACTION_CHOOSER that wraps an
		// ACTION_SEND.
		pick(a, 0);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, text.getAction());
		String msg = text.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(msg, msg.contains(shift(0).name + " 4 "));

		a.findViewById(R.id.btn_sendtable).performClick();
		// Position 1 sends an image. The failure message carries the latest toast text, and the +
		// "" keeps it a string when no toast was shown.
		pick(a, 1);
		chooser = shadowOf(a).getNextStartedActivity();
		assertNotNull(ShadowToast.getTextOfLatestToast() + "", chooser);
		Intent image = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		android.net.Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("dormerix.shifttable.fileprovider", uri.getAuthority());
		// The JPEG lands in ShiftScheduleCalendar on external storage, which Host.prepare marked
		// as mounted. Exactly one file must be there, and it must not be empty.
		java.io.File[] shots = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ShiftScheduleCalendar").listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
	}

	void navigate(Activity a, int item) throws Exception {
		a.getActionBar().setSelectedNavigationItem(item);
		// Advances the looper clock by 100 ms as well as running queued work, so short delayed
		// tasks triggered by the navigation also run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/** J6: add an offline friend, show and edit its shifts from the action-bar list, a cloud friend's download bar, hide and delete in the friend settings. */
	@Test
	public void friendCalendars() throws Exception {
		returningUser();
		// Bob is stored with type 1, the cloud type; Anna is added later with type 5. With only
		// Bob, the action-bar list is own calendar, Bob, then the friend manager at 2. After Anna
		// joins, she is at 2 and the manager moves to 3.
		FriendDao.saveFriend(app, "cl1", "Bob", 1, 0); // a cloud friend
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = main.get();
		loaded(a);
		navigate(a, 2); // the friend manager: add an offline friend
		pick(a, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(OfflineFriendActivity.class.getName(), open.getComponent().getClassName());
		// The main screen is paused while OfflineFriendActivity is in front. Resuming it
		// afterwards reloads the friend list.
		main.pause();
		ActivityController<OfflineFriendActivity> add = Robolectric.buildActivity(OfflineFriendActivity.class, open).setup();
		((EditText) add.get().findViewById(R.id.et_friendname)).setText("Anna");
		add.get().findViewById(R.id.btn_addfriend).performClick();
		add.pause().stop().destroy();
		main.resume();
		loaded(a);
		String anna = FriendDao.getFriendsByType(app, 5, false).get(0).friendid;
		// A shift stored under Anna's friend id, so it should appear only in her calendar.
		ShiftDao.saveShift(app, -1, key(3), shift(1).id, anna, Color.BLACK, 0, 1);

		navigate(a, 2); // Anna: her shifts, editable
		loaded(a);
		assertEquals(shift(1).name, shiftText(cell(a, indexOf(a, 3))));
		a.findViewById(R.id.iv_edit1).performClick();
		drag(a, 4, 4).findViewById(R.id.btn_customizedshift1).performClick();
		idle();
		assertEquals(shift(0).id, ShiftDao.getShiftsInRange(app, key(4), key(4), anna).get(0).shift);
		// The edit went to Anna's calendar, and the user's own day 4 stays empty.
		assertEquals(-1, savedShift(4));
		a.findViewById(R.id.iv_edit1).performClick();

		navigate(a, 1); // Bob, cloud friend: download bar instead of the edit buttons
		loaded(a);
		// A cloud friend's calendar shows the download bar and hides the edit buttons.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_download).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_ivbtns).getVisibility());

		navigate(a, 3);
		pick(a, 1);
		assertEquals(CloudNoticeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		navigate(a, 3); // friend settings: hide Anna, then delete her
		pick(a, 2);
		open = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendSettingActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<FriendSettingActivity> settings = Robolectric.buildActivity(FriendSettingActivity.class, open).setup();
		android.widget.ListView friends = (android.widget.ListView) settings.get().findViewById(R.id.lv_friendlist);
		// Clicking row 1, Anna, hides her. Exactly one friend of the two types then matches the
		// hidden flag.
		shadowOf(friends).performItemClick(1);
		assertEquals(1, FriendDao.getFriendsByType(app, 5, true).size() + FriendDao.getFriendsByType(app, 1, true).size());
		// A long click on row 1 plus the positive button deletes Anna. Bob, the cloud friend,
		// remains.
		friends.getOnItemLongClickListener().onItemLongClick(friends, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(FriendDao.getFriend(app, anna));
		assertEquals(1, FriendDao.getFriendsByType(app, 1, false).size());
	}

	/** J7: new-version dialog, first-run hint and update message on a fresh install; later the rating and backup reminders. */
	@Test
	public void startUpDialogs() throws Exception {
		// No returningUser here, so this is a fresh install. The stub reports a newer version with
		// a message, and ad setting 0.
		Host.server.latestVersion = 2;
		Host.server.latestMessage = "Version 2 is out";
		Host.server.adSetting = 0;
		try {
			MainActivity a = start();
			assertNotNull(dialogWith(app.getString(R.string.newversion_title)));
			// The first-run hint is a ShowcaseView placed in the activity's window.
			assertNotNull(find(a.getWindow().getDecorView(), com.github.amlcurran.showcaseview.ShowcaseView.class));
			// The update message comes from the server after start-up, so the test waits for its
			// dialog.
			waitFor(() -> dialogWith("Version 2 is out") != null);
			assertTrue(AdManager.adFree); // "sa" 0: ad free
		} finally {
			Host.server.latestVersion = 1;
			Host.server.adSetting = 1;
			AdManager.adFree = false;
		}
		// the sixth start, days later: rating
		prefs().edit().putInt("PREF_OPENCOUNT", 5).putLong("PREF_STARTTIME", System.currentTimeMillis() - 5 * 86400000L).commit();
		start();
		assertNotNull(dialogWith(app.getString(R.string.ratemessage)));
		// No SHOWRATINGDIALOG row is stored, even though the rating dialog was shown.
		assertNull(SettingDao.getByKey(app, "SHOWRATINGDIALOG"));
		// no backup for 14 days: reminder
		prefs().edit().putLong("PREF_STARTTIME", System.currentTimeMillis() - 15 * 86400000L).commit();
		start();
		assertNotNull(dialogWith(app.getString(R.string.backupremind)));
	}

	/** J8: each options-menu item starts its screen or intent. */
	@Test
	public void optionsMenu() throws Exception {
		returningUser();
		MainActivity a = start();
		// Pairs of a menu item id and the expected start of either the started activity's class
		// name or the intent's data URI.
		Object[][] items = { { 1, SettingActivity.class.getName() }, { 2, "mailto:" }, { 4, "http://fanpage.example/en" },
				{ 8, "https://manual.example/onlinemanual-en.html" }, { 9, CloudNoticeActivity.class.getName() },
				{ 11, BackupRecoverActivity.class.getName() }, { 12, ShiftPatternActivity.class.getName() },
				{ 13, "https://manual.example/language.html" }, { 14, ProductsActivity.class.getName() } };
		for (Object[] item : items) {
			assertTrue(shadowOf(a).clickMenuItem((Integer) item[0]));
			Intent started = shadowOf(a).getNextStartedActivity();
			assertNotNull("menu " + item[0], started);
			// Explicit intents are matched by class name, the others by their data string.
			String what = started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString();
			assertTrue("menu " + item[0] + ": " + what, what.startsWith((String) item[1]));
		}
		// Item 3 starts nothing; it shows the new-version dialog.
		shadowOf(a).clickMenuItem(3);
		assertNotNull(dialogWith(app.getString(R.string.newversion_title)));
	}

	/** J9: on stop the alarm is scheduled, widgets updated and the changed data backed up; on destroy old shifts go. */
	@Test
	public void stopAndDestroyWork() throws Exception {
		returningUser();
		prefs().edit().putBoolean("PREF_AUTODELETE", true).commit();
		// A shift three months back should be removed on destroy when PREF_AUTODELETE is on. The
		// shift tomorrow must stay, and it gives the alarm for shift(0) a coming day.
		Calendar old = (Calendar) today.clone();
		old.add(Calendar.MONTH, -3);
		int oldKey = ShiftUtils.toDateKey(old.get(Calendar.YEAR), old.get(Calendar.MONTH) + 1, old.get(Calendar.DAY_OF_MONTH));
		ShiftDao.saveShift(app, -1, oldKey, shift(0).id, "", Color.BLACK, 0, 1);
		Calendar next = (Calendar) today.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		int nextKey = ShiftUtils.toDateKey(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH));
		ShiftDao.saveShift(app, -1, nextKey, shift(0).id, "", Color.BLACK, 0, 1);
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, shift(0).id, 7, 30, 1, 0, 0));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity a = c.get();
		loaded(a);
		a.findViewById(R.id.iv_edit1).performClick();
		// An edit on day 6 changes the data, so stopping has something to back up.
		drag(a, 6, 6).findViewById(R.id.btn_customizedshift1).performClick();
		idle();

		c.pause().stop();
		final android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		// The alarm and the backup come from work started on stop, so each is awaited by polling.
		waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		final java.io.File backup = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ShiftScheduleCalendar/backup/autobackup/shift.db");
		waitFor(() -> backup.length() > 0);
		boolean widgets = false;
		// Looks for an APPWIDGET_UPDATE broadcast addressed to BigWidgetProvider among all
		// broadcasts sent during the test.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			widgets |= android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
					&& i.getComponent().getClassName().equals(BigWidgetProvider.class.getName());
		assertTrue(widgets);

		c.destroy();
		// Destroy removed the old shift and left tomorrow's.
		assertTrue(ShiftDao.getShiftsInRange(app, oldKey, oldKey, "").isEmpty());
		assertEquals(1, ShiftDao.getShiftsInRange(app, nextKey, nextKey, "").size());
	}
}
