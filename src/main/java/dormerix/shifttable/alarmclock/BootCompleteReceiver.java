/*
 * Each received broadcast starts a new AlarmScheduleThread with the context; the intent itself is
 * never read.
 */
package dormerix.shifttable.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//接收開機完成
public class BootCompleteReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context,android.content.Intent intent){
		
		AlarmScheduleThread thread = new AlarmScheduleThread(context);
		thread.start();
	}
}
