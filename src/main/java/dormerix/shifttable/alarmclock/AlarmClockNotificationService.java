/*
 * Shows a persistent notification carrying the text passed in EXTRA_NOTIFICATION_MSG.
 * onStartCommand builds a PendingIntent that reopens MainActivity and gets a notification from
 * buildNotification. When that succeeds, it moves the service to the foreground under id 7777, and
 * onDestroy removes the notification with stopForeground.
 */
package dormerix.shifttable.alarmclock;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import dormerix.shifttable.MainActivity;
import dormerix.shifttable.R;

public class AlarmClockNotificationService extends Service
{
	public void onCreate()
	{

	}

	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@SuppressLint("NewApi")
	private Notification buildNotification(PendingIntent pendingIntent, String contentTitle, String contentText)
	{

		int resId;
		// API 21+ gets the dedicated small icon, while earlier versions reuse the full alarm clock
		// image that also serves as the large icon.
		if (Build.VERSION.SDK_INT >= 21)
			resId = R.drawable.alarmclock_smallicon;
		else
			resId = R.drawable.alarmclock;

		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.alarmclock);

		// On API 26+, the channel has to exist before the builder refers to its id, and both use
		// the same id string.
		createNotificationChannel();

		// Any failure while building yields null, and onStartCommand then skips startForeground.
		try
		{
			if (Build.VERSION.SDK_INT >= 26)
			{
				Notification.Builder builder = new Notification.Builder(this, "example.shifttable.alarmclock").setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(resId)
						.setLargeIcon(largeIcon).setContentIntent(pendingIntent).setTicker(contentText).setWhen(System.currentTimeMillis());

				return builder.build();
			}
			else
			{
				Notification.Builder builder = new Notification.Builder(this).setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(resId).setLargeIcon(largeIcon).setContentIntent(pendingIntent)
						.setTicker(contentText).setWhen(System.currentTimeMillis());

				return builder.build();
			}
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	private void createNotificationChannel()
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			CharSequence notificationChannelName = getString(R.string.channel_name);
			// Low importance and no badge, so the notification stays quiet.
			NotificationChannel channel =
					new NotificationChannel("example.shifttable.alarmclock", notificationChannelName, NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			NotificationManager systemNotificationManager = getSystemService(NotificationManager.class);
			systemNotificationManager.createNotificationChannel(channel);
		}
	}

	public void onDestroy()
	{
		stopForeground(true);
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String alarmclockTitle = getString(R.string.alarmclock_title) + " (" + getString(R.string.app_name) + ")";
		String nextInfo = intent.getStringExtra("EXTRA_NOTIFICATION_MSG");

		Intent openIntent = new Intent();
		openIntent.setClass(this, MainActivity.class);
		openIntent.putExtra("EXTRA_FROM_NOTIFICATION", true);
		// The extra marks the launch as coming from the notification. FLAG_ACTIVITY_CLEAR_TOP
		// closes activities above an existing MainActivity in the task instead of stacking a new
		// one.
		openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, 0);

		Notification notification = null;
		try
		{
			notification = buildNotification(pendingIntent, alarmclockTitle, nextInfo);
		}
		catch (NoSuchMethodError nsme)
		{
			notification = null;
		}
		catch (Exception e)
		{
			notification = null;
		}

		if (notification != null)
			startForeground(7777, notification);

		// START_NOT_STICKY means that if the system kills the service, it is not recreated until
		// something starts it again.
		return (Service.START_NOT_STICKY);
	}
}
