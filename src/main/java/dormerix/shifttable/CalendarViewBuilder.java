/*
 * Builds the on-screen month grid, six rows of seven day cells, inside a caller's layout.
 * buildCalendarRows fills the caller's DayCell array in row-major order and returns each row's
 * week-number view for the caller to fill.
 */
package dormerix.shifttable;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;

public class CalendarViewBuilder
{
	Context context;
	
	public CalendarViewBuilder(Context _context)
	{
		context = _context;
	}
	
	private LinearLayout createRow()
	{
		View view = View.inflate(context, R.layout.calendar_row, null);
		LinearLayout row = (LinearLayout)view;
		// Height 0 with weight 1 makes the six rows share the calendar's height equally.
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		row.setLayoutParams(rowParams);
		return row;
	}
	
	private DayCell createDayView(int resId)
	{
		RelativeLayout relativeLayout = (RelativeLayout)View.inflate(context,
				resId, null);
		// Width 0 with weight 1 splits each row evenly among its seven cells.
		LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		relativeLayout.setLayoutParams(dayParams);
		
		TextView dayText = (TextView)relativeLayout.findViewById(R.id.tv_day);
		TextView asteriskMark = (TextView)relativeLayout
				.findViewById(R.id.tv_asterisk);
		ImageView todayMark = (ImageView)relativeLayout
				.findViewById(R.id.iv_today);
		ImageView paydayIcon = (ImageView)relativeLayout
				.findViewById(R.id.iv_payday);
		ImageView specialdayMark = (ImageView)relativeLayout
				.findViewById(R.id.iv_specialday);
		LinearLayout shiftsLayout = (LinearLayout)relativeLayout
				.findViewById(R.id.ll_shifts);
		
		return new DayCell(relativeLayout, dayText, todayMark,
				paydayIcon, specialdayMark, asteriskMark, shiftsLayout);
	}
	
	public TextView[] buildCalendarRows(DayCell[] dayViews, LinearLayout calendarLayout)
	{
		int resId = R.layout.calendar_column;
		Setting setting = SettingDao.getByKey(context, "ICONSTOP");
		// Only the presence of ICONSTOP matters; its value is not read.
		if (setting != null)
		{
			resId = R.layout.calendar_column_icontop;
		}
	    
		// dayViews must hold at least 6 * 7 = 42 entries, or the inner loop throws
		// ArrayIndexOutOfBoundsException.
		final int rowCount = 6;
		final int colCount = 7;
		
		TextView[] weekNums = new TextView[rowCount];

		for (int rowLoop = 0; rowLoop < rowCount; ++rowLoop)
		{
			LinearLayout row = createRow();
			
			LinearLayout containerMain = (LinearLayout)row
					.findViewById(R.id.ll_rowbody);
			weekNums[rowLoop] = (TextView)row.findViewById(R.id.tv_weeknumber);
			
			containerMain.setWeightSum(colCount);
			for (int colLoop = 0; colLoop < colCount; ++colLoop)
			{
				// Example: row 2, column 3 gives index 2 * 7 + 3 = 17.
				int index = rowLoop * colCount + colLoop;
				dayViews[index] = createDayView(resId);
				containerMain.addView(dayViews[index].root);
			}
			
			calendarLayout.addView(row);
		}
		
		return weekNums;
	}
	
}
