package dormerix.shifttable.calendar;

import dormerix.shifttable.DayCell;

/**
 * Receives the day that was clicked in the calendar dialog.
 */
public interface DayClickCallback {

    void onDayClicked(DayCell day);
}
