/*
 * Works out when the next shift alarm should ring and formats it for display. findNextAlarm draws
 * shift days from two sources: the stored shift records, and the rotation patterns behind
 * auto-repeat entries, walked for 61 days from today. It turns each matching active alarm into a
 * time with computeAlarmTime and keeps the earliest one still in the future. formatNextAlarm and
 * formatNotificationText turn the resulting NextAlarm into text. The remaining helpers check the
 * stored alarms and whether the ringing or status-bar service is running.
 */
package dormerix.shifttable.alarmclock;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.AlarmClock;
import dormerix.shifttable.database.AlarmClockDao;
import dormerix.shifttable.database.AutoRepeat;
import dormerix.shifttable.database.AutoRepeatDao;
import dormerix.shifttable.database.PatternData;
import dormerix.shifttable.database.PatternDao;
import dormerix.shifttable.database.ShiftRecord;
import dormerix.shifttable.shiftpattern.PatternCalculator;
import dormerix.shifttable.shiftpattern.PatternItem;

public class AlarmClockHelper {
	
	/**
	 * 依排班日期與鬧鐘設定計算鬧鐘時間(毫秒)<br>
	 * dayOption為2時提前一天, 為4時延後一天
	 * 
	 * @param alarm
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	private static long computeAlarmTime(AlarmClock alarm,int year,int month,int day){
		
		// Starts from the current moment, but every field from year down to millisecond is
		// overwritten, so nothing of the present time is left in the result.
		Calendar time = Calendar.getInstance();
		
		time.set(Calendar.YEAR, year);
        // Date keys carry 1-based months (callers build them with MONTH+1), while Calendar counts
        // months from 0.
        time.set(Calendar.MONTH, month-1); 
        time.set(Calendar.DAY_OF_MONTH, day);        // set the alarm to the given date
        time.set(Calendar.HOUR_OF_DAY, alarm.hour);         // set to the given time
        time.set(Calendar.MINUTE, alarm.minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        
        // Example: an alarm at 06:30 with beforeAfter 2 for a shift on day D rings at 06:30 on day
        // D-1, and add() rolls back across month and year ends; any beforeAfter other than 2 or 4
        // keeps the shift day.
        if(alarm.beforeAfter==2)
        	time.add(Calendar.DAY_OF_MONTH, -1);
        else if(alarm.beforeAfter==4)
        	time.add(Calendar.DAY_OF_MONTH, 1);
        
        return time.getTimeInMillis();
	}
	
	/**
	 * 格式化下次鬧鐘時間  例: 日期時間 (班別)
	 * 
	 * @param context
	 * @param nextAlarm
	 * @param language
	 * @return
	 */
	public static String formatNextAlarm(Context context,NextAlarm nextAlarm,String language) {
		
		if(nextAlarm==null)
			return null;
		
		Calendar calendar = Calendar.getInstance();
		String dateTime;
		
		calendar.setTimeInMillis(nextAlarm.time);
		dateTime = ShiftUtils.formatDateTime(context, calendar, language);
		
		// The result reads as the formatted date and time followed by the shift name in
		// parentheses; the date part depends on language.
		return dateTime+" ("+nextAlarm.shiftName+")";
	}
	
