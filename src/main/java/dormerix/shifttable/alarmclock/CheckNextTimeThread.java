/*
 * Recomputes the next alarm in the background and applies it. It reads all clock items and the
 * shifts from today on, then asks AlarmClockUtil.checkAlarmClock for the earliest upcoming alarm.
 * It records that time in shared preferences, schedules or cancels the wake-up broadcast to
 * AlarmClockReceiver, and starts or stops the notification service. The constructor used decides
 * which screen, if any, has its next-time views refreshed on its UI thread afterwards.
 */
package dormerix.shifttable.alarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.Util;
import dormerix.shifttable.db.AlarmClockDB;
import dormerix.shifttable.db.ClockItem;
import dormerix.shifttable.db.Shift;
import dormerix.shifttable.db.ShiftDB;
import dormerix.shifttable.setting.SettingActivity;

public class CheckNextTimeThread extends Thread {
	
	AlarmClockActivity alarmclockactivity;
	SettingActivity settingactivity;
	Context context;
	
	/**
	 * Each constructor sets at most one of the two activity fields; the Context-only form updates
	 * no screen.
	 */
	CheckNextTimeThread (AlarmClockActivity alarmclockactivity){
		this.alarmclockactivity = alarmclockactivity;
		this.settingactivity = null;
		context = alarmclockactivity;
	}
	
	public CheckNextTimeThread (SettingActivity settingactivity){
		this.alarmclockactivity = null;
		this.settingactivity = settingactivity;
		context = settingactivity;
	}
	
	public CheckNextTimeThread (Context mContext){
		this.alarmclockactivity = null;
		this.settingactivity = null;
		context = mContext;
	}
	
	@Override
	public void run (){
		
		ArrayList<ClockItem> clocklist = AlarmClockDB.getAllRecords(context);
		
		int localdate = Util.getTodayDBDate();
		
		ArrayList<Shift> shiftlist = ShiftDB.getAllRecordsAfterDate(context, localdate);
		
		SharedPreferences pref = context.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
		
		final AlarmResult nexttime = AlarmClockUtil.checkAlarmClock(context, pref, clocklist, shiftlist);
		
		long newnexttime = -1;
		boolean isResetNotificationService = true;
		
		boolean isNotificationServiceRunning = AlarmClockUtil.isAlarmClockNotificationServiceRunning (context);
		
		// Skip restarting the notification when the next alarm is unchanged and already shown
		if (nexttime != null){
			
			// PREF_NEXTTIME holds the alarm time last applied, or -1 when there is none. If it is
			// unchanged and the service is running, both the stored value and the notification are
			// left alone.
			long prefrencetime = pref.getLong("PREF_NEXTTIME", -1);
			
			if (nexttime.alarmtime == prefrencetime && isNotificationServiceRunning){
				isResetNotificationService = false;
			}
			else {
				newnexttime = nexttime.alarmtime;
			}
		}
		else {
			newnexttime = -1;
		}
		
		if (isResetNotificationService){
		
			SharedPreferences.Editor  edit = pref.edit();
			edit.putLong("PREF_NEXTTIME", newnexttime);
			edit.commit();
			
		}
		
		
		Intent manageTime = new Intent ();
		manageTime.setClass(context, AlarmClockReceiver.class);
		
		if (nexttime != null){
			manageTime.putExtra("EXTRA_SHIFT", nexttime.shift);
			manageTime.putExtra("EXTRA_SHIFTNAME", nexttime.shiftname);
		}
		
		
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent for this
		// receiver, so the extras always describe the current next shift.
		PendingIntent p_manageTime = PendingIntent.getBroadcast(context, 0, manageTime, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		boolean hidenotify = pref.getBoolean("PREF_HIDENOTIFY", false);
		
		Intent notification = new Intent ();
		notification.setClass(context, AlarmClockNotificationService.class);
		
		if (nexttime != null){
			
			// RTC_WAKEUP fires at the wall-clock time even if the device is asleep.
			alarmmanager.set(AlarmManager.RTC_WAKEUP, nexttime.alarmtime, p_manageTime);
			
			if (!hidenotify && isResetNotificationService){
				// Any failure to start the service is swallowed, so the alarm set just above stays
				// scheduled.
				try {
					
					String msg = AlarmClockUtil.getNextTimeStringTimeOnly(context, nexttime);
					notification.putExtra("EXTRA_NOTIFICATION_MSG", msg);
					context.startService(notification);

					
				}
				catch (Exception e) {
				}
			}
		}
		else {
			// Intent matching ignores extras, so this cancels an alarm scheduled by an earlier run
			// even though this intent carries no shift data.
			alarmmanager.cancel(p_manageTime);
			context.stopService(notification);
		}
		

		
		if (alarmclockactivity != null){
			
			// Views may only be touched on the UI thread, so the results are posted there.
			alarmclockactivity.runOnUiThread(new Runnable () {
	
				@Override
				public void run() {
					
					if (nexttime == null){
						alarmclockactivity.ll_nexttime.setVisibility(View.GONE);
					}
					else {
						alarmclockactivity.ll_nexttime.setVisibility(View.VISIBLE);
						
						AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		    			int volume = audiomanager.getStreamVolume(AudioManager.STREAM_ALARM);
		    			
		    			// A zero alarm-stream volume shows a warning that the alarm will be
		    			// silent.
		    			if (volume == 0){
		    				alarmclockactivity.tv_nosound.setVisibility(View.VISIBLE);
		    			}
		    			else {
		    				alarmclockactivity.tv_nosound.setVisibility(View.GONE);
		    			}
						
						alarmclockactivity.tv_nexttime.setText(AlarmClockUtil.getNextTimeStringFull(context, nexttime));
					}
				
				}
					
				
			});
			
		}
		else if (settingactivity != null){
			
			settingactivity.runOnUiThread(new Runnable () {

				@Override
				public void run() {
					
					// With no upcoming alarm, the setting shows the inactive label instead of a
					// time.
					if (nexttime == null){
						settingactivity.tv_nexttime.setText(R.string.inactive);
					}
					else {
						settingactivity.tv_nexttime.setText(AlarmClockUtil.getNextTimeStringTimeOnly(context, nexttime));
					}
					
				}
				
			});
			
		}
			

	}
}
