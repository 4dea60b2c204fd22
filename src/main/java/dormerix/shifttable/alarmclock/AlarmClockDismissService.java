/*
 * Stops AlarmClockService and removes the alarm notification each time it is started, then stops
 * itself, so it lives only for that one request.
 */
package dormerix.shifttable.alarmclock;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stops the AlarmClockService and cancels the alarm notification.
 */
public class AlarmClockDismissService extends Service {

    /**
     * Returning null means clients cannot bind; the service works only through start intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, AlarmClockService.class);
        this.stopService(serviceIntent);

        // 8888 is the id of the alarm notification
        NotificationManager notificationService = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        notificationService.cancel(8888);

        this.stopSelf();
        // START_NOT_STICKY keeps the system from recreating this service if it is killed, since
        // there is nothing left to resume.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        return;
    }
}
