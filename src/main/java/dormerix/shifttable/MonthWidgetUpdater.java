/*
 * Renders a six-week, 42-cell month grid into home-screen widget RemoteViews, using helpers
 * inherited from CalendarBuilder. updateMonthHeader writes each cell's day number, border, weekend
 * and today styling, then stores the chosen text color and size back into each DayCell.
 * updateMonthGrid reads those stored values to build one child row per shift, colour backgrounds
 * and set the asterisk, holiday and payday icons and click intents. Because of that hand-off, the
 * header method must run before the grid method on the same DayCell array.
 */
package dormerix.shifttable;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.database.HolidayEntry;
import dormerix.shifttable.database.HolidayEntryDao;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftEntry;

/**
 * Month grid renderer for widget display.
 */
public class MonthWidgetUpdater extends CalendarBuilder {

    /**
     * Applies background color to widget view.
     *
     * @param rv widget view
     * @param bg background color
     *
     * @return void
     */
    private void applyBackground(RemoteViews rv, String bg) {
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
        // otherwise. The same colour goes to both the day number and the shift container so the
        // cell reads as one block.
        int c = Color.parseColor(bg);
        rv.setInt(R.id.tv_day, "setBackgroundColor", c);
        rv.setInt(R.id.ll_shifts, "setBackgroundColor", c);
    }

