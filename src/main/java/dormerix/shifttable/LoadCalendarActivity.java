/*
 * Draws the in-app month grid and then fills in shifts. setCalendarUI lays out all 42 cells: day
 * numbers, bold or grey text, weekend colour, layered backgrounds, font sizes and today styling.
 * It also stores each cell's final text colour in Day.txtcolor. resetCalendar runs afterwards,
 * optionally reloading calendar data first. It reuses that stored colour, adds payday and note
 * markers, and sets each cell's shift label and shift background. Because Day views are reused
 * between redraws, both methods reset what they touched before.
 */
package dormerix.shifttable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.db.Customized;

/**
 * 整理「非MainActivity」時，有繪製月曆的程式碼
 *
 */
public class LoadCalendarActivity extends LoadCalendar {
	
	/**
	 * Applies the PREF_TODAYSTYLE setting, which defaults to 1. Style 0 changes nothing. Style 2
	 * plays anim on both text views, but only when anim is non-null. Styles 3 and 4 show the today
	 * icon. Every non-zero style except 4 turns the text red, and txtcolor is updated too so that
	 * resetCalendar repaints red. For example, style 4 shows only the icon and keeps the normal
	 * colours.
	 */
	private void setTodayUI(SharedPreferences pref, Day day, Animation anim){
		int todaystyle = pref.getInt("PREF_TODAYSTYLE", 1);
		if(todaystyle != 0){//0是無特殊效果
			if(todaystyle == 2&&(anim!=null)){//2是放大效果
				day.tv_day.startAnimation(anim);
				day.tv_shift.startAnimation(anim);
			}
			else if(todaystyle == 3 || todaystyle == 4)//3是icon效果，4是icon變色效果
				day.iv_today.setVisibility(View.VISIBLE);
			if(todaystyle != 4){
				day.tv_day.setTextColor(Color.RED);
				day.tv_shift.setTextColor(Color.RED);
				day.txtcolor = Color.RED;
			}
		}
	}
	/**
	 * 繪製月曆
	 * @param cinfo 月曆資訊類別
	 * @param pref 使用者設定資訊
	 * @param days 月曆內各天資料
	 * @param tv_calendartitle 月曆標題
	 * @param nickname 使用者暱稱
	 * @param isDialog 是否為小月曆
	 */
	public void setCalendarUI(Activity activity, CalendarInfo cinfo, SharedPreferences pref, Day[] days,
			TextView tv_calendartitle, String nickname, Animation anim, boolean isDialog){
		UIContent uicontent = getUIContent(activity, cinfo, nickname, pref);
		tv_calendartitle.setText(uicontent.caneldartitle);
		
		int fontsize = pref.getInt("PREF_FONTSIZE", 1);
		int calendarstyle = pref.getInt("PREF_CALENDARSTYLE", 2);
		int fontcolor = pref.getInt("PREF_FONTCOLOR", Color.BLACK);
		Log.d("DORMERIX", "setCalendarUI");
		// Assumes days holds at least 42 entries, six weeks of seven columns. Monthtype 1 or 3
		// counts as a current-month cell.
		for(int i=0;i<42;i++){
			days[i].tv_note.setVisibility(View.GONE);
			days[i].tv_day.setText(""+days[i].day);
			// mutate() gives this cell its own drawable state, so recolouring its layers does not
			// change other cells that load the same resource.
			LayerDrawable layerdrawable = (LayerDrawable) activity.getResources().getDrawable(
					getDayBackground(i, cinfo, calendarstyle)).mutate();
			int layers = layerdrawable.getNumberOfLayers();
			boolean currentMonth = false;
			int gdcolor = Color.WHITE;
			int[] fontsizes = getFontSize(fontsize, true, isDialog);
			
			if(days[i].monthtype==1 || days[i].monthtype==3)
				currentMonth = true;
			if(currentMonth){
				days[i].tv_day.setTypeface(Typeface.DEFAULT_BOLD);
				days[i].tv_day.setTextColor(fontcolor);
				days[i].tv_shift.setTextColor(fontcolor);
				days[i].txtcolor = fontcolor;
				// i%7 is the column index. A column matching either weekend column from uicontent
				// overrides fontcolor.
				if(i%7==uicontent.saturday || i%7==uicontent.sunday){
					days[i].tv_day.setTextColor(uicontent.weekendColor);
					days[i].tv_shift.setTextColor(uicontent.weekendColor);
					days[i].txtcolor = uicontent.weekendColor;
				}
			}
			else{
				fontsizes = getFontSize(fontsize, false, isDialog);
				gdcolor = Color.TRANSPARENT;
				days[i].tv_day.setTypeface(Typeface.DEFAULT);
				days[i].tv_day.setTextColor(Color.GRAY);
				days[i].tv_shift.setTextColor(Color.GRAY);
				days[i].txtcolor = Color.GRAY;
			}
			for(int j=0;j<layers;j++){
				// Every layer of the background resource must be a GradientDrawable, or this cast
				// throws.
				GradientDrawable gd = (GradientDrawable) layerdrawable.getDrawable(j);
				gd.setColor(gdcolor);
			}
			// setBackground only exists from API 16; older devices need the deprecated setter.
			if(android.os.Build.VERSION.SDK_INT >= 16)
				days[i].rl.setBackground(layerdrawable);
			else
				days[i].rl.setBackgroundDrawable(layerdrawable);
			// Outside style 2, other-month cells lose the layered background entirely and become
			// transparent.
			if(calendarstyle != 2 && !currentMonth)
				days[i].rl.setBackgroundColor(Color.TRANSPARENT);
			days[i].tv_day.setTextSize(fontsizes[0]);
			days[i].tv_shift.setTextSize(fontsizes[1]);
			// Animations and the icon are cleared on every redraw so a previous today or special
			// cell does not keep its look.
			days[i].tv_day.clearAnimation();
			days[i].tv_shift.clearAnimation();
			days[i].iv_today.setVisibility(View.GONE);
			if( days[i].date == uicontent.todaydate && currentMonth ){//如果是目前日期，且為本月日期
				setTodayUI(pref, days[i], anim);
			}
			if( days[i].date == 20131225 && currentMonth ){//聖誕節，且為本月日期
				days[i].iv_today.setImageResource(R.drawable.tree);
				days[i].iv_today.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Returns {day number size, shift size}. Setting 2 gives 18/14, setting 3 gives 24/20, and
	 * anything else gives 20/16. These apply only to current-month cells outside a dialog.
	 * Otherwise the smaller pair is used: 16/12, 18/14 and 18/14 respectively.
	 */
	private int[] getFontSize(int fontsize, boolean current, boolean isDialog){
		int[] fontsizes = new int[2];
		if(fontsize==2){
			if(current && !isDialog){
				fontsizes[0] = 18;
				fontsizes[1] = 14;
			}
			else{
				fontsizes[0] = 16;
				fontsizes[1] = 12;
			}
		}
		else if(fontsize==3){
			if(current && !isDialog){
				fontsizes[0] = 24;
				fontsizes[1] = 20;
			}
			else{
				fontsizes[0] = 18;
				fontsizes[1] = 14;
			}
		}
		else{
			if(current && !isDialog){
				fontsizes[0] = 20;
				fontsizes[1] = 16;
			}
			else{
				fontsizes[0] = 18;
				fontsizes[1] = 14;
			}
		}
		return fontsizes;
	}
	/**
	 * 重設班別、背景顏色
	 * @param pref 使用者設定資訊
	 * @param cinfo 月曆資訊類別
	 * @param days 月曆內各天資料
	 * @param customizedlist 自訂的班別資訊
	 * @param readdb 若為true，會由資料庫讀取一般行事曆的資料
	 * @param userid 使用者id
	 */
	public void resetCalendar(Context context, SharedPreferences pref, CalendarInfo cinfo, Day[] days,
			ArrayList<Customized> customizedlist, boolean readdb, String userid){
		// The reload happens before the loop, so the loop works on the refreshed days data.
		if(readdb)//若readdb為true，由資料庫讀取一般行事曆的資料
			resetCalendarReadDB(context, cinfo, days, userid);
		String restStr = "";
		boolean dontshowRestText = pref.getBoolean("PREF_OFFSHIFT", false);
		if(!dontshowRestText)
			restStr = context.getString(R.string.shift_rest);
		int calendarstyle = pref.getInt("PREF_CALENDARSTYLE", 2);
		for(int i=0; i<days.length; i++){
			boolean currentMonth = false;
			if(days[i].monthtype==1 || days[i].monthtype==3)
				currentMonth = true;
			// An empty userid means the general calendar; only its current-month cells get colour,
			// payday and note handling.
			if(userid.length()==0 && currentMonth){//若為一般行事曆，且為本月份
				//依照不同year month date更新不同顏色
				int txtcolor = days[i].txtcolor;
				// Rebuilding with Color.rgb forces full alpha, so any black shade compares equal
				// to Color.BLACK. Such cells keep the colour already set. For example, 0x80000000
				// becomes 0xFF000000 and is skipped.
				txtcolor = Color.rgb(Color.red(txtcolor), Color.green(txtcolor), Color.blue(txtcolor));
				if(txtcolor!=Color.BLACK){
					days[i].tv_day.setTextColor(txtcolor);
					days[i].tv_shift.setTextColor(txtcolor);
				}
				// The payday icon is only placed when no today icon was made visible, so the today
				// marker wins.
				if(days[i].iv_today.getVisibility()==View.GONE){
					if(days[i].sid==1){//發薪日
						days[i].iv_today.setImageResource(R.drawable.payday);
						days[i].iv_today.setVisibility(View.VISIBLE);
					}
					else
						days[i].iv_today.setVisibility(View.GONE);
				}
				if(Util.checkNote(days[i]))
					days[i].tv_note.setVisibility(View.VISIBLE);
				else
					days[i].tv_note.setVisibility(View.GONE);
			}
			// restStr is empty when PREF_OFFSHIFT is set, hiding the rest-day label.
			ShiftInfo shiftinfo = getShiftInfo(context, days[i].shift, customizedlist, restStr, false);
			if(currentMonth)
				Util.setDayBackgroundColor(days[i].rl, shiftinfo.color);
			else
				Util.setDayBackgroundColor(days[i].rl, "#00000000");
			
			//依照不同year month date更新不同班別
			days[i].tv_shift.setText(shiftinfo.shift);
			// Style 0 blanks shift text for neighbouring-month cells after it was set above.
			if(calendarstyle==0 && !currentMonth)//calendarstyle是0是上下個月班別字樣消失
				days[i].tv_shift.setText("");
		}
	}
}
