/*
 * Edits the note, overtime, time off and subsidy for one date, in one job panel or two according
 * to PREF_SHIFTSPERDAY. onCreate reads the date and the caller's shift from the intent. It lets
 * CalendarBuilder fill a single DayCell for that date, then builds a panel per job that shows the
 * shift name and prefills the fields. Nothing is saved while typing: onPause calls saveJob for
 * both jobs. day.shifts and day.shiftInfos, indexed by job - 1, are the state that panel building
 * and saving share.
 */
package dormerix.shifttable.note;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dormerix.shifttable.CalendarBuilder;
import dormerix.shifttable.Constant;
import dormerix.shifttable.DayCell;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.Location;
import dormerix.shifttable.database.NoteDao;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftRecord;

/**
 * Note, overtime, time off and subsidy of each job of one day.
 */
public class NoteActivity extends Activity {
	private boolean hasActionBar;
	private SharedPreferences prefs;
	private int background;
	private int date;// yyyymmdd
	private int dayShift;// shift of the day known by the caller (5: rest)
	private DayCell day;
	/**
	 * Indexed by job - 1 and always two long; the job 2 slots stay null when only one panel is
	 * built.
	 */
	private EditText[] noteEdits, overtimeEdits, timeOffEdits, subsidyEdits;
	/**
	 * POINT_SYMBOL setting; null when it is unset. A value of "," switches the shown separator to
	 * a comma.
	 */
	private Setting pointSymbol;
	private final int saveItemId = 1;

	private String formatAmount(double amount) {
		// Zero shows as an empty field instead of 0.00, and parseAmount turns empty text back into
		// 0.
		if (amount == 0) {
			return "";
		}
		// Two decimals in the default locale, e.g. 1.5 gives 1.50, or 1,50 once the comma setting
		// replaces the dot.
		String amountStr = String.format("%.2f", amount);
		if (pointSymbol != null && pointSymbol.value.equals(",")) {
			amountStr = amountStr.replace('.', ',');
		}
		return amountStr;
	}

	private double parseAmount(EditText et) {
		try {
			// Commas are mapped to dots so either separator parses, e.g. 1,5 gives 1.5. Empty or
			// non-numeric text throws and yields 0.
			return Double.parseDouble(et.getEditableText().toString().replace(',', '.'));
		} catch (Exception e) {
			return 0;
		}
	}

	// job: 1 or 2
	private View createJobView(int job, int shiftsPerDay) {
		View v = View.inflate(this, R.layout.listitem_notejob, null);
		TextView jobTitle = (TextView) v.findViewById(R.id.tv_jobtitle);
		// With one job per day the panel needs no job title, so the title is hidden.
		if (shiftsPerDay == 1) {
			jobTitle.setVisibility(View.GONE);
		} else {
			jobTitle.setText(job == 1 ? R.string.firstjob : R.string.secondjob);
		}

		ShiftRecord record = day.shifts[job - 1];
		// Without a record, job 1 falls back to the caller's shift and job 2 to rest. For example,
		// with dayShift 3 and no records, job 1 shows shift 3 and job 2 shows rest.
		int shift = record != null ? record.shift : (job == 1 ? dayShift : Constant.SHIFT_REST);
		TextView shiftName = (TextView) v.findViewById(R.id.tv_shiftname);
		shiftName.setText(ShiftUtils.getShiftName(this, shift));

		Location info = day.shiftInfos[job - 1];
		// A fresh Location supplies the field defaults when this job has no stored info yet.
		if (info == null) {
			info = new Location();
		}
		// Edits are stored in the arrays so saveJob can read them back when the activity pauses.
		noteEdits[job - 1] = (EditText) v.findViewById(R.id.et_note);
		noteEdits[job - 1].setText(info.note);
		overtimeEdits[job - 1] = (EditText) v.findViewById(R.id.et_overtime);
		overtimeEdits[job - 1].setText(formatAmount(info.overtime));
		timeOffEdits[job - 1] = (EditText) v.findViewById(R.id.et_timeoff);
		timeOffEdits[job - 1].setText(formatAmount(info.timeOff));
		subsidyEdits[job - 1] = (EditText) v.findViewById(R.id.et_subsidy);
		subsidyEdits[job - 1].setText(formatAmount(info.subsidy));

		// The dark theme grays the titles and gives the edit fields white backgrounds.
		if (background == Constant.BACKGROUND_DARKTHEME) {
			jobTitle.setTextColor(Color.GRAY);
			shiftName.setTextColor(Color.WHITE);
			int[] titles = { R.id.tv_notetitle, R.id.tv_overtimetitle, R.id.tv_timeofftitle, R.id.tv_subsidytitle };
			for (int i = 0; i < titles.length; i++) {
				((TextView) v.findViewById(titles[i])).setTextColor(Color.GRAY);
			}
			EditText[] edits = { noteEdits[job - 1], overtimeEdits[job - 1], timeOffEdits[job - 1], subsidyEdits[job - 1] };
			for (int i = 0; i < edits.length; i++) {
				edits[i].setBackgroundColor(Color.WHITE);
			}
		}
		return v;
	}

