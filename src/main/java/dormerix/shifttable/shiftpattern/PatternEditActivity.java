/*
 * Edits one shift pattern: its name, start and end dates, the job it belongs to, and whether it
 * auto-repeats. onCreate loads an existing pattern chosen by the EXTRA_PID extra, or builds a new
 * one dated today, then wires each row to its widget. Changing a date or the job deletes the
 * pattern's stored contents and recomputes the description through PatternCalculator. For a saved
 * pattern whose calculated slots differ from the stored ones, a button offers to re-read them from
 * the calendar. onPause writes the name, dates and job through PatternDao and rewrites the
 * auto-repeat record, so leaving the screen is what saves.
 */
package dormerix.shifttable.shiftpattern;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.DayCell;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.calendar.CalendarDialog;
import dormerix.shifttable.calendar.DayClickCallback;
import dormerix.shifttable.database.AutoRepeat;
import dormerix.shifttable.database.AutoRepeatDao;
import dormerix.shifttable.database.PatternContentDao;
import dormerix.shifttable.database.PatternData;
import dormerix.shifttable.database.PatternDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;
import dormerix.shifttable.text.MessageTemplate;

/**
 * Pattern editor.
 */
public class PatternEditActivity extends Activity {
	private boolean hasActionBar;
	private SharedPreferences prefs;
	private ScrollView rootView;
	/**
	 * Auto-repeat counts as on when pattern.autoRepeat equals pattern.job; 0 means off.
	 */
	private PatternData pattern;// currently edit pattern
	private String language;
	private int dateFormat;

	private EditText patternNameEdit;
	private TextView descView;// pattern description
	private Spinner jobSpinner;
	private LinearLayout startDateRow, endDateRow, jobRow, patternNameRow;
	private Button startDateButton, endDateButton;
	private ArrayList<ShiftEntry> shifts;
	/**
	 * Set by a date row or button just before its calendar opens, so the shared pickListener knows
	 * which date to update; it holds pick_startdate or pick_enddate.
	 */
	private int pickTarget;// 1 means startdate edit button clicked.
	private DayClickCallback pickListener = new DayClickCallback() {
		@Override
		public void onDayClicked(DayCell dayCell) {
			// pickerDialog is assigned in the click handler that opened the calendar, so it is set
			// before any day can be clicked.
			pickerDialog.dismiss();
			if (pickTarget == pick_startdate) {
				pattern.startDate = dayCell.date;
				startDateButton.setText(ShiftUtils.formatDate(
						PatternEditActivity.this, pattern.startDate, language,
						dateFormat));
			} else if (pickTarget == pick_enddate) {
				pattern.endDate = dayCell.date;
				endDateButton.setText(ShiftUtils.formatDate(
						PatternEditActivity.this, pattern.endDate, language,
						dateFormat));
			}
			// A new date makes the stored content for this pattern stale, so that content is
			// deleted, the reread option is hidden, and the description is rebuilt from the new
			// range.
			PatternContentDao.deleteByPid(PatternEditActivity.this, pattern.id);
			rereadButton.setVisibility(View.GONE);
			refreshDescription();
		}
	};
	private AlertDialog pickerDialog;
	private int shiftsPerDay;
	/**
	 * Replaced on each refreshDescription call.
	 */
	private ArrayList<PatternItem> shiftSlots;// contents of current pattern(not
												// the content in db)
	private ImageView autoRepeatCheck;
	private TextView autoRepeatDesc;
	/**
	 * Only element 1 is shown, in descView.
	 */
	private String[] descLines;
	private static final int pick_startdate = 1;
	private static final int pick_enddate = 2;
	private Button rereadButton;

