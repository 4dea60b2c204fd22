/*
 * Shows a month calendar inside an AlertDialog and reports the tapped day to a DayClickCallback.
 * createCalendarDialog picks the starting month, wires the arrows and weekday headings, and shows
 * the dialog. When the dialog appears, 42 day cells and a new CalendarState are created, and a
 * thread posts row building, click wiring and the first refresh to the UI thread. Each refresh
 * hides the title behind a loading layout and runs a CalendarLoader over the shared calendar,
 * cells and model; the listener passed to the loader swaps the two back. The arrows move the
 * shared calendar by one month and refresh with start, while the first load uses run inline.
 */
package dormerix.shifttable.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.CalendarConstants;
import dormerix.shifttable.CalendarLoader;
import dormerix.shifttable.CalendarState;
import dormerix.shifttable.CalendarViewBuilder;
import dormerix.shifttable.DayCell;
import dormerix.shifttable.DayIndexListener;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.ShiftEntry;

public class CalendarDialog {

    /**
     * Created anew each time the dialog is shown, together with days.
     */
    private CalendarState model;
    private Activity activity;
    /**
     * Forty-two cells, six rows of seven, built by CalendarViewBuilder; null until the show
     * listener runs.
     */
    private DayCell[] days;
    private String title;
    private DayClickCallback dayListener;
    /**
     * Month currently displayed; the arrow handlers change it and each loader reads it.
     */
    private Calendar calendar;
    private ArrayList<ShiftEntry> shifts;
    private int categoryId;
    private LinearLayout loadingLayout;
    private TextView titleView;
    private SharedPreferences prefs;

    // Store the settings used to build the calendar dialog.
    public CalendarDialog(Activity callerActivity,
            String calendarTitle, DayClickCallback listener,
            ArrayList<ShiftEntry> shiftList, int categoryId) {

        this.activity = callerActivity;
        this.title = calendarTitle;
        this.dayListener = listener;
        this.shifts = shiftList;
        this.categoryId = categoryId;
        prefs = activity.getSharedPreferences("PREF_FILE", 0);
    }

    // boolean needsDelay: true: load on a new thread, false: load on the current thread.
    private void refreshCalendar(boolean needsDelay) {

        // Needs loadingLayout and titleView from createCalendarDialog, and days and model from the
        // show listener, so it must not run before the dialog is shown.
        CalendarLoader loader ;
        loadingLayout.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        // A listener used in CalendarLoader that reports the task complete
        DayIndexListener iDayIndexListener = new DayIndexListener() {

            @Override
            public void onIndexChanged(int index) {
                // Undoes the two visibility changes made at the start of the refresh.
                loadingLayout.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
            }
        };

        // The loader gets the same calendar, model and cells the rows were built from, so it fills
        // the cells on screen.
        loader = new CalendarLoader(activity, prefs, calendar, null, model, days,
                "", titleView, null, "", shifts, true, iDayIndexListener, categoryId, null);

        // Arrow taps pass true and call start; the first load passes false and calls run on the
        // calling thread, which is already the UI thread.
        if (needsDelay) {
            loader.start();
        }else {
            loader.run();
        }
    }

    /**
     * weekStart is 1-based and the index wraps from 6 back to 0. Example: weekStart 2 writes the
     * names at indexes 1 to 6, then 0.
     */
    private void setWeekdayHeaders(TextView[] textViews, int weekStart) {

        int weekday = weekStart - 1;

        for (int i = 0; i < textViews.length; i++) {

            textViews[i].setText(CalendarConstants.weekdayNames[weekday]);

            // Rotate weekday index
            weekday++;
            if (weekday == 7) {
                weekday = 0;
            }
        }
    }

    /**
     * Its only work is posting to the UI thread, where the views must be created, so building
     * begins after the show callback has returned.
     */
    private class CalendarBuildThread extends Thread {

        LinearLayout calendarLayout;

