/*
 * Builds a statistics screen for a date range taken from the launching Intent: per job, it shows
 * how many days each shift occurred, shift pay plus subsidy, overtime, time off, net hours worked,
 * and the notes found in the range. onCreate loads settings, shift definitions and pay rates,
 * fills one DayCell per day, then runs the fill methods for each job in a fixed order, because the
 * hours total reads counts and overtime/time-off sums left in fields by the earlier steps.
 * Changing the range or month never updates the views in place; it restarts the activity with new
 * extras. A bit mask stored under STATINFODISPLAY controls which sections are visible.
 */
package dormerix.shifttable.stat;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import dormerix.shifttable.CalendarBuilder;
import dormerix.shifttable.CalendarConstants;
import dormerix.shifttable.CalendarState;
import dormerix.shifttable.Constant;
import dormerix.shifttable.DayCell;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.calendar.CalendarDialog;
import dormerix.shifttable.calendar.DayClickCallback;
import dormerix.shifttable.database.AllowanceDao;
import dormerix.shifttable.database.AllowanceEntry;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;
import dormerix.shifttable.database.ShiftHour;
import dormerix.shifttable.database.ShiftHourDao;
import dormerix.shifttable.setting.FilterItem;
import dormerix.shifttable.setting.FilterListAdapter;

public class StatActivity extends Activity {
	private SharedPreferences prefs;
	/**
	 * All defined shifts; the hours-worked section walks this list, so its rows follow this order
	 * rather than the order shifts appear in the range.
	 */
	private ArrayList<ShiftEntry> shiftEntries;
	private ArrayList<AllowanceEntry> payRates;
	
	/**
	 * Day counts per shift id for the job being filled; fillShiftStats replaces it and
	 * createShiftRow reads it, so it only holds valid data for the current job.
	 */
	private ArrayList<ShiftCount> shiftCounts;
	
	private TextView yearMonthText;
	private int year;
	private int month;
	/**
	 * startDate and endDate are date keys in the same form the CalendarDialog callback and
	 * ShiftUtils.formatDate use; both ends are included in the range.
	 */
	private int startDate;
	private int endDate;
	
	/**
	 * One cell per day from startDate to endDate inclusive; each cell holds per-job slots in
	 * shifts and shiftInfos, indexed by the job index.
	 */
	private DayCell[] dayRecords;
	private CalendarState period;
	
	/**
	 * Running sums shared across the fill methods: overtime and time-off totals are left here by
	 * their fill methods and read later by fillWorkHoursStats for the same job. Minutes are kept
	 * separately and may exceed 59.
	 */
	private int shiftHours;
	private int shiftMinutes;
	private int overtimeHours;
	private int overtimeMinutes;
	private int timeOffHours;
	private int timeOffMinutes;
	
	/**
	 * Bit mask of visible sections: 1 shifts, 2 overtime, 4 time off, 8 hours worked, 0x10 pay and
	 * subsidy, 0x20 notes; 63 shows all six.
	 */
	private int infoDisplayFlags;
	
	private ScrollView rootScrollView;
	private LinearLayout bodyLayout;
	private LinearLayout[] jobLayouts;

	private Button startDateButton;
	private Button endDateButton;
	
	private ImageView arrowLeft;
	private ImageView arrowRight;
	
	private int grayColor;
	private boolean hasActionBar;
	
	private int themeId;
	private String language;
	private int dateFormat;
	
	private Setting pointSymbol;
	
	/**
	 * Receives the day picked in either date dialog, stores it into whichever end pickerTarget
	 * names, swaps the ends if they are out of order so startDate never exceeds endDate, and
	 * reopens the screen with the new range but the current period's year and month.
	 */
	private DayClickCallback dateChangeListener = new DayClickCallback() {

		@Override
		public void onDayClicked(DayCell dayCell) {
			if(pickerTarget == 1) {
				startDate = dayCell.date;
			} else {
				endDate = dayCell.date;
			}
			if(startDate > endDate) {
				int temp = startDate;
				startDate = endDate;
				endDate = temp;
			}
			reopenWithRange(period.year, period.month, startDate, endDate);
		}
		
	};
	/**
	 * Set by the date buttons before a dialog opens: 1 means the start date is being picked, 2
	 * means the end date.
	 */
	private int pickerTarget;
	
	private final int returnItemId = 1;
	private final int filterItemId = 2;
	private final int allNotesItemId = 3;
	
	/**
	 * Normalizes minutes into hours before converting. For example, (1, 90) becomes 2 h 30 min and
	 * returns 2.5. With negative minutes, integer division truncates toward zero, so (41, -15)
	 * gives 41 + (-15/60.0) = 40.75, which is still correct.
	 */
	private double toDecimalHours(int hourComponent, int minuteComponent) {
		hourComponent += minuteComponent / 60;
		minuteComponent = minuteComponent % 60;
		return hourComponent + minuteComponent / 60.0;
	}
	
