/*
 * Builds the data behind a six-week month grid of day cells: fillMonthCells or fillCalendar assign
 * a date key to each cell, then fillShifts puts shift records and their notes into each cell's two
 * slots, with pattern-generated shifts laid down first and stored shifts written over them.
 * loadMonthRange fills the CalendarState fields (first day, week start, this and next month) that
 * fillMonthCells, applyWeekend and getBorderDrawable read, so it has to run before them.
 * fillMonthCells also records where the current period starts and ends in the grid, and
 * getBorderDrawable uses those indexes to outline that block.
 */
package dormerix.shifttable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.database.AutoRepeat;
import dormerix.shifttable.database.AutoRepeatDao;
import dormerix.shifttable.database.HolidayEntry;
import dormerix.shifttable.database.Location;
import dormerix.shifttable.database.NoteDao;
import dormerix.shifttable.database.PatternData;
import dormerix.shifttable.database.PatternDao;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftEntryDao;
import dormerix.shifttable.database.ShiftEntry;
import dormerix.shifttable.database.ShiftRecord;
import dormerix.shifttable.shiftpattern.PatternCalculator;
import dormerix.shifttable.shiftpattern.PatternItem;

public class CalendarBuilder {

	/**
	 * Display text and colour for one shift type, as returned by buildShiftLabel.
	 */
	class ShiftLabel {
		String name;
		String color;
		String timeRange;
	}

	/**
	 * Title line, weekend columns and today's date key for a month view; weekendFlags is indexed
	 * by display column, not by weekday.
	 */
	class MonthHeader {
		String title;
		boolean[] weekendFlags;
		int weekendColor;
		int todayDate;
	}

	/**
	 * Applies each auto-repeat pattern by working out where the first cell falls in the repeating
	 * item table and stepping one item per cell; a later repeat with the same job overwrites an
	 * earlier one. Returns the largest cid seen, never less than 1.
	 */
	private int fillPatterns(Context context, DayCell[] dayCells) {
		int i;
		int j;
		int max = 1;
		ArrayList<AutoRepeat> autoRepeats = AutoRepeatDao.getAll(context);

		for (i = 0; i < autoRepeats.size(); ++i) {
			AutoRepeat listElem = autoRepeats.get(i);
			if (listElem.cid > max) {
				max = listElem.cid;
			}
			PatternData patData = PatternDao.getByPid(context, listElem.pid);

			ArrayList<PatternItem> items = PatternCalculator.getInstance().getItems(context, patData, true);
			long days = ShiftUtils.daysBetween(patData.startDate, dayCells[0].date);
			int tableSize = items.size();

			for (j = 0; j < dayCells.length; ++j, ++days) {
				// Cells before the pattern start give a negative day count, so the remainder is
				// shifted back into range: with 4 items and days = -1, index becomes -1 + 4 = 3.
				int index = (int) (days % tableSize);
				if ( index < 0 ) {
					index += tableSize;
				}
				dayCells[j].shifts[patData.job-1] = new ShiftRecord(items.get(index).shift, patData.job);
			}
		}
		return max;
	}

	/**
	 * @param cal
	 * @param firstDayOfWeek - in Calendar.DAY_OF_WEEK numbering: Sun-1, Mon-2, ..., Sat-7
	 * @return number of cells before the day of cal in a week starting at firstDayOfWeek
	 */
	private int weekdayOffset(Calendar cal, int firstDayOfWeek) {
		// Calendar.DAY_OF_WEEK - Sun-1, Mon-2, Tue-3, Wed-4, Thu-5, Fri-6, Sat-7
		// Using calendar weekday to adjust
		int weekday = cal.get(Calendar.DAY_OF_WEEK);
		// Example with a Monday-first week (2): a Sunday (1) wraps to 1 + 7 - 2 = 6 cells, a
		// Wednesday (4) gives 2.
		if (weekday > firstDayOfWeek) {
			return weekday - firstDayOfWeek;
		} else if (weekday < firstDayOfWeek) {
			// wraps around the end of the week
			return weekday + (7 - firstDayOfWeek);
		} else {
			return 0;
		}
	}

