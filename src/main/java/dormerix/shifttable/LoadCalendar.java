/*
 * Builds a six-week, 42-cell grid for a shift calendar whose period can begin on any configured
 * day of the month, then fills each cell with shift data and picks its border and label styling.
 * getCalendarInfo must run first: it fills the CalendarInfo fields that setCalendarDay reads.
 * setCalendarDay writes each cell's day, month type and database date, plus currentStartIndex and
 * currentEndIndex, which getDayBackground later reads. resetCalendarReadDB queries shifts between
 * the dates of the first and last cells, so it depends on setCalendarDay having run. getShiftInfo
 * turns a shift code into a label and color, and persists built-in defaults when no customized
 * entry exists.
 */
package dormerix.shifttable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.db.Customized;
import dormerix.shifttable.db.CustomizedDB;
import dormerix.shifttable.db.Shift;
import dormerix.shifttable.db.ShiftDB;

public class LoadCalendar
{
    /**
     * Reads the period start day and week start from preferences with defaults 1 and Sunday. The
     * next month is found with Calendar.add, so December correctly rolls into January of the next
     * year; the second add moves the caller's calendar back by one month.
     */
    public void getCalendarInfo(CalendarInfo cinfo, SharedPreferences pref, Calendar calendar)
    {
        int firstday = pref.getInt(Constant.PREF_FIRSTDAY, 1);
        int weekStart = pref.getInt(Constant.PREF_WEEKSTART, Calendar.SUNDAY);

        cinfo.firstday = firstday;
        cinfo.weekStart = weekStart;
        cinfo.year = calendar.get(Calendar.YEAR);
        cinfo.month = calendar.get(Calendar.MONTH) + 1;        // zero based
        calendar.add(Calendar.MONTH, 1);
        cinfo.nextmonth_year = calendar.get(Calendar.YEAR);
        cinfo.nextmonth_month = calendar.get(Calendar.MONTH) + 1; // zero based
        calendar.add(Calendar.MONTH, -1);
    }

    /**
     * Expects days to hold 42 non-null cells and cinfo to be filled by getCalendarInfo. Cells run
     * in this order: leading cells, the period from firstday to month end, then days 1 to
     * firstday-1 of the next month, then trailing cells up to index 42.
     */
    public void setCalendarDay(Calendar calendar, CalendarInfo cinfo, Day[] days)
    {
        calendar.set(Calendar.DATE, cinfo.firstday);
        calendar.set(Calendar.HOUR_OF_DAY, 1);

        // 依週起始日計算首日所在的起始格
        int startIndex = getFirstDayStartIndex(calendar, cinfo.weekStart);

        int day;
        // Example with Sunday week start and firstday 1, where the month begins on Wednesday (4):
        // startIndex is 3, and a 31-day previous month gives day 31-3+1=29, so cells 0 to 2 hold
        // 29, 30 and 31.
        if (startIndex != 0) {
            calendar.add(Calendar.MONTH, -1);
            int lastDayPrevious = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int startyear = calendar.get(Calendar.YEAR);
            int startmonth = calendar.get(Calendar.MONTH) + 1;

            if (cinfo.firstday == 1) {
                day = lastDayPrevious - startIndex + 1;
            } else {
                // When more days precede firstday than there are leading cells, those cells are
                // earlier days of the current month: with firstday 10 and startIndex 3 they are 7,
                // 8 and 9. Otherwise they start in the previous month: with firstday 2 and
                // startIndex 3 they are 30, 31 and 1.
                if (cinfo.firstday > startIndex) {
                    day = cinfo.firstday - startIndex;
                    startyear = cinfo.year;
                    startmonth = cinfo.month;
                } else {
                    day = lastDayPrevious - startIndex + cinfo.firstday;
                }
            }

            for (int i = 0; i < startIndex; i++) {
                days[i].day = day++;
                days[i].monthtype = Constant.TYPE_PREVIOUS_MONTH;
                days[i].date = Util.getDBDate(startyear, startmonth, days[i].day);

                // The check runs after each cell is written, so the cell after the previous
                // month's last day gets day 1 and the current year and month.
                if (day > lastDayPrevious) {
                    day = 1;
                    startyear = cinfo.year;
                    startmonth = cinfo.month;
                }
            }
            // Moves the calendar back to the current month so getActualMaximum below measures the
            // current month.
            calendar.add(Calendar.MONTH, 1);
        }
        // 本月起始的第一個索引
        cinfo.currentStartIndex = startIndex;
        // 本月的最後一日
        int lastDayCurrent = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (day = cinfo.firstday; day <= lastDayCurrent; day++) {
            days[startIndex++].day = day;
            days[startIndex - 1].monthtype = Constant.TYPE_CURRENT_MONTH_1;
            days[startIndex - 1].date = Util.getDBDate(cinfo.year, cinfo.month, day);
        }

        // A period that starts mid-month continues into the next month up to the day before
        // firstday; those cells are marked as the second part of the current period.
        if (cinfo.firstday != 1) {
            for (day = 1; day < cinfo.firstday; day++) {
                days[startIndex++].day = day;
                days[startIndex - 1].monthtype = Constant.TYPE_CURRENT_MONTH_2;
                days[startIndex - 1].date = Util.getDBDate(cinfo.nextmonth_year, cinfo.nextmonth_month, day);
            }
        }

        // 本月結束的最後一個索引
        cinfo.currentEndIndex = startIndex - 1;

        // 下個月出現時，第一個日期號碼
        day = cinfo.firstday;
        // 下個月出現的年份
        int endyear = cinfo.nextmonth_year;
        // 下個月出現的月份
        int endmonth = cinfo.nextmonth_month;

        // With firstday 1, trailing cells start at day 1 and number at most 14 (a 28-day month
        // starting at cell 0), so the limit of 31 is never reached.
        int actualMaximum = 31;

        // Trailing cells start at firstday of the next month and can pass its end, so the real
        // length of the next month is needed.
        if (cinfo.firstday != 1) {
            calendar.add(Calendar.MONTH, 1);
            actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendar.add(Calendar.MONTH, -1);
        }

        while (startIndex != 42) {
            // Past the next month's end, numbering restarts at 1 in the month after it. For
            // example, firstday 25 with a 28-day next month gives 25, 26, 27, 28, 1, 2 and so on.
            // The month is read via add(2) and restored with add(-2).
            if (day > actualMaximum) {
                day = 1;
                days[startIndex++].day = day++;
                calendar.add(Calendar.MONTH, 2);
                endyear = calendar.get(Calendar.YEAR);
                endmonth = calendar.get(Calendar.MONTH) + 1;
                calendar.add(Calendar.MONTH, -2);
            } else {
                days[startIndex++].day = day++;
            }
            days[startIndex - 1].monthtype = Constant.TYPE_NEXT_MONTH;
            days[startIndex - 1].date = Util.getDBDate(endyear, endmonth, days[startIndex - 1].day);
        }
    }

