/*
 * Builds a home-screen widget's month grid through RemoteViews, with one RemoteViews per day cell
 * plus one for the title. setCalendarUIForWidget draws numbers, sizes, colours and the today
 * marker, and records each cell's colour in Day.txtcolor. resetCalendarForWidget then always
 * reloads the general calendar (empty user id), reapplies that colour, and sets shift text and
 * backgrounds. It also attaches a click PendingIntent to every cell that opens MainActivity at the
 * tapped month or day.
 */
package dormerix.shifttable;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.db.Customized;

/**
 * 整理「SMALL WIDGET」繪製月曆時，有繪製月曆的程式碼，且非在MainActivity內，
 * 此只須繪製月曆相關基本資訊
 *
 */
public class LoadCalendarWidget extends LoadCalendar {
	
	public void setCalendarUIForWidget(Context context, RemoteViews views, CalendarInfo cinfo, SharedPreferences pref, Calendar today,
			Day[] days, RemoteViews[] dayviews){
		UIContent uicontent = getUIContent(context, cinfo, "", pref);
		String calendartitle = Util.getYearMonthString(context, cinfo);
		views.setTextViewText(R.id.tv_yearmonth, calendartitle);
		
		int pref_fontsize = pref.getInt("PREF_FONTSIZE", 1);
		// Size setting 2 gives 16 and 14; every other value keeps 16 and 16.
		int fontsize = 16;
		if(pref_fontsize==2)
			fontsize = 14;
		// The style here defaults to 1, while resetCalendarForWidget defaults to 2.
		int calendarstyle = pref.getInt("PREF_CALENDARSTYLE", 1);
		int fontcolor = pref.getInt("PREF_FONTCOLOR", Color.BLACK);
		
		for(int i=0;i<42;i++){
			dayviews[i].setTextViewText(R.id.tv_day, ""+days[i].day);
			dayviews[i].setInt(R.id.rl_day, "setBackgroundResource", getDayBackground(i, cinfo, calendarstyle));
			
			boolean currentMonth = false;
			if(days[i].monthtype==1 || days[i].monthtype==3)
				currentMonth = true;
			if(currentMonth){
				dayviews[i].setFloat(R.id.tv_shift, "setTextSize", fontsize);
				dayviews[i].setFloat(R.id.tv_day, "setTextSize", fontsize);
				dayviews[i].setTextColor(R.id.tv_day, fontcolor);
				dayviews[i].setTextColor(R.id.tv_shift, fontcolor);
				days[i].txtcolor = fontcolor;
				if(i%7==uicontent.saturday || i%7==uicontent.sunday){
					dayviews[i].setTextColor(R.id.tv_day, uicontent.weekendColor);
					dayviews[i].setTextColor(R.id.tv_shift, uicontent.weekendColor);
					days[i].txtcolor = uicontent.weekendColor;
				}
			}
			else{
				if(calendarstyle!=2)
					dayviews[i].setInt(R.id.rl_day, "setBackgroundColor", Color.TRANSPARENT);
				// Other-month cells are 2 points smaller: 14, or 12 with setting 2.
				dayviews[i].setFloat(R.id.tv_shift, "setTextSize", fontsize-2);
				dayviews[i].setFloat(R.id.tv_day, "setTextSize", fontsize-2);
				//灰色
				dayviews[i].setTextColor(R.id.tv_day, 0xFF888888);
				dayviews[i].setTextColor(R.id.tv_shift, 0xFF888888);
				days[i].txtcolor = 0xFF888888;
			}
			// Unlike the in-app grid, a neighbouring-month cell with today's date is also marked.
			// Only icon styles 3 and 4 and the red text are handled here.
			if( days[i].date == uicontent.todaydate ){//如果是目前日期
				int todaystyle = pref.getInt("PREF_TODAYSTYLE", 1);
				if(todaystyle == 3 || todaystyle == 4){//3是icon效果，4是icon變色效果
					dayviews[i].setImageViewResource(R.id.iv_today, R.drawable.todayblue);
					dayviews[i].setInt(R.id.iv_today, "setVisibility", View.VISIBLE);
				}
				if(todaystyle != 4){
					dayviews[i].setTextColor(R.id.tv_day, Color.RED);
					dayviews[i].setTextColor(R.id.tv_shift, Color.RED);
					days[i].txtcolor = Color.RED;
				}
			}
		}
	}
	/**
	 * Color.parseColor throws IllegalArgumentException for an unparseable string. The colour goes
	 * on both text views, not on rl_day.
	 */
	private void setDayBackgroundColor(RemoteViews dayview, String color){
		dayview.setInt(R.id.tv_day, "setBackgroundColor", Color.parseColor(color));
		dayview.setInt(R.id.tv_shift, "setBackgroundColor", Color.parseColor(color));
	}
	public void resetCalendarForWidget(Context context, 
			SharedPreferences pref, CalendarInfo cinfo, Day[] days,
			ArrayList<Customized> customizedlist, RemoteViews[] dayviews){
		resetCalendarReadDB(context, cinfo, days, "");
		String restStr = "";
		boolean dontshowRestText = pref.getBoolean("PREF_OFFSHIFT", false);
		if(!dontshowRestText)
			restStr = context.getString(R.string.shift_rest);
		int calendarstyle = pref.getInt("PREF_CALENDARSTYLE", 2);
		for(int i=0; i<days.length; i++){
			boolean currentMonth = false;
			if(days[i].monthtype==1 || days[i].monthtype==3)
				currentMonth = true;
			// The last argument is true here, while the in-app reset passes false.
			ShiftInfo shiftinfo = getShiftInfo(context, days[i].shift, customizedlist, restStr, true);
			if(!currentMonth){
				// Every neighbouring-month cell builds an identical Intent. With request code 0
				// they resolve to one shared PendingIntent, which opens the current month with
				// EXTRA_DAY -1. FLAG_UPDATE_CURRENT refreshes its extras.
				Intent mainIntent = new Intent();
				mainIntent.setClass(context, MainActivity.class);
				mainIntent.setAction("");
				mainIntent.putExtra("EXTRA_YEAR", cinfo.year);
				mainIntent.putExtra("EXTRA_MONTH", cinfo.month);
				mainIntent.putExtra("EXTRA_DAY", -1);
				PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				dayviews[i].setOnClickPendingIntent(R.id.rl_day, mainPendingIntent);
				setDayBackgroundColor(dayviews[i], "#00000000");
			}
			else{
				int txtcolor = days[i].txtcolor;
				txtcolor = Color.rgb(Color.red(txtcolor), Color.green(txtcolor), Color.blue(txtcolor));
				if(txtcolor!=Color.BLACK){
					dayviews[i].setTextColor(R.id.tv_day, txtcolor);
					dayviews[i].setTextColor(R.id.tv_shift, txtcolor);
				}
				if(Util.checkNote(days[i]))
					dayviews[i].setInt(R.id.tv_note, "setVisibility", View.VISIBLE);
				else
					dayviews[i].setInt(R.id.tv_note, "setVisibility", View.GONE);
				Intent mainIntent = new Intent();
				mainIntent.setClass(context, MainActivity.class);
				// The action string makes each day's Intent distinct, because extras do not count
				// in Intent equality. Without it, every cell would share one PendingIntent despite
				// request code 0. Monthtype 1 points at cinfo's month; monthtype 3 points at the
				// next month, so day 2 there gets the action nextmonth_year_nextmonth_month_2.
				if(days[i].monthtype==1){
					mainIntent.setAction(cinfo.year+"_"+cinfo.month+"_"+days[i].day);
					mainIntent.putExtra("EXTRA_YEAR", cinfo.year);
					mainIntent.putExtra("EXTRA_MONTH", cinfo.month);
				}
				else{//下個月份
					mainIntent.setAction(cinfo.nextmonth_year+"_"+cinfo.nextmonth_month+"_"+days[i].day);
					mainIntent.putExtra("EXTRA_YEAR", cinfo.nextmonth_year);
					mainIntent.putExtra("EXTRA_MONTH", cinfo.nextmonth_month);
				}
				mainIntent.putExtra("EXTRA_DAY", days[i].day);
				mainIntent.putExtra("EXTRA_SHIFT", days[i].shift);
				// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same action, so the
				// new EXTRA_SHIFT is delivered.
				PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				dayviews[i].setOnClickPendingIntent(R.id.rl_day, mainPendingIntent);
				setDayBackgroundColor(dayviews[i], shiftinfo.color);
			}
			dayviews[i].setTextViewText(R.id.tv_shift, shiftinfo.shift);
			// Style 0 removes shift text from neighbouring-month cells after it was set above.
			if(calendarstyle==0 && !currentMonth)//calendarstyle是0上下個月班別字樣消失
				dayviews[i].setTextViewText(R.id.tv_shift, "");
		}
	}
}