	/**
	 * Returns the allowance of the first rate whose shift matches shiftId, or 0 when the shift has
	 * no rate, so unpriced shifts add nothing to pay.
	 */
	private double findPayRate(ArrayList<AllowanceEntry> payRates, int shiftId) {
		for(int i=0; i<payRates.size(); i++) {
			AllowanceEntry rate = payRates.get(i);
			if(rate.shift == shiftId) {
				return rate.allowance;
			}
		}
		return 0;		
	}
	
	/**
	 * Returns null when the shift did not occur in the range, so the caller skips it. Otherwise it
	 * multiplies the shift's configured length by its day count and adds the product to
	 * shiftHours/shiftMinutes before display. Example: 8 h 30 min over 3 days gives hour 24 and
	 * minute 90, which displays as 25.50. It depends on shiftCounts having been filled for the
	 * same job.
	 */
	private View createShiftRow(ShiftHour time, int listitemLayout) {
		View v = View.inflate(this, listitemLayout, null);
		TextView tv;
		tv = (TextView)v.findViewById(R.id.tv_shiftname);
		tv.setText(ShiftUtils.getShiftName(this, time.shift));
		
		ShiftCount shiftCount = findShiftCount(time.shift);
		if(shiftCount == null) {
			shiftCount = new ShiftCount(time.shift, 0);
		}
		
		if(shiftCount.count == 0) {
			return null;
		}
		
		int hour = time.hour * shiftCount.count;
		int minute = time.minute * shiftCount.count;
		
		shiftHours += hour;
		shiftMinutes += minute;
		
		double hourQuantity = toDecimalHours(hour, minute);
		tv = (TextView)v.findViewById(R.id.tv_amount);
		String amountString = String.format("%.2f", hourQuantity);
		// The value is always formatted with '.' and then switched to ',' when the stored
		// decimal-point setting asks for it; the same step repeats for every number shown.
		if(pointSymbol != null && pointSymbol.value.equals(",")) {
			amountString = amountString.replace('.', ',');
		}
		tv.setText(amountString);
		
		tv = (TextView)v.findViewById(R.id.tv_unit);
		// The singular unit is chosen only when the value is exactly 1.0.
		tv.setText(hourQuantity==1?R.string.hourunitsingle:R.string.hourunitmultiple);
		
		return v;
		
	}
	
	/**
	 * Rows come only from shiftCounts entries, whose count is at least 1, so the singular unit is
	 * used for a count of exactly 1 and the plural for anything higher.
	 */
	private View createDayRow(ShiftCount shiftCount, int listitemLayout) {
		View v = View.inflate(this, listitemLayout, null);
		TextView tv;
		tv = (TextView)v.findViewById(R.id.tv_shiftname);
		tv.setText(ShiftUtils.getShiftName(this, shiftCount.shiftId));
		tv = (TextView)v.findViewById(R.id.tv_amount);
		tv.setText(shiftCount.count + "");
		tv = (TextView)v.findViewById(R.id.tv_unit);
		tv.setText(shiftCount.count>1?R.string.dayunitmultiple:R.string.dayunitsingle);
		return v;
	}
	
	/**
	 * Gathers non-empty notes from both shiftInfos slots of every day, in date order, and appends
	 * one row per note. When there are none, it hides the whole note section; it runs after
	 * refreshVisibility in onCreate, so this hiding wins over the notes flag on first display.
	 */
	private void showNotes() {
		ArrayList<NoteItem> noteList = new ArrayList<NoteItem>();
		// A local dateFormat read straight from preferences, which hides the field of the same
		// name.
		int dateFormat = prefs.getInt("PREF_DATEFORMAT", 0);
		for(int head=0; head < dayRecords.length; head++) {
			DayCell day = dayRecords[head];
			for(int j=0; j<2; j++) {
				if(day.shiftInfos[j] == null) {
					continue;
				}
				String note = day.shiftInfos[j].note;
				if(note != null && note.length() != 0) {
					String dateStr = ShiftUtils.formatDate(this, day.date, language, dateFormat);
					noteList.add(new NoteItem(dateStr, note));
				}
			}
		}
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_notelist);
		LinearLayout main = (LinearLayout)findViewById(R.id.ll_notelistmain);
		if(noteList.size() == 0) {
			ll.setVisibility(View.GONE);
		}
		int layoutId = R.layout.listitem_notelist;
		if(themeId == Constant.BACKGROUND_DARKTHEME) {
			layoutId = R.layout.listitem_notelist_darktheme;
		}
		
