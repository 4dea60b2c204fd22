/*
 * Robolectric tests of the alarm clock driven through the real screens, DAOs, services and
 * AlarmManager shadow. Each test starts from Host.prepare. Dates are relative to today through
 * day(), and expected trigger times come from at() in local time. The tests check the alarm list
 * screen, ringing, snoozing, dismissing and rescheduling after a boot broadcast. They also cover
 * which shift day the schedule thread picks and the alarm settings screen. settle() lets
 * background threads and main-looper posts finish between steps, and schedule() runs the schedule
 * thread synchronously and returns the alarm it set.
 */
package dormerix.shifttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import dormerix.shifttable.alarmclock.AlarmClockActivity;
import dormerix.shifttable.alarmclock.AlarmClockCustomizedSettingActivity;
import dormerix.shifttable.alarmclock.AlarmClockDialog;
import dormerix.shifttable.alarmclock.AlarmClockNotificationService;
import dormerix.shifttable.alarmclock.AlarmClockService;
import dormerix.shifttable.alarmclock.AlarmClockSnooze;
import dormerix.shifttable.alarmclock.AlarmScheduleThread;
import dormerix.shifttable.alarmclock.AlarmSoundActivity;
import dormerix.shifttable.database.AlarmClock;
import dormerix.shifttable.database.AlarmClockDao;
import dormerix.shifttable.database.AutoRepeatDao;
import dormerix.shifttable.database.PatternContentDao;
import dormerix.shifttable.database.PatternDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.setting.SettingActivity;
import dormerix.shifttable.shiftpattern.PatternItem;

