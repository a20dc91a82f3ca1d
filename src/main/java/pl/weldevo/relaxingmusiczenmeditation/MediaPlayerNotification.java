/*
 * Builds one custom-layout notification for a player service and posts, updates or cancels it
 * under a single ID. The constructor wires each button of notification_layout to a PendingIntent
 * that starts the given service with Constants.Action set to true and an "action" extra naming the
 * button, so taps reach the service, not an activity. updatePlayButton rewrites the play button
 * label and re-posts the notification. Up to API 10 isAvailable stays false, and every public
 * method does nothing.
 */
package pl.weldevo.relaxingmusiczenmeditation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class MediaPlayerNotification {

    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews contentView;
    private Context context;
    private int NotificationID;
    /**
     * Checked by each public method; when false, the other fields were never assigned.
     */
    private boolean isAvailable;

    /**
     * Create notification
     *
     * @param ctx          Activity context
     * @param serviceClass Player class
     */
    public MediaPlayerNotification(Context ctx, Class serviceClass) {

        context = ctx;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {

            isAvailable = true;

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder mBuilder = new Notification.Builder(ctx)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("My notification")
                    .setContentText("Hello World!").setAutoCancel(true);
            // build() exists from API 16; older versions use the deprecated getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = mBuilder.build();
            } else {
                notification = mBuilder.getNotification();
            }

            contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
            // Request codes 0 to 5 are distinct because intents that differ only in extras would
            // otherwise resolve to one shared PendingIntent; FLAG_UPDATE_CURRENT refreshes the
            // extras when one is recreated.
            contentView.setOnClickPendingIntent(R.id.prevButton, createPendingIntent(ctx, 0, "action_previous", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));
            contentView.setOnClickPendingIntent(R.id.playButton, createPendingIntent(ctx, 1, "action_play_pause", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));
            contentView.setOnClickPendingIntent(R.id.nextButton, createPendingIntent(ctx, 2, "action_next", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));
            contentView.setOnClickPendingIntent(R.id.stopButton, createPendingIntent(ctx, 3, "action_stop", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));
            contentView.setOnClickPendingIntent(R.id.closeButton, createPendingIntent(ctx, 4, "action_close", PendingIntent.FLAG_UPDATE_CURRENT, serviceClass));

            Intent notificationIntent = new Intent(ctx, serviceClass);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra(Constants.Action, true);
            notificationIntent.putExtra("action", "action_open");
            PendingIntent contentIntent = PendingIntent.getService(ctx, 5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.openButton, contentIntent);

            // Takes 0 to 999 from the clock, so 1234567 ms gives 567; two instances whose creation
            // times share that remainder share an ID and replace each other's notification.
            NotificationID = (int) (System.currentTimeMillis() % 1000);
            // FLAG_NO_CLEAR keeps it from being removed by clear-all, while FLAG_AUTO_CANCEL
            // dismisses it when its body is tapped.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.contentView = contentView;
        } else {
            isAvailable = false;
        }
    }

    private PendingIntent createPendingIntent(Context ctx, int requestCode, String action, int flag, Class serviceClass) {
        return PendingIntent.getService(ctx, requestCode, new Intent(ctx, serviceClass).putExtra(Constants.Action, true).putExtra("action", action), flag);
    }

    public void closeNotification() {
        // Cancels by ID; a later notify with the same ID shows it again.
        if (isAvailable) notificationManager.cancel(NotificationID);

    }

    public void showNotification() {
        if (isAvailable) notificationManager.notify(NotificationID, notification);
    }

    /**
     * The label names the next available action: PLAY sets the button to "PAUSE", PAUSE sets it to
     * "PLAY", and null changes nothing.
     */
    public void updatePlayButton(Action action) {
        if (isAvailable) {
            if (action == Action.PLAY) {
                changePlayPauseButtonText("PAUSE");
            } else if (action == Action.PAUSE) {
                changePlayPauseButtonText("PLAY");
            }
        }

    }

    private void changePlayPauseButtonText(String text) {
        if (isAvailable) {
            contentView.setTextViewText(R.id.playButton, text);
            notification.contentView = contentView;
            // Re-posting under the same ID replaces the visible notification, and it also shows
            // the notification again if it was closed.
            notificationManager.notify(NotificationID, notification);
        }
    }

    public enum Action {
        PLAY,
        PAUSE
    }

}
