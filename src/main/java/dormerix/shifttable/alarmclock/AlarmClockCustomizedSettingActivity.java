/*
 * Screen for tuning how the alarm behaves. Each control writes its setting to the "PREF_FILE"
 * shared preferences as soon as it changes, so there is no separate save step and the menu or home
 * item only finishes the activity. onCreate reads the stored values into the checkboxes, the
 * snooze spinner and the alarm-volume seek bar, and wires their listeners. It then themes the
 * views through applyBackground, which has to run after every view field is assigned. onResume
 * refreshes what can change while the user is away: the alarm stream volume, the chosen sound file
 * name and, on API 23 and up, the battery-optimization prompt. The hide-notification toggle
 * reaches into the alarm scheduling by stopping AlarmClockNotificationService or by running
 * AlarmScheduleThread.
 */
package dormerix.shifttable.alarmclock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;

public class AlarmClockCustomizedSettingActivity extends Activity
{
	/**
	 * Item id of the fallback "save and return" menu entry. It is added only when there is no
	 * action bar, and onOptionsItemSelected matches it to finish the screen.
	 */
	private final int saveMenuId = 1;

	/**
	 * Set in onCreate and true only when API 11+ returned an action bar. In that case the home
	 * button replaces the fallback menu item.
	 */
	private boolean actionBarAvailable;

	private SharedPreferences sharedPrefs;

	private ScrollView scrollView;

	/**
	 * Theme code read from PREF_BACKGROUND with default 3. It is passed to
	 * ShiftUtils.setBackgroundTheme and compared with Constant.BACKGROUND_DARKTHEME in
	 * applyBackground.
	 */
	private int background;

	private LinearLayout powerOptimizationLayout;
	private Button alarmSoundButton;
	private Button systemSettingButton;
	private Button powerOptimizationButton;
	private CheckBox hideNotifyCheckBox;
	private CheckBox sensorCheckBox;
	private CheckBox vibrationCheckBox;
	private Spinner snoozeSpinner;
	private SeekBar volumeSeekBar;

	private AudioManager audioManager;

	private Uri ringtoneUri;