	// notes belong to a shift row: a day without one gets the shift it shows
	private void saveJob(int job) {
		// Null when this job's panel was never built, as for job 2 with one shift per day.
		if (noteEdits[job - 1] == null) {
			return;
		}
		String note = noteEdits[job - 1].getEditableText().toString();
		double overtime = parseAmount(overtimeEdits[job - 1]);
		double timeOff = parseAmount(timeOffEdits[job - 1]);
		double subsidy = parseAmount(subsidyEdits[job - 1]);
		boolean empty = note.length() == 0 && overtime == 0 && timeOff == 0 && subsidy == 0;
		// Skips only when nothing was entered and nothing was stored. With an existing info, even
		// all-empty values are saved, so clearing the fields takes effect.
		if (empty && day.shiftInfos[job - 1] == null) {
			return;
		}

		ShiftRecord record = day.shifts[job - 1];
		// A record with a negative shiftId is handled like a missing record: a shift row is
		// created first.
		if (record == null || record.shiftId < 0) {
			int shift = record != null ? record.shift : (job == 1 ? dayShift : Constant.SHIFT_REST);
			record = new ShiftRecord(shift, job);
			// The return value of saveShift becomes the new record's shiftId, which the note is
			// keyed by.
			record.shiftId = ShiftDao.saveShift(this, -1, date, shift, "", Color.BLACK, 0, job);
			// Stored back into day, so a later onPause reuses this row instead of creating another
			// one.
			day.shifts[job - 1] = record;
		}
		NoteDao.save(this, record.shiftId, note, overtime, timeOff, subsidy);
		// Reread so the next save sees a non-null info and still saves emptied fields.
		day.shiftInfos[job - 1] = NoteDao.getByShiftId(this, record.shiftId);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasActionBar = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				hasActionBar = true;
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}

		prefs = this.getSharedPreferences("PREF_FILE", 0);
		background = prefs.getInt("PREF_BACKGROUND", 3);
		String language = ShiftUtils.getLanguageCode(this, prefs.getInt("PREF_LANGUAGE", 0));
		int shiftsPerDay = prefs.getInt("PREF_SHIFTSPERDAY", 1);
		pointSymbol = SettingDao.getByKey(this, "POINT_SYMBOL");
		ShiftUtils.applyOrientation(this, prefs);
		setContentView(R.layout.activity_note);

		// Falls back to today's key when the caller gives no date.
		date = getIntent().getIntExtra("EXTRA_DATE", ShiftUtils.getTodayKey());
		dayShift = getIntent().getIntExtra("EXTRA_SHIFT", Constant.SHIFT_REST);

		// the shifts (also of auto-repeat patterns) and notes of the day
		day = new DayCell();
		day.date = date;
		// The start and end dates are both date, so only this one cell is filled.
		new CalendarBuilder().fillShifts(this, new DayCell[] { day }, date, date, "", Integer.MAX_VALUE);

		String dateStr = ShiftUtils.formatDate(this, date, language, prefs.getInt("PREF_DATEFORMAT", 0));
		setTitle(dateStr);
		TextView dateView = (TextView) findViewById(R.id.tv_date);
		dateView.setText(dateStr);

		// Sized for two jobs whatever shiftsPerDay is, so saveJob(2) can always test its slot.
		noteEdits = new EditText[2];
		overtimeEdits = new EditText[2];
		timeOffEdits = new EditText[2];
		subsidyEdits = new EditText[2];
		LinearLayout jobsLayout = (LinearLayout) findViewById(R.id.ll_notejobs);
		// One panel per job; job numbers start at 1 to match createJobView and saveJob.
		for (int job = 1; job <= shiftsPerDay; job++) {
			jobsLayout.addView(createJobView(job, shiftsPerDay));
		}

		ScrollView rootView = (ScrollView) findViewById(R.id.rootview);
		ShiftUtils.setBackgroundTheme(rootView, background);
		if (background == Constant.BACKGROUND_DARKTHEME) {
			dateView.setTextColor(Color.WHITE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// without an ActionBar, make "Save & Return"
		if (!hasActionBar)
			menu.addSubMenu(0, saveItemId, 0, R.string.saveandreturn);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// "Save & Return" or "Up"
		if (id == saveItemId || (id == android.R.id.home && hasActionBar)) {
			// Nothing is saved here; finishing leads to onPause, which saves both jobs.
			finish();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, not only when leaving, so the entries also persist when the app
		// goes to the background.
		saveJob(1);
		saveJob(2);
	}
}