	/**
	 * 找出下次要響的鬧鐘
	 * 
	 * @param context
	 * @param prefs
	 * @param alarmList
	 * @param shiftRecords
	 * @param rotate
	 * @return
	 */
	public static NextAlarm findNextAlarm(Context context,SharedPreferences prefs,ArrayList<AlarmClock> alarmList,ArrayList<ShiftRecord> shiftRecords,int rotate) {
		
		// Long.MAX_VALUE lets the first future candidate always win; find records whether any
		// candidate was accepted, and shiftId always belongs to the current earliest time.
		long nearestTime = Long.MAX_VALUE;
		long currentTime = Calendar.getInstance().getTimeInMillis();
		int find=0, shiftId=-1;
		
		//a.從目前排班內找出有開鬧鐘設定的排班
		for(int i=0; i<shiftRecords.size(); i++) {
			ShiftRecord thisShiftRecord = shiftRecords.get(i);			
			
			// When rotate (the SECONDALARM setting passed in by the caller) is positive, only
			// records with categoryId 1 or less are considered.
			if(rotate>0 && thisShiftRecord.categoryId>1)
				continue;
						
			for(int j=0; j<alarmList.size(); j++) {
				AlarmClock alarm = alarmList.get(j);
				// Every active alarm tied to this record's shift is a candidate, so one record can
				// yield several times if several alarms share the shift.
				if(alarm.shiftId==thisShiftRecord.shift && alarm.active>0){
					
					long miltime;
					int[] date = ShiftUtils.splitDateKey(thisShiftRecord.date);
					miltime = computeAlarmTime(alarm, date[0], date[1], date[2]);
					// Times already past, including earlier today, are dropped; only a strictly
					// earlier time replaces the current best, so on a tie the first one found is
					// kept.
					if(miltime>currentTime && miltime<nearestTime){
						nearestTime = miltime;
						shiftId = alarm.shiftId;
						find = 1;
					}
				}
			}
		}	
		
		//b.抓轉排班資料
		ArrayList<AutoRepeat> myautoRepeatList = AutoRepeatDao.getAll(context);
		for(int k=0; k<myautoRepeatList.size(); k++){
			
			AutoRepeat myautoRepeat = myautoRepeatList.get(k);			
			
			// Same category filter as for the records above, applied to the auto-repeat entry's
			// cid.
			if(rotate>0 && myautoRepeat.cid>1)
				continue;
			
			PatternData myPattern = PatternDao.getByPid(context, myautoRepeat.pid);			
			ArrayList<PatternItem> pitem = PatternCalculator.getInstance().getItems(context, myPattern, true);	
			// days is the pattern length; hasWorkShift is set only if some item is not a rest
			// shift, so an empty pattern is never walked and the modulo below never divides by
			// zero.
			int days = pitem.size();
			int countx;
			int hasWorkShift = 0;

			for(countx=0;countx<pitem.size();countx++){
		    	if(pitem.get(countx).shift != Constant.SHIFT_REST){
					hasWorkShift=1;
		    		break;
		    	}
		    }
		    
		    if(hasWorkShift!=0){ 
			    Calendar mycal = Calendar.getInstance();
			    int currStartDay = ShiftUtils.toDateKey(mycal.get(Calendar.YEAR), mycal.get(Calendar.MONTH)+1, mycal.get(Calendar.DAY_OF_MONTH));
				// track is the number of days from the pattern's start date to today, and is
				// negative when the pattern starts in the future.
				long track = ShiftUtils.daysBetween(myPattern.startDate, currStartDay);
				int currShouldShift;
				int shouldshiftID;
				boolean dayHasShift;
				int dayCount = 0;
				// Walks 61 days starting today, dayCount 0 through 60.
				while(dayCount<=60) {
					
					// Maps the day offset to a pattern slot; Java's % keeps the sign, so a
					// negative remainder is moved up. Example: track -1 with a 4-day pattern gives
					// -1, corrected to slot 3.
					currShouldShift = (int)(track % days);
			    	if(currShouldShift < 0) 
			    		currShouldShift += days;
			    	
				    shouldshiftID = pitem.get(currShouldShift).shift;
					track++;
			    	
				    // beforeDay keeps the date this slot belongs to, because mycal and
				    // currStartDay move to the next day before the alarm time is computed.
				    int beforeDay = currStartDay;
				    // Checked against stored records in the pattern's job category; a day that
				    // already has such a record is left to the record loop above, so the pattern
				    // does not add a time for it.
				    dayHasShift = hasScheduledShift(currStartDay, shiftRecords, shouldshiftID, myPattern.job);
					
					mycal.add(Calendar.DAY_OF_MONTH, 1);
					currStartDay = ShiftUtils.toDateKey(mycal.get(Calendar.YEAR), mycal.get(Calendar.MONTH)+1, mycal.get(Calendar.DAY_OF_MONTH));
					
					//當天已有排班或為休班時不設定鬧鐘
					if(dayHasShift==false && pitem.get(currShouldShift).shift != Constant.SHIFT_REST) {
						for(int j=0; j<alarmList.size(); j++) {
							AlarmClock alarm = alarmList.get(j);
							if(alarm.shiftId==pitem.get(currShouldShift).shift && alarm.active>0){
								
								long miltime;
								int[] date = ShiftUtils.splitDateKey(beforeDay);
								miltime = computeAlarmTime(alarm, date[0], date[1], date[2]);
								
								if(miltime>currentTime && miltime<nearestTime){
									nearestTime = miltime;
									shiftId = alarm.shiftId;
									find = 1;
								}
							}
						}
					}
					
					dayCount ++;
				}
				
			}
		}
		
		// The shift name is looked up only for the winning alarm; with no future candidate the
		// result is null, which the scheduler treats as no alarm.
		if(find==1) { 
			String shiftName = ShiftUtils.getShiftName(context, shiftId);
			return new NextAlarm(nearestTime, shiftName, shiftId);	
		}else {
			return null;
		}

	}
	
