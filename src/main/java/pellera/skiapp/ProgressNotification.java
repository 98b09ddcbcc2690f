/*
 * Posts an ongoing notification with a 0 to 100 progress bar and updates it in place. The context,
 * manager and channel id are static and shared by all instances; each constructor overwrites the
 * context, while the manager and channel are created lazily on first use. Each instance takes its
 * own id from a static counter, so several progress notifications can be shown side by side. On
 * API 26 and later every update builds a fresh notification; older versions edit the progress bar
 * inside a custom RemoteViews layout.
 */
package pellera.skiapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import pellera.skiapp.lite.R;

/**
 * Helper class to post a "progress" notification
 */
public final class ProgressNotification
{
	/**
	 * Overwritten by every new instance. getManager reads it only until the manager has been
	 * cached.
	 */
	private static Context appContext;
    private static NotificationManager notificationManager;
    private static String channelId;

	private Notification notification;
	private final PendingIntent contentIntent;
	private final int id;
	private final String title;
	/**
	 * Starts at 1000 and is incremented once per instance, so the first notification gets id 1000,
	 * the next 1001.
	 */
	private static int nextId = 1000;

    /**
     * Initializes a new progress notification instance and posts it
     * @param context application context
     * @param title2 notification title
     */
	public ProgressNotification(Context context, String title2)
	{
        appContext = context;
        id = nextId++;
        title = title2;
        contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= 26)
        {
            // ensureChannel runs before the Builder is created because on API 26 and later a
            // notification needs an existing channel id.
            Notification.Builder notificationBuilder = new Notification.Builder(context, ensureChannel());
            notificationBuilder.setContentTitle(title2);
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setSmallIcon(R.drawable.service_logo_active_silhouette);
            notification = notificationBuilder.build();
            // FLAG_ONGOING_EVENT keeps the user from dismissing the notification while the work
            // runs.
            notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
        } else {
            notification = new Notification(R.drawable.service_logo_active_silhouette, title2, System.currentTimeMillis());
            notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
            notification.contentIntent = contentIntent;

            RemoteViews contentView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.progress_notification);
            contentView.setImageViewResource(R.id.status_icon, R.drawable.service_logo);
            contentView.setTextViewText(R.id.status_text, title2);
            // Starts at 0 of a maximum of 100, matching the percentage scale that setProgress
            // uses.
            contentView.setProgressBar(R.id.status_progress, 100, 0, false);
            notification.contentView = contentView;
        }
		
		show();
	}

    private static NotificationManager getManager()
    {
        // The constructor sets appContext before the first call that can reach this method, so the
        // lookup always has a context.
        if(notificationManager == null)
            notificationManager = (NotificationManager)appContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager;
    }

    private static String ensureChannel()
    {
        if(channelId == null)
        {
            // The id is stored before the SDK check, so on older versions it is only a string and
            // no channel is created. On newer versions the channel is created once per process.
            channelId = "pellera.skiapp.notificationchannel";

            if (Build.VERSION.SDK_INT >= 26)
            {
                NotificationChannel channel = new NotificationChannel(channelId, "Skiapp Runtime Notifications", NotificationManager.IMPORTANCE_LOW);
                getManager().createNotificationChannel(channel);
            }
        }
        return channelId;
    }

    /**
     * Posts the current notification, replacing an earlier one with the same id
     */
	private void show()
	{
        getManager().notify(id, notification);
	}

    /**
     * Cancels this notification, removing it from the notification panel
     */
	public final void cancel2()
	{
        getManager().cancel(id);
	}

    /**
     * Updates a progress bar on this notification
     * @param progress new value (percentage)
     */
    public final void setProgress(int progress)
	{
        // Values above 100 are clamped. Negative values skip the update but still repost the
        // unchanged notification. Example: 150 shows 100, and -5 shows the previous value.
        if(progress > 100)
            progress = 100;
        if(progress >= 0)
        {
            if (Build.VERSION.SDK_INT >= 26)
            {
                // A built notification's progress is not edited. A new one is built from the
                // stored title and intent and then replaces the old one under the same id.
                Notification.Builder notificationBuilder = new Notification.Builder(appContext, ensureChannel());
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setProgress(100, progress, false);
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setSmallIcon(R.drawable.service_logo_active_silhouette);
                notification = notificationBuilder.build();
                notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
            }
            else
            {
                // Before API 26 the RemoteViews already attached to the notification is edited,
                // and show() reposts it so the change appears.
                RemoteViews contentView = notification.contentView;
                contentView.setProgressBar(R.id.status_progress, 100, progress, false);
            }
        }
		show();
	}
}
