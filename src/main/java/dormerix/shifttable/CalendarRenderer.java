package dormerix.shifttable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.database.HolidayEntry;
import dormerix.shifttable.database.HolidayEntryDao;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftEntry;

public class CalendarRenderer extends CalendarBuilder {
    // Applies today highlight style
    private void applyTodayStyle(SharedPreferences pref, DayCell dcell, Animation anim) {
        // The TODAYSTYLE_NONE check returns before the red colouring below, so that style leaves
        // today's colours unchanged.
        int todaystyle = pref.getInt("PREF_TODAYSTYLE", 3);
        if (todaystyle == Constant.TODAYSTYLE_NONE) return;
        if (todaystyle == Constant.TODAYSTYLE_BLINK) {
            if (anim != null) dcell.dateText.startAnimation(anim);
        } else if (todaystyle == Constant.TODAYSTYLE_CIRCLE || todaystyle == Constant.TODAYSTYLE_CIRCLE_ONLY) {
            // Only 1, 2 and 3 choose orange, green and red; any other value, including the default
            // 0, gives blue.
            int todaycicle = pref.getInt("PREF_TODAYCICLE", 0);
            if (todaycicle == 1) {
                dcell.topIcon.setImageResource(R.drawable.todayorange);
            } else if (todaycicle == 2) {
                dcell.topIcon.setImageResource(R.drawable.todaygreen);
            } else if (todaycicle == 3) {
                dcell.topIcon.setImageResource(R.drawable.todayred);
            } else {
                dcell.topIcon.setImageResource(R.drawable.todayblue);
            }
            dcell.topIcon.setVisibility(View.VISIBLE);
        }
        // Every style except CIRCLE_ONLY turns the date red, including BLINK. cellTextColor is set
        // too, so shift texts take red later in fillCalendar unless a non-black shift colour
        // replaces it.
        if (todaystyle != Constant.TODAYSTYLE_CIRCLE_ONLY) {
            dcell.dateText.setTextColor(Color.RED);
            dcell.cellTextColor = Color.RED;
        }
    }

    // Returns date/week text sizes
    private int[] getColumnTextSizes(int fontsize, boolean is_mainmonth_colors, boolean is_calendar_portrait) {
        // Index 0 is the date size and index 1 the shift text size. Only main-month cells with
        // is_calendar_portrait false get the larger pair, e.g. fontsize 3 gives 24/20 instead of
        // 18/14. Any fontsize other than 2 or 3 uses the default branch.
        int[] text_sizes = new int[2];
        if (fontsize == 2) {
            if (is_mainmonth_colors && !is_calendar_portrait) {
                text_sizes[0] = 18; text_sizes[1] = 14;
            } else {
                text_sizes[0] = 16; text_sizes[1] = 12;
            }
        } else if (fontsize == 3) {
            if (is_mainmonth_colors && !is_calendar_portrait) {
                text_sizes[0] = 24; text_sizes[1] = 20;
            } else {
                text_sizes[0] = 18; text_sizes[1] = 14;
            }
        } else {
            if (is_mainmonth_colors && !is_calendar_portrait) {
                text_sizes[0] = 20; text_sizes[1] = 16;
            } else {
                text_sizes[0] = 18; text_sizes[1] = 14;
            }
        }
        return text_sizes;
    }

