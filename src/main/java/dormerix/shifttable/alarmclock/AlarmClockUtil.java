/*
 * Finds the next alarm to ring from the shift schedule and formats it for display. checkAlarmClock
 * walks the shifts and uses getClockItemByShift to find each shift type's clock item. getAlarmTime
 * turns that item into a wall-clock time, and the earliest time still in the future becomes an
 * AlarmResult, which the two string builders render. The other helpers read the database or the
 * running-service list to report whether alarms or their services are active.
 */
package dormerix.shifttable.alarmclock;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import dormerix.shifttable.R;
import dormerix.shifttable.Util;
import dormerix.shifttable.db.AlarmClockDB;
import dormerix.shifttable.db.ClockItem;
import dormerix.shifttable.db.Shift;

public class AlarmClockUtil {
	
	/**
	 * Scans every running service reported by ActivityManager and matches on the fully qualified
	 * class name.
	 */
	public static boolean isAlarmClockNotificationServiceRunning (Context mContext){
	    
		
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
	    	
	    	
	        if (AlarmClockNotificationService.class.getName().equals(service.service.getClassName())) {
	        	
	            return true;
	        }
	    }
	    return false;
	
	}
	
	public static boolean isAlarmClockServiceRunning (Context mContext){
	    
		
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
	    	
	        if (AlarmClockService.class.getName().equals(service.service.getClassName())) {
	        	
	            return true;
	        }
	    }
	    return false;
	
	}
	
	/**
	 * Returns null for a null result; otherwise the formatted date and time, followed by the shift
	 * name in parentheses.
	 */
	public static String getNextTimeStringTimeOnly (Context mContext, AlarmResult nexttime){
		
		String str = null;
		if (nexttime == null){
			
		}
		else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nexttime.alarmtime);
			
			str = Util.getDateTimeStringbyCalendar (mContext, cal)+" ("+nexttime.shiftname+")";
				
		}
		return str;
	}
	
/**
 * Builds three lines: the next-time label, the formatted date and time, and the shift-name label
 * followed by the name.
 */
public static String getNextTimeStringFull(Context mContext, AlarmResult nexttime){
		
		String str = null;
		if (nexttime == null){
			
		}
		else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nexttime.alarmtime);
			
			// Chinese uses a full-width colon
			String lan = Locale.getDefault().getLanguage();
			String sep = "：";
			if (!lan.equals("zh")) sep = ": ";
			
			str = mContext.getString(R.string.alarmclock_nexttime)+"\n"+
				Util.getDateTimeStringbyCalendar (mContext, cal)+
				"\n"+mContext.getString(R.string.shiftname)+sep+nexttime.shiftname;
				
		}
		return str;
	}
	
	/**
	 * Month is 1-based, so month 3 sets Calendar.MONTH to 2 (March). Seconds and milliseconds are
	 * zeroed so that equal settings give equal timestamps.
	 */
	private static long getAlarmTime (ClockItem item, int year, int month, int day){
		
		// FLAG_BEFORE rings on the day before the shift
		if ((item.flag & ClockItem.FLAG_BEFORE) == ClockItem.FLAG_BEFORE)
			day = day-1;
		
		// On the 1st, FLAG_BEFORE leaves day 0, which the default lenient Calendar rolls back to
		// the last day of the previous month.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, item.hour);
		cal.set(Calendar.MINUTE, item.minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		long ts = cal.getTimeInMillis();
		
		return ts;
	}
	
	/**
	 * Keeps the earliest alarm strictly after now, and on a tie keeps the shift that comes first
	 * in the list. For example, with a shift tomorrow at 07:00 and a FLAG_BEFORE item ringing
	 * tonight at 22:00, the 22:00 alarm wins. Returns null when no shift has an active clock item
	 * or every alarm has already passed.
	 */
	public static AlarmResult checkAlarmClock(Context mContext, SharedPreferences pref, ArrayList<ClockItem> clocklist, ArrayList<Shift> shiftlist){
		
		long nexttime = Long.MAX_VALUE;
		int index = -1;
		int shift = -1;
		Calendar now = Calendar.getInstance();
		long nowlong = now.getTimeInMillis();
		
		for (int i = 0; i < shiftlist.size(); i++){
			Shift oneshift = shiftlist.get(i);
			
			ClockItem item = getClockItemByShift(clocklist, oneshift.shift);
			if (item == null) continue;
			int [] t = Util.getYMDfromDate(oneshift.date);
			long althis = getAlarmTime (item, t[0], t[1], t[2]);
			
			if (althis > nowlong && althis < nexttime){
				nexttime = althis;
				index = i;
				shift = item.shift;
			}
		}
		
		if (index != -1){


			String name = Util.getShiftName(mContext, shift);
			
			AlarmResult result = new AlarmResult (nexttime, name, shift);
			return result;
		}
		else return null;
				
		
	}
	
	/**
	 * Only the first item with a matching shift counts: if it lacks FLAG_ACTIVE the result is
	 * null, even when a later item for the same shift is active.
	 */
	private static ClockItem getClockItemByShift(ArrayList<ClockItem> clocklist, int shift){
		
		for (int i = 0; i < clocklist.size(); i++){
			
			ClockItem item = clocklist.get(i);
			if (item.shift != shift) continue;
			
			if ((item.flag & ClockItem.FLAG_ACTIVE) != ClockItem.FLAG_ACTIVE){
				return null;
			}
			
			return item;
			
		}
		
		return null;
	}

	/**
	 * Like getClockItemByShift, this decides on the first record for the shift and stops there.
	 */
	public static boolean isActive(Context mContext, int shift){
		
		ArrayList<ClockItem> clocklist = AlarmClockDB.getAllRecords(mContext);
		for (int i = 0; i < clocklist.size(); i++){
			
			ClockItem item = clocklist.get(i);
			if (item.shift != shift) continue;
			
			if ((item.flag & ClockItem.FLAG_ACTIVE) == ClockItem.FLAG_ACTIVE){
				return true;
			}	
			break;
		}
		
		return false;
	}
	
	/**
	 * True if any stored clock item carries FLAG_ACTIVE, whatever its shift.
	 */
	public static boolean isActive(Context mContext){
		
		ArrayList<ClockItem> clocklist = AlarmClockDB.getAllRecords(mContext);
		for (int i = 0; i < clocklist.size(); i++){
			
			ClockItem item = clocklist.get(i);
			if ((item.flag & ClockItem.FLAG_ACTIVE) == ClockItem.FLAG_ACTIVE){
				return true;
			}	
			
		}
		
		return false;
	}
}