	/**
	 * Shows the pattern's date range and asks for confirmation before deleting its stored
	 * contents. On confirm it does the same deletion, button hiding and refresh as a date change.
	 */
	private void rereadFromCalendar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// message
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_singletextview, null);
		TextView tv = (TextView) dialogView.findViewById(R.id.dialog_tv);
		String format = getString(R.string.reread_warning);
		MessageTemplate.from(format)
				.put("startdate",
						ShiftUtils.formatDate(this, pattern.startDate, language,
								dateFormat))
				.put("enddate",
						ShiftUtils.formatDate(this, pattern.endDate, language,
								dateFormat)).into(tv);

		ImageView iv = (ImageView) dialogView.findViewById(R.id.dialog_iv);
		iv.setVisibility(View.GONE);

		builder.setTitle(R.string.rereadfromcalendar);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.reread, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PatternContentDao.deleteByPid(PatternEditActivity.this,
						pattern.id);
				rereadButton.setVisibility(View.GONE);
				refreshDescription();
			}
		});
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Needs jobSpinner, patternNameEdit and descView already looked up, which is why onCreate
	 * calls it last.
	 */
	private void applyTheme(int background) {
		int resourceId = R.layout.spinner_item;

		if (background == Constant.BACKGROUND_DARKTHEME) {
			// set title pictures color
			ImageView iv_cid = (ImageView) findViewById(R.id.iv_cid);
			iv_cid.setImageResource(R.drawable.calendar_dark);
			ImageView iv_patternname = (ImageView) findViewById(R.id.iv_patternname);
			iv_patternname.setImageResource(R.drawable.patternname_dark);
			ImageView iv_startdate = (ImageView) findViewById(R.id.iv_startdate);
			iv_startdate.setImageResource(R.drawable.startdate_dark);
			ImageView iv_enddate = (ImageView) findViewById(R.id.iv_enddate);
			iv_enddate.setImageResource(R.drawable.enddate_dark);

			// set title words color
			TextView tv_cid = (TextView) findViewById(R.id.tv_cid);
			TextView tv_patternname = (TextView) findViewById(R.id.tv_patternname);
			TextView tv_startdate = (TextView) findViewById(R.id.tv_startdate);
			TextView tv_enddate = (TextView) findViewById(R.id.tv_enddate);
			TextView tv_autorepeat = (TextView) findViewById(R.id.tv_autorepeat);
			int lightBlue = Color.parseColor("#7497FE");
			tv_cid.setTextColor(lightBlue);
			tv_patternname.setTextColor(lightBlue);
			tv_startdate.setTextColor(lightBlue);
			tv_enddate.setTextColor(lightBlue);
			tv_autorepeat.setTextColor(lightBlue);

			// patternName edit text
			patternNameEdit.setBackgroundColor(Color.WHITE);

			// description
			descView.setTextColor(Color.parseColor("#FFFFFF"));

			// spinner
			resourceId = R.layout.spinner_item_darktheme;
		}

		// spinner(select job)
		String[] cs = new String[] { getString(R.string.firstjob),
				getString(R.string.secondjob), };
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				resourceId, cs);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		jobSpinner.setAdapter(spinnerAdapter);

		// spinner select start from job1
		jobSpinner.setSelection(pattern.job - 1);

	}

	/**
	 * Returns true for the same list object. Otherwise both lists must have equal size and equal
	 * shift values at each index, in order. For example, [A,B] against [A,C] fails at index 1, and
	 * two empty lists count as identical.
	 */
	private boolean sameSlots(ArrayList<PatternItem> list1,
			ArrayList<PatternItem> list2) {
		boolean identical = false;
		if (list1 == list2) {
			identical = true;
		} else {
			if (list1.size() == list2.size()) {
				identical = true;// assume they are the same
				for (int i = 0; i < list1.size(); i++) {
					if (list1.get(i).shift != list2.get(i).shift) {
						identical = false;
						break;
					}
				}
			}
		}
		return identical;
	}

	// generate description, set it to the description view
	private void refreshDescription() {
		PatternCalculator calculator = PatternCalculator.getInstance();
		shiftSlots = calculator.getItems(this, pattern, true);
		descLines = calculator.describe(this, shiftSlots, language);
		descView.setText(descLines[1]);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasActionBar = false;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			hasActionBar = true;
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		setContentView(R.layout.activity_patterneditor);

		// preferences
		prefs = this.getSharedPreferences("PREF_FILE", 0);
		int theme = prefs.getInt("PREF_BACKGROUND", 3);
		int languageCode = prefs.getInt("PREF_LANGUAGE", 0);
		language = ShiftUtils.getLanguageCode(this, languageCode);
		dateFormat = prefs.getInt("PREF_DATEFORMAT", 0);
		shiftsPerDay = prefs.getInt("PREF_SHIFTSPERDAY", 1);

		// A missing extra yields 0L, which marks a new pattern.
		long pid = getIntent().getLongExtra("EXTRA_PID", 0L);
		if (pid == 0L) {// a new pattern
			int today = ShiftUtils.getTodayKey();
			// A new pattern keeps id 0L until onPause stores the id that PatternDao.save returns.
			pattern = new PatternData(0L, today, today, "", 1);
		} else {// exist pattern, retrieve from database
			pattern = PatternDao.getByPid(this, pid);// exist pattern
			// Auto-repeat records are looked up by job; the pattern is marked on only when its
			// job's record points at this pattern's id.
			AutoRepeat target = AutoRepeatDao.getByCid(this, pattern.job);
			if (target != null && target.pid == pid) {
				pattern.autoRepeat = pattern.job;
			}
		}

		descView = (TextView) findViewById(R.id.tv_desc);
		// Runs before most views are found, because it only needs descView and pattern.
		refreshDescription();

		shifts = ShiftEntryDao.getShifts(this);

		// autorepeat text
		autoRepeatDesc = (TextView) findViewById(R.id.tv_autorepeatdesc);

		// Job Cycle
		jobRow = (LinearLayout) findViewById(R.id.ll_cid);
		// jobSpinner is assigned just after this listener is created, and before any click can
		// reach it.
		jobRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jobSpinner.performClick();
			}
		});

		jobSpinner = (Spinner) findViewById(R.id.sp_job);
		// With one shift per day, the job row is hidden and no selection listener is attached, so
		// pattern.job keeps its loaded value.
		if (shiftsPerDay == 1) {
			autoRepeatDesc.setText(R.string.autorepeatdesc_onejob);
			jobRow.setVisibility(View.GONE);
		} else {
			autoRepeatDesc.setText(R.string.autorepeatdesc_jobs);
			jobRow.setVisibility(View.VISIBLE);

			jobSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Checked against the old job before pattern.job changes, so
							// auto-repeat that was on follows the new job. Example: with job 1 and
							// autoRepeat 1, picking position 1 sets both to 2.
							if (pattern.autoRepeat == pattern.job) {// auto repeat is on
								pattern.autoRepeat = position + 1;
							}
							// Re-selecting the current job, including the initial selection set in
							// applyTheme, leaves the stored content alone.
							if (pattern.job != position + 1) {// user change job!
								pattern.job = position + 1;
								// delete current pattern content
								PatternContentDao.deleteByPid(
										PatternEditActivity.this, pattern.id);
								rereadButton.setVisibility(View.GONE);
								refreshDescription();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}

		// patternName
		patternNameEdit = (EditText) findViewById(R.id.et_patternname);
		patternNameEdit.setText(pattern.name);
		patternNameRow = (LinearLayout) findViewById(R.id.ll_patternname);
		patternNameRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the name row focuses the field and opens the soft keyboard.
				patternNameEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(patternNameEdit, 0);
			}
		});

		// start date
		startDateButton = (Button) findViewById(R.id.btn_startdate);
		startDateButton.setText(ShiftUtils.formatDate(this, pattern.startDate, language,
				dateFormat));
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTarget = pick_startdate;
				// Each click builds a new calendar opened at the current start date and job, and
				// keeps it in pickerDialog so pickListener can dismiss it.
				CalendarDialog dd = new CalendarDialog(PatternEditActivity.this,
						getString(R.string.selectstartdate), pickListener,
						shifts, pattern.job);
				pickerDialog = dd.createCalendarDialog(pattern.startDate);
			}
		});
		startDateRow = (LinearLayout) findViewById(R.id.ll_startdate);
		startDateRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTarget = pick_startdate;
				CalendarDialog dd = new CalendarDialog(PatternEditActivity.this,
						getString(R.string.selectstartdate), pickListener,
						shifts, pattern.job);
				pickerDialog = dd.createCalendarDialog(pattern.startDate);
			}
		});

		// end date
		endDateButton = (Button) findViewById(R.id.btn_enddate);
		endDateButton.setText(ShiftUtils.formatDate(this, pattern.endDate, language,
				dateFormat));
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTarget = pick_enddate;
				CalendarDialog dd = new CalendarDialog(PatternEditActivity.this,
						getString(R.string.selectenddate), pickListener,
						shifts, pattern.job);
				pickerDialog = dd.createCalendarDialog(pattern.endDate);
			}
		});
		endDateRow = (LinearLayout) findViewById(R.id.ll_enddate);
		endDateRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTarget = pick_enddate;
				CalendarDialog dd = new CalendarDialog(PatternEditActivity.this,
						getString(R.string.selectenddate), pickListener,
						shifts, pattern.job);
				pickerDialog = dd.createCalendarDialog(pattern.endDate);
			}
		});

		autoRepeatCheck = (ImageView) findViewById(R.id.ivcb_autorepeat);
		// The checkbox image mirrors the rule that auto-repeat is on when autoRepeat equals job.
		if (pattern.autoRepeat == pattern.job) {// auto repeat is on
			autoRepeatCheck.setImageResource(R.drawable.checkbox_checked);
		} else {
			autoRepeatCheck.setImageResource(R.drawable.checkbox);
		}
		autoRepeatCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning it off stores 0; turning it on copies the current job, so a later job
				// change in the spinner carries it along.
				if (pattern.autoRepeat == pattern.job) {
					((ImageView) v).setImageResource(R.drawable.checkbox);
					pattern.autoRepeat = 0;
				} else {
					((ImageView) v).setImageResource(R.drawable.checkbox_checked);
					pattern.autoRepeat = pattern.job;
				}
			}
		});

		rereadButton = (Button) findViewById(R.id.btn_rereadfromcalendar);
		rereadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rereadFromCalendar();
			}
		});

		// Only a saved pattern compares calculated slots with stored ones; when they differ the
		// reread button is shown, and otherwise its visibility stays as the layout set it.
		if (pattern.id != 0L) {
			PatternCalculator instance = PatternCalculator.getInstance();
			ArrayList<PatternItem> tempslots = instance.getItems(this, pattern, false);
			ArrayList<PatternItem> dbslots = PatternContentDao.getContents(
					this, pattern.id);
			if (!sameSlots(tempslots, dbslots)) {
				rereadButton.setVisibility(View.VISIBLE);
			}
		}

		// set screen orientation
		ShiftUtils.applyOrientation(this, prefs);

		// Called last because it uses jobSpinner, patternNameEdit and descView and sets the
		// spinner's adapter and selection.
		applyTheme(theme);
		rootView = (ScrollView) findViewById(R.id.rootview);
		ShiftUtils.setBackgroundTheme(rootView, theme);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!hasActionBar)// build custom Up button
			menu.addSubMenu(0, returnItemId, 0, R.string.saveandreturn);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home && hasActionBar // Up button clicked in ActionBar
				|| id == returnItemId) {// save and return button clicked
			// Finishing leads to onPause, which saves the pattern; that is why this entry is
			// labelled "save and return".
			finish();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// update pattern name
		pattern.name = patternNameEdit.getEditableText().toString();
		// For a new pattern, the returned id replaces 0L, so later pauses and the auto-repeat
		// record use the saved id.
		pattern.id = PatternDao
				.save(this, pattern.id, pattern.startDate, pattern.endDate, pattern.name, pattern.job);
		// if auto repeat checkbox is clicked, update into database
		AutoRepeatDao.deleteByPid(this, pattern.id);// the row of a job it left
		if (pattern.autoRepeat != 0) {
			AutoRepeatDao.save(this, pattern.job, pattern.id);
		} else {
			AutoRepeatDao.deleteByPid(this, pattern.id);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Up or "Save & Return"
	private final int returnItemId = 1;

}