    // Set shift texts
    public int fillCalendar(Context context, SharedPreferences pref, DayCell[] drcells,
                            ArrayList<ShiftEntry> itemslist, String userId, int categoryId) {
        // Check and set max column count
        int calcol = fillShifts(context, drcells, drcells[0].date, drcells[41].date, userId, categoryId);

        // Check day off 2nd shift setting
        Setting days_2ndshift = SettingDao.getByKey(context, "DONTSHOWSECONDOFF");
        // drcells must hold at least 42 cells, since cells 0 and 41 bound the range given to
        // fillShifts. Only a stored value of exactly 2 hides the second column; a missing or
        // non-numeric value leaves it shown.
        boolean hideSecondOff = false;
        if (days_2ndshift != null) { // DB has entry
            try {
                hideSecondOff = (Integer.parseInt(days_2ndshift.value) == 2);
            } catch (Exception e) {
                // Invalid value, keep default
            }
        }

        // Handle day off 2nd shift and remove all views before adding children
        for (int d = 0; d < drcells.length; d++) {
            LinearLayout ls = drcells[d].shiftLayout;
            // Cells are reused across redraws, so old columns are cleared first or they would pile
            // up.
            ls.removeAllViews();
            for (int c = 0; c < calcol; c++) {
                View v = View.inflate(context, R.layout.calendar_column_oneshift, null);
                // With hideSecondOff, column 1 is left out when it holds no shift or a rest shift
                // and has no info. Such a cell then has fewer children than calcol.
                if (hideSecondOff && c == 1) {
                    if ((drcells[d].shifts[1] != null && drcells[d].shifts[1].shift != Constant.SHIFT_REST)
                            || drcells[d].shiftInfos[1] != null) {
                        ls.addView(v);
                        continue;
                    } else {
                        continue;
                    }
                }
                ls.addView(v);
            }
        }

        // With OFF shift?
        boolean with_offshift = pref.getBoolean("PREF_OFFSHIFT", false);
        // When PREF_OFFSHIFT is on, off days get an empty label rather than the rest string.
        String offLabel = with_offshift ? "" : context.getString(R.string.shift_rest);

        // OFF shift background color
        Setting offbkcolor_ent = SettingDao.getByKey(context, "OFFBGCOLOR");
        // Assumes the stored colour has a leading "#" plus two alpha digits, and replaces that
        // alpha with A0, e.g. "#FF336699" becomes "#A0336699".
        String offColor = (offbkcolor_ent != null) ?
                "#A0" + offbkcolor_ent.value.substring(3) : "#A0FFFFFF";

        // Asterisk sign text size and color
        int asterisksize = pref.getInt("PREF_ASTERISKSIZE", 1);
        // For example, size 0 gives 14, the default 1 gives 20, and 2 gives 26.
        int asteriskTextSize = 14 + asterisksize * 6; // set min text size 14, step 6 points
        int asteriskColor = pref.getInt("PREF_ASTERISKCOLOR", Color.BLACK);

        // Calendar style
        int calendarstyle = pref.getInt("PREF_CALENDARSTYLE", 2);

        // Selected option:  0 - show, 1 - hide
        int holidaysymbol = pref.getInt("PREF_HOLIDAY", 0);

        // Payday Symbol option
        int paydaysymbol = pref.getInt("PREF_PAYDAYSYMBOL",
                ShiftUtils.isUkLocale());

        // Get current language code
        String languagecode = ShiftUtils.getLanguageCode(context,
                pref.getInt("PREF_LANGUAGE", 0));

        // Is current language with 12 or 24-hour format clock?
        boolean is_24hourformat = ShiftUtils.use24HourClock(context, languagecode);

        // Use payday icon based on paydaysymbol
        int payday_icon = getCurrencyIcon(paydaysymbol);

        // With shift times?
        int withtimes = pref.getInt("PREF_SHIFTTIME",
                ShiftUtils.isTabletScreen(context) ? 1 : 0);

        // Get repeated payday settings
        int[][] paydayRules = new int[2][3];
        // Two repeating payday rules, each read as three ints for matchesRepeatRule.
        for (int idx = 0; idx < 2; idx++) {
            paydayRules[idx] = ShiftUtils.getPaydayConfig(context, idx);
        }

        // Is in fixed minimum font sized?
        Setting fixedfontsize = SettingDao.getByKey(context, "NSHIFTSFIXEDFONTSIZE");
        boolean cali_smalldatefont = false;
        if (fixedfontsize != null) {
            try {
                // Any positive value keeps the font from shrinking for two columns below; a
                // missing or non-numeric value leaves it off.
                cali_smalldatefont = (Integer.parseInt(fixedfontsize.value) > 0);
            } catch (Exception e) {
                // Invalid value, keep default
            }
        }

        for (int i = 0; i < drcells.length; i++) {
            // Initial holiday icons and shift symbols
            drcells[i].rightIcon.setVisibility(View.GONE);

            // In main month?
            boolean is_mainmonth = (drcells[i].monthType == Constant.TYPE_CURRENT_MONTH_1 || drcells[i].monthType == Constant.TYPE_CURRENT_MONTH_2);

            // Only apply for main month day date
            if (userId.length() == 0 && is_mainmonth) {
                // This block only runs for main-month cells when userId is empty; other cells get
                // none of these decorations.
                int rcolor; // return color
                int mcolor = 0; // main color
                boolean mcolor_inited = false; // main color is inited?
                // Iterate thru available shift columns
                for (int n = 0; n < drcells[i].shiftLayout.getChildCount(); n++) {
                    // Null means no shift for that column
                    if (drcells[i].shifts[n] != null) {
                        // Get this shift's color
                        rcolor = drcells[i].shifts[n].textColor;
                        // Not black?
                        if (rcolor != Color.BLACK) {
                            // Set shift return color into DayCell
                            drcells[i].cellTextColor = rcolor;
                            // Every non-black column overwrites cellTextColor, so the last one
                            // wins, but only column 0 sets the colour used for the date.
                            if (n == 0) {
                                // 1st column is main shift
                                mcolor = rcolor;
                                mcolor_inited = true;
                            }
                        }
                    }
                }

                if (mcolor_inited) {
                    // Apply to main column
                    // Set shift color only while one shift displayed
                    if (calcol == 1) {
                        // The date takes the main shift colour only when one column is shown.
                        drcells[i].dateText.setTextColor(mcolor);
                    }
                }

                // Switch for holiday icon
                if (holidaysymbol != 1) {
                    // Is this a holiday?
                    ArrayList<HolidayEntry> holidaylist = HolidayEntryDao.getHolidayEntries(context, drcells[i].date);
                    if (holidaylist.size() > 0) {
                        drcells[i].rightIcon.setImageResource(R.drawable.holiday);
                        drcells[i].rightIcon.setVisibility(View.VISIBLE);
                    }
                    // Is Christmas?
                    if (isChristmas(holidaylist, drcells[i].date, languagecode)) {
                        // Checked after the holiday icon, so the tree replaces it on Christmas.
                        drcells[i].rightIcon.setImageResource(R.drawable.tree);
                        drcells[i].rightIcon.setVisibility(View.VISIBLE);
                    }
                }

                // Draw payday currency icon?
                boolean is_payday = false;
                // A cell is a payday if any shown column has specialId 1, or if the date matches
                // either repeat rule.
                for (int k = 0; k < calcol; k++) {
                    if (drcells[i].shifts[k] != null && drcells[i].shifts[k].specialId == 1) {
                        is_payday = true;
                        break;
                    }
                }

                for (int kn = 0; kn < 2; kn++) {
                    if (ShiftUtils.matchesRepeatRule(drcells[i].date,
                            paydayRules[kn][0], paydayRules[kn][1], paydayRules[kn][2])) {
                        is_payday = true;
                        break;
                    }
                }
                if (is_payday) {
                    drcells[i].leftIcon.setImageResource(payday_icon);
                    drcells[i].leftIcon.setVisibility(View.VISIBLE);
                }

                // Draw asterisk
                if (hasShiftData(drcells[i])) {
                    // The asterisk marks cells with shift data, using the size and colour computed
                    // above.
                    drcells[i].shiftText.setTextSize(asteriskTextSize);
                    drcells[i].shiftText.setTextColor(asteriskColor);
                    drcells[i].shiftText.setVisibility(View.VISIBLE);
                } else {
                    drcells[i].shiftText.setVisibility(View.GONE);
                }
            }

            // Set each column's shift text font size
            int shift_fontsize = drcells[i].shiftTextSize;
            // Two columns shrink the shift text by 2, e.g. 14 to 12, unless the fixed font setting
            // is on.
            if (calcol == 2 && !cali_smalldatefont)  {
                shift_fontsize = drcells[i].shiftTextSize - 2;
            }

            for (int k = 0; k < calcol; k++) {
                // Get column shift times TextView
                LinearLayout shift_linerview = (LinearLayout) drcells[i].shiftLayout.getChildAt(k);
                // Can be null when column 1 was left out above, so that column is skipped.
                if (shift_linerview != null) {
                    TextView stv = (TextView) shift_linerview.findViewById(R.id.tv_shift);
                    TextView ttv = (TextView) shift_linerview.findViewById(R.id.tv_shifttime);

                    // Apply cell text color to stv and ttv
                    stv.setTextColor(drcells[i].cellTextColor);
                    ttv.setTextColor(drcells[i].cellTextColor);

                    stv.setTextSize(shift_fontsize);

                    // Set shift texts
                    ShiftLabel shiftLabel = new ShiftLabel();
                    // A missing shift and a rest shift both show the off label and colour.
                    if (drcells[i].shifts[k] == null || drcells[i].shifts[k].shift == Constant.SHIFT_REST) {
                        // Add day off shift
                        shiftLabel.color = offColor; shiftLabel.name = offLabel;
                        shiftLabel.timeRange = "";
                    } else {
                        // Build label from the shift index
                        int shiftindex = drcells[i].shifts[k].shift;
                        shiftLabel = buildShiftLabel(context, shiftindex, itemslist, offLabel,
                                false, languagecode, is_24hourformat, offColor);
                    }

                    // Store column background colors
                    if (is_mainmonth) {
                        // Column 0 sets bgColor, and any later column writes secondBgColor, so the
                        // last one written is kept.
                        if (k == 0) {
                            drcells[i].bgColor = shiftLabel.color;
                        } else {
                            drcells[i].secondBgColor = shiftLabel.color;
                        }
                    } else {
                        // Cell is out-of-main-month's background color
                        drcells[i].bgColor = "#00000000";
                        // Out-of-month cells always get a fully transparent background, whatever
                        // their shifts are.
                        drcells[i].secondBgColor = "#00000000";
                    }
                    stv.setText(shiftLabel.name);
                    ttv.setText(shiftLabel.timeRange);

                    // Set am/pm text size based on current language
                    if (!is_24hourformat) ttv.setTextSize(6);

                    // Hide/Display shift times by user settings
                    if (withtimes == 0) {
                        // Times are hidden only when the setting is exactly 0.
                        ttv.setText(""); ttv.setVisibility(View.GONE);
                    }
                    // Hide from single calendar unused text
                    if (!is_mainmonth && (calendarstyle == 0 || calendarstyle == 3)) {
                        // Styles 0 and 3 blank both texts on out-of-month cells but keep the
                        // inflated views.
                        stv.setText(""); // Hide shift's text
                        ttv.setText(""); // Hide times text
                        ttv.setVisibility(View.GONE);
                    }
                }
            }

            // Icons on top?
            Setting iconstop_ent = SettingDao.getByKey(context, "ICONSTOP");
            // Only the entry's existence counts; its value is ignored.
            boolean is_iconstop = (iconstop_ent != null);

            // Apply DayCell background color
            ShiftUtils.applyDayColors(drcells[i],null, is_iconstop);
        }

        // Lets the caller know how many columns each cell can show.
        return calcol;
    }

