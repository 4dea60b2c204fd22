/*
 * Redraws a month calendar through a fixed sequence of calls on a new LoadCalendarActivity helper.
 * run() does none of this work on its own thread but posts it to the activity's UI thread, where
 * Android requires view changes. The same CalendarInfo, Day array and Calendar objects are passed
 * to each step in turn. After the sequence, the progress view is hidden and the title shown.
 */
package dormerix.shifttable;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.db.Customized;

/**
 * 重新繪製月曆
 * 
 */
public class LoadCalendarThread extends Thread {
	private Activity activity;
	private SharedPreferences pref;
	private Calendar calendar;
	private Animation anim;
	private CalendarInfo cinfo;
	private Day[] days;
	private LinearLayout ll_progress;
	private String userid;
	private TextView tv_calendartitle;
	private String nickname;
	public ArrayList<Customized> customizedlist;

	private boolean isDialog;

	/**
	 * 重新繪製月曆
	 * @param ll_progress 進度圖示
	 * @param userid 使用者id
	 * @param tv_calendartitle 月曆名稱
	 * @param nickname 使用者暱稱
	 * @param customizedlist 客製化班別
	 * @param isDialog 是否為開啟小月曆
	 */
	public LoadCalendarThread(Activity activity, SharedPreferences pref, Calendar calendar, Animation anim,
			CalendarInfo cinfo, Day[] days, LinearLayout ll_progress, String userid, TextView tv_calendartitle,
			String nickname, ArrayList<Customized> customizedlist, boolean isDialog){
		this.activity = activity;
		this.pref = pref;
		this.calendar = calendar;
		this.anim = anim;
		this.cinfo = cinfo;
		this.days = days;
		this.ll_progress = ll_progress;
		this.userid = userid;
		this.tv_calendartitle = tv_calendartitle;
		this.nickname = nickname;
		this.customizedlist = customizedlist;
		this.isDialog = isDialog;
	}
	/**
	 * When started as a thread, this only queues the work on the UI thread and ends without
	 * waiting, so the lock guards nothing in the drawing itself.
	 */
	public synchronized void run() {
		activity.runOnUiThread(new Runnable(){
			public synchronized void run(){
				threadKernel();				
				// The progress view may be null, but the title is always made visible, so
				// tv_calendartitle must not be null.
				if(ll_progress!=null)
					ll_progress.setVisibility(View.GONE);
				tv_calendartitle.setVisibility(View.VISIBLE);
			}
		});
	}
	public void threadKernel(){
		LoadCalendarActivity loadcalendar = new LoadCalendarActivity();
		loadcalendar.getCalendarInfo(cinfo, pref, calendar);
		loadcalendar.setCalendarDay(calendar, cinfo, days);
		loadcalendar.setCalendarUI(activity, cinfo, pref, days, tv_calendartitle, nickname, anim, isDialog);
		// Only this last step receives the customized shift list, the true flag and userid.
		loadcalendar.resetCalendar(activity, pref, cinfo, days, customizedlist, true, userid);
	}
	
}
