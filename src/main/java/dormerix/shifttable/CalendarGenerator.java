/*
 * Builds a fixed six-by-seven month grid. generate inflates six rows into ll_calendar, fills each
 * with seven inflated day cells, and stores each cell's views in the caller's days array so later
 * code can update a cell by index.
 */
package dormerix.shifttable;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CalendarGenerator
{
    LayoutInflater inflater;

    public CalendarGenerator(LayoutInflater inflater)
    {
        this.inflater = inflater;
    }

    /**
     * days must hold at least 42 slots; index is row*7+column, e.g. row 2, column 3 gives 17.
     * Nothing is cleared, so a second call adds another 42 cells to ll_calendar.
     */
    public void generate(Day[] days, LinearLayout ll_calendar)
    {
        // create 6 weeks row
        for (int i = 0; i < 6; i++) {
            LinearLayout ll_row = generateRow();
            ll_row.setWeightSum(7f);

            // create 7 days column
            for (int j = 0; j < 7; j++) {
                int index = (i * 7) + j;
                days[index] = generateDay();
                ll_row.addView(days[index].rl);
            }
            ll_calendar.addView(ll_row);
        }
    }

    private LinearLayout generateRow()
    {
        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.calendar_row, null);
        // Height 0 with weight 1 splits the available height equally among the six rows.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        ll.setLayoutParams(params);
        return ll;
    }

    private Day generateDay()
    {
        RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.calendar_column, null);
        // Width 0 with weight 1 against the row's weightSum of 7 gives each day cell one seventh
        // of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        rl.setLayoutParams(params);

        TextView tv_day = (TextView)rl.findViewById(R.id.tv_day);
        TextView tv_shift = (TextView)rl.findViewById(R.id.tv_shift);
        TextView tv_note = (TextView)rl.findViewById(R.id.tv_note);
        ImageView iv_today = (ImageView)rl.findViewById(R.id.iv_today);

        Day day = new Day(rl, tv_day, tv_shift, iv_today, tv_note);
        return day;
    }
}
