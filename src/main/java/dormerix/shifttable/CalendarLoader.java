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
    private String filter;
    private TextView titleView;
    private ImageView iconView;
    private String title;
    public ArrayList<ShiftEntry> shifts;
    private boolean compact;
    private DayIndexListener listener;
    private int payday;
    private TextView[] weekNumberViews;

    public CalendarLoader(Activity act, SharedPreferences sp, Calendar cl, Animation ac, CalendarState cs,
                          DayCell[] rc, String ttl, TextView tv,
                          ImageView iv, String dtt, ArrayList<ShiftEntry> items_list, boolean portrait, DayIndexListener dyindex, int hayday, TextView[] wwky) {
        activity = act;
        preferences = sp;
        calendar = cl;
        animation = ac;
        settings = cs;
        rows = rc;
        filter = ttl;
        titleView = tv;
        iconView = iv;
        title = dtt;
        shifts = items_list;
        compact = portrait;
        listener = dyindex;
        payday = hayday;
        weekNumberViews = wwky;
    }

    public int buildCalendar() {
        CalendarRenderer renderer = new CalendarRenderer();
        renderer.loadMonthRange(settings, preferences, calendar);
        renderer.fillMonthCells(calendar, settings, rows);
        renderer.drawCalendar(activity, settings, preferences, rows, titleView, iconView, title, animation, compact, weekNumberViews);
        return renderer.fillCalendar(activity, preferences, rows, shifts, filter, payday);
    }

    @Override
    public synchronized void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                int rgColIdx = buildCalendar();
                listener.onIndexChanged(rgColIdx);
            }
        });
    }
}