		for(int i=0; i<noteList.size(); i++) {
			main.addView(NoteRowFactory.createNoteRow(this, noteList.get(i), layoutId));
		}
	}
	
	/**
	 * Sets the calendar to day 1 at 01:00 of the current month before adding the offset, so adding
	 * months cannot overflow into a short month. Month 12 with offset +1 becomes month 1 of the
	 * next year. period is refilled for the new month before computeMonthDays reads it.
	 */
	private void moveMonth(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		cal.add(Calendar.MONTH, offset);
		
		int targetYear = cal.get(Calendar.YEAR);
		int targetMonth = cal.get(Calendar.MONTH) + 1;
		
		CalendarBuilder builder = new CalendarBuilder();
		builder.loadMonthRange(period, prefs, cal);
		int[] newRange = computeMonthDays(cal, period);
		
		reopenWithRange(targetYear, targetMonth, newRange[0], newRange[1]);
	}
	
	/**
	 * Starts a fresh StatActivity carrying the range and then finishes this one, so all fields and
	 * views are rebuilt by onCreate rather than patched.
	 */
	private void reopenWithRange(int targetYear, int targetMonth, int targetStart, int targetEnd) {
		Intent it = new Intent(this, StatActivity.class);
		it.putExtra("EXTRA_YEAR", targetYear);
		it.putExtra("EXTRA_MONTH", targetMonth);
		it.putExtra("EXTRA_STARTDATE", targetStart);
		it.putExtra("EXTRA_ENDDATE", targetEnd);
		this.startActivity(it);
		this.finish();
	}
	
	/**
	 * Linear search that increments an existing count or appends a new entry with count 1. Shifts
	 * therefore keep their order of first appearance in the range, which sets the row order on
	 * screen.
	 */
	private void addShiftCount(int shiftId, ArrayList<ShiftCount> shiftCounts) {
		for(int i=0; i<shiftCounts.size(); i++) {
			ShiftCount shiftCount = shiftCounts.get(i);
			if(shiftCount.shiftId == shiftId) {
				shiftCount.count++;
				return;
			}
		}
		shiftCounts.add(new ShiftCount(shiftId, 1));
	}
	
	/**
	 * Counts the days of this job that have overtime greater than 0 and sums their overtime into
	 * the overtimeHours/overtimeMinutes fields. Those fields are reset here and must stay
	 * untouched until fillWorkHoursStats runs for the same job.
	 */
	private void fillOvertimeStats(LinearLayout jobLayout, int workIndex) {
		overtimeHours = 0;
		overtimeMinutes = 0;
		int overtimeCount = 0;
		for(int i=0; i<dayRecords.length; i++) {
			DayCell day = dayRecords[i];
			if(day.shiftInfos[workIndex] == null) {
				continue;
			}
			if(day.shiftInfos[workIndex].overtime > 0) {
				overtimeCount++;
				int[] iHourMinutes = toHoursMinutes(day.shiftInfos[workIndex].overtime);
				overtimeHours += iHourMinutes[0];
				overtimeMinutes += iHourMinutes[1];
			}
		}
		// Minutes are summed without carrying into hours, so toDecimalHours normalizes them here.
		// For example, 1 h 45 plus 2 h 30 gives (3, 75), which is 4.25.
		double overtimeTime = toDecimalHours(overtimeHours, overtimeMinutes);
		
		TextView tv = (TextView)jobLayout.findViewById(R.id.tv_overtimetitle);
		TextView amountTextView = (TextView)jobLayout.findViewById(R.id.overtime_dayamount);
		TextView unitTextView = (TextView)jobLayout.findViewById(R.id.overtime_dayunit);
		amountTextView.setText(overtimeCount + "");
		unitTextView.setText((overtimeCount==1?R.string.dayunitsingle:R.string.dayunitmultiple));
		
		amountTextView = (TextView)jobLayout.findViewById(R.id.overtime_houramount);
		unitTextView = (TextView)jobLayout.findViewById(R.id.overtime_hourunit);
		
		String amountString = String.format("%.2f", overtimeTime);
		if(pointSymbol != null && pointSymbol.value.equals(",")) {
			amountString = amountString.replace('.', ',');
		}	
		amountTextView.setText(amountString);
		unitTextView.setText((overtimeTime==1?R.string.hourunitsingle:R.string.hourunitmultiple));	
		
		if(themeId == Constant.BACKGROUND_DARKTHEME) {
			tv.setTextColor(grayColor);
			amountTextView = (TextView)jobLayout.findViewById(R.id.overtime_dayamount);
			amountTextView.setTextColor(Color.WHITE);
			unitTextView = (TextView)jobLayout.findViewById(R.id.overtime_dayunit);
			unitTextView.setTextColor(grayColor);
			amountTextView = (TextView)jobLayout.findViewById(R.id.overtime_houramount);
			amountTextView.setTextColor(Color.WHITE);
			unitTextView = (TextView)jobLayout.findViewById(R.id.overtime_hourunit);
			unitTextView.setTextColor(grayColor);
		}
	}

	/**
	 * Splits fractional hours into whole hours and minutes, rounding the minutes through
	 * DecimalFormat("#"). For example, 2.75 gives {2, 45} and 1.5 gives {1, 30}.
	 */
	private int[] toHoursMinutes(double hours) {
		DecimalFormat df = new DecimalFormat("#");
		int hour = (int)hours;
		int minutes = Integer.parseInt(df.format((hours - hour) * 60));
		return new int[]{hour, minutes};
	}
	
	/**
	 * Builds the month period as date keys. It starts on period.firstDay of period's month. If
	 * firstDay is 1, it ends on the calendar month's last day (from cal's actual maximum).
	 * Otherwise it ends the day before firstDay in the following month, so a firstDay of 25 yields
	 * the 25th through the 24th of the next month.
	 */
	private int[] computeMonthDays(Calendar cal, CalendarState period) {
		int[] range = new int[2];
		range[0] = ShiftUtils.toDateKey(period.year, period.month, period.firstDay);
		int last = cal.getActualMaximum(Calendar.DATE);
		if(period.firstDay == 1) {
			range[1] = ShiftUtils.toDateKey(period.year, period.month, last);
		} else {
			range[1] = ShiftUtils.toDateKey(period.nextYear, period.nextMonth, period.firstDay-1);
		}
		
		return range;
	}
	
	/**
	 * Returns null when no configured hours exist for the shift; the caller then builds a default
	 * ShiftHour for it.
	 */
	private ShiftHour findShiftTime(ArrayList<ShiftHour> shiftTimes, int shiftId) {
		for(int i=0; i<shiftTimes.size(); i++) {
			ShiftHour shiftTime = shiftTimes.get(i);
			if(shiftTime.shift == shiftId) {
				return shiftTime;
			}
		}
		return null;
	}
	
	private ShiftCount findShiftCount(int shiftId) {
		for(int i=0; i<shiftCounts.size(); i++) {
			ShiftCount shiftCount = shiftCounts.get(i);
			if(shiftCount.shiftId == shiftId) {
				return shiftCount;
			}
		}
		return null;
	}
	
	/**
	 * Reloads the flags from the stored setting instead of trusting the field, keeping 63
	 * (everything shown) when nothing is stored or the value does not parse. It then shows or
	 * hides each section of every job layout and the note list.
	 */
	private void refreshVisibility() {
		infoDisplayFlags = 63;
		Setting setting = SettingDao.getByKey(this, "STATINFODISPLAY");
		if(setting != null) {
			try {
				infoDisplayFlags = Integer.parseInt(setting.value);
			} catch(Exception e) {
			}
		}
		
		// The low five bits cover the per-job sections; the job title is hidden when there is only
		// one job per day or when no per-job section is shown.
		int layoutMask = infoDisplayFlags & 0X1F;
		int shiftsPerDay = prefs.getInt("PREF_SHIFTSPERDAY", 1);
		// The child index of bodyLayout is used to index jobLayouts, so bodyLayout's children must
		// be exactly the job layouts added in onCreate, in the same order.
		for(int j=0; j<bodyLayout.getChildCount(); j++) {
			TextView tv = (TextView)jobLayouts[j].findViewById(R.id.tv_jobtitle);
			if(shiftsPerDay == 1 || layoutMask == 0) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
			
			LinearLayout ll = (LinearLayout)jobLayouts[j].findViewById(R.id.ll_shifts);
			int isShifts = infoDisplayFlags & 1;
			if(isShifts != 0) {
				ll.setVisibility(View.VISIBLE);
			} else {
				ll.setVisibility(View.GONE);
			}
			ll = (LinearLayout)jobLayouts[j].findViewById(R.id.ll_overtime);
			int isOvertime = infoDisplayFlags & 2;
			if(isOvertime != 0) {
				ll.setVisibility(View.VISIBLE);
			} else {
				ll.setVisibility(View.GONE);
			}
			ll = (LinearLayout)jobLayouts[j].findViewById(R.id.ll_timeoff);
			int isTimeOff = infoDisplayFlags & 4;
			if(isTimeOff != 0) {
				ll.setVisibility(View.VISIBLE);
			} else {
				ll.setVisibility(View.GONE);
			}
			ll = (LinearLayout)jobLayouts[j].findViewById(R.id.ll_hoursworked);
			int isHoursWorked = infoDisplayFlags & 8;
			if(isHoursWorked != 0) {
				ll.setVisibility(View.VISIBLE);
			} else {
				ll.setVisibility(View.GONE);
			}
			ll = (LinearLayout)jobLayouts[j].findViewById(R.id.ll_paysubsidy);
			int isPaySubsidy = infoDisplayFlags & 0x10;
			if(isPaySubsidy != 0) {
				ll.setVisibility(View.VISIBLE);
			} else {
				ll.setVisibility(View.GONE);
			}
		}
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_notelist);
		int isNotes = infoDisplayFlags & 0x20;
		if(isNotes != 0) {
			ll.setVisibility(View.VISIBLE);
		} else {
			ll.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same scheme as fillOvertimeStats, using each day's timeOff value and the
	 * timeOffHours/timeOffMinutes fields, which fillWorkHoursStats later subtracts.
	 */
	private void fillTimeOffStats(LinearLayout jobLayout, int workIndex) {
		timeOffHours = 0;
		timeOffMinutes = 0;
		int timeOffCount = 0;
		for(int i=0; i<dayRecords.length; i++) {
			DayCell day = dayRecords[i];
			if(day.shiftInfos[workIndex] == null) {
				continue;
			}
			if(day.shiftInfos[workIndex].timeOff > 0) {
				timeOffCount++;
				int[] iHourMinutes = toHoursMinutes(day.shiftInfos[workIndex].timeOff);
				timeOffHours += iHourMinutes[0];
				timeOffMinutes += iHourMinutes[1];
			}
		}
		double timeOffTime = toDecimalHours(timeOffHours, timeOffMinutes);
		TextView tv = (TextView)jobLayout.findViewById(R.id.tv_timeofftitle);
		TextView amountTextView = (TextView)jobLayout.findViewById(R.id.timeoff_dayamount);
		TextView unitTextView = (TextView)jobLayout.findViewById(R.id.timeoff_dayunit);
		amountTextView.setText(timeOffCount + "");
		unitTextView.setText((timeOffCount==1?R.string.dayunitsingle:R.string.dayunitmultiple));
		
		amountTextView = (TextView)jobLayout.findViewById(R.id.timeoff_houramount);
		unitTextView = (TextView)jobLayout.findViewById(R.id.timeoff_hourunit);
		
		String amountString = String.format("%.2f", timeOffTime);
		if(pointSymbol != null && pointSymbol.value.equals(",")) {
			amountString = amountString.replace('.', ',');
		}	
		amountTextView.setText(amountString);
				unitTextView.setText((timeOffTime==1?R.string.hourunitsingle:R.string.hourunitmultiple));	
		
		if(themeId == Constant.BACKGROUND_DARKTHEME) {
			tv.setTextColor(grayColor);
			amountTextView = (TextView)jobLayout.findViewById(R.id.timeoff_dayamount);
			amountTextView.setTextColor(Color.WHITE);
			unitTextView = (TextView)jobLayout.findViewById(R.id.timeoff_dayunit);
			unitTextView.setTextColor(grayColor);
			amountTextView = (TextView)jobLayout.findViewById(R.id.timeoff_houramount);
			amountTextView.setTextColor(Color.WHITE);
			unitTextView = (TextView)jobLayout.findViewById(R.id.timeoff_hourunit);
			unitTextView.setTextColor(grayColor);
		}
	}
	
	/**
	 * Each FilterItem is built with its bit and its current value in the mask (0 when the bit is
	 * off). A click flips that bit, saves the mask immediately, and resets the adapter so the
	 * checkboxes redraw. The saved value matters because refreshVisibility, run on confirm and on
	 * dismiss, rereads the mask from the setting.
	 */
	private void showDisplayOptions() {
		final ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();
		filterItems.add(new FilterItem(getString(R.string.shifts), 1, (infoDisplayFlags&1)));
		filterItems.add(new FilterItem(getString(R.string.overtime_title), 2, (infoDisplayFlags&2)));
		filterItems.add(new FilterItem(getString(R.string.timeoff), 4, (infoDisplayFlags&4)));
		filterItems.add(new FilterItem(getString(R.string.hoursworked), 8, (infoDisplayFlags&8)));
		filterItems.add(new FilterItem(getString(R.string.paysubsidy), 16, (infoDisplayFlags&0x10)));
		filterItems.add(new FilterItem(getString(R.string.notes), 32, (infoDisplayFlags&0x20)));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.showninfo);

		View v = View.inflate(this, R.layout.dialog_listview, null);
		final ListView listView = (ListView)v.findViewById(R.id.dialog_lv);
		listView.setAdapter(new FilterListAdapter(this, filterItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FilterItem item = filterItems.get(position);
				if(item.value == 0) {
					item.value = item.type;
					infoDisplayFlags = infoDisplayFlags | item.type;
					item.checkBox.setChecked(true);
				} else {
					item.value = 0;
					infoDisplayFlags = infoDisplayFlags & (~item.type);
					item.checkBox.setChecked(false);
				}
				SettingDao.saveValue(StatActivity.this, "STATINFODISPLAY", infoDisplayFlags + "");
				listView.setAdapter(new FilterListAdapter(StatActivity.this, filterItems));
			}
		});

		builder.setView(v);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				refreshVisibility();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				refreshVisibility();
			}
		});
		dialog.show();
	}
	
	/**
	 * Shift pay is the sum of the rates of each day's shift for this job. Subsidy is the sum of
	 * the per-day subsidy in shiftInfos. The total is their sum. All three use the currency symbol
	 * indexed by the cost-unit preference.
	 */
	private void fillPayStats(LinearLayout jobLayout, int workIndex) {
		TextView tv = (TextView)jobLayout.findViewById(R.id.tv_paytitle);
		double amount = 0;
		for(int i=0; i<dayRecords.length; i++) {
			DayCell day = dayRecords[i];
			if(day.shifts[workIndex] != null) {
				amount += findPayRate(payRates, day.shifts[workIndex].shift);
			}
		}
		tv = (TextView)jobLayout.findViewById(R.id.tv_shiftpaytitle);
		tv = (TextView)jobLayout.findViewById(R.id.tv_shiftpay_amount);
		TextView tv2 = (TextView)jobLayout.findViewById(R.id.tv_currency_shiftpay);
		int costUnit = ShiftUtils.getCostUnit(prefs);
		tv2.setText(CalendarConstants.currencySymbols[costUnit]);

		String displayCountry = Locale.getDefault().getDisplayCountry();
		String taiwan = Locale.TAIWAN.getDisplayCountry();
		String amountStr;

		// When the default locale's display country matches Taiwan's, amounts are shown without
		// decimals; otherwise two decimals are used. For example, 1234.5 shows as 1235 or 1234.50,
		// respectively.
		if(taiwan != null && displayCountry.equals(taiwan)) {
			amountStr = String.format("%.0f", amount);
		} else {
			amountStr = String.format("%.2f", amount);
		}

		if(pointSymbol != null && pointSymbol.value.equals(",")) {
			amountStr = amountStr.replace('.', ',');
		}	
		tv.setText(amountStr);
		double subsidy = 0;
		for(int i=0; i<dayRecords.length; i++) {
			DayCell day = dayRecords[i];
			if(day.shiftInfos[workIndex] != null) {
				subsidy += day.shiftInfos[workIndex].subsidy;
			}
		}
		tv = (TextView)jobLayout.findViewById(R.id.tv_subsidytitle);
		tv = (TextView)jobLayout.findViewById(R.id.tv_dailysubsidy_amount);
		tv2 = (TextView)jobLayout.findViewById(R.id.tv_currency_dailysubsidy);
		tv2.setText(CalendarConstants.currencySymbols[costUnit]);

		if(taiwan != null && displayCountry.equals(taiwan)) {
			amountStr = String.format("%.0f", subsidy);
		} else {
			amountStr = String.format("%.2f", subsidy);
		}

		if(pointSymbol != null && pointSymbol.value.equals(",")) {
			amountStr = amountStr.replace('.', ',');
		}

		tv.setText(amountStr);

		tv = (TextView)jobLayout.findViewById(R.id.tv_totaltitle);
		tv = (TextView)jobLayout.findViewById(R.id.tv_total_amount);
		tv2 = (TextView)jobLayout.findViewById(R.id.tv_currency_total);
		tv2.setText(CalendarConstants.currencySymbols[costUnit]);

		if(taiwan != null && displayCountry.equals(taiwan)) {
			amountStr = String.format("%.0f", subsidy + amount);
		} else {
			amountStr = String.format("%.2f", subsidy + amount);
		}

		if(pointSymbol != null && pointSymbol.value.equals(",")) {
			amountStr = amountStr.replace('.', ',');
		}	
		tv.setText(amountStr);

		if(themeId == Constant.BACKGROUND_DARKTHEME) {
			tv = (TextView)jobLayout.findViewById(R.id.tv_paytitle);
			tv.setTextColor(grayColor);

			tv = (TextView)jobLayout.findViewById(R.id.tv_shiftpaytitle);
			tv.setTextColor(grayColor);
			tv = (TextView)jobLayout.findViewById(R.id.tv_shiftpay_amount);
			tv.setTextColor(Color.WHITE);
			tv = (TextView)jobLayout.findViewById(R.id.tv_currency_shiftpay);
			tv.setTextColor(grayColor);

			tv = (TextView)jobLayout.findViewById(R.id.tv_subsidytitle);
			tv.setTextColor(grayColor);
			tv = (TextView)jobLayout.findViewById(R.id.tv_dailysubsidy_amount);
			tv.setTextColor(Color.WHITE);
			tv = (TextView)jobLayout.findViewById(R.id.tv_currency_dailysubsidy);
			tv.setTextColor(grayColor);

			tv = (TextView)jobLayout.findViewById(R.id.tv_totaltitle);
			tv.setTextColor(grayColor);
			tv = (TextView)jobLayout.findViewById(R.id.tv_total_amount);
			tv.setTextColor(Color.WHITE);
			tv = (TextView)jobLayout.findViewById(R.id.tv_currency_total);
			tv.setTextColor(grayColor);		
		}	
	}
	
	/**
	 * Counts days per shift for this job, treating a day with no shift as Constant.SHIFT_REST, so
	 * the counts over all shifts add up to the number of days in the range. The result is stored
	 * in the shiftCounts field for createShiftRow to read.
	 */
	private void fillShiftStats(LinearLayout jobLayout, int workIndex) {
		shiftCounts = new ArrayList<ShiftCount>();
		for(int head=0; head < dayRecords.length; head++) {
			DayCell day = dayRecords[head];
			int shift = Constant.SHIFT_REST;
			if(day.shifts[workIndex] != null) {
				shift = day.shifts[workIndex].shift;
			}
			addShiftCount(shift, shiftCounts);
		}
		
		LinearLayout ll = (LinearLayout)jobLayout.findViewById(R.id.ll_shiftstatlist);
		int layoutId = R.layout.listitem_shiftstat;
		if(themeId == Constant.BACKGROUND_DARKTHEME) {
			layoutId = R.layout.listitem_shiftstat_darktheme;
		}
		
		for(int i=0; i<shiftCounts.size(); i++) {
			ll.addView(createDayRow(shiftCounts.get(i), layoutId));
		}
	}
	
	/**
	 * Must run after fillShiftStats, fillOvertimeStats and fillTimeOffStats for the same job,
	 * because it reads their shiftCounts and overtime/time-off fields. It adds a row for each
	 * defined shift that occurred and then shows worked + overtime − time off.
	 */
	private void fillWorkHoursStats(LinearLayout jobLayout, int workIndex) {
		LinearLayout ll = (LinearLayout)jobLayout.findViewById(R.id.ll_workhourstatlist);
		TextView totalTitle = (TextView)jobLayout.findViewById(R.id.tv_hoursworked_totaltitle);
		TextView totalAmount = (TextView)jobLayout.findViewById(R.id.tv_hoursworked_total);
		TextView totalUnit = (TextView)jobLayout.findViewById(R.id.tv_hoursworked_totalunit);
		int layoutId;
		if(themeId == Constant.BACKGROUND_DARKTHEME) {
			layoutId = R.layout.listitem_shiftstat_darktheme;
			totalTitle.setTextColor(grayColor);
			totalAmount.setTextColor(Color.WHITE);
			totalUnit.setTextColor(grayColor);
		} else {
			layoutId = R.layout.listitem_shiftstat;
		}
		
		ArrayList<ShiftHour> shiftTimes = ShiftHourDao.getShiftHours(this);
		shiftHours = 0;
		shiftMinutes = 0;
		for(int head=0; head < shiftEntries.size(); head++) {
			ShiftEntry shift=shiftEntries.get(head);
			
			ShiftHour time = findShiftTime(shiftTimes, shift.id);
			if(time == null) {
				time = new ShiftHour(shift.id);
			}
			View v = createShiftRow(time, layoutId);
			if(v != null) {
				ll.addView(v);
			}
		}
		
		totalTitle.setText(getString(R.string.hoursworked)+" + "+getString(R.string.overtime_title)+" - "+getString(R.string.timeoff)+":");
		// Hours and minutes are combined separately before normalizing. For example, 40 h 0
		// worked, 2 h 30 overtime and 1 h 45 time off give (41, −15), which is 40.75 hours.
		double totalHours = toDecimalHours(shiftHours+overtimeHours-timeOffHours, shiftMinutes+overtimeMinutes-timeOffMinutes);
		String totalString = String.format("%.2f", totalHours);
		if(pointSymbol != null && pointSymbol.value.equals(",")) {
			totalString = totalString.replace('.', ',');
		}
		totalAmount.setText(totalString);
		totalUnit.setText(totalHours==1?R.string.hourunitsingle:R.string.hourunitmultiple);
	}
	
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasActionBar = false;
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			if(actionBar != null) {
				hasActionBar = true;
				actionBar.setDisplayHomeAsUpEnabled(true);//show back button
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}

		grayColor = Color.parseColor("#888888");
		
		setContentView(R.layout.activity_stat);
		
		prefs = getSharedPreferences("PREF_FILE", MODE_PRIVATE);
		int languageId = prefs.getInt("PREF_LANGUAGE", 0);
		language = ShiftUtils.getLanguageCode(this, languageId);
		dateFormat = prefs.getInt("PREF_DATEFORMAT", 0);
		
		themeId = prefs.getInt("PREF_BACKGROUND", 3);
		
		ShiftUtils.applyOrientation(this, prefs);

		payRates = AllowanceDao.getAllowances(this);
		
		pointSymbol = SettingDao.getByKey(this, "POINT_SYMBOL");
		
		shiftEntries = ShiftEntryDao.getShifts(this);
		
		Intent intent = this.getIntent();
		// Missing extras default to 0; the year and month set the period loaded below, while
		// startDate and endDate bound the days counted.
		year = intent.getIntExtra("EXTRA_YEAR", 0);
		month = intent.getIntExtra("EXTRA_MONTH", 0);
		startDate = intent.getIntExtra("EXTRA_STARTDATE", 0);
		endDate = intent.getIntExtra("EXTRA_ENDDATE", 0);
		
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		
		int firstDay = startDate;
		int lastDay = endDate;
		// daysBetween plus one makes the range inclusive, so a range whose start equals its end
		// still yields one DayCell.
		int dayNum = (int)ShiftUtils.daysBetween(firstDay, lastDay)+1;
		dayRecords = new DayCell[dayNum];
		for(int i=0; i<dayNum; i++) {
			dayRecords[i] = new DayCell();
		}
		
		period = new CalendarState();
		CalendarBuilder builder = new CalendarBuilder();
		// period must be filled before formatDateRange and the date-picker callback read its year
		// and month.
		builder.loadMonthRange(period, prefs, cal);
		builder.fillCalendar(firstDay, dayRecords);
		
		builder.fillShifts(this, dayRecords, firstDay, lastDay, "", Integer.MAX_VALUE);
		
		String timePeriod = ShiftUtils.formatDateRange(this, period, language);
		this.setTitle(timePeriod);
		yearMonthText = (TextView)findViewById(R.id.tv_yearmonth);
		yearMonthText.setText(timePeriod);

		rootScrollView = (ScrollView)findViewById(R.id.rootview);
		ShiftUtils.setBackgroundTheme(rootScrollView, themeId);
		
		bodyLayout = (LinearLayout)findViewById(R.id.ll_statbody);
		TextView tv;
		int shiftsPerDay = prefs.getInt("PREF_SHIFTSPERDAY", 1);
		// One inflated section per job per day; only the first two jobs get a title text.
		jobLayouts = new LinearLayout[shiftsPerDay];
		for(int i=0; i<shiftsPerDay; i++) {
			jobLayouts[i] = (LinearLayout)View.inflate(this, R.layout.activity_stat_onejob, null);
			tv = (TextView)jobLayouts[i].findViewById(R.id.tv_jobtitle);
			if(shiftsPerDay == 1) {
				tv.setVisibility(View.GONE);
			} else {
				if(i == 0) {
					tv.setText(R.string.firstjob);
				} else if(i == 1) {
					tv.setText(R.string.secondjob);
				}
				if(themeId == Constant.BACKGROUND_DARKTHEME) {
					tv.setTextColor(grayColor);
				}
			}
			
			// The order of these calls is required, because later ones read fields set by earlier
			// ones; see fillWorkHoursStats.
			fillShiftStats(jobLayouts[i], i);
			fillPayStats(jobLayouts[i], i);
			fillOvertimeStats(jobLayouts[i], i);
			fillTimeOffStats(jobLayouts[i], i);
			fillWorkHoursStats(jobLayouts[i], i);
			
			bodyLayout.addView(jobLayouts[i]);
		}

		// Visibility is applied before showNotes, so an empty note list stays hidden even when its
		// flag is set.
		refreshVisibility();
		
		showNotes();
		
		startDateButton = (Button)findViewById(R.id.btn_startdate);
		startDateButton.setText(ShiftUtils.formatDate(this, startDate, language, dateFormat));
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerTarget = 1;
				
				CalendarDialog dialog=new CalendarDialog (StatActivity.this, getString(R.string.selectstartdate), dateChangeListener, shiftEntries, Integer.MAX_VALUE);
				dialog.createCalendarDialog(startDate);
			}
		});
		endDateButton = (Button)findViewById(R.id.btn_enddate);
		endDateButton.setText(ShiftUtils.formatDate(this, endDate, language, dateFormat));
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerTarget = 2;
				
				CalendarDialog dialog=new CalendarDialog (StatActivity.this, getString(R.string.selectenddate), dateChangeListener, shiftEntries, Integer.MAX_VALUE);
				dialog.createCalendarDialog(endDate);
			}
		});
		
		arrowLeft = (ImageView)findViewById(R.id.iv_arrowleft);
		arrowLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				moveMonth(-1);
			}
			
		});
		arrowRight = (ImageView)findViewById(R.id.iv_arrowright);
		arrowRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				moveMonth(1);
			}
			
		});
		
		if(themeId == Constant.BACKGROUND_DARKTHEME) {
			tv = (TextView)findViewById(R.id.tv_notetitle);
			tv.setTextColor(grayColor);
			tv = (TextView)findViewById(R.id.tv_startdate);
			tv.setTextColor(grayColor);
			tv = (TextView)findViewById(R.id.tv_enddate);
			tv.setTextColor(grayColor);
			yearMonthText.setTextColor(grayColor);
			arrowLeft.setImageResource(R.drawable.arrow_left_white);
			arrowRight.setImageResource(R.drawable.arrow_right_white);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an action bar, a plain item offers the way back. On API 11 and above, filter and
		// all-notes sit in a submenu shown as an action; below that, only the filter item is
		// added.
		if(hasActionBar==false) {
			menu.addSubMenu(0, returnItemId, 0, R.string.returntopreviouspage);
		}
		if (Build.VERSION.SDK_INT >= 11) {
			SubMenu menuGroup = menu.addSubMenu(R.string.menu);
			menuGroup.add(0, filterItemId, 0, R.string.filter);
			menuGroup.add(0, allNotesItemId, 0, R.string.viewallnotes);
			
			MenuItem menuItem = menuGroup.getItem();
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			menu.addSubMenu(0, filterItemId, 0, R.string.filter);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// With an action bar present, home falls through to the return case and finishes the
			// activity. Without one, home is consumed and nothing happens.
			case android.R.id.home: 
				if(hasActionBar==false) {
					return true;
				}
			case returnItemId:
				finish();
				break;
			case filterItemId:
				showDisplayOptions();
				break;
			case allNotesItemId:
				Intent intent = new Intent();
				intent.setClass(this, AllNotesActivity.class);
				startActivity(intent);
				break;
		}
		return true;
	}
	
	/**
	 * Number of days in the range that one shift id occupied for the job being filled.
	 */
	class ShiftCount {
		int shiftId;
		int count;
		
		ShiftCount(int shiftId, int count) {
			this.shiftId = shiftId;
			this.count = count;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