	/**
	 * Linear scan that returns true as soon as a record on currDate has the given category;
	 * findNextAlarm passes the pattern's job as that category.
	 */
	private static boolean hasScheduledShift(int currDate,ArrayList<ShiftRecord> shiftRecords,int userShiftId,int userCategoryId) {

		for(int lo=0;lo<shiftRecords.size();lo++){
			ShiftRecord record = shiftRecords.get(lo);
			if((record.date == currDate && record.date == currDate && record.categoryId == userCategoryId)){//找到排班
				return true;
			}	    	
		}	
		return false;
	}
	
	/**
	 * 檢查狀態列通知Service是否執行中
	 * 
	 * @param context
	 * @return
	 */
    public static boolean isNotificationServiceRunning(Context context) {
        // Finds the status-bar service by comparing its class name with each running service the
        // system reports.
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (AlarmClockNotificationService.class.getName().equals(service.service.getClassName()))
                return true;
        
        return false;
    }
    
	/* 
	 * 根據班別id 檢查鬧鐘是否已啟用
	 */
	public static boolean hasEnabledAlarm(Context context, int id) {
		
		AlarmClock alarmClock;
		// Loads every stored alarm on each call; inactive entries for the shift are skipped rather
		// than ending the scan, so an active one among several for the same shift is still found.
		ArrayList<AlarmClock> myalarmList = AlarmClockDao.getAlarms(context);
		
		for(int m=0;m<myalarmList.size();m++) {
			
			alarmClock = myalarmList.get(m);
			if(alarmClock.shiftId != id)
				continue;
			
			//找到 是否已啟用			
			if(alarmClock.active > 0) {
				return true;
			}
		
		}
		
		return false;
	}
    
	/**
	 * 鬧鐘畫面顯示用的下次鬧鐘訊息
	 */
	public static String formatNotificationText(Context context,NextAlarm nextAlarm,String language) {
		
		if(nextAlarm==null)
			return null;
		
		Calendar calendar = Calendar.getInstance();
		String dateTime;
		String colon;
		
		calendar.setTimeInMillis(nextAlarm.time);
		
		/*格式：
		  下次鬧鐘時間
		  日期時間
		  班別
	     */	
		
		colon = language.equals("zh") ? "：" : ": ";
		
		// Builds three lines: the next-alarm label, the formatted date and time, then the shift
		// label and name. language must be non-null because equals is called on it, and "zh"
		// selects the full-width colon.
		dateTime = context.getString(R.string.alarmclock_nexttime)+"\n"; //next alarm time
		dateTime+= ShiftUtils.formatDateTime(context, calendar, language)+"\n";
		dateTime+= context.getString(R.string.shift)+colon+nextAlarm.shiftName; 
		
		return dateTime;
	}
	
    
    /**
     * 鬧鐘顯示用 check alarm Service
     * 
     * @param context
     * @return
     */
    public static boolean isAlarmServiceRunning(Context context) {
        // Same name check as isNotificationServiceRunning, but for the ringing service.
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (AlarmClockService.class.getName().equals(service.service.getClassName()))
                return true;
        
        return false;
    }
}
