/*
 * Builds one month grid of day cells on the UI thread and reports the resulting shift column count
 * to a listener. The constructor only stores references, and run posts the work to the activity's
 * UI thread, where buildCalendar drives a fresh CalendarRenderer in a fixed order: month range,
 * cell dates, layout, then shifts.
 */
package dormerix.shifttable;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.database.ShiftEntry;

public class CalendarLoader extends Thread {
    private Activity activity;
    private SharedPreferences preferences;
    private Calendar calendar;
    private Animation animation;
    private CalendarState settings;
    private DayCell[] rows;
    private String userId;
    private TextView titleView;
    private ImageView iconView;
    private String calendarTitle;
    public ArrayList<ShiftEntry> shifts;
    private boolean compact;
    private DayIndexListener listener;
    /**
     * Passed through to fillCalendar to select which shifts are loaded.
     */
    private int categoryId;
    /**
     * May be null; drawCalendar then skips week numbers, as it also skips the go-to-today icon
     * when iconView is null.
     */
    private TextView[] weekNumberViews;

    public CalendarLoader(Activity activity, SharedPreferences preferences, Calendar calendar, Animation animation, CalendarState settings,
                          DayCell[] rows, String userId, TextView titleView,
                          ImageView iconView, String calendarTitle, ArrayList<ShiftEntry> shifts, boolean compact, DayIndexListener listener, int categoryId, TextView[] weekNumberViews) {
        this.activity = activity;
        this.preferences = preferences;
        this.calendar = calendar;
        this.animation = animation;
        this.settings = settings;
        this.rows = rows;
        this.userId = userId;
        this.titleView = titleView;
        this.iconView = iconView;
        this.calendarTitle = calendarTitle;
        this.shifts = shifts;
        this.compact = compact;
        this.listener = listener;
        this.categoryId = categoryId;
        this.weekNumberViews = weekNumberViews;
    }

    /**
     * Order matters: fillMonthCells sets the cell dates that drawCalendar and fillCalendar read.
     * The return value is fillCalendar's shift column count.
     */
    public int buildCalendar() {
        CalendarRenderer renderer = new CalendarRenderer();
        renderer.loadMonthRange(settings, preferences, calendar);
        renderer.fillMonthCells(calendar, settings, rows);
        // compact is passed in the renderer's portrait slot, which selects the smaller text sizes.
        renderer.drawCalendar(activity, settings, preferences, rows, titleView, iconView, calendarTitle, animation, compact, weekNumberViews);
        return renderer.fillCalendar(activity, preferences, rows, shifts, userId, categoryId);
    }

    @Override
    public synchronized void run() {
        // The thread itself builds nothing, so run returns before the calendar is drawn.
        activity.runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                listener.onIndexChanged(buildCalendar());
            }
        });
    }
}