	/**
	 * Applies each seek bar move straight to the system alarm stream, so the slider position is
	 * the real alarm volume. FLAG_PLAY_SOUND asks the system to play a sound for the change.
	 */
	private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@SuppressLint("NewApi")
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
		{
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, AudioManager.FLAG_PLAY_SOUND);
		}

		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};

	/**
	 * Colors labels and checkboxes for the dark theme and builds the snooze spinner with a
	 * matching item layout. It then selects the entry for the stored snooze length. It touches the
	 * buttons, checkboxes and spinner fields, so it can only run after onCreate has looked them
	 * all up.
	 */
	private void applyBackground(int bg)
	{
		int spinnerItemLayout;
		if (bg == Constant.BACKGROUND_DARKTHEME)
		{
			spinnerItemLayout = R.layout.spinner_item_darktheme;
			alarmSoundButton.setTextColor(Color.WHITE);
			systemSettingButton.setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.tv_alarmsound)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.tv_hidenotify)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.tv_snoozeduration)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.tv_sensor)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.tv_vibration)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.tv_volume)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.tv_poweroptimization)).setTextColor(Color.GRAY);
			
			sensorCheckBox.setBackgroundResource(R.drawable.checkbox_background);
			hideNotifyCheckBox.setBackgroundResource(R.drawable.checkbox_background);
			vibrationCheckBox.setBackgroundResource(R.drawable.checkbox_background);
		}
		else
		{

			spinnerItemLayout = android.R.layout.simple_spinner_item;
		}
		// The entry order must match the position switch in the spinner listener: 0 disabled, 1
		// three, 2 five, 3 ten minutes.
		String minutestr = " " + getString(R.string.minuteunitmultiple);
		// Initialized here because the spinner item layout depends on the theme
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, spinnerItemLayout,
				new String[]
				{ getString(R.string.disablesnooze), "3" + minutestr, "5" + minutestr, "10" + minutestr });
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		snoozeSpinner.setAdapter(arrayAdapter);

		// The stored value is -1 for disabled, or 5 or 10. Three minutes is kept as a missing key,
		// so the default 3 stands for it. Any other number, such as 7, falls through to position
		// 1.
		int snoozeDuration = sharedPrefs.getInt("PREF_SNOOZE", 3);

		int selected;
		// For example, a stored 10 selects position 3 and a stored -1 selects position 0.
		if (snoozeDuration == -1)
		{
			selected = 0;
		}
		else
		{
			if (snoozeDuration == 5)
			{
				selected = 2;
			}
			else if (snoozeDuration == 10)
			{
				selected = 3;
			}
			else
			{
				selected = 1;
			}
		}

		snoozeSpinner.setSelection(selected);

	}

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		actionBarAvailable = false;
		// getActionBar exists only from API 11. Older devices keep actionBarAvailable false and
		// get the menu item instead.
		if (Build.VERSION.SDK_INT >= 11)
		{
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
			{
				actionBarAvailable = true;
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}

		// This is the same preference file that AlarmClockDialog reads PREF_SENSORALARM and
		// PREF_SNOOZE from.
		sharedPrefs = getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
		background = sharedPrefs.getInt("PREF_BACKGROUND", 3);
		ShiftUtils.applyOrientation(this, sharedPrefs);
		setContentView(R.layout.activity_alarmclockcustomizedsetting);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volumeSeekBar = (SeekBar) findViewById(R.id.sb_volume);
		// Scales the bar to the device's alarm stream range, so each progress step maps to one
		// volume step.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		volumeSeekBar.setProgress(volume);
		volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);

		alarmSoundButton = (Button) findViewById(R.id.btn_alarmsound);
		alarmSoundButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// From API 23, storage access is a runtime permission. If it is missing, write and
				// read are requested together under code 101, and opening AlarmSoundActivity is
				// left to onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= 23)
				{
					boolean permissionSetting = ShiftUtils.isPermissionGranted(AlarmClockCustomizedSettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!permissionSetting)
					{
						Toast.makeText(AlarmClockCustomizedSettingActivity.this, R.string.storagepermission, Toast.LENGTH_SHORT).show();
						ShiftUtils.requestPermissions(AlarmClockCustomizedSettingActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
						return;
					}
				}

				Intent intent = new Intent();
				intent.setClass(AlarmClockCustomizedSettingActivity.this, AlarmSoundActivity.class);
				startActivity(intent);
			}
		});

		systemSettingButton = (Button) findViewById(R.id.btn_systemsetting);
		systemSettingButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Intent intent = new Intent();
				// Opens the system sound settings. The volume bar is re-read in onResume to pick
				// up changes made there.
				intent.setAction("android.settings.SOUND_SETTINGS");
				startActivity(intent);
			}
		});

		boolean hideNotify = sharedPrefs.getBoolean("PREF_HIDENOTIFY", false);

		hideNotifyCheckBox = (CheckBox) findViewById(R.id.cb_hidenotify);
		hideNotifyCheckBox.setChecked(hideNotify);
		hideNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking it stops the notification service at once. Unchecking it clears the
				// stored next time and runs the schedule thread, which brings the notification
				// back.
				Editor editor = sharedPrefs.edit();
				editor.putBoolean("PREF_HIDENOTIFY", isChecked);
				hideNotifyCheckBox.setChecked(isChecked);

				if (isChecked == true)
				{

					Intent notifyIntent = new Intent();
					notifyIntent.setClass(AlarmClockCustomizedSettingActivity.this, AlarmClockNotificationService.class);
					stopService(notifyIntent);

					editor.commit();
				}
				else
				{
					// Reset the stored next alarm time so the schedule thread
					// reschedules it.
					editor.putLong("PREF_NEXTTIME", -1);
					editor.commit();

					AlarmScheduleThread scheduleThread = new AlarmScheduleThread(AlarmClockCustomizedSettingActivity.this);
					// run() is called directly, so the scheduling work happens on this thread
					// before the listener returns.
					scheduleThread.run();
				}
			}
		});

		boolean sensorAlarm = sharedPrefs.getBoolean("PREF_SENSORALARM", false);

		sensorCheckBox = (CheckBox) findViewById(R.id.cb_sensor);
		sensorCheckBox.setChecked(sensorAlarm);
		sensorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// True is stored, while false removes the key instead of writing it. Readers that
				// default to false, such as AlarmClockDialog, see the same result.
				Editor editor = sharedPrefs.edit();
				if (isChecked == true)
				{
					editor.putBoolean("PREF_SENSORALARM", isChecked);
				}
				else
				{
					editor.remove("PREF_SENSORALARM");
				}

				editor.commit();
				sensorCheckBox.setChecked(isChecked);
			}
		});

		boolean vibration = sharedPrefs.getBoolean("PREF_VIBRATION", false);

		vibrationCheckBox = (CheckBox) findViewById(R.id.cb_vibration);
		vibrationCheckBox.setChecked(vibration);
		vibrationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The same scheme as the sensor option: true is written, and false is removed so
				// the false default applies on read.
				Editor editor = sharedPrefs.edit();
				if (isChecked == true)
				{
					editor.putBoolean("PREF_VIBRATION", true);
				}
				else
				{
					editor.remove("PREF_VIBRATION");
				}

				editor.commit();
				vibrationCheckBox.setChecked(isChecked);
			}
		});

		snoozeSpinner = (Spinner) findViewById(R.id.sp_snooze);
		snoozeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Maps spinner position to minutes, with the default branch also giving 3. For
				// example, position 2 stores 5, while position 1 removes the key.
				int duration = -1;
				switch (position)
				{
				case 0:
					duration = -1;
					break;
				case 1:
					duration = 3;
					break;
				case 2:
					duration = 5;
					break;
				case 3:
					duration = 10;
					break;
				default:
					duration = 3;
					break;
				}

				Editor editor = sharedPrefs.edit();
				// Three minutes is the default on read, so it is saved by removing the key.
				if (duration == 3)
				{
					editor.remove("PREF_SNOOZE");
				}
				else
				{
					editor.putInt("PREF_SNOOZE", duration);
				}

				editor.commit();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
				// Do nothing
			}
		});

		powerOptimizationLayout = (LinearLayout) findViewById(R.id.ll_poweroptimization);
		powerOptimizationButton = (Button) findViewById(R.id.btn_poweroptimization);
		powerOptimizationButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// The prompt is hidden once the settings are opened. On API 23+, onResume shows it
				// again if the app is still not exempt.
				Intent intent = new Intent();
				intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
				startActivity(intent);

				powerOptimizationLayout.setVisibility(View.GONE);
			}
		});

		scrollView = (ScrollView) findViewById(R.id.rootview);

		// This runs only after all views are assigned, since applyBackground uses the buttons,
		// checkboxes and spinner fields.
		ShiftUtils.setBackgroundTheme(scrollView, background);
		applyBackground(background);

		// Falls back from the default alarm tone to the notification tone and then to the ringtone
		// when the system has no default of a type.
		ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (ringtoneUri == null)
		{
			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (ringtoneUri == null)
			{
				ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Without an action bar there is no home button, so a menu item gives the way back.
		if (actionBarAvailable == false)
		{
			menu.addSubMenu(Menu.NONE, saveMenuId, Menu.NONE, R.string.saveandreturn);
		}

		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Both routes just finish, because every setting was already committed by its listener.
		if ((itemId == saveMenuId) || ((itemId == android.R.id.home) && (actionBarAvailable == true)))
		{
			finish();
		}

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 101:
			// Both requested permissions must be granted. The length is checked first so a shorter
			// result array cannot be indexed out of range.
			if ((grantResults.length >= 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
			{
				// Permission Granted
				Intent intent = new Intent();
				intent.setClass(AlarmClockCustomizedSettingActivity.this, AlarmSoundActivity.class);
				startActivity(intent);
			}
			else
			{
				Toast.makeText(this, R.string.storagepermission, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// The exemption check exists only from API 23. The prompt is made visible only while the
		// app is not exempt from battery optimization.
		if (Build.VERSION.SDK_INT >= 23)
		{
			PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
			boolean ignoreBatteryOptimization = powerManager.isIgnoringBatteryOptimizations(getPackageName());
			if (ignoreBatteryOptimization == false)
				powerOptimizationLayout.setVisibility(View.VISIBLE);
		}

		// The stored value is a file path, and only its last name part is shown: a/b/wake.mp3
		// shows wake.mp3. An empty value, or a file that no longer exists, shows the default
		// label.
		String oldAlarmSoundFileName = sharedPrefs.getString("RREF_ALARMSOUND", "");
		if (oldAlarmSoundFileName.length() != 0)
		{
			File oldAlarmsoundPath = new File(oldAlarmSoundFileName);
			if (oldAlarmsoundPath.exists() == true)
			{
				String oldAlarmSoundTitle = oldAlarmsoundPath.getName();
				alarmSoundButton.setText(oldAlarmSoundTitle);
			}
			else
			{
				alarmSoundButton.setText(R.string.defaulttext);
			}
		}
		else
		{
			alarmSoundButton.setText(R.string.defaulttext);
		}

		// Re-syncs the slider in case the alarm volume changed elsewhere, such as in the sound
		// settings opened from this screen.
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		volumeSeekBar.setProgress(volume);

	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
