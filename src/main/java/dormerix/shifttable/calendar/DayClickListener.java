package dormerix.shifttable.calendar;

import android.view.View;

import dormerix.shifttable.DayCell;

// When a date is clicked, pass it on to the callback
public class DayClickListener implements View.OnClickListener {

    private DayCell day;
    private DayClickCallback listener;

    DayClickListener(DayCell day, DayClickCallback listener) {
        this.day = day;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onDayClicked(day);
    }
}
