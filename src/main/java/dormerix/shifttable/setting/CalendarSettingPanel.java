/*
 * Builds the calendar section of the settings screen inside a given LinearLayout and ties each row
 * to its storage. Spinners and the off-shift box write SharedPreferences. The other check boxes,
 * the weekend days and the payday rules write SettingDao keys. The weekend colour is chosen in a
 * colour picker, and the holiday row opens HolidayActivity. attach must run before applyTheme:
 * attach creates the views and captures the default text and button colours, and applyTheme
 * restores those colours outside the dark theme and fills every spinner's items and selection from
 * the stored values.
 */
package dormerix.shifttable.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dormerix.shifttable.CalendarConstants;
import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.colorpicker.ColorPickerDialog;
import dormerix.shifttable.colorpicker.ColorSelectListener;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.holiday.HolidayActivity;

public class CalendarSettingPanel {

	private SharedPreferences prefs;
	private SettingActivity activity;
	/**
	 * Default colours captured in attach from an inflated label and from the weekend button;
	 * applyTheme restores them for themes other than dark.
	 */
	private ColorStateList textColors, buttonColors;

	private TextView firstDayLabel, weekStartLabel, weekNumberLabel, shiftsPerDayLabel, calendarStyleLabel;
	private Spinner firstDaySpinner, weekStartSpinner, weekNumberSpinner, shiftsPerDaySpinner, calendarStyleSpinner;

	private TextView weekendLabel, weekendColorLabel, holidayLabel;
	private Button weekendButton, holidayButton;
	private TextView weekendColorSwatch;
	/**
	 * Weekday bit mask; 0x41 is 1 + 64, Sunday plus Saturday, which is the default.
	 */
	private int weekendDays;

	private TextView offShiftLabel, secondOffLabel, fixedFontLabel;
	private CheckBox offShiftCheckBox, secondOffCheckBox, fixedFontCheckBox;

	// the two payday repeat rules (index 0 and 1)
	private TextView[] paydayLabels = new TextView[2];
	private Spinner[] paydaySpinners = new Spinner[2];
	private Button[] paydayButtons = new Button[2];

	CalendarSettingPanel(SettingActivity activity) {
		this.activity = activity;
		// Same PREF_FILE the activities open with mode 0; MODE_PRIVATE is that same value.
		prefs = activity.getSharedPreferences("PREF_FILE", Activity.MODE_PRIVATE);
	}

