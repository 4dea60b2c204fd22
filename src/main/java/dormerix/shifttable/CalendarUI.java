/*
 * Callbacks to change a view's visibility and set the calendar title.
 */
package dormerix.shifttable;

import android.view.View;

public interface CalendarUI
{
    public void setVisibility(View view, int visibility);

    public void setCalendarTitle(String calendartitle);
}
