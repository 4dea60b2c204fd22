/*
 * Reopens AlarmClockDialog when a snooze broadcast fires, forwarding the shift name extra
 * unchanged.
 */
package dormerix.shifttable.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//延後鬧鐘倒數結束觸發的Receiver
public class AlarmClockSnooze extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String shiftName = intent.getStringExtra("EXTRA_SHIFTNAME");
		Intent myintent= new Intent();
		
		myintent.setClass(context, AlarmClockDialog.class);
		// Starting an activity from a receiver context, which is not an activity, requires the new
		// task flag.
		myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myintent.putExtra("EXTRA_SHIFTNAME", shiftName);
		
		context.startActivity(myintent);		
	}
}