    /**
     * Updates full month grid in widget.
     * Build shift/asterisk/holiday/payday widget grid.
     *
     * @param ctx          context
     * @param sp           shared preferences
     * @param state        shown month info
     * @param dayCells     day cells
     * @param entries      shift entries
     * @param dayViews     day cell views
     *
     * @return void
     */
    @SuppressLint("NewApi")
    public void updateMonthGrid(final Context ctx, final SharedPreferences sp, final CalendarState state, final DayCell[] dayCells, final ArrayList<ShiftEntry> entries, final RemoteViews[] dayViews) {
        // The grid always spans indices 0 to 41, so dayCells must hold at least 42 entries; the
        // first and last dates bound the range that fillShifts loads.
        final int firstDateInt = dayCells[0].date;
        final int lastDateInt = dayCells[41].date;
        // The count fillShifts returns sets how many shift rows each cell gets, and every
        // dayCells[i].shifts array must have at least that many slots.
        final int shiftCount = fillShifts(ctx, dayCells, firstDateInt, lastDateInt, "", Integer.MAX_VALUE);
        // When this preference is true, rest days show an empty label instead of the localized
        // rest text.
        final boolean offShift = sp.getBoolean("PREF_OFFSHIFT", false);
        final String offLabel;
        if (offShift) {
            offLabel = "";
        } else {
            offLabel = ctx.getString(R.string.shift_rest);
        }
        final Setting offColorSetting = SettingDao.getByKey(ctx, "OFFBGCOLOR");
        final String offColor;
        if (offColorSetting != null) {
            // Keeps the stored colour's RGB part and forces alpha A0; for example "#FF123456"
            // becomes "#A0123456". The stored value needs at least three characters or substring
            // throws.
            offColor = "#A0" + offColorSetting.value.substring(3);
        } else {
            offColor = "#A0FFFFFF";
        }
        // Maps the size preference linearly: the default 1 gives 20, and 2 gives 26.
        final int fontSize = sp.getInt("PREF_ASTERISKSIZE", 1) * 6 + 14;
        final int fontColor = sp.getInt("PREF_ASTERISKCOLOR", Color.BLACK);

        final int calendarStyle = sp.getInt("PREF_CALENDARSTYLE", 2);
        final int holidayPref = sp.getInt("PREF_HOLIDAY", 0);
        final int paydaySymbol = sp.getInt("PREF_PAYDAYSYMBOL", ShiftUtils.isUkLocale());
        final String language = ShiftUtils.getLanguageCode(ctx, sp.getInt("PREF_LANGUAGE", 0));
        final boolean is24Hour = ShiftUtils.use24HourClock(ctx, language);
        final int paydayIconResId = getCurrencyIcon(paydaySymbol);
        // The default depends on screen type: 1 on tablets, 0 otherwise. A value of 0 later hides
        // every shift-time row.
        final int shiftTime = sp.getInt("PREF_SHIFTTIME", (ShiftUtils.isTabletScreen(ctx) ? 1 : 0));
        final int paydayCount = 2;
        // Each of the two payday slots holds three ints, passed in order to matchesRepeatRule for
        // every visible date.
        final int[][] paydaySettings = new int[paydayCount][3];
        for (int i = 0; i < paydayCount; i++) {
            paydaySettings[i] = ShiftUtils.getPaydayConfig(ctx, i);
        }

        // check if don't show second shift on OFF shift days
        final Setting vDontShowSecondShift = SettingDao.getByKey(ctx, "DONTSHOWSECONDOFF");
        boolean dontShowSecond = false;
        if (vDontShowSecondShift != null) {
            try {
                // Only the stored value 2 enables hiding; a non-numeric value is swallowed and
                // leaves the flag false.
                if (Integer.parseInt(vDontShowSecondShift.value) == 2)
                    dontShowSecond = true;
            } catch (Exception e) {
            }
        }

        // fill each day cell
        for (int i = 0; i < dayCells.length; i++) {
            final int dateInt = dayCells[i].date;
            // The day of month is the last two decimal digits of the cell's date value.
            final int dayOfMonthInt = dateInt % 100;
            final RemoteViews[] shiftViews = new RemoteViews[shiftCount];

            // Clears old shift rows first; otherwise each widget refresh would append another set
            // to the same cell.
            dayViews[i].removeAllViews(R.id.ll_shifts);

            // create shift childs
            for (int ii = 0; ii < shiftCount; ii++) {
                shiftViews[ii] = new RemoteViews(ctx.getPackageName(), R.layout.calendar_column_oneshift);
                dayViews[i].addView(R.id.ll_shifts, shiftViews[ii]);
            }

            // hide the special day image
            dayViews[i].setInt(R.id.iv_specialday, "setVisibility", View.GONE);

            // A cell counts as current if it belongs to either of two month types; the click
            // intent below uses state.year/month for type 1 and nextYear/nextMonth otherwise.
            final boolean thisMonth = dayCells[i].monthType == Constant.TYPE_CURRENT_MONTH_1 || dayCells[i].monthType == Constant.TYPE_CURRENT_MONTH_2;
            final int shiftTextSize = dayCells[i].shiftTextSize;
            int textSizeDrop = 0;
            // Two rows shrink text by 2, and out-of-month cells drop a further 2: with a base size
            // of 16, that is 14 in month and 12 outside.
            if (shiftCount == 2)
                textSizeDrop = 2;

            if (thisMonth) {
                boolean firstColorSet = false;
                int firstShiftColor = Color.TRANSPARENT;
                // The colour and size read here were stored by updateMonthHeader, so calling this
                // method first would apply stale or unset values.
                for (int ii = 0; ii < shiftViews.length; ii++) {

                    // default text color and size
                    shiftViews[ii].setTextColor(R.id.tv_shift, dayCells[i].cellTextColor);
                    shiftViews[ii].setTextColor(R.id.tv_shifttime, dayCells[i].cellTextColor);
                    shiftViews[ii].setFloat(R.id.tv_shift, "setTextSize", shiftTextSize - textSizeDrop);

                    // shift color
                    if (dayCells[i].shifts[ii] != null) {
                        int columnColor = dayCells[i].shifts[ii].textColor;
                        // Black is treated as "no custom colour", so those rows keep the cell's
                        // header-derived colour and never tint the day number.
                        if (columnColor != Color.BLACK) {
                            shiftViews[ii].setTextColor(R.id.tv_shift, columnColor);
                            shiftViews[ii].setTextColor(R.id.tv_shifttime, columnColor);
                            if (ii == 0) {
                                firstShiftColor = columnColor;
                                firstColorSet = true;
                            }
                        }
                    }
                }

                // change day number color to the 1st shift color if there is only 1 shift
                if (firstColorSet == true && shiftCount == 1)
                    dayViews[i].setTextColor(R.id.tv_day, firstShiftColor);

                // The asterisk is only styled and shown when hasShiftData reports data for the
                // cell; it is hidden otherwise.
                if (hasShiftData(dayCells[i])) {
                    // asterisk
                    if (Build.VERSION.SDK_INT >= 16) {
                        // API 16 and up can set the size explicitly in SP; older versions fall
                        // back to the reflective setTextSize call with a plain float.
                        dayViews[i].setTextViewTextSize(R.id.tv_asterisk, TypedValue.COMPLEX_UNIT_SP, fontSize);
                    } else {
                        dayViews[i].setFloat(R.id.tv_asterisk, "setTextSize", fontSize);
                    }
                    dayViews[i].setTextColor(R.id.tv_asterisk, fontColor);
                    dayViews[i].setInt(R.id.tv_asterisk, "setVisibility", View.VISIBLE);
                } else {
                    dayViews[i].setInt(R.id.tv_asterisk, "setVisibility", View.GONE);
                }

                // show/hide holiday
                if (holidayPref != 1) {
                    // A preference value of 1 turns holiday icons off. Any holiday entry shows the
                    // holiday image; the Christmas check runs afterwards, so its tree image
                    // replaces it.
                    final ArrayList<HolidayEntry> holidays = HolidayEntryDao.getHolidayEntries(ctx, dayCells[i].date);
                    if (holidays.size() > 0) {
                        dayViews[i].setInt(R.id.iv_specialday, "setVisibility", View.VISIBLE);
                        dayViews[i].setImageViewResource(R.id.iv_specialday, R.drawable.holiday);
                    }
                    if (isChristmas(holidays, dayCells[i].date, language)) {
                        dayViews[i].setInt(R.id.iv_specialday, "setVisibility", View.VISIBLE);
                        dayViews[i].setImageViewResource(R.id.iv_specialday, R.drawable.tree);
                    }
                }


                // show/hide payday
                boolean isPayday = false;
                // A day is a payday if any of its shifts has specialId 1 or if either repeat rule
                // matches the date; the first hit ends each loop.
                for (int ii = 0; ii < shiftCount; ii++) {
                    if (dayCells[i].shifts[ii] != null && dayCells[i].shifts[ii].specialId == 1) {
                        isPayday = true;
                        break;
                    }
                }
                for (int ii = 0; ii < paydayCount; ii++) {
                    if (ShiftUtils.matchesRepeatRule(dayCells[i].date, paydaySettings[ii][0], paydaySettings[ii][1],
                            paydaySettings[ii][2])) {
                        isPayday = true;
                        break;
                    }
                }
                if (isPayday) {
                    dayViews[i].setInt(R.id.iv_payday, "setVisibility", View.VISIBLE);
                    dayViews[i].setImageViewResource(R.id.iv_payday, paydayIconResId);
                }

                // All day cells use request code 0 with FLAG_UPDATE_CURRENT. Giving each a
                // distinct action string built from year, month and day keeps their PendingIntents
                // separate, because extras alone do not distinguish intents.
                final Intent dayIntent = new Intent();
                dayIntent.setClass(ctx, MainActivity.class);
                int month = 0;
                if (dayCells[i].monthType == Constant.TYPE_CURRENT_MONTH_1) {
                    dayIntent.setAction(state.year + "_" + state.month + "_" + dayOfMonthInt);
                    dayIntent.putExtra("EXTRA_YEAR", state.year);
                    month = state.month;
                } else {
                    dayIntent.setAction(state.nextYear + "_" + state.nextMonth + "_" + dayOfMonthInt);
                    dayIntent.putExtra("EXTRA_YEAR", state.nextYear);
                    month = state.nextMonth;
                }
                dayIntent.putExtra("EXTRA_MONTH", month);
                dayIntent.putExtra("EXTRA_DAY", dayOfMonthInt);
                PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, dayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                dayViews[i].setOnClickPendingIntent(R.id.rl_day, contentIntent);
            } else {

                // not this month

                // shift
                for (int ii = 0; ii < shiftViews.length; ii++) {
                    // Out-of-month rows are drawn grey and 2 units smaller than current-month
                    // rows.
                    shiftViews[ii].setFloat(R.id.tv_shift, "setTextSize", shiftTextSize - textSizeDrop - 2);
                    shiftViews[ii].setTextColor(R.id.tv_shift, Color.GRAY);
                    shiftViews[ii].setTextColor(R.id.tv_shifttime, Color.GRAY);
                }

                // background
                applyBackground(dayViews[i], "#00000000");
            }

            for (int ii = 0; ii < shiftCount; ii++) {

                // label of this shift, or the off label when there is none
                final ShiftLabel label;
                // A missing shift or SHIFT_REST falls to the else branch, which shows offLabel on
                // offColor with no time range.
                if (dayCells[i].shifts[ii] != null && dayCells[i].shifts[ii].shift != Constant.SHIFT_REST) {
                    label = buildShiftLabel(ctx, dayCells[i].shifts[ii].shift, entries, offLabel, true, language, is24Hour,
                            offColor);
                } else {

                    label = new ShiftLabel();
                    label.color = offColor;
                    label.name = offLabel;
                    label.timeRange = "";
                }

                // background color
                if (thisMonth) {
                    // With one shift, the label colour fills the whole cell. With several, the day
                    // number gets a fixed translucent white and each shift row gets its own
                    // colour.
                    if (shiftCount == 1) {
                        applyBackground(dayViews[i], label.color);
                    } else {

                        int sbkg = Color.parseColor("#A0FFFFFF");
                        dayViews[i].setInt(R.id.tv_day, "setBackgroundColor", sbkg);
                        shiftViews[ii].setInt(R.id.tv_shift, "setBackgroundColor", Color.parseColor(label.color));
                    }
                } else {
                    // Out-of-month cells stay transparent whatever the shift colour is.
                    if (shiftCount == 1)
                        applyBackground(dayViews[i], "#00000000");
                    else
                        shiftViews[ii].setInt(R.id.tv_shift, "setBackgroundColor", Color.TRANSPARENT);
                }

                // text
                shiftViews[ii].setTextViewText(R.id.tv_shift, label.name);
                // When the DONTSHOWSECONDOFF flag is set, the second row's text is blanked if that
                // slot is empty or a rest shift; the time text is still set next.
                if (dontShowSecond && ii == 1 && (dayCells[i].shifts[1] == null || dayCells[i].shifts[1].shift == Constant.SHIFT_REST)) {
                    shiftViews[ii].setTextViewText(R.id.tv_shift, "");
                }
                shiftViews[ii].setTextViewText(R.id.tv_shifttime, label.timeRange);

                // shift time
                if (shiftTime == 0) {
                    // Shift-time mode 0 blanks and collapses the time row after the label text was
                    // written.
                    shiftViews[ii].setTextViewText(R.id.tv_shifttime, "");
                    shiftViews[ii].setInt(R.id.tv_shifttime, "setVisibility", View.GONE);
                }

                // calendar style
                if (!thisMonth && (calendarStyle == 0 || calendarStyle == 3)) {
                    // Calendar styles 0 and 3 hide all shift text for days outside the shown
                    // month.
                    shiftViews[ii].setTextViewText(R.id.tv_shift, "");
                    shiftViews[ii].setTextViewText(R.id.tv_shifttime, "");
                    shiftViews[ii].setInt(R.id.tv_shifttime, "setVisibility", View.GONE);
                }
            }
        }
    }