	/**
	 * Writes consecutive date keys from startDay to the end of cal's month into cells from
	 * startIndex on, relying on keys within one month differing by one per day. Returns the next
	 * free index, or -1 once the array is full, which is the signal fillCalendar stops on.
	 */
	private int fillDates(Calendar cal, DayCell[] dayCells, int startDay, int startIndex) {
		int totalDays = cal.getActualMaximum(Calendar.DATE);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int first = ShiftUtils.toDateKey(year, month, startDay);
		int last = ShiftUtils.toDateKey(year, month, totalDays);
		while (first <= last) {
			if (startIndex >= dayCells.length) {
				return -1;
			}
			dayCells[startIndex].date = first;
			++first;
			++startIndex;
		}
		return startIndex;
	}

	/**
	 * Linear scan for the cell holding a date key; -1 when no cell has it.
	 */
	private static int findCellIndex(DayCell[] dayCells, int date) {
		for (int i = 0; i < dayCells.length; ++i) {
			if (dayCells[i].date == date) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A time of -1 means unset; with only a start the result ends in a dash, with only an end it
	 * begins with one, and with neither it is empty.
	 */
	private String formatTimeRange(Context ctx, int startTime, int endTime, boolean has24HourView) {
		if (startTime == -1 && endTime == -1) {
			return "";
		}
		String timeRange = "";
		if (startTime != -1) {
			timeRange = ShiftUtils.formatTimeValue(startTime, has24HourView);
		}
		timeRange += "-";
		if (endTime != -1) {
			timeRange += ShiftUtils.formatTimeValue(endTime, has24HourView);
		}
		return timeRange;
	}

	private void applyWeekend(Context context, MonthHeader header, CalendarState cursor) {
		Setting weekendSetting = SettingDao.getByKey(context, "WEEKEND");
		// Bit i of the code stands for Calendar.DAY_OF_WEEK value i + 1, so the default marks the
		// first and last weekday values; an unparsable setting keeps this default.
		int weekendCode = 0b1000001;

		if (weekendSetting != null) {
			try {
				weekendCode = Integer.parseInt(weekendSetting.value);
			} catch (Exception ignored) {
			}
		}

		header.weekendFlags = new boolean[7];
		int[] weekdayFlags = {0b0000001, 0b0000010, 0b0000100, 0b0001000, 0b0010000, 0b0100000, 0b1000000};

		for (int dow = 0; dow < 7; ++dow) {
			// Maps a weekday to its display column: with weekStart 2, dow 0 (DAY_OF_WEEK 1) gives
			// -1, wrapped to column 6.
			int col = dow + 1 - cursor.weekStart;
			if (col < 0) {
				col += 7;
			}
			if ((weekdayFlags[dow] & weekendCode) != 0) {
				header.weekendFlags[col] = true;
			} else {
				header.weekendFlags[col] = false;
			}
		}
	}

	/**
	 * True when either slot carries overtime, time off or a non-empty note; empty slots are
	 * skipped.
	 */
	public static boolean hasShiftData(DayCell cell) {
		for (int slot = 0; slot < 2; ++slot) {
			Location slotData = cell.shiftInfos[slot];
			if (slotData == null) {
				continue;
			}
			if (slotData.overtime != 0) {
				return true;
			}
			if (slotData.timeOff != 0) {
				return true;
			}
			if (slotData.note != null && slotData.note.length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Codes 1 to 17 map to specific icons; any other value, including 0, gets the default icon.
	 */
	protected int getCurrencyIcon(int currencyType) {
		switch (currencyType) {
		case 1:
			return R.drawable.currency_pound;
		case 2:
			return R.drawable.currency_euro;
		case 3:
			return R.drawable.currency_rm;
		case 4:
			return R.drawable.currency_ft;
		case 5:
			return R.drawable.currency_uah;
		case 6:
			return R.drawable.currency_pln;
		case 7:
			return R.drawable.currency_inr;
		case 8:
			return R.drawable.currency_zar;
		case 9:
			return R.drawable.currency_czk;
		case 10:
			return R.drawable.currency_rp;
		case 11:
			return R.drawable.currency_ruble;
		case 12:
			return R.drawable.currency_lei;
		case 13:
			return R.drawable.currency_br;
		case 14:
			return R.drawable.currency_kr;
		case 15:
			return R.drawable.currency_aed;
		case 16:
			return R.drawable.currency_bhd;
		case 17:
			return R.drawable.currency_rs;
		default:
			return R.drawable.currency_payday;
		}
	}

	/**
	 * Picks a border for a cell in the 42-cell, seven-column grid: first by row, then by column,
	 * then the four corners override both.
	 */
	protected int getBorderDrawable(int index, CalendarState cursor, int calendarStyle) {
		int drawable = R.drawable.border_bottom;
		if (index < 7) {
			drawable = R.drawable.border_top;
		}
		else if (index >= 35) {
			drawable = R.drawable.border_bottom;
		}
		else {
			drawable = R.drawable.border;
		}
		if (index % 7 == 0) {
			drawable = R.drawable.border_left;
		} else if (index % 7 == 6) {
			drawable = R.drawable.border_right;
		}
		if (index == 0) {
			drawable = R.drawable.border_lefttop;
		} else if (index == 6) {
			drawable = R.drawable.border_righttop;
		} else if (index == 35) {
			drawable = R.drawable.border_leftbottom;
		} else if (index == 41) {
			drawable = R.drawable.border_rightbottom;
		}
		if (calendarStyle == Constant.CALENDAR_PRENEXT_BORDER) {
			return drawable;
		}
		// With other styles the border outlines only the current period, from cursor.firstIndex to
		// cursor.lastIndex; the first index is at most 6, so index 6 here means the period starts
		// in the last column and the cell needs left, top and right edges.
		if (index == cursor.firstIndex) {
			if (index == 6) {
				drawable = R.drawable.border_lefttopright;
			} else {
				drawable = R.drawable.border_lefttop;
			}
		} else if (index == cursor.lastIndex) {
			if (index%7 == 0) {
				drawable = R.drawable.border_leftbottomright;
			} else {
				drawable = R.drawable.border_rightbottom;
			}
		} else if (index >= cursor.lastIndex-6) {
			if (index%7 == 0) {
				drawable = R.drawable.border_leftbottom;
			} else if (index%7 == 6) {
				drawable = R.drawable.border_rightbottom;
			} else {
				drawable = R.drawable.border_bottom;
			}
		} else if (index <= cursor.firstIndex+6) {
			if (index%7 == 0) {
				drawable = R.drawable.border_lefttop;
			} else if (index%7 == 6) {
				drawable = R.drawable.border_righttop;
			} else {
				drawable = R.drawable.border_top;
			}
		}
		return drawable;
	}

	/**
	 * Clears both slots of every cell, lays down auto-repeat patterns only when userId is empty,
	 * then writes stored shifts over them. Returns the number of slot rows the caller should show.
	 */
	public int fillShifts(Context context, DayCell[] dayCells, int firstDate, int lastDate,
						  String userId, int categoryId) {
		int i;
		int maxRow = 1;

		for (i = 0; i < dayCells.length; ++i) {
			for (int j = 0; j < 2; ++j) {
				dayCells[i].shifts[j] = null;
				dayCells[i].shiftInfos[j] = null;
			}
		}

		if (userId.length() == 0) {
			maxRow = fillPatterns(context, dayCells);
		}

		ArrayList<ShiftRecord> shiftList = ShiftDao.getShiftsInRange(context, firstDate, lastDate, userId);
		for (i = 0; i < shiftList.size(); ++i) {
			ShiftRecord listElem = shiftList.get(i);
			// Integer.MAX_VALUE means no category filter; otherwise only that category is kept and
			// always placed in slot 0, which is why maxRow is forced back to 1.
			if (categoryId != Integer.MAX_VALUE && listElem.categoryId != categoryId) {
				continue;
			}
			if (listElem.categoryId > maxRow) {
				maxRow = listElem.categoryId;
			}
			int cellIndex = findCellIndex(dayCells, listElem.date);
			if (categoryId != Integer.MAX_VALUE) {
				dayCells[cellIndex].shifts[0] = new ShiftRecord(listElem);
				dayCells[cellIndex].shiftInfos[0] = NoteDao.getByShiftId(context, listElem.shiftId);
				maxRow = 1;
			} else {
				// Without a filter the category number picks the slot, so categories 1 and 2 go to
				// slots 0 and 1.
				dayCells[cellIndex].shifts[listElem.categoryId - 1] = new ShiftRecord(listElem);
				dayCells[cellIndex].shiftInfos[listElem.categoryId - 1] =
						NoteDao.getByShiftId(context, listElem.shiftId);
			}
		}
		return maxRow;
	}

	/**
	 * Looks up the shift type; when it is missing, builds a fallback name and colour and saves it
	 * as a new entry so later lookups find it.
	 */
	protected ShiftLabel buildShiftLabel(Context ctx, int shiftType, ArrayList<ShiftEntry> shiftEntries,
										 String offLabel, boolean forWidget, String language, boolean is24HourView, String offColor) {
		ShiftLabel label = new ShiftLabel();
		ShiftEntry shType = ShiftUtils.findShiftTypeById(shiftEntries, shiftType);
		if (shType != null) {
			label.color = shType.color;
			if (shiftType < Constant.SHIFT_CUSTOMIZED_FIRST) {
				if (forWidget) {
					// For built-in types shown in a widget the colour's two alpha digits are
					// replaced: "#50112233" becomes "#A0112233".
					label.color = "#A0" + shType.color.substring(3);
				}
			}
			label.name = shType.name;

			label.timeRange = formatTimeRange(ctx, shType.startTime, shType.endTime, is24HourView);
		} else {
			if (shiftType == 1) {
				label.name = ctx.getString(R.string.shift_day);
				label.color = "#5000FFFF";
			} else if (shiftType == 2) {
				label.name = ctx.getString(R.string.shift_night);
				label.color = "#509A32CD";
			} else if (shiftType == 3) {
				label.name = ctx.getString(R.string.shift_later);
				label.color = "#50CD8500";
			} else if (shiftType == 4) {
				label.name = ctx.getString(R.string.shift_graveyard);
				label.color = "#509A32CD";
			} else {
				label.name = "?" + shiftType;
				label.color = "#A0FFFFFF";
			}
			label.timeRange = "";

			// Saved with start and end times of -1, matching the empty time range set above.
			ShiftEntryDao.saveShift(ctx, label.name, label.color, shiftType, 1, -1, -1, Integer.MAX_VALUE);
		}
		return label;
	}

	/**
	 * The weekend colour falls back to the font colour, which itself falls back to black.
	 */
	protected MonthHeader buildMonthHeader(Context ctx, CalendarState cursor, String calendarTitle,
										   SharedPreferences sp) {
		MonthHeader header = new MonthHeader();
		String monthLabel = ShiftUtils.formatDateRange(ctx, cursor, ShiftUtils.getLanguageCode(ctx,
			sp.getInt("PREF_LANGUAGE", 0)));
		if (calendarTitle.length() > 0) {
			header.title = monthLabel + " (" + calendarTitle + ")";
		} else {
			header.title = monthLabel;
		}

		applyWeekend(ctx, header, cursor);

		int defaultFg = sp.getInt("PREF_FONTCOLOR", Color.BLACK);
		header.weekendColor = sp.getInt("PREF_WEEKENDCOLOR", defaultFg);

		header.todayDate = ShiftUtils.getTodayKey();
		return header;
	}

	/**
	 * Fills every cell with consecutive dates starting at startDate, rolling into the next month
	 * each time fillDates reaches a month's end, until fillDates reports the array is full.
	 */
	public void fillCalendar(int startDate, DayCell[] dayCells) {
		int[] parts = ShiftUtils.splitDateKey(startDate);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, parts[0]);
		cal.set(Calendar.MONTH, parts[1] - 1);
		cal.set(Calendar.DATE, parts[2]);
		cal.set(Calendar.HOUR_OF_DAY, 1);

		int day = parts[2];
		int index = 0;
		while ((index = fillDates(cal, dayCells, day, index)) != -1) {
			cal.set(Calendar.DATE, 1);
			cal.add(Calendar.MONTH, 1);
			day = 1;
		}
	}

	/**
	 * Fills all 42 cells: leading filler cells up to the weekday column of cursor.firstDay, the
	 * current period, then trailing cells, and sets cursor.firstIndex and cursor.lastIndex around
	 * the period.
	 */
	public void fillMonthCells(Calendar cal, CalendarState cursor, DayCell[] dayCells) {
		cal.set(Calendar.DATE, cursor.firstDay);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		int i = 0;
		{
			int wod = weekdayOffset(cal, cursor.weekStart);
			if (wod != 0) {
				cal.add(Calendar.MONTH, -1); // move to previous month
				int daysPrevMonth = cal.getActualMaximum(Calendar.DATE);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 1;
				int startDate;
				// Leading cells take the days just before firstDay. With firstDay 1, wod 3 and a
				// 30-day previous month they are 28, 29, 30; with firstDay 15 and wod 3 they are
				// 12 to 14 of the current month, though still marked as previous-month cells.
				if (cursor.firstDay == 1) {
					startDate = daysPrevMonth - wod + 1;
				} else {
					if (cursor.firstDay > wod) {
						startDate = cursor.firstDay - wod;
						year = cursor.year;
						month = cursor.month;
					} else {
						startDate = daysPrevMonth - wod + cursor.firstDay;
					}
				}
				while (i < wod) {
					dayCells[i].monthType = Constant.TYPE_PREVIOUS_MONTH;
					dayCells[i].date = ShiftUtils.toDateKey(year, month, startDate);
					++startDate;
					++i;
					if (startDate > daysPrevMonth) {
						startDate = 1;
						year = cursor.year;
						month = cursor.month;
					}
				}
				cal.add(Calendar.MONTH, 1); // return to current month
			}
			cursor.firstIndex = wod;
		}

		int daysCurrMonth = cal.getActualMaximum(Calendar.DATE);
		int date = cursor.firstDay;
		while (date <= daysCurrMonth) {
			dayCells[i].monthType = Constant.TYPE_CURRENT_MONTH_1;
			dayCells[i].date = ShiftUtils.toDateKey(cursor.year, cursor.month, date);
			++date;
			++i;
		}

		// A period that starts mid-month runs on into the next month up to the day before
		// firstDay.
		if (cursor.firstDay != 1) {
			int nextFirst = 1;
			while (nextFirst < cursor.firstDay) {
				dayCells[i].monthType = Constant.TYPE_CURRENT_MONTH_2;
				dayCells[i].date = ShiftUtils.toDateKey(cursor.nextYear, cursor.nextMonth, nextFirst);
				++nextFirst;
				++i;
			}
		}
		cursor.lastIndex = i - 1;

		int nextYear = cursor.nextYear;
		int nextMonth = cursor.nextMonth;
		// When periods start on day 1 the trailing cells begin at day 1 of the next month and
		// never reach 31, so this limit is never hit; otherwise they continue from firstDay to the
		// end of the next month and then into the month after.
		int days2Month = 31;
		if (cursor.firstDay != 1) {
			cal.add(Calendar.MONTH, 1);
			days2Month = cal.getActualMaximum(Calendar.DATE);
			cal.add(Calendar.MONTH, -1);
		}
		date = cursor.firstDay;
		while (i != 42) {
			if (date > days2Month) {
				cal.add(Calendar.MONTH, 2);
				nextYear = cal.get(Calendar.YEAR);
				nextMonth = cal.get(Calendar.MONTH) + 1;
				cal.add(Calendar.MONTH, -2);
				date = 1;
			}
			dayCells[i].monthType = Constant.TYPE_NEXT_MONTH;
			dayCells[i].date = ShiftUtils.toDateKey(nextYear, nextMonth, date);
			++date;
			++i;
		}
	}

	/**
	 * Sets cursor fields from preferences and cal, leaving cal on its original month. Type 1 marks
	 * calendar-month periods and type 2 periods starting on another day.
	 */
	public void loadMonthRange(CalendarState cursor, SharedPreferences sp, Calendar cal) {
		cursor.firstDay = sp.getInt("PREF_FIRSTDAY", 1);
		cursor.weekStart = sp.getInt("PREF_WEEKSTART", Calendar.SUNDAY);

		cursor.year = cal.get(Calendar.YEAR);
		cursor.month = cal.get(Calendar.MONTH) + 1;

		cal.add(Calendar.MONTH, 1);
		cursor.nextYear = cal.get(Calendar.YEAR);
		cursor.nextMonth = cal.get(Calendar.MONTH) + 1;
		cal.add(Calendar.MONTH, -1);
		cursor.type = cursor.firstDay == 1 ? 1 : 2;
	}

	/**
	 * Only one fixed date key can pass; for other languages it then needs a holiday whose name
	 * contains either of the two marker strings.
	 */
	protected boolean isChristmas(ArrayList<HolidayEntry> holidayList, int date, String language) {
		if (date != 20151225) {
			return false;
		}
		// Always treat Dec. 25 2015 as Christmas for zh language
		if (language.equalsIgnoreCase("zh")) {
			return true;
		}
		for (int i = 0; i < holidayList.size(); ++i) {
			HolidayEntry holElem = holidayList.get(i);
			if (holElem.name.contains("Christmas")) {
				return true;
			}
			if (holElem.name.contains("聖誕")) {
				return true;
			}
		}
		return false;
	}

}
