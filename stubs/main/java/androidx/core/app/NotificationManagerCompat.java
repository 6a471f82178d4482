/*
 * Stand-in for androidx.core's NotificationManagerCompat, which no registry here serves: the members
 * that LocalNotification calls, handed on to android.app.NotificationManager.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat
{
	private final NotificationManager manager;

	private NotificationManagerCompat(NotificationManager manager)
	{
		this.manager = manager;
	}

	public static NotificationManagerCompat from(Context context)
	{
		return new NotificationManagerCompat((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	public void createNotificationChannel(NotificationChannel channel)
	{
		// This needs API 26 here, whereas the real NotificationManagerCompat does nothing on older
		// levels.
		manager.createNotificationChannel(channel);
	}

	public void notify(int id, Notification notification)
	{
		manager.notify(id, notification);
	}
}
