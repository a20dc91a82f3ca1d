/*
 * Builds one custom notification whose RemoteViews layout has previous, play, next, stop, close
 * and open buttons. Each button holds a PendingIntent that starts the given service with the
 * Constants.Action flag and an "action" string extra. The constructor does all the building;
 * showNotification and closeNotification post or cancel it under a per-instance id, and
 * updatePlayButton relabels the play button and reposts. On API 10 and below nothing is built, and
 * isAvailable turns every method into a no-op.
 */
package pl.weldevo.fitnessworkoutmusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class MediaPlayerNotification
{
    private Notification notification;
    private NotificationManager notificationManager;
    private RemoteViews contentView;

    private Context context;
    private int NotificationID;
    private boolean isAvailable;

    /**
     * serviceClass receives every button intent, since all of them use getService.
     */
    public MediaPlayerNotification(Context ctx, Class serviceClass)
    {
        context = ctx;
        // Notification.Builder exists from API 11, which is exactly the range this check admits.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            isAvailable = true;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder mBuilder = new Notification.Builder(ctx)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("My notification")
                    .setContentText("Hello World!")
                    .setAutoCancel(true);

            // build() arrived in API 16; earlier versions only offer getNotification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                notification = mBuilder.getNotification();
            } else
            {
                // Build the notification object
                notification = mBuilder.build();
            }

            contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

            // Buttons
            contentView.setOnClickPendingIntent(R.id.prevButton, createPendingIntent(ctx, 0, "action_previous", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));
            // The button intents target the same component and differ only in extras, and extras
            // do not count when PendingIntents are matched. Each button therefore needs its own
            // request code (0 to 4, with 5 for open), or FLAG_UPDATE_CURRENT would merge them into
            // one intent carrying the last action.
            contentView.setOnClickPendingIntent(R.id.playButton, createPendingIntent(ctx, 1, "action_play_pause", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));
            contentView.setOnClickPendingIntent(R.id.nextButton, createPendingIntent(ctx, 2, "action_next", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));
            contentView.setOnClickPendingIntent(R.id.stopButton, createPendingIntent(ctx, 3, "action_stop", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));
            contentView.setOnClickPendingIntent(R.id.closeButton, createPendingIntent(ctx, 4, "action_close", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));

            // Open app
            Intent notificationIntent = new Intent(ctx, serviceClass);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra(Constants.Action, true);
            notificationIntent.putExtra("action", "action_open");

            PendingIntent openIntent = PendingIntent.getService(ctx, 5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.openButton, openIntent);
            // Gives an id from 0 to 999; a clock ending in ...123 ms gives 123. Show, close and
            // update all reuse it, so they address the same notification.
            NotificationID = (int) (System.currentTimeMillis() % 1000);
            // FLAG_NO_CLEAR keeps the notification from being removed by clear-all.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Assigning contentView directly replaces the builder's standard layout with the
            // custom one.
            notification.contentView = contentView;
        } else
            isAvailable = false;
    }

    private PendingIntent createPendingIntent(Context ctx, int requestCode, String action, int flag, Class serviceClass)
    {
        Intent intent = new Intent(ctx, serviceClass)
                .putExtra(Constants.Action, true)
                .putExtra("action", action);
        return PendingIntent.getService(ctx, requestCode, intent, flag);
    }

    public void closeNotification()
    {
        if (isAvailable)
            notificationManager.cancel(NotificationID);
    }

    public void showNotification()
    {
        if (isAvailable)
            notificationManager.notify(NotificationID, notification);
    }

    public void updatePlayButton(Action action)
    {
        if (isAvailable)
        {
            // The label offers the opposite action: after PLAY the button reads "PAUSE", and after
            // PAUSE it reads "PLAY".
            if (action == Action.PLAY)
                changePlayPauseButtonText("PAUSE");
            else if (action == Action.PAUSE)
                changePlayPauseButtonText("PLAY");
        }

    }

    private void changePlayPauseButtonText(String text)
    {
        if (isAvailable)
        {
            contentView.setTextViewText(R.id.playButton, text);
            // The RemoteViews is reassigned and notify is called again so the new label is pushed.
            // Notify posts the notification, so it reappears even if it had been closed.
            notification.contentView = contentView;
            notificationManager.notify(NotificationID, notification);
        }
    }

    public enum Action
    {
        PLAY,
        PAUSE,
    }
}
