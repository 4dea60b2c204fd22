/*
 * Alarm screen shown when an alarm fires. It turns the screen on over the lock screen, starts
 * AlarmClockService on each resume, and shows a dialog with the current date-time and the shift
 * name from EXTRA_SHIFTNAME. The dismiss button, the back key, the dialog closing and, when
 * PREF_SENSORALARM is on, turning the phone over all stop AlarmClockService and finish the
 * activity. onDestroy also stops the service. Snooze instead schedules an AlarmClockSnooze
 * broadcast for the stored number of minutes before closing the dialog. The sensor listener shares
 * initialValues and hasInitialValues with onCreate and onDestroy, which reset the flag around
 * registration.
 */
package dormerix.shifttable.alarmclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class AlarmClockDialog extends Activity
{
	private AlertDialog alarmDialog;
	/**
	 * Minutes until the snooze broadcast. onCreate overwrites it from PREF_SNOOZE, where -1 means
	 * snooze is disabled.
	 */
	private int snoozeMinutes = 3;

	private SensorManager sensorManager;
	private List<Sensor> sensorList;
	private Sensor accelerometer;

	private boolean sensorAlarmEnabled;

	/**
	 * The first accelerometer reading after registration. Later readings compare their z value
	 * with its z value.
	 */
	private float[] initialValues;
	private boolean hasInitialValues;

	private final SensorEventListener sensorListener = new SensorEventListener()
	{

		public void onSensorChanged(SensorEvent event)
		{
			if (sensorAlarmEnabled == false)
				return;

			if (accelerometer.getType() != Sensor.TYPE_ACCELEROMETER)
				return;

			// The first event only records the starting orientation. On that event the z value is
			// multiplied by itself, which is never negative, so it cannot trigger.
			if (hasInitialValues == false)
			{
				initialValues = new float[3];
				initialValues[0] = event.values[0];
				initialValues[1] = event.values[1];
				initialValues[2] = event.values[2];

				hasInitialValues = true;
			}

			float currentZaxisValue = event.values[2];
			// Face up at 9.8, then face down at -9.8, gives about -96, well below -5.0. Tilting to
			// -0.4 gives about -3.9 and does not count, so a sign change alone is not enough.
			float initialZaxisValue = initialValues[2];

			// The phone has been turned over: the z axis changed its sign
			if ((currentZaxisValue * initialZaxisValue) < -5.0)
			{
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(AlarmClockDialog.this, AlarmClockService.class);
				stopService(serviceIntent);

				finish();

				return;
			}

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Lets the alarm show over the lock screen and switch the screen on. Any failure here is
		// swallowed so the dialog still appears.
		try
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		catch (Throwable t)
		{
		}

		String shift = getIntent().getStringExtra("EXTRA_SHIFTNAME");

		SharedPreferences sharedPrefs = getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);

		sensorAlarmEnabled = sharedPrefs.getBoolean("PREF_SENSORALARM", false);
		// The listener is registered only when the option is on and an accelerometer exists.
		// Otherwise accelerometer stays null and no events arrive.
		if (sensorAlarmEnabled == true)
		{
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			accelerometer = null;

			if (sensorList.size() > 0)
			{
				accelerometer = sensorList.get(0);
			}

			hasInitialValues = false;
			if (accelerometer != null)
			{
				sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_alarmclock, null);
		TextView messageTextView = (TextView) dialogView.findViewById(R.id.dialog_tv);

		Calendar calendar = Calendar.getInstance();

		String systemLanguage = ShiftUtils.getLanguageCode(this, sharedPrefs.getInt("PREF_LANGUAGE", 0));

		// A value of -1, or anything up to 0, hides the snooze button below.
		snoozeMinutes = sharedPrefs.getInt("PREF_SNOOZE", 3);
		String colon = ": ";
		// Chinese text gets its own colon character instead of ": ".
		if (systemLanguage.equals("zh") == true)
			colon = "\uff1a";

		String messageContent = ShiftUtils.formatDateTime(this, calendar, systemLanguage) + "\n" + getString(R.string.shift) + colon + shift;

		Button dismissButton = (Button) dialogView.findViewById(R.id.btn_dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(AlarmClockDialog.this, AlarmClockService.class);
				stopService(serviceIntent);

				finish();
			}
		});

		Button snoozeButton = (Button) dialogView.findViewById(R.id.btn_snooze);

		if (snoozeMinutes <= 0)
			snoozeButton.setVisibility(View.GONE);

		snoozeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(AlarmClockDialog.this, AlarmClockService.class);
				stopService(serviceIntent);

				Intent snoozeIntent = new Intent();
				snoozeIntent.setClass(AlarmClockDialog.this, AlarmClockSnooze.class);
				snoozeIntent.putExtra("EXTRA_SHIFTNAME", shift);

				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				// FLAG_CANCEL_CURRENT replaces any pending broadcast for the same intent and
				// request code 0, so repeated snoozes keep only one pending.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(AlarmClockDialog.this, 0, snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, snoozeMinutes);

				// setExact is used from API 19 so the snooze fires at the chosen minute. Older
				// versions use set.
				if (Build.VERSION.SDK_INT >= 19)
				{
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				}
				else
				{
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				}

				String toastString = getString(R.string.snooze_desc) + " " + snoozeMinutes + " " + getString(R.string.minuteunitmultiple);
				try
				{
					Toast.makeText(AlarmClockDialog.this, toastString, Toast.LENGTH_LONG).show();
				}
				catch (Exception e)
				{
				}

				// Dismissing runs the dismiss listener, which stops the service again and finishes
				// the activity.
				alarmDialog.dismiss();
			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		messageTextView.setText(messageContent);
		alertDialogBuilder.setTitle(R.string.alarmclock_dialogtitle).setView(dialogView);

		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			// Returns true for every key, so the dialog consumes all of them. Only back stops the
			// alarm.
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					Intent serviceIntent = new Intent();
					serviceIntent.setClass(AlarmClockDialog.this, AlarmClockService.class);
					stopService(serviceIntent);

					finish();
				}
				return true;
			}
		});

		alarmDialog = alertDialogBuilder.create();

		alarmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(AlarmClockDialog.this, AlarmClockService.class);
				stopService(serviceIntent);

				finish();
			}
		});

		alarmDialog.show();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// This runs however the activity ends, including after a snooze, so the service stop and
		// the turned-off message happen here too. The sensor listener is removed only when it was
		// set up.
		alarmDialog.dismiss();

		Intent intent = new Intent();
		intent.setClass(this, AlarmClockService.class);
		stopService(intent);

		try
		{
			Toast.makeText(this, R.string.alarmclock_turnedoff, Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
		}

		if (sensorAlarmEnabled == true)
		{
			sensorManager.unregisterListener(sensorListener, accelerometer);
			hasInitialValues = false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Starting the service on each resume keeps the alarm going while this screen is in front.
		// A repeated start reaches the service that is already running.
		Intent intent = new Intent();
		intent.setClass(this, AlarmClockService.class);
		startService(intent);

	}
}
