/*
 * Lists every shift with its saved alarms plus an add row, and lets the user create, retime,
 * switch on or off, change the before/after mode of, and delete alarms. fillContent rebuilds the
 * whole list from the database. It first deletes alarms whose shift is gone, then groups the rest
 * under their shifts, and createRow and bindRow turn each entry into a row. Edits made through row
 * listeners save through AlarmClockDao and then start a new AlarmScheduleThread. onResume shows a
 * stop-alarm bar while the alarm service runs, and a notice when the alarm stream volume is zero.
 */
package dormerix.shifttable.alarmclock;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.AlarmClock;
import dormerix.shifttable.database.AlarmClockDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;

/**
 * Shift data is read only once, in onCreate, into shiftList. Row building, name lookup and
 * stale-alarm removal all read that list, so shifts changed elsewhere show up here only when the
 * activity is created again.
 */
@SuppressLint("NewApi")
public class AlarmClockActivity extends Activity {
	private LinearLayout clockListLayout, stopAlarmLayout, mainLayout;
	private RelativeLayout alarmSettingLayout;
	private TextView emptyText, beforeAfterText;
	public TextView nextTimeText, noSoundText;
	/**
	 * Hidden at the start of every list rebuild in fillContent.
	 */
	public LinearLayout nextTimeLayout;
	private Button stopAlarmButton;
	private ArrayList<ShiftEntry> shiftList;
	/**
	 * Set once in onCreate from the language preference. It sets the time picker mode and the time
	 * text format, and in 12-hour mode it also shrinks the time button font.
	 */
	boolean use24Hour;
	//IDs
	private final int saveMenuId = 1;	
	/**
	 * Theme code from PREF_BACKGROUND, default 3. It is compared with
	 * Constant.BACKGROUND_DARKTHEME to pick the dark row and spinner layouts and the dark-theme
	 * text colours.
	 */
	private int background;
	private boolean hasActionBar;
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasActionBar = false;
		//Check if action bar is existed.
		@SuppressWarnings("deprecation")
		ActionBar aBar = getActionBar();
		// With an action bar, Up navigation is enabled, and onOptionsItemSelected answers
		// android.R.id.home by finishing.
		if(aBar != null) {
			hasActionBar = true;
			aBar.setDisplayHomeAsUpEnabled(true);
			aBar.setDisplayShowHomeEnabled(false);
		}
		prefs = getSharedPreferences("PREF_FILE", MODE_PRIVATE);
		background = prefs.getInt("PREF_BACKGROUND", 3);
		use24Hour = ShiftUtils.use24HourClock(this, ShiftUtils.getLanguageCode(this,
				prefs.getInt("PREF_LANGUAGE", 0)));
		ShiftUtils.applyOrientation(this, prefs);
		setContentView(R.layout.activity_alarmclock);		
		clockListLayout = (LinearLayout)findViewById(R.id.ll_clocklist);
		emptyText = (TextView)findViewById(R.id.tv_empty);
		nextTimeText = (TextView)findViewById(R.id.tv_nexttime);
		nextTimeLayout = (LinearLayout)findViewById(R.id.ll_nexttime);
		noSoundText = (TextView)findViewById(R.id.tv_nosound);
		beforeAfterText = (TextView)findViewById(R.id.tv_beforeafter);
		SpannableString content = new SpannableString(getString(R.string.beforeafter));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		beforeAfterText.setText(content);
		beforeAfterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShiftUtils.showMessageById(AlarmClockActivity.this,
						R.string.beforeafter_title, R.string.beforeafter_desc);
			}
		});
		// Must be loaded before fillContent, because fillContent, removeStaleAlarms and
		// assignShiftName all iterate this list.
		shiftList = ShiftEntryDao.getShifts(this); //All shifts in database.
		// The first build passes true so the alarm warning dialog appears once on entry; later
		// rebuilds pass false.
		fillContent(true);
		stopAlarmButton = (Button)findViewById(R.id.btn_stopalarm);
		stopAlarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();//Stop alarm music.
				it.setClass(AlarmClockActivity.this, AlarmClockService.class);
				stopService(it);
				// The bar is hidden at once; onResume sets its visibility again from the service
				// state.
				stopAlarmLayout.setVisibility(View.GONE);
			}
		});
		stopAlarmLayout = (LinearLayout)findViewById(R.id.ll_stopalarm);
		alarmSettingLayout = (RelativeLayout)findViewById(R.id.rl_alarmsetting);
		alarmSettingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//Open customized alarm clock setting
				Intent it = new Intent();
				it.setClass(AlarmClockActivity.this,
						AlarmClockCustomizedSettingActivity.class);
				startActivity(it);
			}
		});
		mainLayout = (LinearLayout)findViewById(R.id.alarmclock_mainscreen);
		ShiftUtils.setBackgroundTheme(mainLayout, background);
		// Runs last because it recolours stopAlarmButton and other views that are assigned only
		// above.
		applyDarkTheme(background);
	}
	/**
	 * Inner class for Spinner
	 */
	class BeforeAfterListener implements AdapterView.OnItemSelectedListener {
		AlarmClock ac;
		BeforeAfterListener(AlarmClock ac) {
			this.ac = ac;
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			// Maps spinner position to the stored code: 0 gives 0 (normal), 1 gives 2 (before), 2
			// gives 4 (after). bindActiveItem applies the reverse mapping when it shows a row.
			ac.beforeAfter = 0;
			if(pos == 1)
				ac.beforeAfter = 2;
			else if(pos == 2)
				ac.beforeAfter = 4;
			AlarmClockDao.saveAlarm(AlarmClockActivity.this, ac);
			new AlarmScheduleThread(AlarmClockActivity.this).start();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}	
	}
	/**
	 * Inner class for toggle button.
	 */
	class ActiveCheckListener implements CompoundButton.OnCheckedChangeListener {
		AlarmClock ac;
		ActiveCheckListener(AlarmClock ac) {
			this.ac = ac;
		}
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Stored as 1 or 0. bindActiveItem treats any value above 0 as on.
			ac.active = isChecked ? 1 : 0;
			AlarmClockDao.saveAlarm(AlarmClockActivity.this, ac);
			new AlarmScheduleThread(AlarmClockActivity.this).start();
		}
	}
	/**
	 * Show setting dialog for alarm clock.
	 */
	private void showAddDialog(final AlarmClock ac) {
		// Opened from an add row. ac is the placeholder that fillContent created for that shift,
		// so the picker starts from its hour and minute.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		int dialogLayout = R.layout.dialog_addclock;
		View dlgContent = View.inflate(this, dialogLayout, null);
		TextView beforeAfter = (TextView)dlgContent.findViewById(R.id.tv_beforeafter);
		SpannableString content = new SpannableString(getString(R.string.beforeafter));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		beforeAfter.setText(content);
		beforeAfter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShiftUtils.showMessageById(AlarmClockActivity.this,
						R.string.beforeafter_title, R.string.beforeafter_desc);
			}
		});
		final TimePicker tp = (TimePicker)dlgContent.findViewById(R.id.timepicker);
		tp.setCurrentHour(ac.hour);
		tp.setCurrentMinute(ac.minute);
		tp.setIs24HourView(this.use24Hour);
		final CheckBox cb = (CheckBox)dlgContent.findViewById(R.id.cb_active);
		final Spinner sp = (Spinner)dlgContent.findViewById(R.id.sp_beforeafter);
		String normal = getString(R.string.normal);
		String before = getString(R.string.before);
		String after = getString(R.string.after);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[]{
				normal, before, after});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// The active box starts checked whatever value ac.active holds.
		cb.setChecked(true);//Default is on.
		ab.setTitle(ac.shiftName);
		ab.setView(dlgContent);
		ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final int hour = tp.getCurrentHour();
				final int minute = tp.getCurrentMinute();
				ac.hour = hour;
				ac.minute = minute;
				if(cb.isChecked())
					ac.active = 1;
				else
					ac.active = 0;
				// Uses the same position-to-code mapping as BeforeAfterListener: position 1 gives
				// 2 and position 2 gives 4.
				ac.beforeAfter = 0;//Before/after
				final int pos = sp.getSelectedItemPosition();
				if(pos == 1)
					ac.beforeAfter = 2;
				else if(pos == 2)
					ac.beforeAfter = 4;
				// No schedule thread is started here because fillContent(false) rebuilds the rows
				// and starts one itself, without showing the warning again.
				AlarmClockDao.saveAlarm(AlarmClockActivity.this, ac);
				fillContent(false);
			}
		});
		ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		ab.show();		
	}
	/**
	 * Class of AlarmClockTime OnClick event.
	 */
	class AlarmTimeClickListener implements View.OnClickListener {
		AlarmClock ac;
		Button btnTime;
		/**
		 * Keeps the row's button so a confirmed time can update its text directly, without
		 * rebuilding the list.
		 */
		AlarmTimeClickListener(AlarmClock ac, Button btn) {
			this.ac = ac;
			this.btnTime = btn;
		}
		private void showTimeDialog() {
			AlertDialog.Builder ab = new AlertDialog.Builder(AlarmClockActivity.this);
			int dialogLayout = R.layout.dialog_timepicker;
			final View dlgContent = View.inflate(AlarmClockActivity.this, dialogLayout, null);
			final TimePicker tp = (TimePicker)dlgContent.findViewById(R.id.timepicker);
			tp.setCurrentHour(ac.hour);
			tp.setCurrentMinute(ac.minute);
			tp.setIs24HourView(AlarmClockActivity.this.use24Hour);
			ab.setTitle(ac.shiftName);
			ab.setView(dlgContent);
			ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int hour = tp.getCurrentHour();
					int minute = tp.getCurrentMinute();					
					btnTime.setText(ShiftUtils.formatTime(hour, minute,
							AlarmClockActivity.this.use24Hour)); //Set button text
					ac.hour = hour;
					ac.minute = minute;
					// Only the time fields change; the active state and before/after code of ac
					// are saved unchanged.
					AlarmClockDao.saveAlarm(AlarmClockActivity.this, ac);
					new AlarmScheduleThread(AlarmClockActivity.this).start();
				}
			});
			ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Do nothing
				}
			});
			ab.show();
		}
		@Override
		public void onClick(View v) {
			showTimeDialog();
		}		
	}
	/**
	 * Refresh the screen.
	 */
	private void fillContent(boolean showMessage) {
		// Stale alarms are removed first, then the list is read again so deleted alarms never get
		// a row.
		removeStaleAlarms(AlarmClockDao.getAlarms(this));
		ArrayList<AlarmClock> alarms = AlarmClockDao.getAlarms(this);
		ArrayList<AlarmClock> alarmList = new ArrayList<AlarmClock>();
		// Rows follow shiftList order, with each shift's alarms in DAO order and then one add row.
		// For example, with shifts A (id 1) and B (id 2), and alarms x on 2 and y on 1, the rows
		// are y, add for 1, x, add for 2.
		for(int si = 0; si < shiftList.size(); si++) {
			int shiftId = shiftList.get(si).id;
			for(int ai = 0; ai < alarms.size(); ai++) {
				if(alarms.get(ai).shiftId == shiftId)
					alarmList.add(alarms.get(ai));
			}
			//The last row is add-new-alarm row.
			alarmList.add(new AlarmClock(-1, shiftId, 0, 0, 0, 0, 1));
		}
		assignAllShiftNames(alarmList);
		// Rows are dropped and inflated again on every rebuild, so listeners and views from the
		// old rows are discarded.
		if(clockListLayout.getChildCount() > 0)
			clockListLayout.removeAllViews();
		nextTimeLayout.setVisibility(View.GONE);
		// Every shift adds a placeholder, so the list is empty only when shiftList is empty.
		if(alarmList.size() == 0) //Screen prompt for empty table.
			emptyText.setVisibility(View.VISIBLE);
		else {
			emptyText.setVisibility(View.GONE);
			for(int i = 0 ; i < alarmList.size(); i++) {
				View r = createRow(i, alarmList);
				clockListLayout.addView(r);
			}
			// Starts only when at least one shift exists, including when none of its alarms are
			// set.
			new AlarmScheduleThread(this).start();
			if(showMessage)//Show alarm clock warning.
				ShiftUtils.showMessageById(this,
						R.string.notice, R.string.alarmclock_warning);
		}
	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	/**
	 * Create a row of alarm clock list.
	 */
	private View createRow(int index, ArrayList<AlarmClock> aList) {
		//Inflate row layout.
		int layoutId = R.layout.listitem_clocklist;
		// The dark theme uses its own row layout; all other background codes use the default one.
		if(this.background == Constant.BACKGROUND_DARKTHEME)
			layoutId = R.layout.listitem_clocklist_darktheme;
		View v = View.inflate(this, layoutId, null);
		// The first row gets -1, so bindRow shows its shift name unless a shift id is -1. Each
		// later row shows the name only when its shift differs from the row above, which gives one
		// label per group.
		int prevShiftId =  -1;
		if(index > 0)
			prevShiftId = aList.get(index-1).shiftId;
		bindRow(v, aList.get(index), prevShiftId);
		return v;
	}
	
	@SuppressLint("NewApi")
	/**
	 * Applying dark background theme.
	 */
	private void applyDarkTheme(int background) {
		final TextView tvShift = (TextView)findViewById(R.id.tv_col_shift);
		final TextView tvTime = (TextView)findViewById(R.id.tv_col_time);
		final TextView tvActive = (TextView)findViewById(R.id.tv_col_active);
		// Only the dark theme changes colours; other themes keep the layout's colours.
		if(background == Constant.BACKGROUND_DARKTHEME) {
			tvShift.setTextColor(0xFF888888);
			tvTime.setTextColor(0xFF888888);
			tvActive.setTextColor(0xFF888888);
			beforeAfterText.setTextColor(0xFFB0E2FF);			
			nextTimeText.setTextColor(0xFFB0E2FF);			
			noSoundText.setTextColor(0xFFEEAEEE);
			emptyText.setTextColor(0xFFEEAEEE);
			stopAlarmButton.setTextColor(0xFFFFFFFF);
		}
	}
	/**
	 * Bind an active alarm.
	 */
	private void bindActiveItem(View v, final AlarmClock ac, int prevShiftId) {
		//Bind time button
		Button btnTime = (Button)v.findViewById(R.id.btn_settime);
		// Text such as "10:30 PM" is longer in 12-hour mode, so the font is reduced to fit the
		// button.
		if(!use24Hour)
			btnTime.setTextSize(13.0f);
		String buttonText = ShiftUtils.formatTime(ac.hour, ac.minute, use24Hour);
		btnTime.setText(buttonText);
		btnTime.setOnClickListener(new AlarmTimeClickListener(ac, btnTime));
		//Bind active checkbox
		ToggleButton cbActive = (ToggleButton)v.findViewById(R.id.tb_activealarm);
		cbActive.setOnCheckedChangeListener(new ActiveCheckListener(ac));
		if(ac.active > 0) //On
			cbActive.setChecked(true);
		else
			cbActive.setChecked(false);
		//Bind before/after spinner
		Spinner sp = (Spinner)v.findViewById(R.id.sp_beforeafter);
		String[] elements = new String[]{
				getString(R.string.normal),
				getString(R.string.before), getString(R.string.after)};
		int spinnerItemLayout = android.R.layout.simple_spinner_item;
		if(this.background == Constant.BACKGROUND_DARKTHEME)
			spinnerItemLayout = R.layout.spinner_item_darktheme;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				spinnerItemLayout, elements);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// Reverse of BeforeAfterListener's mapping: code 2 selects position 1 and code 4 selects
		// position 2. Any other code, such as 0 or 3, shows position 0.
		int select = 0; //Default position
		if(ac.beforeAfter == 2)
			select = 1;
		else if(ac.beforeAfter == 4)
			select = 2;
		sp.setSelection(select);
		// The listener is attached after setSelection, so the call above does not report through
		// it directly.
		sp.setOnItemSelectedListener(new BeforeAfterListener(ac));
		//Bind delete button
		ImageView ivDelete = (ImageView)v.findViewById(R.id.iv_delete);
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes by the alarm's id, then rebuilds the list so the group's rows and shift
				// labels are recomputed.
				AlarmClockDao.deleteAlarm(AlarmClockActivity.this, ac.id);
				fillContent(false);
			}			
		});
	}
	/**
	 * Assign shift names to all alarm clocks in the list.
	 */
	private void assignAllShiftNames(ArrayList<AlarmClock> alarms) {
		for(int i = 0; i < alarms.size(); i++)
			assignShiftName(alarms.get(i));
	}
	/**
	 * If one shift was deleted, all of alarm clocks bind to it should be deleted.
	 */
	private void removeStaleAlarms(ArrayList<AlarmClock> alarms) {
		// Compares each alarm with every shift: an alarm whose shiftId matches no entry in
		// shiftList is deleted from the database.
		for(int i = 0; i < alarms.size(); i++) {
			AlarmClock a = alarms.get(i);
			boolean eliminate = true;
			for(int si = 0; si < shiftList.size(); si++) {
				ShiftEntry e = shiftList.get(si);
				if(a.shiftId == e.id) {
					eliminate = false;
					break;
				}
			}
			if(eliminate)
				AlarmClockDao.deleteAlarm(this, a.id);
		}
	}
	/**
	 * Assign shift name to alarm clock.
	 */
	private void assignShiftName(AlarmClock ac) {
		// The first shift with a matching id sets the name. With no match, shiftName is left as it
		// was.
		for(int i = 0; i < shiftList.size(); i++) {
			ShiftEntry e = shiftList.get(i);
			if(e.id == ac.shiftId) {
				ac.shiftName = e.name;
				return;
			}
		}
	}
	/**
	 * Bind an empty row.
	 */
	private void bindAddItem(View v, final AlarmClock ac, int prevShiftId) {
		TextView tv = (TextView)v.findViewById(R.id.tv_shift);
		// Repeats the name logic bindRow already applied to the same tv_shift view, so the result
		// is the same.
		if(prevShiftId == ac.shiftId) {
			tv.setText("");
			tv.setVisibility(View.INVISIBLE);
		}
		else {
			tv.setText(ac.shiftName);
			tv.setVisibility(View.VISIBLE);
		}
		Button btn = (Button)v.findViewById(R.id.btn_addclock);
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showAddDialog(ac);				
			}		
		});				
	}
	/**
	 * Bind various rows.
	 */
	private void bindRow(View v, AlarmClock ac, int prevShiftId) {
		TextView tv = (TextView)v.findViewById(R.id.tv_shift);
		if(prevShiftId == ac.shiftId) {
			tv.setText("");
			tv.setVisibility(View.INVISIBLE);
		}
		else {
			tv.setText(ac.shiftName);
			tv.setVisibility(View.VISIBLE);
		}
		LinearLayout clockItem = (LinearLayout)v.findViewById(R.id.ll_clockitem);
		LinearLayout addClock = (LinearLayout)v.findViewById(R.id.ll_addclock);
		// Only ids above 0 count as saved alarms. The -1 placeholder, and any id of 0 or below,
		// get the add button instead.
		if(ac.id > 0) { //Configured alarm
			clockItem.setVisibility(View.VISIBLE);
			addClock.setVisibility(View.GONE);
			bindActiveItem(v, ac, prevShiftId);
		}
		else {
			clockItem.setVisibility(View.GONE);
			addClock.setVisibility(View.VISIBLE);
			bindAddItem(v, ac, prevShiftId);			
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@Override
	/**
	 * Create menu for activity.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an action bar, a "save and return" entry is the only way out through the menu.
		if(!hasActionBar)
			menu.addSubMenu(Menu.NONE, saveMenuId, Menu.NONE,
					R.string.saveandreturn);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}	

	@SuppressWarnings("deprecation")
	/**
	 * React to menu event.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// android.R.id.home finishes only when an action bar exists, which is the case where
		// onCreate enabled Up.
		if(id == saveMenuId || (id == android.R.id.home && hasActionBar)) {
			finish();
		}
		// Returns true for every item, so all menu events are consumed here.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, because the alarm may start or stop while the screen is away.
		if(AlarmClockHelper.isAlarmServiceRunning(this))
			stopAlarmLayout.setVisibility(View.VISIBLE);
		else
			stopAlarmLayout.setVisibility(View.GONE);
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// A zero alarm-stream volume means alarms would be silent, so the notice is shown; the
		// volume is read again on each resume.
		if(am.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
			noSoundText.setVisibility(View.VISIBLE);
		else
			noSoundText.setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