/** J17-J19: the alarm clock of each shift type. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
	Application app;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = Host.prepare();
		// The alarm shadow is reset in schedule() and after the boot case, so this field is
		// reassigned there too.
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	@Test
	public void alarmScreenAddsChangesAndDeletes() {
		// An own-calendar shift of type 1 two days from now gives the alarms a day to ring on.
		ShiftDao.saveShift(app, -1, day(2), 1, "", Color.BLACK, 0, 1);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.btn_alarmclock).performClick(); // settings -> alarm clock
		AlarmClockActivity a = Robolectric.buildActivity(AlarmClockActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
		settle();
		LinearLayout list = a.findViewById(R.id.ll_clocklist);
		int types = ShiftEntryDao.getShifts(app).size();
		// Before any alarm exists, the list holds one row per shift type.
		assertEquals(types, list.getChildCount()); // an "add" row for each shift type
		View add = rowOf(list, 1);
		add.findViewById(R.id.btn_addclock).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) d.findViewById(R.id.timepicker)).setHour(6);
		((TimePicker) d.findViewById(R.id.timepicker)).setMinute(30);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		AlarmClock ac = AlarmClockDao.getAlarms(app).get(0);
		assertEquals(1, ac.shiftId);
		// 6:30 encoded as hour * 100 + minute gives 630.
		assertEquals(630, ac.hour * 100 + ac.minute);
		assertEquals(1, ac.active);
		// Adding an alarm adds one row to the list.
		assertEquals(types + 1, list.getChildCount());
		assertTrue(((TextView) a.findViewById(R.id.tv_nexttime)).getText().toString()
				.contains(app.getString(R.string.shift_day)));
		// An alarm set for the same day as the shift rings on day 2 at 6:30.
		assertEquals(at(day(2), 6, 30), alarms.peekNextScheduledAlarm().triggerAtTime);

		View row = rowOf(list, 1);
		row.findViewById(R.id.btn_settime).performClick(); // change the time
		d = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) d.findViewById(R.id.timepicker)).setHour(7);
		((TimePicker) d.findViewById(R.id.timepicker)).setMinute(15);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// 7 * 100 + 15 = 715, so the time change was saved.
		assertEquals(715, AlarmClockDao.getAlarms(app).get(0).hour * 100 + AlarmClockDao.getAlarms(app).get(0).minute);
		((Spinner) row.findViewById(R.id.sp_beforeafter)).setSelection(1); // the day before
		settle();
		// Spinner position 1 is stored as before/after code 2, which moves the trigger to the day
		// before: day 1 at 7:15.
		assertEquals(2, AlarmClockDao.getAlarms(app).get(0).beforeAfter);
		assertEquals(at(day(1), 7, 15), alarms.peekNextScheduledAlarm().triggerAtTime);
		row.findViewById(R.id.tb_activealarm).performClick(); // switch off
		settle();
		assertEquals(0, AlarmClockDao.getAlarms(app).get(0).active);
		row.findViewById(R.id.iv_delete).performClick();
		settle();
		assertEquals(0, AlarmClockDao.getAlarms(app).size());
		// Deleting the only alarm brings the list back to one row per type.
		assertEquals(types, list.getChildCount());

		// alarms of a deleted shift type go, the others stay
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 1, 8, 0, 1, 0, 1));
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 4, 8, 0, 1, 0, 1));
		ShiftEntryDao.deleteShift(app, 4);
		// Building the activity again must remove the alarm of the deleted type 4 and keep the one
		// of type 1.
		Robolectric.buildActivity(AlarmClockActivity.class).setup();
		settle();
		assertEquals(1, AlarmClockDao.getAlarms(app).size());
		assertEquals(1, AlarmClockDao.getAlarms(app).get(0).shiftId);
	}

	@Test
	public void alarmRingsSnoozesAndIsDismissed() throws Exception {
		ShiftDao.saveShift(app, -1, day(2), 1, "", Color.BLACK, 0, 1);
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 1, 7, 0, 1, 0, 1));
		app.getSharedPreferences("PREF_FILE", 0).edit().putBoolean("PREF_VIBRATION", true).commit();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// run() is called directly, so scheduling happens on the test thread before the next line.
		new AlarmScheduleThread(app).run();
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		assertEquals(at(day(2), 7, 0), next.triggerAtTime);

		// the next-alarm notification
		Intent ns = shadowOf(app).getNextStartedService();
		assertEquals(AlarmClockNotificationService.class.getName(), ns.getComponent().getClassName());
		AlarmClockNotificationService notify = Robolectric.buildService(AlarmClockNotificationService.class, ns).create()
				.startCommand(0, 1).get();
		// The notification text names the shift, checked against the shift_day string.
		Notification n = shadowOf(notify).getLastForegroundNotification();
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(app.getString(R.string.shift_day)));

		// it fires: the receiver opens the dialog, which rings and vibrates
		alarms.fireAlarm(next);
		settle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmClockDialog.class.getName(), open.getComponent().getClassName());
		AlarmClockDialog dialog = Robolectric.buildActivity(AlarmClockDialog.class, open).setup().get();
		AlarmClockService ring = ringing();
		// The private player field is read to check that the alarm sound is playing.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(ring, "player")).isPlaying());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());

		// snooze: rings again after the snooze minutes
		app.getSharedPreferences("PREF_FILE", 0).edit().putInt("PREF_SNOOZE", 5).commit();
		dialog = Robolectric.buildActivity(AlarmClockDialog.class, open).setup().get();
		long before = System.currentTimeMillis();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_snooze).performClick();
		settle();
		assertTrue(dialog.isFinishing());
		assertEquals(AlarmClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmClockSnooze.class.getName(), shadowOf(snooze.operation).getSavedIntent().getComponent().getClassName());
		// 5 * 60000 = 300000 ms after the click, with 5 s allowed for the time the test itself
		// takes.
		assertTrue(Math.abs(snooze.triggerAtTime - before - 5 * 60000) < 5000);
		alarms.fireAlarm(snooze);
		settle();
		open = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmClockDialog.class.getName(), open.getComponent().getClassName());
		// The snoozed alarm opens the dialog again with the same shift name.
		assertEquals(app.getString(R.string.shift_day), open.getStringExtra("EXTRA_SHIFTNAME"));

		// dismiss stops the sound
		dialog = Robolectric.buildActivity(AlarmClockDialog.class, open).setup().get();
		// Earlier stop records are drained so the next check sees only the stop caused by dismiss.
		while (shadowOf(app).getNextStoppedService() != null)
			;
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_dismiss).performClick();
		settle();
		assertTrue(dialog.isFinishing());
		assertEquals(AlarmClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// after a reboot the alarm is set again
		ShadowAlarmManager.reset();
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot handling runs in the background; it is polled for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && alarms.peekNextScheduledAlarm() == null; i++) {
			Thread.sleep(100);
			settle();
		}
		assertEquals(at(day(2), 7, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void nextAlarmRules() {
		// own shifts: day 2 shift 1, day 3 shift 3 (no shift today or tomorrow)
		ShiftDao.saveShift(app, -1, day(2), 1, "", Color.BLACK, 0, 1);
		ShiftDao.saveShift(app, -1, day(3), 3, "", Color.BLACK, 0, 1);
		// With no alarms stored, nothing is scheduled.
		assertNull(schedule());
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 1, 5, 0, 0, 0, 1)); // disabled
		// A disabled alarm alone schedules nothing.
		assertNull(schedule());
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 1, 7, 0, 1, 0, 1));
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 1, 6, 0, 1, 0, 1)); // several alarms of one shift: the earliest
		// Both enabled alarms belong to type 1 on day 2; 6:00 wins over 7:00.
		assertEquals(at(day(2), 6, 0), (long) schedule());
		clearAlarms();
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 1, 23, 30, 1, 2, 1)); // the day before, across midnight
		// Code 2 moves the alarm to the day before the day-2 shift: day 1 at 23:30.
		assertEquals(at(day(1), 23, 30), (long) schedule());
		clearAlarms();
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 3, 0, 30, 1, 4, 1)); // the day after
		// Code 4 moves it to the day after the day-3 shift: day 4 at 0:30.
		assertEquals(at(day(4), 0, 30), (long) schedule());
		// Earlier service starts are drained so the null check below sees only this run.
		while (shadowOf(app).getNextStartedService() != null)
			;
		app.getSharedPreferences("PREF_FILE", 0).edit().putBoolean("PREF_HIDENOTIFY", true).commit();
		schedule();
		assertNull(shadowOf(app).getNextStartedService()); // no notification when hidden

		// the receiver rings when any alarm of the shift is on
		clearAlarms();
		// Type 3 has one disabled and one enabled alarm; the enabled one is enough for the
		// receiver to open the dialog.
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 3, 6, 0, 0, 0, 1));
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 3, 7, 0, 1, 0, 1));
		app.sendBroadcast(new Intent(app, dormerix.shifttable.alarmclock.AlarmClockReceiver.class).putExtra("EXTRA_SHIFT", 3));
		settle();
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// After clearAlarms, type 1 has no alarm, so no activity opens.
		app.sendBroadcast(new Intent(app, dormerix.shifttable.alarmclock.AlarmClockReceiver.class).putExtra("EXTRA_SHIFT", 1));
		settle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// pattern days: a 4-day pattern (shift 2, rest, rest, rest) repeated in job 1 from day 2
		clearAlarms();
		// Pattern over day 2 to day 5 for job 1: four days, shift 2 on its first day.
		long pid = PatternDao.save(app, 0, day(2), day(5), "P", 1);
		ArrayList<PatternItem> items = new ArrayList<PatternItem>();
		items.add(new PatternItem(0, 2));
		for (int i = 1; i < 4; i++)
			items.add(new PatternItem(i, 5));
		PatternContentDao.saveContents(app, pid, items);
		// Auto-repeat links job 1 to the pattern, repeating the 4-day cycle. Shift 2 then falls on
		// day 2, day 6 and every 4 days after.
		AutoRepeatDao.save(app, 1, pid);
		AlarmClockDao.saveAlarm(app, new AlarmClock(-1, 2, 8, 0, 1, 0, 1));
		assertEquals(at(day(6), 8, 0), (long) schedule()); // day 2 has an own shift, so the pattern's day 6 rings
	}

	@Test
	public void alarmSettings() throws Exception {
		AlarmClockActivity a = Robolectric.buildActivity(AlarmClockActivity.class).setup().get();
		a.findViewById(R.id.rl_alarmsetting).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		AlarmClockCustomizedSettingActivity s = Robolectric.buildActivity(AlarmClockCustomizedSettingActivity.class, open)
				.setup().get();
		android.content.SharedPreferences prefs = app.getSharedPreferences("PREF_FILE", 0);
		((SeekBar) s.findViewById(R.id.sb_volume)).setProgress(3);
		// Seek bar progress 3 sets the alarm stream volume to 3 directly.
		assertEquals(3, ((AudioManager) app.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_ALARM));
		((CheckBox) s.findViewById(R.id.cb_vibration)).performClick();
		((CheckBox) s.findViewById(R.id.cb_sensor)).performClick();
		((CheckBox) s.findViewById(R.id.cb_hidenotify)).performClick();
		((Spinner) s.findViewById(R.id.sp_snooze)).setSelection(3);
		settle();
		assertTrue(prefs.getBoolean("PREF_VIBRATION", false));
		assertTrue(prefs.getBoolean("PREF_SENSORALARM", false));
		assertTrue(prefs.getBoolean("PREF_HIDENOTIFY", false));
		// Spinner position 3 is stored as a 10-minute snooze.
		assertEquals(10, prefs.getInt("PREF_SNOOZE", 3));

		// the sound: a file of the Music folder, then the default again
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		File ring = new File(music, "ring.mp3");
		ring.createNewFile();
		// The text file must not appear in the sound list, while the subfolder must.
		new File(music, "notes.txt").createNewFile();
		new File(music, "Alarms").mkdirs();
		s.findViewById(R.id.btn_alarmsound).performClick();
		open = shadowOf(s).getNextStartedActivity();
		AlarmSoundActivity sound = Robolectric.buildActivity(AlarmSoundActivity.class, open).setup().get();
		ListView lv = sound.findViewById(R.id.lv_soundlist);
		// The sound list fills in the background; it is polled for up to 50 × 50 ms.
		for (int i = 0; i < 50 && lv.getAdapter() == null; i++) {
			Thread.sleep(50);
			settle();
		}
		assertEquals(3, lv.getAdapter().getCount()); // the parent folder, Alarms and ring.mp3
		// Position 2 is ring.mp3, after the parent folder and Alarms.
		lv.performItemClick(null, 2, 2);
		assertEquals(ring.getPath(), prefs.getString("RREF_ALARMSOUND", ""));
		s = Robolectric.buildActivity(AlarmClockCustomizedSettingActivity.class).setup().get();
		// A new settings screen shows the chosen file's name on the button.
		assertEquals("ring.mp3", ((Button) s.findViewById(R.id.btn_alarmsound)).getText().toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ring.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Starting the alarm service plays the chosen file, which the media shadow was given info
		// for.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(
				Robolectric.buildService(AlarmClockService.class).create().startCommand(0, 1).get(), "player")).isPlaying());
		((Button) sound.findViewById(R.id.btn_defaultalarmsound)).performClick();
		// Choosing the default sound removes the stored key rather than storing an empty path.
		assertFalse(prefs.contains("RREF_ALARMSOUND"));
	}

	/** The alarm time the schedule thread sets, or null when none is set. */
	private Long schedule() {
		// Resetting first ensures the peek sees only what this run scheduled.
		ShadowAlarmManager.reset();
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		new AlarmScheduleThread(app).run();
		ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
		return a == null ? null : a.triggerAtTime;
	}

	/**
	 * Deletes through the DAO by id, so later tests start with no alarms.
	 */
	private void clearAlarms() {
		for (AlarmClock ac : AlarmClockDao.getAlarms(app))
			AlarmClockDao.deleteAlarm(app, ac.id);
	}

	/**
	 * Skips started services until the alarm service is found and then starts it. The test fails
	 * if none was started.
	 */
	private AlarmClockService ringing() {
		Intent i = shadowOf(app).getNextStartedService();
		while (i != null && !i.getComponent().getClassName().equals(AlarmClockService.class.getName()))
			i = shadowOf(app).getNextStartedService();
		assertNotNull(i);
		return Robolectric.buildService(AlarmClockService.class, i).create().startCommand(0, 1).get();
	}

	/** The list row whose add row or alarm belongs to the shift type. */
	private View rowOf(LinearLayout list, int shift) {
		int index = 0;
		for (dormerix.shifttable.database.ShiftEntry e : ShiftEntryDao.getShifts(app)) {
			if (e.id == shift)
				return list.getChildAt(index);
			index += 1;
			for (AlarmClock ac : AlarmClockDao.getAlarms(app))
				if (ac.shiftId == e.id)
					index++;
		}
		return null;
	}

	/**
	 * Date key of today plus the given number of days, with the month converted from Calendar's
	 * 0-based value.
	 */
	private static int day(int plus) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, plus);
		return ShiftUtils.toDateKey(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	private static long at(int date, int hour, int minute) {
		int[] d = ShiftUtils.splitDateKey(date);
		Calendar c = Calendar.getInstance();
		// Clearing zeroes seconds and milliseconds, so the result can equal a scheduled trigger
		// time exactly.
		c.clear();
		c.set(d[0], d[1] - 1, d[2], hour, minute);
		return c.getTimeInMillis();
	}

	private static void settle() {
		// Ten rounds of idling with short sleeps let background threads post their work and the
		// main looper run it; the last idle runs whatever the final sleep let in.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
