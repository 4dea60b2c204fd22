/*
 * Holds one planned alarm's millisecond time, shift name and shift id, set by the constructor.
 */
package dormerix.shifttable.alarmclock;

//預計鬧鐘資料
public class NextAlarm{
	
	long time; //鬧鐘時間(毫秒)
	String shiftName;//班別名稱
	int shiftId;

	NextAlarm(long time,String shiftName,int shiftId){
		this.time = time;
		this.shiftName = shiftName;
		this.shiftId = shiftId;
	}
}
