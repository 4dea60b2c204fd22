/*
 * Robolectric tests that drive the settings screen through its real widgets and then check where
 * each choice landed: the "PREF_FILE" preferences, SettingDao key rows, or the shift, allowance
 * and hour DAOs. Several tests then build a fresh MainActivity to see the month table read the
 * same values. openSettings reaches the screen through the main menu as a user would and keeps the
 * controller in the settings field, so a test can pause it later to force a save. Most clicks are
 * followed by idle(), so posted work and dialogs settle before an assertion reads them.
 */
package dormerix.shifttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import dormerix.shifttable.allowance.AllowanceActivity;
import dormerix.shifttable.cipher.PasswordCipher;
import dormerix.shifttable.database.AllowanceDao;
import dormerix.shifttable.database.ColorDao;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;
import dormerix.shifttable.database.ShiftHour;
import dormerix.shifttable.database.ShiftHourDao;
import dormerix.shifttable.holiday.HolidayActivity;
import dormerix.shifttable.setting.SettingActivity;
import dormerix.shifttable.shifthour.ShifthourActivity;
import dormerix.shifttable.shiftnote.ShiftnoteActivity;

/** Jobs J10-J14: the settings screen opened from the main screen's menu, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set before each test by Host.prepare and used as the Context for every DAO call and string
	 * lookup.
	 */
	private Application app;
	/**
	 * Mode 0 is MODE_PRIVATE; the file name must match the one the app reads, or the assertions
	 * would see defaults.
	 */
	private SharedPreferences prefs;
	/**
	 * Replaced on every openSettings call, so after a second call it points at the newest screen
	 * only.
	 */
	private ActivityController<SettingActivity> settings;

	@Before
	public void setUp() {
		app = Host.prepare();
		prefs = app.getSharedPreferences("PREF_FILE", 0);
	}

	/**
	 * Runs every task queued on the main looper, so posted work such as showing a dialog or
	 * refreshing a list has happened before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the settings as the options menu of the main screen does. */
	private SettingActivity openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The click is recorded rather than launched; the intent it started is read back and
		// started by hand on the next lines.
		shadowOf(main).clickMenuItem(1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		// visible() attaches the window, so views are laid out and isShown() is meaningful;
		// typePassword depends on that.
		settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().visible();
		idle();
		return settings.get();
	}

	/**
	 * Idles first so a dialog shown through a posted task is already the latest; the result is
	 * null when no dialog was shown since the last reset.
	 */
	private static AlertDialog dialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * which is a DialogInterface button constant; the idle lets the button listener's writes
	 * finish before the caller asserts.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** The row of a panel whose label (tv_setting) starts with the given text. */
	private static View panelRow(Activity a, int bodyId, int labelId) {
		// Only direct children of the panel body are scanned, and the first label that starts with
		// the text wins, so a label followed by extra text still matches.
		ViewGroup body = a.findViewById(bodyId);
		String label = a.getString(labelId);
		for (int i = 0; i < body.getChildCount(); i++) {
			// Children without a tv_setting label, such as headers or dividers, give null here and
			// are skipped.
			TextView tv = body.getChildAt(i).findViewById(R.id.tv_setting);
			if (tv != null && tv.getText().toString().startsWith(label))
				return body.getChildAt(i);
		}
		// Throws rather than returning null, so a renamed or missing row fails with its label
		// instead of a NullPointerException later.
		throw new AssertionError("no row " + label);
	}

	private static void select(View row, int pos) {
		((Spinner) row.findViewById(R.id.spinner_setting)).setSelection(pos);
		idle();
	}

	private String setting(String key) {
		Setting s = SettingDao.getByKey(app, key);
		// Null when no row exists for the key, which lets tests assert that a key was removed.
		return s == null ? null : s.value;
	}

	@Test
	public void shiftTypesAreAddedEditedOrderedAndDeleted() throws Exception {
		SettingActivity a = openSettings();
		// Snapshot taken before any edit; the panel holds one child beyond the shift rows (the add
		// row), hence the size plus one.
		ArrayList<ShiftEntry> before = ShiftEntryDao.getShifts(app);
		LinearLayout shifts = a.findViewById(R.id.ll_shifts);
		assertEquals(before.size() + 1, shifts.getChildCount());

		// add: a new row, named, coloured from the picker; long press stores a new swatch through AmbilWarna
		a.findViewById(R.id.btn_addshift).performClick();
		// A new shift type is appended as the last child.
		View added = shifts.getChildAt(shifts.getChildCount() - 1);
		((EditText) added.findViewById(R.id.et_name)).setText("Late");
		added.findViewById(R.id.tv_colorpicker).performClick();
		AlertDialog picker = dialog();
		Button swatch = picker.findViewById(R.id.btn_color3);
		// Swatch button 3 maps to index 2 of the stored colour array.
		int oldSwatch = ColorDao.getColors(app)[2];
		swatch.performLongClick();
		AlertDialog ambil = dialog();
		View hue = ambil.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		// A touch one third of the way down the hue bar picks a hue other than the current one;
		// the later assertNotEquals proves only that slot 2 changed.
		hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, hue.getHeight() / 3f, 0));
		press(ambil, DialogInterface.BUTTON_POSITIVE);
		int newSwatch = ColorDao.getColors(app)[2];
		assertNotEquals(oldSwatch, newSwatch);
		// A short click applies the swatch, now holding the new colour, to the added row.
		swatch.performClick();
		idle();

		// times
		added.findViewById(R.id.iv_shifttime).performClick();
		AlertDialog times = dialog();
		TimePicker start = times.findViewById(R.id.tp_start), end = times.findViewById(R.id.tp_end);
		// 14:00 to 22:30 is stored as the hhmm integers 1400 and 2230, as checked after the save.
		start.setCurrentHour(14);
		start.setCurrentMinute(0);
		end.setCurrentHour(22);
		end.setCurrentMinute(30);
		press(times, DialogInterface.BUTTON_POSITIVE);

		// rename and hide the first, move the second up
		View first = shifts.getChildAt(0);
		((EditText) first.findViewById(R.id.et_name)).setText("Early");
		((CheckBox) first.findViewById(R.id.cb_showshift)).setChecked(false);
		// The mode button switches the rows into ordering mode, where the up arrow works; the
		// second press switches back.
		a.findViewById(R.id.btn_settingmode).performClick();
		shifts.getChildAt(1).findViewById(R.id.ll_up).performClick();
		a.findViewById(R.id.btn_settingmode).performClick();

		// delete the last seeded type, with "don't ask again"
		ShiftEntry removed = before.get(before.size() - 1);
		// Deletes the row at the last seeded position after the reorder above.
		shifts.getChildAt(before.size() - 1).findViewById(R.id.iv_removeshift).performClick();
		AlertDialog ask = dialog();
		((CheckBox) ask.findViewById(R.id.cb_dontshowagain)).setChecked(true);
		press(ask, DialogInterface.BUTTON_POSITIVE);
		// Ticking "don't show again" writes false, so the delete question is skipped from then on.
		assertFalse(prefs.getBoolean("PREF_REMOVESHIFTHINT", true));

		// Rows are written only when the screen pauses; reading the DAO before this would return
		// the old rows.
		settings.pause(); // leaving the screen saves
		ArrayList<ShiftEntry> after = ShiftEntryDao.getShifts(app);
		// One type added and one removed leave the count unchanged.
		assertEquals(before.size(), after.size());
		// The up press on row 1 moved the second seeded type to the front.
		assertEquals(before.get(1).id, after.get(0).id);
		// The renamed first type is now second; unticking cb_showshift stores hide as 1.
		assertEquals("Early", after.get(1).name);
		assertEquals(1, after.get(1).hide);
		for (ShiftEntry e : after)
			assertNotEquals(removed.id, e.id);
		ShiftEntry late = after.get(after.size() - 1);
		assertEquals("Late", late.name);
		assertEquals(Color.parseColor(late.color), newSwatch);
		assertEquals(1400, late.startTime);
		assertEquals(2230, late.endTime);

		// the range dialog of the main screen offers the new type, not the hidden one
		prefs.edit().putInt("PREF_OPENCOUNT", 3).putInt("PREF_VERSIONCODE", Integer.MAX_VALUE)
				.putLong("PREF_STARTTIME", System.currentTimeMillis()).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainScreenTest.loaded(main);
		main.findViewById(R.id.iv_edit1).performClick();
		// Dragging across cells 3 and 4 in edit mode opens the range dialog, whose shift list
		// skips hidden types.
		View range = MainScreenTest.drag(main, 3, 4).getWindow().getDecorView();
		assertNotNull(MainScreenTest.withText(range, "Late"));
		assertEquals(null, MainScreenTest.withText(range, "Early"));

		// on a 24-hour clock the rows show the saved times in 24 hours from the first resume
		ShadowSettings.set24HourTimeFormat(true);
		View lateRow = ((LinearLayout) openSettings().findViewById(R.id.ll_shifts)).getChildAt(after.size() - 1);
		assertEquals("14:00", ((TextView) lateRow.findViewById(R.id.tv_starttime)).getText().toString());
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the type, the root included, or
	 * null; used for dialog fields with no known id.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static int dayColor(Activity main, int cell) {
		// Colour of the day number text in the month cell at the given index.
		return ((TextView) MainScreenTest.cell(main, cell).findViewById(R.id.tv_day)).getCurrentTextColor();
	}

	@Test
	public void calendarPanelWritesTheKeysTheMonthTableReads() throws Exception {
		SettingActivity a = openSettings();
		a.findViewById(R.id.rl_calendarsetting).performClick();
		idle();
		int body = R.id.ll_calendarsetting;
		// Spinner positions map to stored values: firstday 4 becomes 5, weekstart 1 becomes 2 and
		// shiftsperday 1 becomes 2, while weeknumber and calendarstyle store the position itself,
		// as asserted below.
		select(panelRow(a, body, R.string.firstdayofmonth), 4);
		select(panelRow(a, body, R.string.weekstart), 1);
		select(panelRow(a, body, R.string.weeknumber), 1);
		select(panelRow(a, body, R.string.shiftsperday), 1);
		select(panelRow(a, body, R.string.calendarstyle), 3);
		((CheckBox) panelRow(a, body, R.string.dontshowsecondoff).findViewById(R.id.cb_setting)).setChecked(true);
		((CheckBox) panelRow(a, body, R.string.nshiftsfixedfontsize).findViewById(R.id.cb_setting)).setChecked(true);
		((CheckBox) panelRow(a, body, R.string.hideoffshift).findViewById(R.id.cb_setting)).setChecked(true);

		panelRow(a, body, R.string.weekenddays).findViewById(R.id.btn_setting).performClick();
		AlertDialog weekend = dialog();
		// Item i toggles bit 1 << i; after Sunday off and Friday on, WEEKEND reads 96, which is 32
		// | 64, only the Friday and Saturday bits.
		shadowOf(weekend).clickOnItem(0); // Sunday off
		shadowOf(weekend).clickOnItem(5); // Friday on
		press(weekend, DialogInterface.BUTTON_POSITIVE);

		panelRow(a, body, R.string.weekendcolor).findViewById(R.id.tv_color).performClick();
		dialog().findViewById(R.id.btn_color1).performClick();
		// The stored weekend colour is opaque, so the swatch is forced to alpha 0xFF before
		// comparing.
		int swatch = ColorDao.getColors(app)[0] | 0xFF000000;

		// The first rule uses type key PAYDAY_AUTOTYPE0 and value key PAYDAY_AUTOVALUE10; the
		// value key is PAYDAY_AUTOVALUE1 followed by the rule index.
		View payday = panelRow(a, body, R.string.paydayrepeat); // the first rule: day 25 of each month
		select(payday, 2);
		payday.findViewById(R.id.btn_setting).performClick();
		AlertDialog value = dialog();
		find(value.getWindow().getDecorView(), EditText.class).setText("25");
		press(value, DialogInterface.BUTTON_POSITIVE);
		// The second rule's row is the sibling directly after the first in the same parent.
		View payday2 = ((ViewGroup) payday.getParent()).getChildAt(((ViewGroup) payday.getParent()).indexOfChild(payday) + 1);
		select(payday2, 1); // the second: every 14 days from 2 January 2026
		payday2.findViewById(R.id.btn_setting).performClick();
		value = dialog();
		find(value.getWindow().getDecorView(), EditText.class).setText("14");
		// DatePicker months are zero-based, so (2026, 0, 2) is 2 January 2026, stored as
		// "20260102".
		find(value.getWindow().getDecorView(), DatePicker.class).updateDate(2026, 0, 2);
		press(value, DialogInterface.BUTTON_POSITIVE);

		// another background re-themes the panel, which keeps the choices
		a.findViewById(R.id.rl_uisetting).performClick();
		idle();
		// The panel is re-themed at this point; reading every key afterwards shows the earlier
		// choices survived it.
		select(panelRow(a, R.id.ll_uisetting, R.string.mainpagebackground), 4);
		assertEquals(5, prefs.getInt("PREF_FIRSTDAY", 1));
		assertEquals(2, prefs.getInt("PREF_WEEKSTART", 1));
		assertEquals(1, prefs.getInt("PREF_WEEKNUMBER", 0));
		assertEquals(2, prefs.getInt("PREF_SHIFTSPERDAY", 1));
		assertEquals(3, prefs.getInt("PREF_CALENDARSTYLE", 2));
		assertTrue(prefs.getBoolean("PREF_OFFSHIFT", false));
		assertEquals(swatch, prefs.getInt("PREF_WEEKENDCOLOR", 0));
		// The ticked box stores "2" for this key, while NSHIFTSFIXEDFONTSIZE stores "1".
		assertEquals("2", setting("DONTSHOWSECONDOFF"));
		assertEquals("1", setting("NSHIFTSFIXEDFONTSIZE"));
		assertEquals("" + (32 | 64), setting("WEEKEND"));
		assertEquals("2", setting("PAYDAY_AUTOTYPE0"));
		assertEquals("25", setting("PAYDAY_AUTOVALUE10"));
		assertEquals("1", setting("PAYDAY_AUTOTYPE1"));
		assertEquals("14", setting("PAYDAY_AUTOVALUE11"));
		assertEquals("20260102", setting("PAYDAY_STARTDATE1"));

		// the holiday screen
		panelRow(a, body, R.string.holidays).findViewById(R.id.btn_setting).performClick();
		// The holiday button only starts HolidayActivity; nothing is stored.
		assertEquals(HolidayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the month table follows: from the 5th (style 3 blanks the other days), Monday first, week numbers, two edit
		// buttons, Friday and Saturday in the weekend colour (a Friday of the 2nd or 3rd row, not today), payday the 25th
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainScreenTest.loaded(main);
		// Calendar style 3 leaves the days before the 5th blank, so the first non-blank cell must
		// read 5.
		int first = 0;
		while (MainScreenTest.dayText(MainScreenTest.cell(main, first)).isEmpty())
			first++;
		assertEquals("5", MainScreenTest.dayText(MainScreenTest.cell(main, first)));
		// With Monday first and seven cells a row, cells 11 and 18 are the Fridays of rows 2 and
		// 3; cell 18 is used when cell 11 is today, whose colour may differ.
		int fri = MainScreenTest.dayText(MainScreenTest.cell(main, 11)).equals("" + ShiftUtils.getTodayKey() % 100) ? 18 : 11;
		assertEquals(swatch, dayColor(main, fri));
		// fri + 2 is the Sunday column, which is no longer a weekend day.
		assertNotEquals(swatch, dayColor(main, fri + 2));
		assertEquals(a.getString(R.string.monday), ((TextView) main.findViewById(R.id.week1)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_weeknumber).getVisibility());
		// Two shifts per day show the second edit button.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_edit2).getVisibility());
		assertTrue(paydayShownOn(main.findViewById(R.id.ll_calendar), "25"));
		// the every-14-days rule: its first day from the 5th of the table shown, and not the day after
		LocalDate from = LocalDate.now().minusDays(4).withDayOfMonth(5);
		// Days from `from` to the next date on the 14-day cycle; for 5 February 2026 the gap from
		// 2 January is 34, floorMod(-34, 14) is 8, so day 13, matching 16 January, 30 January, 13
		// February.
		int day = 5 + (int) Math.floorMod(-ChronoUnit.DAYS.between(LocalDate.of(2026, 1, 2), from), 14L);
		assertTrue(paydayShownOn(main.findViewById(R.id.ll_calendar), "" + day));
		assertFalse(paydayShownOn(main.findViewById(R.id.ll_calendar), "" + (day + 1)));
	}

	private static boolean paydayShownOn(View v, String day) {
		// A payday counts only when its icon is visible and its parent cell's day text equals the
		// day asked for.
		if (v.getId() == R.id.iv_payday) {
			TextView date = ((View) v.getParent()).findViewById(R.id.tv_day);
			return date != null && date.getText().toString().equals(day) && v.getVisibility() == View.VISIBLE;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (paydayShownOn(((ViewGroup) v).getChildAt(i), day))
					return true;
		return false;
	}

	/** ShiftUtils.restartApp ends the process; the test JVM refuses it and the test sees the refusal. */
	private static boolean exitRefused(Runnable action) {
		// The old manager is kept so finally can restore it whatever happens.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				// Turns the exit into an exception whose message starts with "exit", so the call
				// returns instead of stopping the test JVM.
				throw new SecurityException("exit " + status);
			}

			// The empty override allows every other check, including the setSecurityManager call
			// in finally.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			// A SecurityException from any other check returns false instead of counting as an
			// exit.
			return e.getMessage().startsWith("exit");
		} finally {
			System.setSecurityManager(old);
		}
	}

	@Test
	public void generalWidgetAndSystemPanelsStoreTheirChoices() {
		final SettingActivity a = openSettings();
		a.findViewById(R.id.rl_uisetting).performClick();
		idle();
		select(panelRow(a, R.id.ll_uisetting, R.string.mainpagebackground), 4);
		select(panelRow(a, R.id.ll_uisetting, R.string.fontsize_title), 2);
		// Background position 4 stores 4 and font size position 2 stores 3.
		assertEquals(4, prefs.getInt("PREF_BACKGROUND", 3));
		assertEquals(3, prefs.getInt("PREF_FONTSIZE", 1));
		assertEquals(Color.BLACK, ((ColorDrawable) a.findViewById(R.id.rootview).getBackground()).getColor());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A freshly built MainActivity reads the same background preference and paints its root
		// black too.
		assertEquals(Color.BLACK, ((ColorDrawable) main.findViewById(R.id.rootview).getBackground()).getColor());

		a.findViewById(R.id.rl_widgetsetting).performClick();
		// Opening the widget panel first shows a notice that must be accepted before its rows can
		// be used.
		press(dialog(), DialogInterface.BUTTON_POSITIVE); // the widget notice
		((CheckBox) panelRow(a, R.id.ll_widgetsetting, R.string.showwidgetbuttons).findViewById(R.id.cb_setting)).setChecked(false);
		select(panelRow(a, R.id.ll_widgetsetting, R.string.widgetbackground), 4);
		assertFalse(prefs.getBoolean("PREF_WIDGETBUTTON", true));
		assertEquals(4, prefs.getInt("PREF_WIDGETBG", 0));

		a.findViewById(R.id.rl_syssetting).performClick();
		idle();
		int sys = R.id.ll_syssetting;
		View dateFormat = panelRow(a, sys, R.string.dateformat);
		// Item 5 is today's date in the default locale, so the list is built from the current
		// date.
		assertEquals(new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date()),
				((Spinner) dateFormat.findViewById(R.id.spinner_setting)).getAdapter().getItem(5));
		select(dateFormat, 3);
		select(panelRow(a, sys, R.string.pointformat), 1);
		select(panelRow(a, sys, R.string.screen_orientation_title), 1);
		select(panelRow(a, sys, R.string.backuprecover), 1);
		((CheckBox) panelRow(a, sys, R.string.autodelete).findViewById(R.id.cb_setting)).setChecked(true);
		((CheckBox) panelRow(a, sys, R.string.copypaste).findViewById(R.id.cb_setting)).setChecked(false);
		assertEquals(3, prefs.getInt("PREF_DATEFORMAT", 0));
		assertEquals(",", setting("POINT_SYMBOL"));
		assertEquals(1, prefs.getInt("PREF_SCREENORIENTATION", 0));
		// Position 1 stores 1 and applies landscape to the open screen at once.
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertEquals("1", setting("BACKUPMEDIA"));
		assertTrue(prefs.getBoolean("PREF_AUTODELETE", false));
		assertEquals(0, prefs.getInt("PREF_CPOPTION", 1));

		// clear all paydays removes the repeat rules too
		SettingDao.saveValue(app, "PAYDAY_AUTOTYPE0", "2");
		panelRow(a, sys, R.string.clearallpaydays).findViewById(R.id.btn_setting).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, setting("PAYDAY_AUTOTYPE0"));

		// nickname
		a.findViewById(R.id.btn_nickname).performClick();
		AlertDialog nick = dialog();
		// The leading spaces are trimmed; both the preference and the button read "Ann".
		find(nick.getWindow().getDecorView(), EditText.class).setText("  Ann");
		press(nick, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ann", prefs.getString("PREF_NICKNAME", ""));
		assertEquals("Ann", ((Button) a.findViewById(R.id.btn_nickname)).getText().toString());

		// language: stored, then the app restarts (an alarm starts MainActivity, the process ends)
		assertTrue(exitRefused(new Runnable() {
			public void run() {
				select(panelRow(a, R.id.ll_syssetting, R.string.language), 9);
			}
		}));
		assertEquals(9, prefs.getInt("PREF_LANGUAGE", 0));
		AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		// The alarm's PendingIntent carries the intent that restarts the app at MainActivity.
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
	}

	private static void typePassword(AlertDialog d, String old, String pwd, String confirm) {
		// The old-password field is shown only once a password exists, so passing null asserts the
		// field is hidden.
		assertEquals(old != null, d.findViewById(R.id.et_password).isShown());
		if (old != null)
			((EditText) d.findViewById(R.id.et_password)).setText(old);
		((EditText) d.findViewById(R.id.et_newpassword)).setText(pwd);
		((EditText) d.findViewById(R.id.et_confirm)).setText(confirm);
		d.findViewById(R.id.btn_setpassword).performClick();
		idle();
	}

	@Test
	public void passwordIsSetAskedAtStartAndReset() throws Exception {
		SettingActivity a = openSettings();
		a.findViewById(R.id.rl_syssetting).performClick();
		idle();
		CheckBox lock = a.findViewById(R.id.cb_security);
		lock.setChecked(true);
		AlertDialog d = dialog();
		typePassword(d, null, "2468", "2460");
		// Mismatched entries give a toast and store nothing.
		assertEquals(a.getString(R.string.password) + " " + a.getString(R.string.failmatch), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("PREF_PASSWORD", ""));
		typePassword(d, null, "2468", "2468");
		String stored = prefs.getString("PREF_PASSWORD", "");
		// The password is not stored as typed; decrypting with the same key string returns it.
		assertNotEquals("2468", stored);
		assertEquals("2468", PasswordCipher.decrypt("ShiftCalendar", stored));
		assertEquals(View.VISIBLE, a.findViewById(R.id.resetpwd).getVisibility());

		// the next start asks for it: a wrong one closes the app
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog ask = dialog();
		find(ask.getWindow().getDecorView(), EditText.class).setText("1111");
		press(ask, DialogInterface.BUTTON_POSITIVE);
		// A wrong password at start finishes the main screen.
		assertTrue(main.isFinishing());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ask = dialog();
		find(ask.getWindow().getDecorView(), EditText.class).setText("2468");
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertFalse(main.isFinishing());

		// reset needs the old one; switching the lock off removes it
		a.findViewById(R.id.resetpwd).performClick();
		d = dialog();
		typePassword(d, "1357", "1111", "1111");
		// A wrong old password gives a toast and leaves the stored password unchanged.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.passwordincorrect)));
		assertEquals("2468", PasswordCipher.decrypt("ShiftCalendar", prefs.getString("PREF_PASSWORD", "")));
		d.dismiss();
		lock.setChecked(false);
		// Unticking the lock clears the stored password.
		assertEquals("", prefs.getString("PREF_PASSWORD", ""));
		// Cleared so a null latest dialog proves the next start asked for nothing.
		ShadowAlertDialog.reset();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void allowanceShiftNotesAndShiftHoursPerShiftType() {
		SettingActivity a = openSettings();
		ShiftEntry first = ShiftEntryDao.getShifts(app).get(0);

		a.findViewById(R.id.btn_allowance).performClick();
		AllowanceActivity allowance = Robolectric.buildActivity(AllowanceActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().visible().get();
		idle();
		ListView pays = allowance.findViewById(R.id.lv_shiftpaylist);
		pays.getChildAt(0).findViewById(R.id.btn_setallowance).performClick();
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.et_allowance)).setText("12,5");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(12.5, AllowanceDao.getAllowances(app).get(0).allowance, 0.001);
		assertEquals(first.id, AllowanceDao.getAllowances(app).get(0).shift);
		((Spinner) allowance.findViewById(R.id.sp_currency)).setSelection(2);
		idle();
		// Currency position 2 is stored as is.
		assertEquals(2, prefs.getInt("PREF_COSTUNIT", -1));

		a.findViewById(R.id.btn_shiftnote).performClick();
		ShiftnoteActivity notes = Robolectric.buildActivity(ShiftnoteActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().visible().get();
		idle();
		ListView noteList = notes.findViewById(R.id.lv_shiftnotelist);
		// Row 0 belongs to the first shift type, whose note is checked below.
		noteList.performItemClick(noteList.getChildAt(0), 0, 0);
		d = dialog();
		((EditText) d.findViewById(R.id.et_note)).setText("bring keys");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("bring keys", ShiftEntryDao.getShift(app, first.id).note);

		a.findViewById(R.id.btn_shifthour).performClick();
		ShifthourActivity hours = Robolectric.buildActivity(ShifthourActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().visible().get();
		idle();
		ListView hourList = hours.findViewById(R.id.lv_shifthourlist);
		hourList.getChildAt(0).findViewById(R.id.btn_sethour).performClick();
		d = dialog();
		TimePicker tp = d.findViewById(R.id.timepicker);
		tp.setCurrentHour(8);
		tp.setCurrentMinute(30);
		press(d, DialogInterface.BUTTON_POSITIVE);
		boolean found = false;
		// Other hour rows may exist, so the loop searches for one with this shift and 8:30 instead
		// of reading an index.
		for (ShiftHour h : ShiftHourDao.getShiftHours(app))
			found |= h.shift == first.id && h.hour == 8 && h.minute == 30;
		assertTrue(found);
	}

	@Test
	public void calendarRules() {
		// colour strings: "#AARRGGBB" as the shift rows store it; an unreadable one reads as transparent
		int id = ShiftEntryDao.saveShift(app, "A", String.format("#%08X", 0x8000FF00), -1, 0, -1, -1, 50);
		assertEquals(0x8000FF00, Color.parseColor(ShiftEntryDao.getShift(app, id).color));
		// Passing the id updates that row; the unreadable colour is stored as fully transparent.
		ShiftEntryDao.saveShift(app, "A", "green-ish", id, 0, -1, -1, 50);
		assertEquals("#00000000", ShiftEntryDao.getShift(app, id).color);

		// time ranges: hhmm values, shown in 24 or 12 hours
		assertEquals("22:30", ShiftUtils.formatTimeValue(2230, true));
		// Hours and minutes are zero-padded, so 605 becomes 06:05.
		assertEquals("06:05", ShiftUtils.formatTimeValue(605, true));
		// The 12-hour form starts 10:30, followed by a locale-dependent suffix.
		assertTrue(ShiftUtils.formatTimeValue(2230, false).startsWith("10:30"));

		// payday repeat rule: 0 none, 1 every n days from the start date
		assertEquals(0, ShiftUtils.getPaydayConfig(app, 0)[0]);
		// Type 0 never matches, whatever the date.
		assertFalse(ShiftUtils.matchesRepeatRule(20261225, 0, 14, -1));
		// 16 and 30 January are 14 and 28 days after the start date; 17 January is 15 days after,
		// so it does not match.
		assertTrue(ShiftUtils.matchesRepeatRule(20260116, 1, 14, 20260102));
		assertTrue(ShiftUtils.matchesRepeatRule(20260130, 1, 14, 20260102));
		assertFalse(ShiftUtils.matchesRepeatRule(20260117, 1, 14, 20260102));
	}
}