    // Draw calendar layout
    @SuppressLint("NewApi")
    public void drawCalendar(Activity activity, CalendarState settings, SharedPreferences pref,
                             DayCell[] drcells, TextView titleView, ImageView gotoTodayImg, String calendartitle,
                             Animation anmTodayChange, boolean is_calendar_portrait, TextView[] weekNumberViews) {
        // Set month text
        MonthHeader header = buildMonthHeader(activity, settings, calendartitle, pref);
        // This must run before fillCalendar, because it resets icons, cellTextColor and
        // shiftTextSize, which fillCalendar reads and overrides.
        titleView.setText(header.title);

        // Query user's calendar font size option
        int fontsize = pref.getInt("PREF_FONTSIZE", 1); // default is 1

        // Get calendar style
        int calendarstyle = pref.getInt("PREF_CALENDARSTYLE", 2);

        // Query user's font color
        int fontcolor = pref.getInt("PREF_FONTCOLOR", Color.BLACK); // default is Color.BLACK

        // Is Today cell at range?
        boolean is_istoday_exists = false;

        // First main month cell's index
        int firstMainIndex = -1;

        // Assumes exactly 42 cells, six weeks of seven days.
        for (int i = 0; i < 42; i++) {
            // Clear DayCell holiday/currency/asterisk icons, will check if should draw later
            drcells[i].rightIcon.setVisibility(View.GONE);
            drcells[i].leftIcon.setVisibility(View.GONE);
            drcells[i].shiftText.setVisibility(View.GONE);

            // Extract date and draw to TextView
            int txt_date = 0;
            // The last two decimal digits of the date key are the day of month, e.g. a key ending
            // in 07 shows 7.
            txt_date = drcells[i].date % 100;
            drcells[i].dateText.setText("" + txt_date);

            // Load the cell's border drawable
            Drawable drwBorder = activity.getResources().
                    getDrawable(getBorderDrawable(i, settings, calendarstyle)).mutate();
            // The drawable was mutated above, so the setColor calls below change only this cell
            // and not every cell sharing the resource. The resource must be a LayerDrawable whose
            // layers are GradientDrawables, or these casts throw.
            LayerDrawable lbdBorder = (LayerDrawable) drwBorder;
            int ldbcount = lbdBorder.getNumberOfLayers();

            // Get main month column text sizes
            int[] text_sizes = getColumnTextSizes(fontsize, true, is_calendar_portrait);

            // Color of this cell's text and background, default background is white
            int color_text = Color.DKGRAY;
            // Two month types count as the main month.
            boolean is_mainmonth = (drcells[i].monthType == Constant.TYPE_CURRENT_MONTH_1 || drcells[i].monthType == Constant.TYPE_CURRENT_MONTH_2);
            int color_bkgd = Color.WHITE;
            if (is_mainmonth) {
                // Save first main month cell's index
                if (firstMainIndex == -1) firstMainIndex = i;

                // Set day number bold
                drcells[i].dateText.setTypeface(Typeface.DEFAULT_BOLD);
                // Assign day number's text color according to saturday/sunday
                boolean is_weekend = header.weekendFlags[i % 7];
                // weekendFlags is indexed by column, so each cell's i % 7 picks its weekday.
                if (is_weekend == true) {
                    color_text = header.weekendColor;
                } else {
                    color_text = fontcolor;
                }
            } else {
                // Hide day number of out-of-month cells
                if (calendarstyle == 3) {
                    drcells[i].dateText.setText("");
                }

                // Out-of-month cells use the smaller text sizes.
                text_sizes = getColumnTextSizes(fontsize, false, is_calendar_portrait);

                drcells[i].dateText.setTypeface(Typeface.DEFAULT);
                color_bkgd = Color.TRANSPARENT;
                color_text = Color.GRAY;
            }

            // Apply text color
            drcells[i].dateText.setTextColor(color_text);
            drcells[i].cellTextColor = color_text;

            for (int l = 0; l < ldbcount; l++) {
                GradientDrawable gd = (GradientDrawable) lbdBorder.getDrawable(l);
                gd.setColor(color_bkgd);
            }

            // setBackground exists only from API 16; older devices need the deprecated call.
            if (Build.VERSION.SDK_INT >= 16) {
                drcells[i].root.setBackground(lbdBorder);
            } else {
                drcells[i].root.setBackgroundDrawable(lbdBorder);
            }

            // Set out of main month cell's background transparent
            // unless calendar style is 2
            if (calendarstyle != Constant.CALENDAR_PRENEXT_BORDER && !is_mainmonth) {
                // This replaces the border set just above, so only the CALENDAR_PRENEXT_BORDER
                // style keeps borders on out-of-month cells.
                drcells[i].root.setBackgroundColor(Color.TRANSPARENT);
            }

            // Set date TextView text size
            drcells[i].dateText.setTextSize(text_sizes[0]);
            // Stops a blink left from a previous draw before the today style may restart it.
            drcells[i].dateText.clearAnimation();
            // Hide today circle
            drcells[i].topIcon.setVisibility(View.GONE);

            // Store column text size to DayCell's field
            drcells[i].shiftTextSize = text_sizes[1];

            // Highlight today
            if (drcells[i].date == header.todayDate && is_mainmonth) {
                // Today is highlighted and counted as present only in a main-month cell.
                applyTodayStyle(pref, drcells[i], anmTodayChange);
                is_istoday_exists = true;
            }
        }

        // Set gotoToday button visibility
        if (!is_istoday_exists && gotoTodayImg != null) {
            // The button is only ever made visible here, and only when GOTOOPTION holds a nonzero
            // number.
            Setting gotootoday_ent = SettingDao.getByKey(activity, "GOTOOPTION");
            if ((gotootoday_ent != null ? Integer.parseInt(gotootoday_ent.value) : 0) != 0) {
                gotoTodayImg.setVisibility(View.VISIBLE);
            }
        }

        // Show week numbers
        if (weekNumberViews != null) {
            // Query week option
            int weeknumtype = pref.getInt("PREF_WEEKNUMBER", 0);
            if (weeknumtype == 0) {
                for (int i = 0; i < weekNumberViews.length; i++)
                    weekNumberViews[i].setVisibility(View.GONE);
            } else {
                // Show week numbers
                Calendar sel_cal = Calendar.getInstance();
                // If no main month cell exists
                if (firstMainIndex == -1) firstMainIndex = 0;
                // Week numbers count from the first main-month cell's date, or from cell 0 when
                // there is none.
                int[] date_tag = ShiftUtils.splitDateKey(drcells[firstMainIndex].date);
                sel_cal.set(Calendar.YEAR, date_tag[0]);
                sel_cal.set(Calendar.MONTH, date_tag[1] - 1);
                sel_cal.set(Calendar.DAY_OF_MONTH, date_tag[2]);
                // The first day of the week changes what WEEK_OF_YEAR returns.
                sel_cal.setFirstDayOfWeek(settings.weekStart);
                for (int i = 0; i < weekNumberViews.length; i++) {
                    int week = sel_cal.get(Calendar.WEEK_OF_YEAR);
                    // Type 2 adds one and type 3 subtracts one; any other nonzero type shows the
                    // number unchanged.
                    if (weeknumtype == 2) week++;
                    else if (weeknumtype == 3) week--;
                    weekNumberViews[i].setVisibility(View.VISIBLE);
                    weekNumberViews[i].setText("" + week);
                    // Each row moves ahead one week, and Calendar handles rolling into the next
                    // year.
                    sel_cal.add(Calendar.DAY_OF_YEAR, 7);
                }
            }
        }
    }
}