	public void applyTheme(int theme) {
		// Chosen by theme for the closed spinner's text; the drop-down always uses the platform
		// layout.
		final int spinnerItemLayout;
		// Needs attach to have run first, otherwise these arrays hold nulls.
		TextView[] labels = { firstDayLabel, weekStartLabel, weekNumberLabel, shiftsPerDayLabel, calendarStyleLabel,
				weekendLabel, weekendColorLabel, holidayLabel, offShiftLabel, secondOffLabel, fixedFontLabel,
				paydayLabels[0], paydayLabels[1] };
		Button[] buttons = { weekendButton, holidayButton, paydayButtons[0], paydayButtons[1] };
		CheckBox[] checkBoxes = { offShiftCheckBox, secondOffCheckBox, fixedFontCheckBox };
		if (theme == Constant.BACKGROUND_DARKTHEME) {
			spinnerItemLayout = R.layout.spinner_item_darktheme;
			for (TextView label : labels)
				label.setTextColor(Color.GRAY);
			for (Button button : buttons)
				button.setTextColor(Color.WHITE);
			for (CheckBox checkBox : checkBoxes)
				checkBox.setBackgroundResource(R.drawable.checkbox_background);
		} else {
			spinnerItemLayout = android.R.layout.simple_spinner_item;
			for (TextView label : labels)
				label.setTextColor(textColors);
			for (Button button : buttons)
				button.setTextColor(buttonColors);
			for (CheckBox checkBox : checkBoxes)
				checkBox.setBackgroundColor(0);
		}

		String[] days = new String[28];
		for (int i = 0; i < days.length; i++)
			days[i] = "" + (i + 1);
		// Offers days 1 to 28. The stored value is 1-based and the position 0-based, e.g.
		// PREF_FIRSTDAY 15 selects position 14, and offset 1 in attach maps it back.
		setItems(firstDaySpinner, spinnerItemLayout, days, prefs.getInt("PREF_FIRSTDAY", 1) - 1);

		String[] weekdays = new String[7];
		for (int i = 0; i < weekdays.length; i++)
			weekdays[i] = activity.getString(CalendarConstants.weekdayNames[i]);
		// The stored weekday is 1-based over weekdayNames, matching offset 1 in attach.
		setItems(weekStartSpinner, spinnerItemLayout, weekdays, prefs.getInt("PREF_WEEKSTART", 1) - 1);

		// Offset 0 here: position and stored PREF_WEEKNUMBER are the same number.
		setItems(weekNumberSpinner, spinnerItemLayout, new String[] {
				activity.getString(R.string.none),
				activity.getString(R.string.weeknumber_show),
				activity.getString(R.string.weeknumber_plusone),
				activity.getString(R.string.weeknumber_minusone) }, prefs.getInt("PREF_WEEKNUMBER", 0));

		// Values 1 and 2 at positions 0 and 1; offset 1 in attach stores them back.
		setItems(shiftsPerDaySpinner, spinnerItemLayout, new String[] { "1", "2" }, prefs.getInt("PREF_SHIFTSPERDAY", 1) - 1);

		setItems(calendarStyleSpinner, spinnerItemLayout, new String[] {
				activity.getString(R.string.calendarstyle_0),
				activity.getString(R.string.calendarstyle_1),
				activity.getString(R.string.calendarstyle_2),
				activity.getString(R.string.calendarstyle_3) }, prefs.getInt("PREF_CALENDARSTYLE", 2));

		String[] types = new String[] {
				activity.getString(R.string.none),
				activity.getString(R.string.paydayrepeat_days),
				activity.getString(R.string.paydayrepeat_month) };
		// The payday spinner selects config[0], the rule type: 0 none, 1 every N days, 2 day of
		// month.
		for (int i = 0; i < 2; i++)
			setItems(paydaySpinners[i], spinnerItemLayout, types, ShiftUtils.getPaydayConfig(activity, i)[0]);
	}

