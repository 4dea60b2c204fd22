/*
 * On an alarm broadcast, opens AlarmClockDialog with the shift name when
 * AlarmClockHelper.hasEnabledAlarm accepts the shift id, then always starts AlarmScheduleThread.
 */
package dormerix.shifttable.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmClockReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing EXTRA_SHIFT extra is passed on as -1.
		boolean hasEnabledAlarm = AlarmClockHelper.hasEnabledAlarm(context, intent.getIntExtra("EXTRA_SHIFT", -1));
		if (hasEnabledAlarm == true)
		{
			String shiftName = intent.getStringExtra("EXTRA_SHIFTNAME");

			Intent dialogIntent = new Intent();
			dialogIntent.setClass(context, AlarmClockDialog.class);
			// A receiver's context is not an activity, so starting an activity from it requires
			// this flag.
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.putExtra("EXTRA_SHIFTNAME", shiftName);

			context.startActivity(dialogIntent);
		}

		// Runs whether or not the dialog was shown.
		AlarmScheduleThread thread = new AlarmScheduleThread(context);
		thread.start();
	}
}
