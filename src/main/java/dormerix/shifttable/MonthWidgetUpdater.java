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

import dormerix.shifttable.database.Holiday2;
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
     * @param today        shown month info
     * @param txtMonthBits day cells
     * @param entries      shift entries
     * @param mrv          day cell views
     *
     * @return void
     */
    @SuppressLint("NewApi")
    public void updateMonthGrid(final Context ctx, final SharedPreferences sp, final CalendarState today, final DayCell[] txtMonthBits, final ArrayList<ShiftEntry> entries, final RemoteViews[] mrv) {
        final int firstDateInt = txtMonthBits[0].date;
        final int lastDateInt = txtMonthBits[41].date;
        final int shiftCount = fillShifts(ctx, txtMonthBits, firstDateInt, lastDateInt, "", Integer.MAX_VALUE);
        final boolean offShift = sp.getBoolean("PREF_OFFSHIFT", false);
        final String dontShowOffShfit;
        if (offShift) {
            dontShowOffShfit = "";
        } else {
            dontShowOffShfit = ctx.getString(R.string.shift_rest);
        }
        final Setting vOffLight = SettingDao.getByKey(ctx, "OFFBGCOLOR");
        final String offColor;
        if (vOffLight != null) {
            offColor = "#A0" + vOffLight.value.substring(3);
        } else {
            offColor = "#A0FFFFFF";
        }
        final int fontSize = sp.getInt("PREF_ASTERISKSIZE", 1) * 6 + 14;
        final int fontColor = sp.getInt("PREF_ASTERISKCOLOR", Color.BLACK);

        final int fontStyle = sp.getInt("PREF_CALENDARSTYLE", 2);
        final int holidayPref = sp.getInt("PREF_HOLIDAY", 0);
        final int debitOption = sp.getInt("PREF_PAYDAYSYMBOL", ShiftUtils.isUkLocale());
        final String language = ShiftUtils.getLanguageCode(ctx, sp.getInt("PREF_LANGUAGE", 0));
        final boolean is24Hour = ShiftUtils.use24HourClock(ctx, language);
        final int paydayIconResId = getCurrencyIcon(debitOption);
        final int shiftTime = sp.getInt("PREF_SHIFTTIME", (ShiftUtils.isTabletScreen(ctx) ? 1 : 0));
        final int paydayCount = 2;
        final int[][] paydaySettings = new int[paydayCount][3];
        for (int i = 0; i < paydayCount; i++) {
            paydaySettings[i] = ShiftUtils.getPaydayConfig(ctx, i);
        }

        // check if don't show second shift on OFF shift days
        final Setting vDontShowSecondShift = SettingDao.getByKey(ctx, "DONTSHOWSECONDOFF");
        boolean dontShowSecond = false;
        if (vDontShowSecondShift != null) {
            try {
                if (Integer.parseInt(vDontShowSecondShift.value) == 2)
                    dontShowSecond = true;
            } catch (Exception e) {
            }
        }

        // fill each day cell
        for (int i = 0; i < txtMonthBits.length; i++) {
            final int dateInt = txtMonthBits[i].date;
            final int dayOfMonthInt = dateInt % 100;
            final RemoteViews[] lrv = new RemoteViews[shiftCount];

            mrv[i].removeAllViews(R.id.ll_shifts);

            // create shift childs
            for (int ii = 0; ii < shiftCount; ii++) {
                lrv[ii] = new RemoteViews(ctx.getPackageName(), R.layout.calendar_column_oneshift);
                mrv[i].addView(R.id.ll_shifts, lrv[ii]);
            }

            // hide the special day image
            mrv[i].setInt(R.id.iv_specialday, "setVisibility", View.GONE);

            final boolean thisMonth = txtMonthBits[i].monthType == 1 || txtMonthBits[i].monthType == 3;
            final int asteriskCount = txtMonthBits[i].shiftTextSize;
            int HCount = 0;
            if (shiftCount == 2)
                HCount = 2;

            if (thisMonth) {
                boolean HColorSet = false;
                int firstshiftcolor = Color.TRANSPARENT;
                for (int ii = 0; ii < lrv.length; ii++) {

                    // default text color and size
                    lrv[ii].setTextColor(R.id.tv_shift, txtMonthBits[i].cellTextColor);
                    lrv[ii].setTextColor(R.id.tv_shifttime, txtMonthBits[i].cellTextColor);
                    lrv[ii].setFloat(R.id.tv_shift, "setTextSize", asteriskCount - HCount);

                    // shift color
                    if (txtMonthBits[i].shifts[ii] != null) {
                        int columnColor = txtMonthBits[i].shifts[ii].textColor;
                        if (columnColor != Color.BLACK) {
                            lrv[ii].setTextColor(R.id.tv_shift, columnColor);
                            lrv[ii].setTextColor(R.id.tv_shifttime, columnColor);
                            if (ii == 0) {
                                firstshiftcolor = columnColor;
                                HColorSet = true;
                            }
                        }
                    }
                }

                // change day number color to the 1st shift color if there is only 1 shift
                if (HColorSet == true && shiftCount == 1)
                    mrv[i].setTextColor(R.id.tv_day, firstshiftcolor);

                if (hasShiftData(txtMonthBits[i])) {
                    // asterisk
                    if (Build.VERSION.SDK_INT >= 16) {
                        mrv[i].setTextViewTextSize(R.id.tv_asterisk, TypedValue.COMPLEX_UNIT_SP, fontSize);
                    } else {
                        mrv[i].setFloat(R.id.tv_asterisk, "setTextSize", fontSize);
                    }
                    mrv[i].setTextColor(R.id.tv_asterisk, fontColor);
                    mrv[i].setInt(R.id.tv_asterisk, "setVisibility", View.VISIBLE);
                } else {
                    mrv[i].setInt(R.id.tv_asterisk, "setVisibility", View.GONE);
                }

                // show/hide holiday
                if (holidayPref != 1) {
                    final ArrayList<Holiday2> l = HolidayEntryDao.getHolidayEntries(ctx, txtMonthBits[i].date);
                    if (l.size() > 0) {
                        mrv[i].setInt(R.id.iv_specialday, "setVisibility", View.VISIBLE);
                        mrv[i].setImageViewResource(R.id.iv_specialday, R.drawable.holiday);
                    }
                    if (isChristmas(l, txtMonthBits[i].date, language)) {
                        mrv[i].setInt(R.id.iv_specialday, "setVisibility", View.VISIBLE);
                        mrv[i].setImageViewResource(R.id.iv_specialday, R.drawable.tree);
                    }
                }


                // show/hide payday
                boolean okP2 = false;
                for (int ii = 0; ii < shiftCount; ii++) {
                    if (txtMonthBits[i].shifts[ii] != null && txtMonthBits[i].shifts[ii].specialId == 1) {
                        okP2 = true;
                        break;
                    }
                }
                for (int ii = 0; ii < paydayCount; ii++) {
                    if (ShiftUtils.matchesRepeatRule(txtMonthBits[i].date, paydaySettings[ii][0], paydaySettings[ii][1],
                            paydaySettings[ii][2])) {
                        okP2 = true;
                        break;
                    }
                }
                if (okP2) {
                    mrv[i].setInt(R.id.iv_payday, "setVisibility", View.VISIBLE);
                    mrv[i].setImageViewResource(R.id.iv_payday, paydayIconResId);
                }

                final Intent ii = new Intent();
                ii.setClass(ctx, MainActivity.class);
                int month = 0;
                if (txtMonthBits[i].monthType == 1) {
                    ii.setAction(today.year + "_" + today.month + "_" + dayOfMonthInt);
                    ii.putExtra("EXTRA_YEAR", today.year);
                    month = today.month;
                } else {
                    ii.setAction(today.nextYear + "_" + today.nextMonth + "_" + dayOfMonthInt);
                    ii.putExtra("EXTRA_YEAR", today.nextYear);
                    month = today.nextMonth;
                }
                ii.putExtra("EXTRA_MONTH", month);
                ii.putExtra("EXTRA_DAY", dayOfMonthInt);
                PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, ii, PendingIntent.FLAG_UPDATE_CURRENT);
                mrv[i].setOnClickPendingIntent(R.id.rl_day, contentIntent);
            } else {

                // not this month

                // shift
                for (int ii = 0; ii < lrv.length; ii++) {
                    lrv[ii].setFloat(R.id.tv_shift, "setTextSize", asteriskCount - HCount - 2);
                    lrv[ii].setTextColor(R.id.tv_shift, Color.GRAY);
                    lrv[ii].setTextColor(R.id.tv_shifttime, Color.GRAY);
                }

                // background
                applyBackground(mrv[i], "#00000000");
            }

            for (int ii = 0; ii < shiftCount; ii++) {

                // label of this shift, or the off label when there is none
                final ShiftLabel l;
                if (txtMonthBits[i].shifts[ii] != null && txtMonthBits[i].shifts[ii].shift != 5) {
                    l = buildShiftLabel(ctx, txtMonthBits[i].shifts[ii].shift, entries, dontShowOffShfit, true, language, is24Hour,
                            offColor);
                } else {

                    l = new ShiftLabel();
                    l.color = offColor;
                    l.name = dontShowOffShfit;
                    l.timeRange = "";
                }

                // background color
                if (thisMonth) {
                    if (shiftCount == 1) {
                        applyBackground(mrv[i], l.color);
                    } else {

                        int sbkg = Color.parseColor("#A0FFFFFF");
                        mrv[i].setInt(R.id.tv_day, "setBackgroundColor", sbkg);
                        lrv[ii].setInt(R.id.tv_shift, "setBackgroundColor", Color.parseColor(l.color));
                    }
                } else {
                    if (shiftCount == 1)
                        applyBackground(mrv[i], "#00000000");
                    else
                        lrv[ii].setInt(R.id.tv_shift, "setBackgroundColor", Color.TRANSPARENT);
                }

                // text
                lrv[ii].setTextViewText(R.id.tv_shift, l.name);
                if (dontShowSecond && ii == 1 && (txtMonthBits[i].shifts[1] == null || txtMonthBits[i].shifts[1].shift == 5)) {
                    lrv[ii].setTextViewText(R.id.tv_shift, "");
                }
                lrv[ii].setTextViewText(R.id.tv_shifttime, l.timeRange);

                // shift time
                if (shiftTime == 0) {
                    lrv[ii].setTextViewText(R.id.tv_shifttime, "");
                    lrv[ii].setInt(R.id.tv_shifttime, "setVisibility", View.GONE);
                }

                // calendar style
                if (!thisMonth && (fontStyle == 0 || fontStyle == 3)) {
                    lrv[ii].setTextViewText(R.id.tv_shift, "");
                    lrv[ii].setTextViewText(R.id.tv_shifttime, "");
                    lrv[ii].setInt(R.id.tv_shifttime, "setVisibility", View.GONE);
                }
            }
        }
    }

    /**
     * Sets the month title and the day numbers of the widget.
     *
     * @param ctx     context
     * @param rv      widget view
     * @param today   shown month info
     * @param sp      shared preferences
     * @param c       calendar instance
     * @param mBits   day cells
     * @param hiddens day cell views
     *
     * @return void
     */
    public void updateMonthHeader(final Context ctx, final RemoteViews rv, final CalendarState today, final SharedPreferences sp, final Calendar c, final DayCell[] mBits, final RemoteViews[] hiddens) {
        final String sunString = "";
        final MonthHeader h = buildMonthHeader(ctx, today, sunString, sp);
        rv.setTextViewText(R.id.tv_yearmonth, ShiftUtils.formatDateRange(ctx, today, ShiftUtils.getLanguageCode(ctx, sp.getInt("PREF_LANGUAGE", 0))));

        int h0Fontsize = 16;
        if (sp.getInt("PREF_FONTSIZE", 1) == 2)
            h0Fontsize = 14;
        final int fontStyle = sp.getInt("PREF_CALENDARSTYLE", 1);
        final int fontColor = sp.getInt("PREF_FONTCOLOR", Color.BLACK);

        for (int i = 0; i < 42; i++) {

            final int dayOfMonthInt = mBits[i].date % 100;
            hiddens[i].setTextViewText(R.id.tv_day, "" + dayOfMonthInt);

            final boolean thisMonth = mBits[i].monthType == 1 || mBits[i].monthType == 3;

            // calendar style
            hiddens[i].setInt(R.id.rl_day, "setBackgroundResource", getBorderDrawable(i, today, fontStyle));

            int txtColor;
            if (thisMonth) {
                // shift title size
                hiddens[i].setFloat(R.id.tv_day, "setTextSize", h0Fontsize);
                txtColor = fontColor;
                hiddens[i].setTextColor(R.id.tv_day, txtColor);
                final boolean holiday = h.weekendFlags[i % 7];
                if (holiday) {
                    hiddens[i].setTextColor(R.id.tv_day, h.weekendColor);
                    txtColor = h.weekendColor;
                }
            } else {

                if (fontStyle == 3)
                    hiddens[i].setTextViewText(R.id.tv_day, "");
                if (fontStyle != 2) {
                    hiddens[i].setInt(R.id.rl_day, "setBackgroundColor", Color.TRANSPARENT);
                }

                // shift title size
                hiddens[i].setFloat(R.id.tv_day, "setTextSize", h0Fontsize - 2);
                hiddens[i].setTextColor(R.id.tv_day, Color.GRAY);
                txtColor = Color.GRAY;
            }

            // today marker
            if (mBits[i].date == h.todayDate) {
                final int todayIndicator = sp.getInt("PREF_TODAYSTYLE", 3);

                if (todayIndicator == 3 || todayIndicator == 4) {
                    final int todayCicle = sp.getInt("PREF_TODAYCICLE", 0);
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
                    hiddens[i].setImageViewResource(R.id.iv_today, imageId);
                    hiddens[i].setInt(R.id.iv_today, "setVisibility", View.VISIBLE);
                }
                if (todayIndicator != 4) {
                    hiddens[i].setTextColor(R.id.tv_day, Color.RED);
                    txtColor = Color.RED;
                }
            }
            mBits[i].cellTextColor = txtColor;
            mBits[i].shiftTextSize = h0Fontsize;
        }
    }

}