    /**
     * Sets the month title and the day numbers of the widget.
     *
     * @param ctx     context
     * @param rv      widget view
     * @param state         shown month info
     * @param sp            shared preferences
     * @param todayCalendar calendar instance
     * @param dayCells      day cells
     * @param dayViews      day cell views
     *
     * @return void
     */
    public void updateMonthHeader(final Context ctx, final RemoteViews rv, final CalendarState state, final SharedPreferences sp, final Calendar todayCalendar, final DayCell[] dayCells, final RemoteViews[] dayViews) {
        // The header supplies weekendFlags, weekendColor and todayDate, which the loop below uses.
        final MonthHeader header = buildMonthHeader(ctx, state, "", sp);
        rv.setTextViewText(R.id.tv_yearmonth, ShiftUtils.formatDateRange(ctx, state, ShiftUtils.getLanguageCode(ctx, sp.getInt("PREF_LANGUAGE", 0))));

        // Day numbers default to 16 and drop to 14 when the font-size preference is 2.
        int dayFontSize = 16;
        if (sp.getInt("PREF_FONTSIZE", 1) == 2)
            dayFontSize = 14;
        final int calendarStyle = sp.getInt("PREF_CALENDARSTYLE", 1);
        final int fontColor = sp.getInt("PREF_FONTCOLOR", Color.BLACK);

        // Each i % 7 is a weekday column, which is why weekendFlags is indexed that way.
        for (int i = 0; i < 42; i++) {

            final int dayOfMonthInt = dayCells[i].date % 100;
            dayViews[i].setTextViewText(R.id.tv_day, "" + dayOfMonthInt);

            final boolean thisMonth = dayCells[i].monthType == Constant.TYPE_CURRENT_MONTH_1 || dayCells[i].monthType == Constant.TYPE_CURRENT_MONTH_2;

            // calendar style
            dayViews[i].setInt(R.id.rl_day, "setBackgroundResource", getBorderDrawable(i, state, calendarStyle));

            int txtColor;
            if (thisMonth) {
                // shift title size
                dayViews[i].setFloat(R.id.tv_day, "setTextSize", dayFontSize);
                txtColor = fontColor;
                dayViews[i].setTextColor(R.id.tv_day, txtColor);
                final boolean weekend = header.weekendFlags[i % 7];
                if (weekend) {
                    dayViews[i].setTextColor(R.id.tv_day, header.weekendColor);
                    txtColor = header.weekendColor;
                }
            } else {

                // Style 3 also blanks out-of-month day numbers. The background is cleared for
                // every style except CALENDAR_PRENEXT_BORDER, which keeps the border drawable set
                // above.
                if (calendarStyle == 3)
                    dayViews[i].setTextViewText(R.id.tv_day, "");
                if (calendarStyle != Constant.CALENDAR_PRENEXT_BORDER) {
                    dayViews[i].setInt(R.id.rl_day, "setBackgroundColor", Color.TRANSPARENT);
                }

                // shift title size
                dayViews[i].setFloat(R.id.tv_day, "setTextSize", dayFontSize - 2);
                dayViews[i].setTextColor(R.id.tv_day, Color.GRAY);
                txtColor = Color.GRAY;
            }

            // today marker
            if (dayCells[i].date == header.todayDate) {
                // The default is 3. Circle styles draw a coloured circle, and every style except
                // CIRCLE_ONLY also turns the number red.
                final int todayIndicator = sp.getInt("PREF_TODAYSTYLE", 3);

                if (todayIndicator == Constant.TODAYSTYLE_CIRCLE || todayIndicator == Constant.TODAYSTYLE_CIRCLE_ONLY) {
                    final int todayCicle = sp.getInt("PREF_TODAYCICLE", 0);
                    // Values 0 to 3 of the circle preference pick a colour; any other value keeps
                    // the blue default.
                    int imageId = R.drawable.todayblue;
                    switch (todayCicle) {
                        case 0:
                            imageId = R.drawable.todayblue;
                            break;
                        case 1:
                            imageId = R.drawable.todayorange;
                            break;
                        case 2:
                            imageId = R.drawable.todaygreen;
                            break;
                        case 3:
                            imageId = R.drawable.todayred;
                            break;
                    }
                    dayViews[i].setImageViewResource(R.id.iv_today, imageId);
                    dayViews[i].setInt(R.id.iv_today, "setVisibility", View.VISIBLE);
                }
                if (todayIndicator != Constant.TODAYSTYLE_CIRCLE_ONLY) {
                    dayViews[i].setTextColor(R.id.tv_day, Color.RED);
                    txtColor = Color.RED;
                }
            }
            // These stored values feed updateMonthGrid, which uses them as the default shift text
            // colour and base size for the cell.
            dayCells[i].cellTextColor = txtColor;
            dayCells[i].shiftTextSize = dayFontSize;
        }
    }

}