    /**
     * Returns the column (0 to 6) of the calendar's weekday in a week starting at weekStart. With
     * Monday (2) as week start, a Sunday (1) gives 7-2+1=6.
     */
    private int getFirstDayStartIndex(Calendar calendar, int weekStart)
    {
        int startIndex = 0;
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);

        if (day_of_week > weekStart) {
            startIndex = (day_of_week - weekStart);
        } else if (day_of_week < weekStart) {
            startIndex = 7 - weekStart + day_of_week;
        }
        return startIndex;
    }

    /**
     * Border choice goes in layers: grid top or bottom row, then left or right column, then the
     * four corners, and finally the outline of the current period, which overrides the rest.
     */
    protected int getDayBackground(int index, CalendarInfo cinfo, int calendarstyle) {
        int bgres = R.drawable.border; // 設定內容背景

        // 第一列的週
        if (index < 7) {
            bgres = R.drawable.border_top;
        }
        // 第六列的週
        else if (index >= 35) {
            bgres = R.drawable.border_bottom;
        }

        // 左方框線
        if (index % 7 == 0) {
            bgres = R.drawable.border_left;
        } else if (index % 7 == 6) { // 右邊方框線
            bgres = R.drawable.border_right;
        }

        if (index == 0) {
            bgres = R.drawable.border_lefttop;
        } else if (index == 6) {
            bgres = R.drawable.border_righttop;
        } else if (index == 35) {
            bgres = R.drawable.border_leftbottom;
        } else if (index == 41) {
            bgres = R.drawable.border_rightbottom;
        }

        // Style 2 skips the period outline. Otherwise the start cell and end cell come first, then
        // the last seven cells up to the end, then the first seven from the start. A cell in both
        // ranges gets the bottom-row border.
        if (calendarstyle != 2) {
            if (index == cinfo.currentStartIndex) {
                // 本月起始日在第一列的最後一格
                if (index == 6)
                    bgres = R.drawable.border_lefttopright;
                else
                    bgres = R.drawable.border_lefttop;
            } else if (index == cinfo.currentEndIndex) {
                // 本月最後一個日子是該列的起始格
                if (index % 7 == 0)
                    bgres = R.drawable.border_leftbottomright;
                else
                    bgres = R.drawable.border_rightbottom;
            } else if (index >= cinfo.currentEndIndex - 6) {
                // 本月的最後一週
                if (index % 7 == 0)
                    bgres = R.drawable.border_leftbottom;
                else if (index % 7 == 6)
                    bgres = R.drawable.border_rightbottom;
                else
                    bgres = R.drawable.border_bottom;
            } else if (index <= cinfo.currentStartIndex + 6) {
                // 本月的第一週
                if (index % 7 == 0)
                    bgres = R.drawable.border_lefttop;
                else if (index % 7 == 6)
                    bgres = R.drawable.border_righttop;
                else
                    bgres = R.drawable.border_top;
            }
        }

        return bgres;
    }

    /**
     * Holds the header title, the column indexes of Saturday and Sunday, the weekend text color
     * and today's database date.
     */
    class UIContent
    {
        String caneldartitle;
        int   saturday;
        int   sunday;
        int   weekendColor;
        int   todaydate;
    }

    protected UIContent getUIContent(Context context, CalendarInfo cinfo, String nickname, SharedPreferences pref) {
        UIContent uicontent = new UIContent();

        String calendartitle = Util.getYearMonthString(context, cinfo);
        // nickname must not be null; an empty one leaves the title unchanged.
        if (nickname.length() > 0) {
            calendartitle += " (" + nickname + ")";
        }
        uicontent.caneldartitle = calendartitle;

        // Column indexes for weekend days: a Sunday start gives Saturday 6 and Sunday 7, wrapped
        // to 0; a Monday start gives 5 and 6.
        int saturday = 7 - cinfo.weekStart;
        int sunday = saturday + 1;
        if (sunday == 7)
            sunday = 0;

        int deffontcolor = pref.getInt(Constant.PREF_FONTCOLOR, Color.BLACK);
        // The weekend color falls back to the font color, which itself falls back to black.
        int weekendColor = pref.getInt(Constant.PREF_WEEKENDCOLOR, deffontcolor);

        uicontent.saturday = saturday;
        uicontent.sunday = sunday;
        uicontent.weekendColor = weekendColor;
        uicontent.todaydate = Util.getTodayDBDate();
        return uicontent;
    }

    /**
     * Linear search over all cells; returns -1 when no cell has the date.
     */
    private static int getDateIndex(Day[] days, int date)
    {
        for (int i = 0; i < days.length; i++) {
            if (days[i].date == date) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every cell is first reset to a rest day with empty values, so cells that have no stored
     * record do not keep data from a previous month.
     */
    public void resetCalendarReadDB(Context context, CalendarInfo cinfo, Day[] days, String userid) {

        for (int i = 0; i < 42; i++) {
            days[i].shift = Constant.SHIFT_REST;
            days[i].sid = 0;
            days[i].txtcolor = Color.BLACK;
            days[i].overtime = 0.0;
            days[i].timeoff = 0.0;
            days[i].note = "";
            days[i].allowance = 0.0;
        }

        // Read record from database again
        // 讀取資料庫
        ArrayList<Shift> shiftlist = ShiftDB.getShiftsByDurationandUserID(context, days[0].date, days[41].date, userid);
        for (int i = 0; i < shiftlist.size(); i++) {
            Shift shift = shiftlist.get(i);
            // Relies on each returned shift date lying inside the grid's range, which the query
            // bounds by the first and last cell dates.
            int index = getDateIndex(days, shift.date);
            days[index].shift = shift.shift;
            days[index].overtime = shift.overtime;
            days[index].timeoff = shift.timeoff;
            days[index].note = shift.note;
            days[index].allowance = shift.allowance;
            days[index].txtcolor = shift.txtcolor;
            days[index].sid = shift.sid;
        }
    }

    class ShiftInfo
    {
        String shift;
        String color;
    }

    /**
     * A rest day uses restStr on translucent white. A customized entry supplies the name and
     * color. Otherwise codes 1 to 4 get built-in names and colors, and any other code is shown as
     * "?" plus its number.
     */
    protected ShiftInfo getShiftInfo(Context context, int shift, ArrayList<Customized> customizedlist, String restStr, boolean widget)
    {
        ShiftInfo shiftinfo = new ShiftInfo();

        if (shift == Constant.SHIFT_REST) {
            shiftinfo.color = "#A0FFFFFF";
            shiftinfo.shift = restStr;
        } else {
            Customized customized = Util.getCustomized(customizedlist, shift);
            if (customized != null) {
                shiftinfo.color = customized.color;
                // For built-in codes shown in a widget, substring(3) drops the "#" and the two
                // alpha digits of a "#AARRGGBB" color, so "#5000FFFF" becomes "#A000FFFF".
                if (shift < Constant.SHIFT_CUSTOMIZED_FIRST && widget) {
                    shiftinfo.color = "#A0" + customized.color.substring(3);
                }
                shiftinfo.shift = customized.name;
            } else {
                if (shift == 1) {
                    shiftinfo.shift = context.getString(R.string.shift_day);
                    shiftinfo.color = "#5000FFFF";
                } else if (shift == 2) {
                    shiftinfo.shift = context.getString(R.string.shift_night);
                    shiftinfo.color = "#509A32CD";
                } else if (shift == 3) {
                    shiftinfo.shift = context.getString(R.string.shift_later);
                    shiftinfo.color = "#50CD8500";
                } else if (shift == 4) {
                    shiftinfo.shift = context.getString(R.string.shift_graveyard);
                    shiftinfo.color = "#509A32CD";
                } else {
                    shiftinfo.shift = "?" + shift;
                    shiftinfo.color = "#A0FFFFFF";
                }
                // Saves the fallback name and color as a customized record for this code.
                CustomizedDB.storeRecord(context, shiftinfo.shift, shiftinfo.color, shift, 1);
            }
        }
        return shiftinfo;
    }
}
