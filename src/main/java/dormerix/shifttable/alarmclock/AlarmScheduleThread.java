/*
 * Recomputes and schedules the next alarm off the UI thread. run loads alarms and shift records
 * from today on, reads the SECONDALARM setting, and asks AlarmClockHelper.findNextAlarm for the
 * nearest alarm. It stores that time in PREF_NEXTTIME, sets or cancels the AlarmManager broadcast
 * to AlarmClockReceiver, and starts or stops the status-bar service. Finally it updates whichever
 * screen created the thread, on that screen's UI thread.
 */
package dormerix.shifttable.alarmclock;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.AlarmClock;
import dormerix.shifttable.database.AlarmClockDao;
import dormerix.shifttable.database.Setting;
import dormerix.shifttable.database.SettingDao;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftRecord;
import dormerix.shifttable.setting.SettingActivity;

//設定鬧鈴執行緒
public class AlarmScheduleThread extends Thread {
	
	Context context;
	/**
	 * At most one of activity and settingActivity is set, depending on the constructor used; it
	 * decides which screen run updates at the end.
	 */
	AlarmClockActivity activity = null;
	SettingActivity settingActivity = null;
	
	public AlarmScheduleThread(Context context) {
		this.context = context;
	}
	
	/**
	 * Package-private, so only classes in this package can create a thread that updates the alarm
	 * clock screen.
	 */
	AlarmScheduleThread(AlarmClockActivity activity){
		this.activity = activity;
		context = activity;
	}
	
	public AlarmScheduleThread(SettingActivity activity){
		this.settingActivity= activity;
		context = activity;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void run() {
		
		ArrayList<AlarmClock> alarmList = AlarmClockDao.getAlarms(context);
		int currentDay = ShiftUtils.getTodayKey();
		ArrayList<ShiftRecord> futureShifts = ShiftDao.getShiftsFromDate(context, currentDay);

		PendingIntent pending;
		Intent i;
		AlarmManager alarmManager; 
		
		int categoryId = 0;
		
		NextAlarm nextAlarm=null;
		
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = context.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
		
		int langID = prefs.getInt("PREF_LANGUAGE", 0);               //語言代碼
		final String language = ShiftUtils.getLanguageCode(context, langID);//中文/英文
		
		/* 讀取SECONDALARM設定 */
		Setting mysetting = SettingDao.getByKey(context, "SECONDALARM");
		// categoryId stays 0 when the setting is missing or not a number, which turns off the
		// category filter in findNextAlarm.
		if(mysetting!=null){
			try{
				categoryId = Integer.parseInt(mysetting.value);
			}catch(Exception e){}
		}

		
		nextAlarm = AlarmClockHelper.findNextAlarm(context, prefs, alarmList, futureShifts, categoryId);
		
		boolean isRefresh = true;
		long nextTime = -1;//要寫入的下次鬧鐘時間
		
		// The stored time is kept, and the notification left alone, only when the new time equals
		// it and the status-bar service is still running; with no alarm, nextTime stays -1 and
		// that value is written.
		if(nextAlarm!=null) {
			nextTime = prefs.getLong("PREF_NEXTTIME", -1);
			if(nextAlarm.time==nextTime && AlarmClockHelper.isNotificationServiceRunning(context)) {
				isRefresh = false;
			}else{
				nextTime = nextAlarm.time;
			}
		}
		
		//寫入SharedPreference
		if(isRefresh){
			SharedPreferences.Editor editPrefs = prefs.edit();
			editPrefs.putLong("PREF_NEXTTIME", nextTime);
			editPrefs.commit();
		}
		
		i = new Intent();
		i.setClass(context, AlarmClockReceiver.class);
		if(nextAlarm!=null){
			i.putExtra("EXTRA_SHIFT", nextAlarm.shiftId);							
			i.putExtra("EXTRA_SHIFTNAME", nextAlarm.shiftName);
		}
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
		// receiver, so the extras always describe the newest alarm.
		pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		
		
		final NextAlarm finalNextAlarm = nextAlarm;		
		
		if(nextAlarm!=null){
			// From KitKat, set() may be delayed for batching, so setExact keeps the alarm on time;
			// RTC_WAKEUP wakes the device at that wall-clock time.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			  alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarm.time, pending);
			} else {
			  alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm.time, pending);
			}
			
			boolean hideNotify = prefs.getBoolean("PREF_HIDENOTIFY", false);
			//設定狀態列
			Intent notificationIntent = new Intent();
			notificationIntent.setClass(context, AlarmClockNotificationService.class);
			
			// The status-bar service is started only when it is not hidden and the time changed or
			// the service was not running.
			if(hideNotify==false && isRefresh){
				//啟動狀態列服務
				try{
					notificationIntent.putExtra("EXTRA_NOTIFICATION_MSG", AlarmClockHelper.formatNextAlarm(context, nextAlarm, language));
					context.startService(notificationIntent);	
				}catch(Exception e){}
			}
		}else {
			// With no upcoming alarm, the broadcast is cancelled and the status-bar service
			// stopped.
			alarmManager.cancel(pending);
			
			Intent notificationIntent = new Intent();
			notificationIntent.setClass(context, AlarmClockNotificationService.class);
			context.stopService(notificationIntent);
		}
		
		/*
		 * 更新畫面 鬧鐘音量為0時顯示提示
		 * */
		if(this.activity!=null){
			// Views may only be changed on the UI thread; finalNextAlarm and language are final so
			// the Runnable can capture them.
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					if(finalNextAlarm==null){
						activity.nextTimeLayout.setVisibility(View.GONE);
					}else{
						activity.nextTimeLayout.setVisibility(View.VISIBLE);
						AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
						// A hint is shown when the alarm stream volume is 0, since the alarm would
						// then play silently.
						if(audio.getStreamVolume(AudioManager.STREAM_ALARM)!=0){
							activity.noSoundText.setVisibility(View.GONE);
						}else{
							activity.noSoundText.setVisibility(View.VISIBLE);
						}
						
						activity.nextTimeText.setText(AlarmClockHelper.formatNotificationText(context, finalNextAlarm, language));
					}
				}		
			});
		}else if(this.settingActivity!=null){
			settingActivity.runOnUiThread(new Runnable(){
				public void run() {
					if(finalNextAlarm==null){
						settingActivity.nextTimeText.setText(R.string.inactive);
					}else{				
						settingActivity.nextTimeText.setText(AlarmClockHelper.formatNextAlarm(context, finalNextAlarm, language));
					}
				}
			});
		}
	}
}