        CalendarBuildThread(LinearLayout calendarLayout) {
            this.calendarLayout = calendarLayout;
        }

        @Override
        public synchronized void run() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Build the calendar view
                    new CalendarViewBuilder(activity).buildCalendarRows(days, calendarLayout);

                    // Attach a click listener to each day that reports
                    // the clicked day to the callback
                    for (int i = 0; i < days.length; i++) {
                        // Each listener keeps its own cell, so the callback receives the tapped
                        // day.
                        days[i].root.setOnClickListener(new DayClickListener(days[i],
                                dayListener));
                    }

                    // Refresh the new calendar
                    refreshCalendar(false);
                }
            });
        }

    }

    /**
     * The date key is split by ShiftUtils.splitDateKey; its three parts build the start calendar,
     * and the third is compared with the first-day preference.
     */
    public AlertDialog createCalendarDialog(int date) {

        int[] inputDate = ShiftUtils.splitDateKey(date);

        // Initial Date
        calendar = ShiftUtils.createCalendar(inputDate[0], inputDate[1], inputDate[2]);

        int firstDay = prefs.getInt("PREF_FIRSTDAY", 1);
        // A day before the configured first day belongs to the period that began the month before,
        // so the calendar steps back one month. Example: with PREF_FIRSTDAY 15, a date on the 10th
        // shows the previous month; the default of 1 never steps back.
        if (inputDate[2] < firstDay) {
            calendar.add(Calendar.MONTH, -1);
        }

        // Build the dialog
        AlertDialog dialog = new AlertDialog.Builder(activity).create();

        // Inflate the view as a dialog
        View view = View.inflate(activity, R.layout.dialog_calendar, null);

        // Container for the calendar
        final LinearLayout calendarLayout = (LinearLayout) view
                .findViewById(R.id.ll_calendar);
        // Kept in fields because refreshCalendar toggles both on every load.
        loadingLayout = (LinearLayout) view
                .findViewById(R.id.ll_loadcalendar);
        titleView = (TextView) view.findViewById(R.id.tv_calendartitle);

        // Left Arrow
        ImageView arrowLeft = (ImageView) view.findViewById(R.id.iv_arrowleft);
        arrowLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shared calendar is changed before the refresh so the loader reads the new
                // month; the right arrow does the same forward.
                calendar.add(Calendar.MONTH, -1);
                refreshCalendar(true); // Refresh in the background
            }
        });

        // Right Arrow
        ImageView arrowRight = (ImageView) view.findViewById(R.id.iv_arrowright);
        arrowRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.add(Calendar.MONTH, 1);
                refreshCalendar(true); // Refresh in the background
            }
        });

        // Set the localized week day headers
        TextView[] weekHeadings = new TextView[7];
        weekHeadings[0] = (TextView) view.findViewById(R.id.week1);
        weekHeadings[1] = (TextView) view.findViewById(R.id.week2);
        weekHeadings[2] = (TextView) view.findViewById(R.id.week3);
        weekHeadings[3] = (TextView) view.findViewById(R.id.week4);
        weekHeadings[4] = (TextView) view.findViewById(R.id.week5);
        weekHeadings[5] = (TextView) view.findViewById(R.id.week6);
        weekHeadings[6] = (TextView) view.findViewById(R.id.week7);

        // The default of 1 starts the headings at index 0 of weekdayNames.
        int firstDayOfWeek = prefs.getInt("PREF_WEEKSTART", 1);
        setWeekdayHeaders(weekHeadings, firstDayOfWeek);

        // Set up the dialog
        dialog.setTitle(title);
        dialog.setView(view);
        // Cells and model are allocated only once the dialog is showing, so its layout exists;
        // each showing replaces them.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Allocate memory
                days = new DayCell[42];
                model = new CalendarState();
                new CalendarBuildThread(calendarLayout).start();
            }
        });

        dialog.show();

        // The dialog is returned already showing.
        return dialog;
    }
}