	/**
	 * Builds a new adapter on every call, so applyTheme can run again to switch the item layout.
	 */
	private void setItems(Spinner spinner, int itemLayout, String[] items, int selection) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, itemLayout, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selection);
	}

	// a spinner row writing an int preference, the default value is removed
	private Spinner addPrefSpinner(LinearLayout parent, int labelId, final String key, final int defaultValue,
			final int offset) {
		// The offset turns a position into the stored value. With offset 1 and default 1, position
		// 0 stores 1, equals the default and removes the key; position 4 stores 5.
		View v = View.inflate(activity, R.layout.setting_spinner, null);
		TextView label = (TextView) v.findViewById(R.id.tv_setting);
		label.setText(labelId);
		// Overwritten on each call; all rows use the same layout, so any label's colours serve as
		// the default.
		textColors = label.getTextColors();
		Spinner spinner = (Spinner) v.findViewById(R.id.spinner_setting);
		// The label travels as the spinner's tag so attach can keep it for theming without a
		// second return value.
		spinner.setTag(label);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				int value = pos + offset;
				SharedPreferences.Editor editor = prefs.edit();
				if (value == defaultValue)
					editor.remove(key);
				else
					editor.putInt(key, value);
				// commit writes to disk synchronously before returning.
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		parent.addView(v);
		return spinner;
	}

	// a check box row writing a setting of the database
	private CheckBox addSettingCheckBox(LinearLayout parent, int labelId, final String key, final String value) {
		View v = View.inflate(activity, R.layout.setting_checkbox, null);
		TextView label = (TextView) v.findViewById(R.id.tv_setting);
		label.setText(labelId);
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_setting);
		checkBox.setTag(label);
		Setting setting = SettingDao.getByKey(activity, key);
		// Checked only when the stored text equals this box's value; a missing key or any other
		// value leaves it unchecked.
		checkBox.setChecked(setting != null && setting.value.equals(value));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking deletes the key, so a missing key means off.
				if (isChecked)
					SettingDao.saveValue(activity, key, value);
				else
					SettingDao.deleteByKey(activity, key);
			}
		});
		parent.addView(v);
		return checkBox;
	}

	public void attach(LinearLayout mainParent) {
		// First day of the month table
		firstDaySpinner = addPrefSpinner(mainParent, R.string.firstdayofmonth, "PREF_FIRSTDAY", 1, 1);
		// Each label is taken back from its control's tag and kept for applyTheme.
		firstDayLabel = (TextView) firstDaySpinner.getTag();

		// First day of the week
		weekStartSpinner = addPrefSpinner(mainParent, R.string.weekstart, "PREF_WEEKSTART", 1, 1);
		weekStartLabel = (TextView) weekStartSpinner.getTag();

		// Week numbers
		weekNumberSpinner = addPrefSpinner(mainParent, R.string.weeknumber, "PREF_WEEKNUMBER", 0, 0);
		weekNumberLabel = (TextView) weekNumberSpinner.getTag();

		// Shifts per day
		shiftsPerDaySpinner = addPrefSpinner(mainParent, R.string.shiftsperday, "PREF_SHIFTSPERDAY", 1, 1);
		shiftsPerDayLabel = (TextView) shiftsPerDaySpinner.getTag();

		// Second shift hidden on days without one
		secondOffCheckBox = addSettingCheckBox(mainParent, R.string.dontshowsecondoff, "DONTSHOWSECONDOFF", "2");
		secondOffLabel = (TextView) secondOffCheckBox.getTag();

		// Fixed font size of two shifts
		fixedFontCheckBox = addSettingCheckBox(mainParent, R.string.nshiftsfixedfontsize, "NSHIFTSFIXEDFONTSIZE", "1");
		fixedFontLabel = (TextView) fixedFontCheckBox.getTag();

		// OFF shift text
		View v = View.inflate(activity, R.layout.setting_checkbox, null);
		offShiftLabel = (TextView) v.findViewById(R.id.tv_setting);
		offShiftLabel.setText(R.string.hideoffshift);
		offShiftCheckBox = (CheckBox) v.findViewById(R.id.cb_setting);
		offShiftCheckBox.setChecked(prefs.getBoolean("PREF_OFFSHIFT", false));
		offShiftCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				if (isChecked)
					editor.putBoolean("PREF_OFFSHIFT", true);
				else
					editor.remove("PREF_OFFSHIFT");
				editor.commit();
			}
		});
		mainParent.addView(v);

		// Calendar style
		calendarStyleSpinner = addPrefSpinner(mainParent, R.string.calendarstyle, "PREF_CALENDARSTYLE", 2, 0);
		calendarStyleLabel = (TextView) calendarStyleSpinner.getTag();

		// Weekend days, a bit a day from Sunday (1) to Saturday (64)
		Setting setting = SettingDao.getByKey(activity, "WEEKEND");
		// Stays 0x41 when the key is missing or its text is not an int.
		weekendDays = 0x41;
		if (setting != null) {
			try {
				weekendDays = Integer.parseInt(setting.value);
			} catch (Exception ex) {
			}
		}
		v = View.inflate(activity, R.layout.setting_button, null);
		weekendLabel = (TextView) v.findViewById(R.id.tv_setting);
		weekendLabel.setText(R.string.weekenddays);
		weekendButton = (Button) v.findViewById(R.id.btn_setting);
		// Captured before any theming changes the colour, for applyTheme to restore.
		buttonColors = weekendButton.getTextColors();
		// Needs both weekendButton and weekendDays to be set first.
		showWeekendDays();
		weekendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showWeekendDialog();
			}
		});
		mainParent.addView(v);

		// Weekend color
		int weekendColor = prefs.getInt("PREF_WEEKENDCOLOR", prefs.getInt("PREF_FONTCOLOR", Color.BLACK));
		v = View.inflate(activity, R.layout.setting_tvcolor, null);
		weekendColorLabel = (TextView) v.findViewById(R.id.tv_setting);
		weekendColorLabel.setText(R.string.weekendcolor);
		weekendColorSwatch = (TextView) v.findViewById(R.id.tv_color);
		weekendColorSwatch.setBackgroundColor(weekendColor);
		weekendColorSwatch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new ColorPickerDialog().showColorPanel(activity, true, false, new ColorSelectListener() {

					@Override
					public void onColorSelected(View broadcaster, int selectedPointColor) {
						// Each pick is stored, even one equal to the fallback colour.
						weekendColorSwatch.setBackgroundColor(selectedPointColor);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("PREF_WEEKENDCOLOR", selectedPointColor);
						editor.commit();
					}
				});
			}
		});
		mainParent.addView(v);

		// Payday repeat rules
		for (int i = 0; i < 2; i++) {
			// A final copy of i for the listeners, which use it as the key suffix.
			final int index = i;
			v = View.inflate(activity, R.layout.setting_button_spinner, null);
			paydayLabels[i] = (TextView) v.findViewById(R.id.tv_setting);
			paydayLabels[i].setText(activity.getString(R.string.paydayrepeat) + " " + (i + 1));
			paydayButtons[i] = (Button) v.findViewById(R.id.btn_setting);
			paydayButtons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showPaydayDialog(index);
				}
			});
			paydaySpinners[i] = (Spinner) v.findViewById(R.id.spinner_setting);
			paydaySpinners[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// None deletes all three keys, so the value and start date of the old rule are
					// not kept.
					if (pos == 0) {
						SettingDao.deleteByKey(activity, "PAYDAY_AUTOTYPE" + index);
						SettingDao.deleteByKey(activity, "PAYDAY_AUTOVALUE1" + index);
						SettingDao.deleteByKey(activity, "PAYDAY_STARTDATE" + index);
					} else {
						int[] config = ShiftUtils.getPaydayConfig(activity, index);
						// Switching to day of month caps a value above 31, e.g. every 45 days
						// becomes day 31.
						if (pos == 2 && config[1] > 31)
							SettingDao.saveValue(activity, "PAYDAY_AUTOVALUE1" + index, "" + 31);
						// When config[2] is -1, today's key is stored as the start date.
						if (config[2] == -1)
							SettingDao.saveValue(activity, "PAYDAY_STARTDATE" + index, "" + ShiftUtils.getTodayKey());
						// The type is written last, after its value and start date are in place.
						SettingDao.saveValue(activity, "PAYDAY_AUTOTYPE" + index, "" + pos);
					}
					// Refreshes the button text and visibility from the stored config.
					showPaydayRule(index);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Shows the stored rule before applyTheme fills the spinner.
			showPaydayRule(i);
			mainParent.addView(v);
		}

		// Holidays
		v = View.inflate(activity, R.layout.setting_button, null);
		holidayLabel = (TextView) v.findViewById(R.id.tv_setting);
		holidayLabel.setText(R.string.holidays);
		holidayButton = (Button) v.findViewById(R.id.btn_setting);
		holidayButton.setText(R.string.go);
		holidayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity, HolidayActivity.class);
				activity.startActivity(intent);
			}
		});
		mainParent.addView(v);
	}

	/**
	 * Joins the names of the set bits in weekday order, e.g. 0x41 gives the first and seventh
	 * names joined by ", ". A mask of 0 shows the none text.
	 */
	private void showWeekendDays() {
		String text = "";
		for (int i = 0; i < 7; i++) {
			if ((weekendDays & (1 << i)) != 0)
				text += (text.length() > 0 ? ", " : "") + activity.getString(CalendarConstants.weekdayNames[i]);
		}
		weekendButton.setText(text.length() > 0 ? text : activity.getString(R.string.none));
	}

	private void showWeekendDialog() {
		String[] weekdays = new String[7];
		final boolean[] checked = new boolean[7];
		for (int i = 0; i < 7; i++) {
			weekdays[i] = activity.getString(CalendarConstants.weekdayNames[i]);
			checked[i] = (weekendDays & (1 << i)) != 0;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.weekenddays);
		builder.setMultiChoiceItems(weekdays, checked, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Only the local array changes; weekendDays changes on Confirm, so Cancel discards
				// the picks.
				checked[which] = isChecked;
			}
		});
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				weekendDays = 0;
				for (int i = 0; i < 7; i++) {
					if (checked[i])
						weekendDays |= 1 << i;
				}
				// The default mask 0x41 is stored as a missing key, matching the fallback in
				// attach.
				if (weekendDays == 0x41)
					SettingDao.deleteByKey(activity, "WEEKEND");
				else
					SettingDao.saveValue(activity, "WEEKEND", "" + weekendDays);
				showWeekendDays();
			}
		});
		// A null listener just dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void showPaydayRule(int index) {
		int[] config = ShiftUtils.getPaydayConfig(activity, index);
		String text = "";
		// Type 1 shows the day count and the formatted start date, type 2 the day of month, and
		// type 0 empty text.
		if (config[0] == 1) {
			String language = ShiftUtils.getLanguageCode(activity, prefs.getInt("PREF_LANGUAGE", 0));
			String date = ShiftUtils.formatDate(activity, config[2], language, prefs.getInt("PREF_DATEFORMAT", 0));
			text = activity.getString(R.string.paydayrepeat_daysdesc, config[1], date);
		} else if (config[0] == 2)
			text = activity.getString(R.string.paydayrepeat_monthdesc, config[1]);
		paydayButtons[index].setText(text);
		// INVISIBLE rather than GONE keeps the button's space in the row when the type is none.
		paydayButtons[index].setVisibility(config[0] == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	// edit the number of days (type 1, from a start date) or the day of the month (type 2)
	private void showPaydayDialog(final int index) {
		// Read once when the dialog opens; later spinner changes do not affect this dialog.
		final int[] config = ShiftUtils.getPaydayConfig(activity, index);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText valueText = new EditText(activity);
		valueText.setInputType(InputType.TYPE_CLASS_NUMBER);
		valueText.setText("" + config[1]);
		layout.addView(valueText);
		// Created for every dialog but added to the layout only for type 1, which is the only type
		// that saves its date.
		final DatePicker datePicker = new DatePicker(activity);
		if (config[0] == 1) {
			int[] date = ShiftUtils.splitDateKey(config[2]);
			// The date key's month is moved to DatePicker's 0-based month; the save below adds 1
			// back.
			datePicker.updateDate(date[0], date[1] - 1, date[2]);
			layout.addView(datePicker);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(config[0] == 1 ? R.string.paydayrepeat_days : R.string.paydayrepeat_month);
		builder.setView(layout);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int value = 0;
				try {
					value = Integer.parseInt(valueText.getEditableText().toString());
				} catch (Exception ex) {
				}
				// Non-numbers parse to 0 and are rejected like values below 1. Day of month also
				// rejects values above 31, e.g. 32. A rejected entry closes the dialog with
				// nothing saved.
				if (value < 1 || (config[0] == 2 && value > 31))
					return;
				SettingDao.saveValue(activity, "PAYDAY_AUTOVALUE1" + index, "" + value);
				// Only the every-N-days rule has a start date to save.
				if (config[0] == 1)
					SettingDao.saveValue(activity, "PAYDAY_STARTDATE" + index, "" + ShiftUtils.toDateKey(
							datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
				showPaydayRule(index);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
